/*
 * Shows the detail page for one cash voucher of a shop. onCreate reads shop_id and product_id from
 * the intent, looks up the views, then loads the voucher detail in a background runnable, and for
 * logged-in users also loads the shop's favourite and review status. The runnables post their
 * outcome to the handler, which either fills the page through updateViews and its init helpers or
 * shows a tap-to-retry loading panel. Actions that need a login open LoginAct with a request code,
 * and onActivityResult resumes them. The favourite toggle only flips the icon; onDestroy sends any
 * difference to the server.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.ImageHelper.ImageCallback;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ProductDetail;
import com.bratetra.sellerix.bean.StoreInfo;
import com.bratetra.sellerix.mUI.ShareDialog;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.ArrayList;

/**
 * 说明：代金券详情页
 */
public class ShopCashAct extends BaseAct implements OnClickListener {
    /**
     * Message codes posted by getStoreInfo, kept apart from the -1 and 1 codes of the detail
     * request so one handler can tell the two requests apart.
     */
    private static final int MSG_GETSTOREINFO_ERROR = -2;
    private static final int MSG_GETSTOREINFO_OK = 2;

    /**
     * Request codes for LoginAct; onActivityResult uses them to carry on with the action that
     * needed the login.
     */
    private static final int LOGIN_FOR_STORE = 1;
    private static final int LOGIN_FOR_COMMENT = 2;
    private static final int LOGIN_FOR_ADDCOMMENT = 3;
    private static final int LOGIN_FOR_VALUECARD = 4;
    /**
     * RESULT_FOR_COMMENT is the result expected back from AddCommentAct, and RESULT_TO_COMMWNT is
     * the request code used to start it; only that pair counts as a posted comment.
     */
    private static final int RESULT_FOR_COMMENT = 2;
    private static final int RESULT_TO_COMMWNT = 5;

    private TextView tv_loveNum;
    private ImageView img_comment, img_love, img_store;
    private TextView tv_special, tv_summary, tv_tejia, tv_jiantou;
    /**
     * shop_id stays fixed for the page, while product_id changes when the user taps another
     * voucher in the list. service_id is filled from the type-5 service in initServices and stays
     * 0 if there is none.
     */
    private long product_id, shop_id, service_id;
    /**
     * Latest voucher detail, written by the runnable in getServiceData and read on the handler
     * thread; it is null until the first response arrives.
     */
    private ProductDetail shopDetail;
    private ProgressBar progressbar_loading;
    private LinearLayout layout_loading;
    private LinearLayout layout_body;
    private TextView tv_loading_info;
    private TextView tv_loading_fail;
    /**
     * Display width in pixels, sent with every detail request.
     */
    private int screenWidth;
    private WindowManager mWindowManager;
    /**
     * Server-side favourite and review flags; onDestroy compares its favourite flag with the icon
     * to decide whether to add or remove the favourite.
     */
    private StoreInfo storeInfo;

    /**
     * Local record of liked shops, used to restore the like icon and to store new likes.
     */
    private MyDatabaseOperation databaseOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_shop_detail);
        // Both ids come from the launching intent's extras bundle; a missing key reads as 0.
        shop_id = getIntent().getExtras().getLong("shop_id");
        product_id = getIntent().getExtras().getLong("product_id");
        databaseOperation = new MyDatabaseOperation(this);
        initViews();
        // The detail load and the status lookup run as separate runnables and report to the
        // handler independently.
        getServiceData();
        // Status is only requested when logged in; otherwise storeInfo stays null and onDestroy
        // skips the favourite sync.
        if (MyUtil.isLogined()) {
            getStoreInfo();
        }

    }

    @Override
    protected void initViews() {
        ((TextView) findViewById(R.id.shopDetail_title_tv)).setText("代金券详情");
        layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
        tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
        tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
        progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
        // The width is read once here, so every later getServiceData call sends this same value.
        mWindowManager = (WindowManager) getSystemService("window");
        screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        layout_body = (LinearLayout) findViewById(R.id.shop_detail_layout_body);
        findViewById(R.id.shopDetail_title_img_back).setOnClickListener(this);
        tv_loveNum = (TextView) findViewById(R.id.shop_detail_tv_loveNum);
        img_love = (ImageView) findViewById(R.id.shop_detail_img_love);
        // The like icon's state comes from the local database rather than from the server
        // response.
        img_love.setSelected(databaseOperation.islove(shop_id));
        img_comment = (ImageView) findViewById(R.id.shop_detail_img_comment);
        img_store = (ImageView) findViewById(R.id.shop_detail_img_store);
        tv_tejia = (TextView) findViewById(R.id.shop_detail_tv_summmary_discount);
        tv_special = (TextView) findViewById(R.id.shop_detail_tv_summmary_special);
        tv_summary = (TextView) findViewById(R.id.shop_detail_tv_summmary_summmary);
        tv_jiantou = (TextView) findViewById(R.id.shop_detail_tv_jiantou);
        tv_jiantou.setOnClickListener(this);
        ((TextView) findViewById(R.id.shop_detail_tv_cash)).setText("其他代金券");
        findViewById(R.id.shop_detail_tv_comment_more).setOnClickListener(this);
        findViewById(R.id.shop_detail_tv_branch).setOnClickListener(this);
        // Because the share button gets its listener before any data loads, its click branch
        // checks shopDetail for null.
        findViewById(R.id.shop_detail_title_tv_share)
                .setOnClickListener(this);
        // Start in the loading state; the handler reveals the body only after a successful detail
        // response.
        layout_body.setVisibility(View.GONE);
        layout_loading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateViews() {
        // Runs on the handler thread after each successful load, including reloads caused by
        // picking another voucher. For that reason each section sets its own visibility or clears
        // its container instead of assuming a fresh layout.
        layout_body.setVisibility(View.VISIBLE);
        ImageHelper.loadBitmap(shopDetail.getShop().getBig_image(),
                new ImageCallback() {

                    @Override
                    public void imageLoaded(Bitmap bitmap, String url) {
                        ((ImageView) findViewById(R.id.shop_detail_img_logo))
                                .setImageBitmap(bitmap);
                    }
                });
        ImageHelper.loadBitmap(shopDetail.getShop().getSmall_image(),
                new ImageCallback() {

                    @Override
                    public void imageLoaded(Bitmap bitmap, String url) {
                        BitmapDrawable bd = (BitmapDrawable) getResources()
                                .getDrawable(R.drawable.shop_detail_shop_logo);
                        Bitmap defaultBitmap = bd.getBitmap();
                        // The loaded small image is passed to ImageHelper.getMyWidthBitmap with
                        // the bundled placeholder logo's width and height, tying the shown logo to
                        // those dimensions.
                        Bitmap myWidthBitmap = ImageHelper.getMyWidthBitmap(bitmap,
                                defaultBitmap.getWidth(), defaultBitmap.getHeight());
                        ((ImageView) findViewById(R.id.shop_detail_img_shoplogo))
                                .setImageBitmap(myWidthBitmap);
                    }
                });
        // The count comes from the server value; a like click later shows this value plus one.
        tv_loveNum.setText(shopDetail.getShop().getLove_num() + "赞");
        ((TextView) findViewById(R.id.shop_detail_tv_shopname)).setText(shopDetail.getShop()
                .getName());
        String str_tel = shopDetail.getShop().getTelephone();
        // An empty phone number or address falls back to a placeholder string.
        if (str_tel.equals(""))
            str_tel = "暂无";
        ImageView img_youxuan = (ImageView) findViewById(R.id.shop_detail_img_youxuan);
        if (shopDetail.getShop().isIs_vip())
            img_youxuan.setVisibility(View.VISIBLE);
        else
            img_youxuan.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.shop_detail_tv_telnum)).setText(str_tel);
        String str_address = shopDetail.getShop().getAddress();
        if (str_address.equals(""))
            str_address = "暂无";
        ((TextView) findViewById(R.id.shop_detail_tv_address)).setText(str_address);
        TextView tv_breach = (TextView) findViewById(R.id.shop_detail_tv_branch);
        // The branch link appears only when others is above 1; for example, others = 3 gives a
        // link to view all 3 branches, while 0 or 1 hides it.
        if (shopDetail.getShop().getOthers() > 1) {
            tv_breach.setText("查看全部" + shopDetail.getShop().getOthers() + "家分店");
            tv_breach.setVisibility(View.VISIBLE);
        } else
            tv_breach.setVisibility(View.GONE);
        // These listeners are attached only after data has loaded, so their click branches read
        // shopDetail without a null check.
        findViewById(R.id.shop_detail_tv_telText).setOnClickListener(this);
        findViewById(R.id.shop_detail_tv_addressTo).setOnClickListener(this);
        findViewById(R.id.shop_detail_layout_love).setOnClickListener(this);
        findViewById(R.id.shop_detail_layout_Addcomment).setOnClickListener(this);
        findViewById(R.id.shop_detail_layout_store).setOnClickListener(this);
        // The special offer is hidden when it is null or empty, and the special text only when it
        // is empty. Visible texts go through StringUtil.getLengthString with a limit of 23.
        if (shopDetail.getShop().getSpecial_offer() == null
                || shopDetail.getShop().getSpecial_offer().equals(""))
            ((LinearLayout) findViewById(R.id.shop_detail_layout_tejia)).setVisibility(View.GONE);
        else
            tv_tejia
                    .setText(StringUtil.getLengthString(shopDetail.getShop().getSpecial_offer(), 23));
        if (shopDetail.getShop().getSpecial().equals(""))
            ((LinearLayout) findViewById(R.id.shop_detail_layout_special))
                    .setVisibility(View.GONE);
        else
            tv_special
                    .setText(StringUtil.getLengthString(shopDetail.getShop().getSpecial(), 23));
        tv_summary.setText(StringUtil.getLengthString(shopDetail.getShop().getSummary(), 23));
        // The expand arrow stays only if at least one of the three texts has 23 or more
        // characters. For example, lengths 10, 5 and 30 keep it, while 10, 5 and a null offer hide
        // it.
        if (shopDetail.getShop().getSummary().length() < 23
                && shopDetail.getShop().getSpecial().length() < 23
                && (shopDetail.getShop().getSpecial_offer() == null
                        || shopDetail.getShop().getSpecial_offer().length() < 23)) {
            tv_jiantou.setVisibility(View.GONE);
        }
        LinearLayout layout_comm = (LinearLayout) findViewById(R.id.shop_detail_layout_comment);
        // With no reviews the whole block is hidden. With 1 or 2 reviews the 'more' link is
        // hidden; with 3 or more it stays.
        if (shopDetail.getShop().getReview_num() == 0)
            layout_comm.setVisibility(View.GONE);
        else {
            layout_comm.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.shop_detail_tv_comment_num))
                    .setText("评论（" + shopDetail.getShop().getReview_num() + "条）");
            if (shopDetail.getShop().getReview_num() < 3)
                ((TextView) findViewById(R.id.shop_detail_tv_comment_more))
                        .setVisibility(View.GONE);
            initComment();

        }
        // The service, voucher-list and payment-badge sections are filled after the shop section,
        // and each looks up its own views.
        initServices();
        initCashService();
        initSupportCard();
    }

    /**
     * Shows at most two payment badges: an optional built-in coin badge first, then cards from
     * support_cards until the container holds two views.
     */
    private void initSupportCard() {
        LinearLayout layout_card = (LinearLayout) findViewById(R.id.shop_detail_layout_supportCard);
        // Cleared first because updateViews runs again on every reload.
        layout_card.removeAllViews();
        if (shopDetail.getShop().isIs_handle_huicoin()) {
            LayoutParams params;
            View view = View.inflate(ShopCashAct.this, R.layout.shop_detail_support_card, null);
            TextView tv_name = (TextView) view.findViewById(R.id.shop_detail_tv_supportcard_name);
            ImageView img = (ImageView) view.findViewById(R.id.shop_detail_img_supportcard);
            tv_name.setText("汇币");
            img.setBackgroundResource(R.drawable.shop_detail_support_huicoin);
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.rightMargin = 10;
            layout_card.addView(view, params);
        }
        if (shopDetail.getShop().getSupport_cards() == null
                || shopDetail.getShop().getSupport_cards().size() == 0)
            return;
        for (int i = 0; i < shopDetail.getShop().getSupport_cards().size(); i++) {
            // Checked before inflating, so the container never goes above two badges. With the
            // coin badge only the first card is added; without it, the first two are added.
            if (layout_card.getChildCount() > 1)
                break;
            LayoutParams params;
            View view = View.inflate(ShopCashAct.this, R.layout.shop_detail_support_card, null);
            TextView tv_name = (TextView) view.findViewById(R.id.shop_detail_tv_supportcard_name);
            ImageView img = (ImageView) view.findViewById(R.id.shop_detail_img_supportcard);
            tv_name.setText(shopDetail.getShop().getSupport_cards().get(i).getLabel());
            ImageHelper.loadBitmap(shopDetail.getShop().getSupport_cards().get(i).getLogo(),
                    new ImageCallback() {

                @Override
                public void imageLoaded(Bitmap bitmap, String url) {
                    // Each callback captures its own row's ImageView, so every badge receives its
                    // own card's logo whatever order the loads finish in.
                    img.setImageBitmap(bitmap);
                }
            });
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.rightMargin = 10;
            layout_card.addView(view, params);
        }
    }

    /**
     * Lists each entry of shopDetail.getReviews() with name, time and content limited to 35
     * characters. Tapping a row replaces the short text with the full text, and nothing switches
     * it back.
     */
    private void initComment() {
        LinearLayout layout_comment = (LinearLayout) findViewById(R.id.shop_detail_layout_commentBody);
        // Cleared so a reload does not stack a second copy of the reviews.
        layout_comment.removeAllViews();
        for (int i = 0; i < shopDetail.getReviews().size(); i++) {
            LayoutParams params;
            View view = View.inflate(ShopCashAct.this, R.layout.item_comment, null);
            TextView tv_name = (TextView) view.findViewById(R.id.commentItem_tv_name);
            TextView tv_date = (TextView) view.findViewById(R.id.commentItem_tv_date);
            final TextView tv_content = (TextView) view.findViewById(R.id.commentItem_tv_content);

            final String str_text = shopDetail.getReviews().get(i).getContent();
            tv_name.setText(shopDetail.getReviews().get(i).getUser().getNick_name());
            tv_date.setText(shopDetail.getReviews().get(i).getReview_time());
            tv_content.setText(StringUtil.getLengthString(str_text, 35));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tv_content.setText(str_text);
                }
            });
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.topMargin = 18;
            layout_comment.addView(view, params);
        }
    }

    /**
     * Fills the voucher's own price, value, title, scope, sales count and terms. It then scans
     * shopDetail.getServices() to reveal the stored-value and coupon entries; service_type 5 also
     * records service_id for the charge screen.
     */
    private void initServices() {
        ArrayList<MerchentService> sevices = shopDetail.getServices();
        TextView tv_disount = (TextView) findViewById(R.id.shop_detail_tv_dicount_num);
        ImageView img_dicountAll = (ImageView) findViewById(R.id.shop_detail_img_dicountAll);
        img_dicountAll.setVisibility(View.GONE);
        LinearLayout otherService = (LinearLayout) findViewById(R.id.shop_detail_layout_otherservice);
        LinearLayout service_voucher = (LinearLayout) findViewById(R.id.shop_detail_layout_otherService_voucher);
        LinearLayout service_value = (LinearLayout) findViewById(R.id.shop_detail_layout_otherService_value);
        service_value.setOnClickListener(this);
        LinearLayout service_integer = (LinearLayout) findViewById(R.id.shop_detail_layout_otherService_member);

        // Dividing by 100.0 turns a price of 1250 into 12.5 before MyUtil.getNumberFormat formats
        // it. The value on the next lines is printed as received.
        tv_disount.setText(MyUtil.getNumberFormat(shopDetail.getPrice() / 100.0));
        tv_disount.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.shop_detail_tv_dicount_zhe)).setText("元");

        TextView tv_value = (TextView) findViewById(R.id.shop_detail_tv_value);
        tv_value.setText(shopDetail.getValue() + "元");
        // OR-ing the strike-through flag into the existing paint flags crosses out the face value
        // while keeping the other flags.
        tv_value.getPaint().setFlags(tv_value.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tv_value.setVisibility(View.VISIBLE);
        TextView tv_buy = (TextView) findViewById(R.id.shop_detail_tv_serviceDetail);
        tv_buy.setText("立即购买");
        tv_buy.setOnClickListener(this);

        LinearLayout layout_cashDetail = (LinearLayout) findViewById(R.id.shop_detail_layout_cashTitle);
        layout_cashDetail.setVisibility(View.VISIBLE);
        // 产品信息
        ((TextView) findViewById(R.id.shop_detail_tv_cashsummary)).setText(shopDetail
                .getService().getTitle());
        String str_shopSupport;
        // Scope label: shops = 4 gives "[4店通用]", while 1 or less gives the single-store label.
        if (shopDetail.getShops() > 1)
            str_shopSupport = "[" + shopDetail.getShops() + "店通用]";
        else
            str_shopSupport = "[仅限本店使用]";
        ((TextView) findViewById(R.id.shop_detail_tv_cashshop)).setText(str_shopSupport);
        ((TextView) findViewById(R.id.shop_detail_tv_cash_sell)).setText("已售"
                + shopDetail.getCount());
        TextView tv_current = (TextView) findViewById(R.id.shop_detail_tv_cash_current);
        TextView tv_expire = (TextView) findViewById(R.id.shop_detail_tv_cash_expire);
        if (shopDetail.getService().isIs_current())
            tv_current.setVisibility(View.VISIBLE);
        else
            tv_current.setVisibility(View.GONE);
        if (shopDetail.getService().isIs_expire())
            tv_expire.setVisibility(View.VISIBLE);
        else
            tv_expire.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.shop_detail_tv_desc)).setText("代金券优惠说明");
        TextView tv_service_detail = (TextView) findViewById(R.id.shop_detail_tv_info);
        // All other-service sections start hidden; the loop below turns on only those the response
        // contains.
        otherService.setVisibility(View.GONE);
        service_voucher.setVisibility(View.GONE);
        service_value.setVisibility(View.GONE);
        service_integer.setVisibility(View.GONE);
        String strServiceDetail = shopDetail.getService().getDetail();

        // 每条说明以“|”分隔，最多显示前5条
        String strServic = "●   ";
        // The detail text is '|'-separated; null or empty shows a placeholder instead.
        if (strServiceDetail == null || strServiceDetail.equals("")) {
            strServic = "暂无相关信息";
        } else {
            String[] strs = strServiceDetail.split("\\|");
            strServic += strs[0];
            // j stops before 5, so "a|b|c|d|e|f" gives five bullet lines, a through e, and drops
            // f.
            for (int j = 1; j < strs.length; j++) {
                if (j >= 5)
                    break;
                strServic += "\n●   " + strs[j];
            }
        }
        // The joined bullets go through StringUtil.getLengthString with a limit of 199.
        tv_service_detail.setText(StringUtil.getLengthString(strServic, 199));
        for (int i = 0; i < sevices.size(); i++) {
            String str_title = sevices.get(i).getTitle();
            if (str_title.equals(""))
                str_title = "暂无详情";
            // Only types 5 and 7 are shown, and other types are skipped. If several type-5
            // services exist, the last one's id and title are the ones kept.
            switch (sevices.get(i).getService_type()) {
                case 5:// 储值卡
                    service_id = sevices.get(i).getId();
                    otherService.setVisibility(View.VISIBLE);
                    service_value.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.shop_detail_tv_service_title_value))
                            .setText(str_title);
                    break;
                case 7:// 优惠券
                    otherService.setVisibility(View.VISIBLE);
                    service_voucher.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.shop_detail_tv_service_title_voucher)).setText(str_title);
                    break;

            }
        }
    }

    // 代金券
    private void initCashService() {
        // Lists the shop's other vouchers from shopDetail.getProducts(); the section is hidden
        // when that list is null or empty.
        LinearLayout service_cash = (LinearLayout) findViewById(R.id.shop_detail_layout_cash);
        if (shopDetail.getProducts() == null || shopDetail.getProducts().size() == 0) {
            service_cash.setVisibility(View.GONE);
            return;
        } else
            service_cash.setVisibility(View.VISIBLE);
        LinearLayout layout_cash = (LinearLayout) findViewById(R.id.shop_detail_layout_cashDetail);
        layout_cash.setVisibility(View.VISIBLE);
        // Rows are removed before rebuilding because tapping a row reloads the page and calls this
        // method again.
        layout_cash.removeAllViews();
        for (int i = 0; i < shopDetail.getProducts().size(); i++) {
            // The index is copied into a final local so the row's click listener reads the
            // position it was built for.
            final int position = i;
            View view = View.inflate(this, R.layout.shop_detail_service_cash, null);
            final ImageView img = (ImageView) view.findViewById(R.id.shopService_img_icon);
            // Every row shows the shop's small image, not an image for each voucher.
            ImageHelper.loadBitmap(shopDetail.getShop().getSmall_image(), new ImageCallback() {

                @Override
                public void imageLoaded(Bitmap bitmap, String url) {
                    img.setImageBitmap(bitmap);
                }
            });
            TextView tv_price = (TextView) view.findViewById(R.id.shopService_tv_price);
            TextView tv_value = (TextView) view.findViewById(R.id.shopService_tv_value);
            TextView tv_sell = (TextView) view.findViewById(R.id.shopService_tv_sell);
            final TextView tv_content = (TextView) view.findViewById(R.id.shopService_tv_summary);

            // Same hundredths conversion as the main price: 990 shows as 9.9.
            tv_price.setText(MyUtil.getNumberFormat(shopDetail.getProducts().get(i).getPrice() / 100.0));
            tv_value.setText(shopDetail.getProducts().get(i).getValue() + "元");
            tv_value.getPaint().setFlags(tv_value.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tv_sell.setText("已售：" + shopDetail.getProducts().get(i).getCount());
            final String str_detail = shopDetail.getProducts().get(i).getService().getTitle();

            String str_shopNum;
            if (shopDetail.getProducts().get(i).getShops() > 1)
                str_shopNum = "[" + shopDetail.getProducts().get(i).getShops() + "店通用]";
            else
                str_shopNum = "[仅限本店使用]";
            final String str_text = str_shopNum;
            // The title is limited to 18 characters and followed by the scope label; tapping the
            // text swaps in the full title and keeps the label.
            tv_content.setText(StringUtil.getLengthString(str_detail, 18) + str_text);
            tv_content.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    tv_content.setText(str_detail + str_text);
                }
            });

            // Tapping elsewhere in the row switches the page to that voucher: product_id changes
            // and the detail is fetched again. The current body stays visible until the response
            // replaces it.
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    product_id = shopDetail.getProducts().get(position).getId();
                    getServiceData();

                }
            });
            layout_cash.addView(view);
        }
    }

    @Override
    protected void getServiceData() {
        // The request runs off the UI thread. The result is stored in shopDetail, and the outcome
        // is posted as what = 1 for a non-null response or -1 for null.
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                shopDetail = ShopApiService.getInstance().getShopCashDetail(product_id, shop_id,
                        screenWidth);
                Message msg = new Message();
                msg.what = -1;
                if (shopDetail != null)
                    msg.what = 1;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Adds the shop to the server favourites; it is called only from onDestroy, and the response
     * is not read.
     */
    private void getAddStoreData() {
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                ShopApiService.getInstance().getAddStoreData(shop_id);
            }
        });
    }

    /**
     * Fetches the favourite and review flags and posts MSG_GETSTOREINFO_OK when a response object
     * came back, otherwise MSG_GETSTOREINFO_ERROR. onActivityResult calls it again after each
     * return while logged in.
     */
    private void getStoreInfo() {
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                storeInfo = ShopApiService.getInstance().getStoreInfo(shop_id);
                Message msg = new Message();
                msg.what = MSG_GETSTOREINFO_ERROR;
                if (storeInfo != null) {
                    msg.what = MSG_GETSTOREINFO_OK;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Removes the shop from the server favourites, passing the id as a string; onDestroy uses it
     * when the user has unfavourited.
     */
    private void getdestoryStoreData() {
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                UserApiService.getInstance().cancelStoreShop(String.valueOf(shop_id));
            }
        });
    }

    private void getAddLoveData() {
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                // The local like record is written before the server call, inside the same
                // runnable.
                databaseOperation.addLove(shop_id);
                ShopApiService.getInstance().getAddLoveData(shop_id);
            }
        });
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * touch views; every background runnable reports here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    // The server-failure toast shows only when a network is present; offline, the
                    // retry panel alone shows the error.
                    if (MyUtil.netIsConnect(ShopCashAct.this))
                        mToast.showToast("请求服务器失败");
                    // Making the loading panel clickable turns it into a retry button, handled by
                    // the loading_layout case in onClick.
                    layout_loading.setOnClickListener(ShopCashAct.this);
                    layout_body.setVisibility(View.GONE);
                    progressbar_loading.setVisibility(View.GONE);
                    tv_loading_info.setText(getString(R.string.net_error_again));
                    layout_loading.setVisibility(View.VISIBLE);
                    tv_loading_fail.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    layout_loading.setVisibility(View.GONE);
                    // A non-"0" error_code shows its description and leaves the body as it was,
                    // which is hidden on a first load.
                    if (shopDetail.getError_code().equals("0")) {
                        updateViews();
                    } else
                        mToast.showToast(shopDetail.getError_description());
                    break;
                case MSG_GETSTOREINFO_OK:
                    // The icons update only when the server reports error_code "0".
                    if (storeInfo.getError_code().equals("0")) {
                        img_store.setSelected(storeInfo.isIs_favorited());
                        img_comment.setSelected(storeInfo.isIs_reviewed());
                    }
                    break;
            }
        }
    };

    /**
     * Puts the panel back into its spinning state before fetching again, so the retry text and
     * failure view are gone while the request runs.
     */
    private void showRefreshView() {
        layout_body.setVisibility(View.GONE);
        progressbar_loading.setVisibility(View.VISIBLE);
        tv_loading_info.setText("努力加载中...");
        layout_loading.setVisibility(View.VISIBLE);
        tv_loading_fail.setVisibility(View.GONE);
        getServiceData();
    }

    @Override
    public void onClick(View v) {
        // Every branch below passes through this check; a click that FastDoubleClickUtil reports
        // as a rapid repeat is dropped.
        if (FastDoubleClickUtil.isFastDoubleClick())
            return;
        switch (v.getId()) {
            case R.id.loading_layout:
                showRefreshView();
                break;
            case R.id.shopDetail_title_img_back:
                finish();
                break;
            case R.id.shop_detail_title_tv_share:
                // The share button is wired before data arrives, so it can be tapped while
                // shopDetail is still null.
                if (shopDetail == null) {
                    mToast.showToast("未获取到商户信息");
                    break;
                }
                ShareDialog dialog = new ShareDialog(
                        this);
                dialog.setShopId(shop_id);
                dialog.setShop(shopDetail.getShop());
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
                break;
            case R.id.shop_detail_tv_serviceDetail:// 立即购买
                // A logged-out user goes to LoginAct through startActivity, so the purchase does
                // not resume after login. A logged-in user starts CashCouponsBuyAct with request
                // code 10.
                if (MyUtil.isLogined()) {
                    Intent it = new Intent(this, CashCouponsBuyAct.class);
                    it.putExtra("service_id", shopDetail.getId());
                    startActivityForResult(it, 10);
                } else
                    startActivity(new Intent(this, LoginAct.class));
                break;
            case R.id.shop_detail_tv_telText:
                if (shopDetail.getShop().getTelephone().equals(""))
                    mToast.showToast("暂无商家电话");
                else
                    MyUtil.intentToPhone(this, shopDetail.getShop().getTelephone());
                break;
            case R.id.shop_detail_tv_addressTo:
                // An x_axis of 0 counts as no location. Otherwise y_axis goes first in the geo
                // URI, so y 31.2 and x 121.5 give geo:31.2,121.5 for a map app to open.
                if (shopDetail.getShop().getX_axis() == 0) {
                    mToast.showToast("暂无商家位置信息");
                } else {
                    Uri uri = Uri.parse("geo:" + shopDetail.getShop().getY_axis() + ","
                            + shopDetail.getShop().getX_axis());
                    Intent routeit = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(routeit);
                }
                break;
            case R.id.shop_detail_tv_branch:
                // The branch list receives the shop's segment_id and the endpoint to query.
                Intent branchIt = new Intent(this, BranchListAct.class);
                branchIt.putExtra("segment_id", shopDetail.getShop().getSegment_id());
                branchIt.putExtra("url", "http://www.app.example/api/4/mobile/shop/child_shops.json");
                startActivity(branchIt);
                break;
            case R.id.shop_detail_layout_love:// 点赞
                // Liking is one-way: once the icon is selected, further taps only show a toast.
                // The shown count is the server count plus one (12 shows 13), without waiting for
                // the server.
                if (img_love.isSelected())
                    mToast.showToast("您已赞");
                else {
                    img_love.setSelected(true);
                    tv_loveNum.setText((shopDetail.getShop().getLove_num() + 1) + "赞");
                    mToast.showToast("赞成功");
                    getAddLoveData();
                }
                break;
            case R.id.shop_detail_layout_Addcomment:
                if (MyUtil.isLogined()) {
                    Intent it = new Intent(this, AddCommentAct.class);
                    it.putExtra("shop_id", shop_id);
                    startActivityForResult(it, RESULT_TO_COMMWNT);
                } else {
                    startActivityForResult(new Intent(this, LoginAct.class), LOGIN_FOR_ADDCOMMENT);
                }
                break;
            case R.id.shop_detail_layout_store:// 收藏
                // Only the icon flips here, and the server is updated in onDestroy. The else at
                // the end belongs to this login check, because the inner if already has its own
                // else.
                if (MyUtil.isLogined())
                    if (img_store.isSelected()) {
                        img_store.setSelected(false);
                        mToast.showToast("取消收藏成功");
                    } else {
                        img_store.setSelected(true);
                        mToast.showToast("收藏成功");
                    }
                else
                    startActivityForResult(new Intent(this, LoginAct.class), LOGIN_FOR_STORE);
                break;
            case R.id.shop_detail_layout_otherService_value:// 储值充值
                // service_id comes from the type-5 service found in initServices, and product_id
                // is the current voucher's id.
                if (!MyUtil.isLogined()) {
                    startActivityForResult(new Intent(this, LoginAct.class), LOGIN_FOR_VALUECARD);
                } else {
                    Intent intent = new Intent(this, ValueCardChargeAct.class);
                    intent.putExtra("service_id", service_id);
                    intent.putExtra("product_id", shopDetail.getId());
                    startActivity(intent);
                }
                break;
            case R.id.shop_detail_tv_jiantou:
                // The arrow's selected state means the texts are expanded; tapping again restores
                // the versions limited to 23 characters.
                if (tv_jiantou.isSelected()) {
                    tv_jiantou.setSelected(false);
                    tv_tejia.setText(StringUtil.getLengthString(shopDetail.getShop().getSpecial_offer(), 23));
                    tv_special.setText(StringUtil.getLengthString(shopDetail.getShop().getSpecial(), 23));
                    tv_summary.setText(StringUtil.getLengthString(shopDetail.getShop().getSummary(), 23));
                } else {
                    tv_tejia.setText(shopDetail.getShop().getSpecial_offer());
                    tv_summary.setText(shopDetail.getShop().getSummary());
                    tv_special.setText(shopDetail.getShop().getSpecial());
                    tv_jiantou.setSelected(true);
                }
                break;
            case R.id.shop_detail_tv_comment_more:// 跳转到评论页
                // A logged-out user goes through LoginAct with LOGIN_FOR_COMMENT, so
                // onActivityResult opens the list after the login.
                if (MyUtil.isLogined()) {
                    Intent it = new Intent(this, CommentListAct.class);
                    it.putExtra("shop_id", shop_id);
                    startActivity(it);
                } else
                    startActivityForResult(new Intent(this, LoginAct.class), LOGIN_FOR_COMMENT);
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 10 from any child is passed on to this page's caller, and the page
        // closes.
        if (resultCode == 10) {
            setResult(10);
            finish();
        }
        // A posted comment marks the comment icon as selected and reloads the detail.
        if (requestCode == RESULT_TO_COMMWNT && resultCode == RESULT_FOR_COMMENT) {
            img_comment.setSelected(true);
            getServiceData();
        }
        // Every return while logged in refreshes the store status and, for the login request
        // codes, continues the action that led to the login. LOGIN_FOR_STORE has no case here, so
        // after that login the user taps favourite again.
        if (MyUtil.isLogined()) {
            getStoreInfo();
            switch (requestCode) {
                case LOGIN_FOR_VALUECARD:
                    Intent intent = new Intent(this, ValueCardChargeAct.class);
                    intent.putExtra("service_id", service_id);
                    intent.putExtra("product_id", shopDetail.getId());
                    startActivity(intent);
                    break;
                case LOGIN_FOR_COMMENT:
                    Intent it2 = new Intent(this, CommentListAct.class);
                    it2.putExtra("shop_id", shop_id);
                    startActivity(it2);
                    break;
                case LOGIN_FOR_ADDCOMMENT:
                    Intent it = new Intent(this, AddCommentAct.class);
                    it.putExtra("shop_id", shop_id);
                    startActivityForResult(it, RESULT_TO_COMMWNT);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Syncs only when a successful status was loaded, and calls the server only when the icon
        // differs from the loaded flag, so toggling twice sends nothing.
        if (storeInfo != null && storeInfo.getError_code().equals("0")) {
            boolean result = storeInfo.isIs_favorited();
            if (img_store.isSelected() != result) {
                if (img_store.isSelected())
                    getAddStoreData();
                else
                    getdestoryStoreData();
            }
        }

        super.onDestroy();
    }
}
