/*
 * Shows one shop's detail screen and handles what the user does on it. onCreate reads the shop id,
 * then initViews binds the views, shows the loading panel and starts getServiceData on
 * Manager.singleThread. Each background job stores its result in a field (shopDetail, storeInfo or
 * fanNum) and posts a Message code to handler, which works on the main thread. On success the
 * handler calls updateViews and then asks for the fan count; on failure it turns the loading panel
 * into a tap-to-retry panel. The favourite button only changes the selected state of img_store,
 * and onDestroy compares that state with storeInfo to decide whether to call the server.
 * onActivityResult uses the request codes 1, 50 and FUN_ACT to choose between a full reload, a
 * store-info refresh and a fan-count refresh.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.ImageHelper.ImageCallback;
import com.huiyinfeng.util.Manager;
import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.adapter.CommentAdapter;
import com.bratetra.sellerix.adapter.HotProductAdapter;
import com.bratetra.sellerix.adapter.SelleRixShopGvAdapter;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.FanNum;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.Program;
import com.bratetra.sellerix.bean.ProgramItem;
import com.bratetra.sellerix.bean.PromotionItem;
import com.bratetra.sellerix.bean.Promotion_Activity;
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.bean.StoreInfo;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.mUI.MyErrorDialog;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.mUI.MyTelDialog;
import com.bratetra.sellerix.mUI.ShareDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.FunApiService;
import com.bratetra.sellerix.webService.ShopApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Listens for clicks on many views by id in onClick, and for taps on the hot-product list in
 * onItemClick.
 */
public class ShopDetailAct2 extends BaseAct implements OnClickListener,
		OnItemClickListener {
	/**
	 * Stays 0 unless the intent carries "serviceType". 0 loads the detail with getShopDetail, and
	 * any other value uses getShopCardDetail. The value is also passed on to ShareDialog.
	 */
	private int serviceType = 0;
	/**
	 * Written on the worker thread in getServiceData and read on the main thread after message 1.
	 * Most click handlers read it without a null check, so they depend on a load having finished.
	 */
	private ShopDetail shopDetail;
	private RelativeLayout layout_body;
	private LinearLayout layout_loading, ll_promotion;
	private ProgressBar progressbar_loading;
	private TextView tv_loading_info, tv_loading_fail;
	private TextView tv_rating_numner, tv_pay, tv_breach, tvFanNums;
	private TextView tv_is_song, tv_is_cod;
	private RatingBar ratingbar;
	private HotProductAdapter hotAdapter;
	/**
	 * Taken from the "shop_id" extra. It is the key for every request, for the like table in the
	 * database and for the screens opened from here.
	 */
	private long shop_id;
	private LinearLayout layout_cash, layout_serviceDiscount,
			layout_service_desc;
	private RelativeLayout layout_Service_youhuiquan;
	private ImageView img_store, img_youxuan, service_img_youhuiquan,
			img_love;
	private TextView tv_service_youhuiquan;
	private Button bt_top_download;
	private ImageView img_top_close;
	private RelativeLayout layout_top_ad, layout_promotion1,
			layout_promotion2, layout_promotion3;
	private RelativeLayout layout_dianpu;

	private LinearLayout shop_detail_layout_desc2;
	private ListView lv_shop_details_hot_protect;
	private MyDatabaseOperation databaseOperation;
	private long service_id;
	/**
	 * Set to true by initService when the shop has a service of type 1.
	 */
	private boolean isDiscount;
	private ImageLoader imageLoader;

	private boolean isPayService;
	private StoreInfo storeInfo;
	/**
	 * The display width in pixels, sent with the getShopDetail request.
	 */
	private int screenWidth;
	private TextView shop_detail_tv_huodong, shop_detail_tv_discount,
			my_align;
	/**
	 * Set by initService when a type-18 (full-reduce) service exists. Together with isVacher it
	 * enables swapping the two offer texts.
	 */
	private boolean isFullReduce;

	/**
	 * Set by initService when a type-7 (voucher) service exists.
	 */
	private boolean isVacher;
	boolean isVoucherValid = false;
	long voucherId = 0;
	/**
	 * Stays -1 until initService fills shop_detail_tv_discount with a type-7 or type-18 offer. The
	 * swap click changes it, and the pay click sends it as "service_type" when the discount layout
	 * is visible.
	 */
	private int ServiceType = -1;
	private MerchentService returnService;
	/**
	 * The type-18 service kept by initService. onItemClick attaches it to the product intent when
	 * it is set.
	 */
	private MerchentService reduceService;
	/**
	 * Set by initUhuiquan when the detail has a promotion activity. The red-packet click reads its
	 * value.
	 */
	private Promotion_Activity promotion_activity;

	/**
	 * Reads the extras and prepares the database helper and image loader before building the
	 * screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_detail2);
		Bundle bundle = getIntent().getExtras();
		shop_id = bundle.getLong("shop_id");
		if (bundle.containsKey("serviceType")) {
			serviceType = bundle.getInt("serviceType");
		}
		// Must be set before initViews, because initViews starts the request that sends this
		// width.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Created before initViews, which reads the local like state through it straight away.
		databaseOperation = new MyDatabaseOperation(this);
		imageLoader = ImageLoader.getInstance();
		initViews();
	}

	/**
	 * Finds and wires all the fixed views, shows the loading panel instead of the body and starts
	 * the detail request. Store info is asked for only when a user is logged in. Without it
	 * storeInfo stays null, and onDestroy then sends nothing.
	 */
	@Override
	protected void initViews() {
		layout_Service_youhuiquan = (RelativeLayout) findViewById(R.id.shop_detail_layout_Service_youhuiquan);
		layout_Service_youhuiquan.setOnClickListener(this);
		service_img_youhuiquan = (ImageView) findViewById(R.id.shop_detail_service_img_youhuiquan);
		tv_service_youhuiquan = (TextView) findViewById(R.id.shop_detail_tv_service_youhuiquan);
		findViewById(R.id.shop_details_rl_card).setOnClickListener(this);
		layout_top_ad = (RelativeLayout) findViewById(R.id.details_top_ad);
		bt_top_download = (Button) findViewById(R.id.details_bt_download);
		img_top_close = (ImageView) findViewById(R.id.details_img_close);
		img_top_close.setOnClickListener(this);
		bt_top_download.setOnClickListener(this);
		layout_promotion1 = (RelativeLayout) findViewById(R.id.shop_details_promotion1_layout);
		layout_promotion2 = (RelativeLayout) findViewById(R.id.shop_details_promotion2_layout);
		layout_promotion3 = (RelativeLayout) findViewById(R.id.shop_details_promotion3_layout);
		layout_promotion1.setOnClickListener(this);
		layout_promotion2.setOnClickListener(this);
		layout_promotion3.setOnClickListener(this);
		ll_promotion = (LinearLayout) findViewById(R.id.shop_details_promotion_ll);

		tv_is_song = (TextView) findViewById(R.id.shop_details_is_song);
		tv_is_cod = (TextView) findViewById(R.id.shop_details_is_cod);

		// Both the "go to store" link and the "check all" link open the store page through
		// goToDianPu.
		findViewById(R.id.shop_details_tv_goDianPu).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						goToDianPu();
					}
				});

		findViewById(R.id.tv_shop_details_check_all).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						goToDianPu();
					}
				});
		tv_rating_numner = (TextView) findViewById(R.id.shop_details_tv_rating_numner);
		ratingbar = (RatingBar) findViewById(R.id.shop_details_ratingbar);

		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		findViewById(R.id.shop_detail_img_back).setOnClickListener(this);
		findViewById(R.id.shop_detail_title_tv_share)
				.setOnClickListener(this);
		layout_body = (RelativeLayout) findViewById(R.id.shop_detail_layout_body);
		img_youxuan = (ImageView) findViewById(R.id.shop_detail_img_youxuan);
		layout_serviceDiscount = (LinearLayout) findViewById(R.id.shop_detail_layout_service_discount);

		tv_servicePhone = (TextView) findViewById(R.id.shop_detail_tv_service_phone);

		tv_pay = (TextView) findViewById(R.id.shop_detail_tv_pay);
		tv_pay.setOnClickListener(this);
		tv_breach = (TextView) findViewById(R.id.shop_detail_tv_breach);
		layout_cash = (LinearLayout) findViewById(R.id.shop_detail_layout_cash);
		layout_dianpu = (RelativeLayout) findViewById(R.id.shop_detail_layout_dianpu);
		tvFanNums = (TextView) findViewById(R.id.shop_detail_tv_fans);
		findViewById(R.id.shop_details_rl_mainTop).setOnClickListener(this);
		findViewById(R.id.shop_detail_tv_address).setOnClickListener(this);
		findViewById(R.id.shop_detail_tv_telnum).setOnClickListener(this);
		tv_breach.setOnClickListener(this);
		layout_dianpu.setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_love).setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_store).setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_error).setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_comment).setOnClickListener(this);
		img_store = (ImageView) findViewById(R.id.shop_detail_img_store);
		img_love = (ImageView) findViewById(R.id.shop_detail_img_love);
		// The like button starts from the state saved on this device, so a shop liked earlier
		// shows as selected before any network reply arrives.
		img_love.setSelected(databaseOperation.islove(shop_id));
		// The body stays hidden until handler case 1 calls updateViews after a successful load.
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		lv_shop_details_hot_protect = (ListView) findViewById(R.id.lv_shop_details_hot_protect);
		shop_detail_tv_huodong = (TextView) findViewById(R.id.shop_detail_tv_huodong);
		shop_detail_tv_huodong.setOnClickListener(this);
		shop_detail_tv_discount = (TextView) findViewById(R.id.shop_detail_tv_discount);
		my_align = (TextView) findViewById(R.id.my_align);
		hotAdapter = new HotProductAdapter(this);
		duration = (TextView) findViewById(R.id.shop_detail_tv_duration);
		rule = (TextView) findViewById(R.id.shop_detail_tv_rule);
		shop_detail_layout_desc2 = (LinearLayout) findViewById(R.id.shop_detail_layout_desc2);
		duration2 = (TextView) findViewById(R.id.shop_detail_tv_duration2);
		rule2 = (TextView) findViewById(R.id.shop_detail_tv_rule2);
		// The adapter is attached while still empty; initHotProduct fills it once the detail has
		// arrived.
		lv_shop_details_hot_protect.setAdapter(hotAdapter);
		lv_shop_details_hot_protect.setOnItemClickListener(this);
		getServiceData();

		// The hot list and its adapter are already set up at this point, so the detail request can
		// finish in any order relative to this call.
		if (MyUtil.isLogined()) {
			ServiceStoreInfo();
		}

	}

	private TextView duration;
	private TextView rule;
	private TextView duration2;
	private TextView rule2;
	private TextView tv_servicePhone;

	/**
	 * Runs only from handler case 1, when shopDetail is non-null and its error code is "0". It
	 * fills the header, contact lines, branch link, summary and score. It then picks a promotion
	 * layout by how many promotions there are and calls the init helpers for products, red packet,
	 * services, comments and store sections. Last it sets the delivery and cash-on-delivery
	 * badges.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void updateViews() {
		// Greys the red-packet icon when there is no promotion activity; initUhuiquan greys the
		// text for the same case.
		if (shopDetail.getPromotion_activity() == null) {
			service_img_youhuiquan
					.setImageResource(R.drawable.shop_details_hongbao_invalid);
		}
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.shop_detail_tv_name)).setText(shopDetail
				.getName());
		// If loadBitmap throws an OutOfMemoryError while it runs, the error is caught here and the
		// logo view keeps what it already shows.
		try {
			ImageHelper.loadBitmap(shopDetail.getSmall_image(),
					new ImageHelper.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String arg1) {
							// Scales the loaded image to the pixel size of the default logo
							// drawable, so the real logo fills the same box.
							BitmapDrawable bd = (BitmapDrawable) getResources()
									.getDrawable(
											R.drawable.default_shop_detail_logo);
							Bitmap defaultBitmap = bd.getBitmap();

							Bitmap myWidthBitmap = ImageHelper
									.getMyWidthBitmap(bitmap,
											defaultBitmap.getWidth(),
											defaultBitmap.getHeight());
							((ImageView) findViewById(R.id.shop_detail_img_logo))
									.setImageBitmap(myWidthBitmap);
						}
					});
		} catch (OutOfMemoryError e) {
		}

		// The top "go to store" entry is made visible only when the detail has no sellerix shop.
		if (shopDetail.getSellerix_shop() == null) {
			findViewById(R.id.shop_details_top_gotoDianPu).setVisibility(
					View.VISIBLE);
		}

		if (shopDetail.isIs_vip()) {
			img_youxuan.setVisibility(View.VISIBLE);
		} else {
			img_youxuan.setVisibility(View.GONE);
		}
		String str_address = shopDetail.getAddress();
		// An empty or null address shows a placeholder text instead.
		if (TextUtils.isEmpty(str_address)) {
			((TextView) findViewById(R.id.shop_detail_tv_address))
					.setText("暂无");
		} else {
			((TextView) findViewById(R.id.shop_detail_tv_address))
					.setText(str_address);
		}
		// An empty phone string is swapped for a placeholder text. Only the first of several
		// numbers is shown; for example "123 | 456" becomes "123". The click handler splits the
		// full string for the dialog.
		String str_tel = shopDetail.getTelephone();
		if (str_tel.equals("")) {
			str_tel = "暂无";
		}
		if (str_tel.contains("|")) {
			str_tel = str_tel.substring(0, str_tel.indexOf("|")).trim();
		}
		((TextView) findViewById(R.id.shop_detail_tv_telnum)).setText(str_tel);
		// The branch link appears only for more than one other branch. A value of 3 puts 3 into
		// the link text, while 0 or 1 hides it.
		if (shopDetail.getOthers() > 1) {
			tv_breach.setText("查看全部" + shopDetail.getOthers() + "家分店");
			tv_breach.setVisibility(View.VISIBLE);
		} else {
			tv_breach.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(shopDetail.getSummary())) {
			((TextView) findViewById(R.id.shop_detail_tv_summmary_summmary))
					.setText("暂无");
		} else {
			((TextView) findViewById(R.id.shop_detail_tv_summmary_summmary))
					.setText(shopDetail.getSummary());
		}
		// A positive score is rounded up and halved for the five-star bar. For example, 7.2
		// becomes 8.0, which shows as "8.0" with the unit text and gives a rating of 4.0. A score
		// of 0 or less leaves both views as the layout set them.
		float score = shopDetail.getScore();
		if (score > 0) {
			score = (float) Math.ceil(score);
			tv_rating_numner.setText(String.valueOf(score) + "分");
			ratingbar.setRating(score / 2);
		}

		// Stays null when there is no sellerix shop or when the shop returns no promotion list;
		// the else branch further down hides the store entry for that case.
		ArrayList<PromotionItem> promotions = null;
		Program sellerix_shop = shopDetail.getSellerix_shop();

		// With no sellerix shop there are no promotions, and the store entry is hidden.
		if (sellerix_shop != null) {
			promotions = sellerix_shop.getPromotions();
		} else {
			layout_dianpu.setVisibility(View.GONE);
		}

		if (promotions != null) {
			int size = promotions.size();
			// An empty list hides both the three-slot promotion row and the store entry.
			if (size <= 0) {
				ll_promotion.setVisibility(View.GONE);
				layout_dianpu.setVisibility(View.GONE);
			} else {

				// Each count has its own layout: one, two or three promotions. A count above three
				// matches none of these branches, so no promotion layout is made visible here.
				if (size == 1) {
					findViewById(R.id.shop_details_ll_only_one).setVisibility(
							View.VISIBLE);
					findViewById(R.id.shop_details_ll_only_one)
							.setOnClickListener(this);
					final TextView only_one_title = (TextView) findViewById(R.id.shop_details_ll_only_one_title);
					final TextView only_one_sub_title = (TextView) findViewById(R.id.shop_details_ll_only_one_sub_title);
					// The single layout shows the subtitle as well as the label; the two- and
					// three-slot layouts show only labels.
					only_one_sub_title.setText(promotions.get(0).getSubTitle());
					only_one_title.setText(promotions.get(0).getLabel());

					final ImageView only_one_img = (ImageView) findViewById(R.id.shop_details_ll_only_one_img);
					String strlogo = promotions.get(0).getImage();
					ImageHelper.loadBitmap(strlogo, new ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String arg1) {
							// Single and paired promotions use 75x75 thumbnails. In the three-slot
							// row, the first slot uses 100x100 and the other two use 75x75.
							Bitmap myWidthBitmap = ImageHelper
									.getMyWidthBitmap(bitmap, 75, 75);
							only_one_img.setImageBitmap(myWidthBitmap);
						}
					});

				}

				if (size == 2) {
					findViewById(R.id.shop_details_ll_only_two).setVisibility(
							View.VISIBLE);

					findViewById(R.id.shop_details_ll_only_two_layout1)
							.setOnClickListener(this);
					findViewById(R.id.shop_details_ll_only_two_layout2)
							.setOnClickListener(this);

					final TextView only_two_title1 = (TextView) findViewById(R.id.shop_details_ll_only_two_title1);
					final TextView only_two_title2 = (TextView) findViewById(R.id.shop_details_ll_only_two_title2);

					only_two_title1.setText(promotions.get(0).getLabel());
					only_two_title2.setText(promotions.get(1).getLabel());

					final ImageView only_two_image1 = (ImageView) findViewById(R.id.shop_details_ll_only_two_img1);
					String strlogo = promotions.get(0).getImage();
					// An empty image string skips the load, so the slot keeps its layout image.
					if (!TextUtils.isEmpty(strlogo)) {
						ImageHelper.loadBitmap(strlogo, new ImageCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap, String arg1) {
								Bitmap myWidthBitmap = ImageHelper
										.getMyWidthBitmap(bitmap, 75, 75);
								only_two_image1.setImageBitmap(myWidthBitmap);
							}
						});
					}

					final ImageView only_two_image2 = (ImageView) findViewById(R.id.shop_details_ll_only_two_img2);
					String strlogo2 = promotions.get(1).getImage();
					if (!TextUtils.isEmpty(strlogo2)) {
						ImageHelper.loadBitmap(strlogo2, new ImageCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap, String arg1) {
								Bitmap myWidthBitmap = ImageHelper
										.getMyWidthBitmap(bitmap, 75, 75);
								only_two_image2.setImageBitmap(myWidthBitmap);
							}
						});
					}

				}

				if (size == 3) {
					// The click listeners for these three slots were set in initViews. Those for
					// the one- and two-item layouts are set in the branches above.
					ll_promotion.setVisibility(View.VISIBLE);
					// Because size is exactly 3 here, the loop runs cases 0, 1 and 2 once each,
					// filling slot i from promotions.get(i).
					for (int i = 0; i < size; i++) {
						switch (i) {
						case 0:
							TextView tv = (TextView) findViewById(R.id.shop_details_promotion1_title);
							tv.setText(promotions.get(0).getLabel());
							final ImageView promotion1_img = (ImageView) findViewById(R.id.shop_details_promotion1_img);
							String strlogo2 = promotions.get(0).getImage();
							if (!TextUtils.isEmpty(strlogo2)) {
								ImageHelper.loadBitmap(strlogo2,
										new ImageCallback() {

											@Override
											public void imageLoaded(
													Bitmap bitmap, String arg1) {
												Bitmap myWidthBitmap = ImageHelper
														.getMyWidthBitmap(
																bitmap, 100,
																100);
												promotion1_img
														.setImageBitmap(myWidthBitmap);
											}
										});
							}

							break;
						case 1:
							TextView promotion2_title = (TextView) findViewById(R.id.shop_details_promotion2_title);
							promotion2_title.setText(promotions.get(1)
									.getLabel());
							final ImageView promotion2_image = (ImageView) findViewById(R.id.shop_details_promotion2_img);
							String promotion2_logo = promotions.get(1)
									.getImage();
							if (!TextUtils.isEmpty(promotion2_logo)) {
								ImageHelper.loadBitmap(promotion2_logo,
										new ImageCallback() {

											@Override
											public void imageLoaded(
													Bitmap bitmap, String arg1) {
												Bitmap myWidthBitmap = ImageHelper
														.getMyWidthBitmap(
																bitmap, 75, 75);
												promotion2_image
														.setImageBitmap(myWidthBitmap);
											}
										});
							}

							break;
						case 2:
							TextView promotion3_title = (TextView) findViewById(R.id.shop_details_promotion3_title);
							promotion3_title.setText(promotions.get(2)
									.getLabel());
							final ImageView promotion3_image = (ImageView) findViewById(R.id.shop_details_promotion3_img);
							String promotion3_logo = promotions.get(2)
									.getImage();
							if (!TextUtils.isEmpty(promotion3_logo)) {
								ImageHelper.loadBitmap(promotion3_logo,
										new ImageCallback() {

											@Override
											public void imageLoaded(
													Bitmap bitmap, String arg1) {
												Bitmap myWidthBitmap = ImageHelper
														.getMyWidthBitmap(
																bitmap, 75, 75);
												promotion3_image
														.setImageBitmap(myWidthBitmap);
											}
										});
							}

							break;

						default:
							break;
						}
					}
				}
			}
		} else {
			layout_dianpu.setVisibility(View.GONE);
		}

		// initService relies on shop_detail_tv_discount starting empty. onActivityResult clears it
		// before each reload so the first offer goes back into it.
		initHotProduct();
		initUhuiquan();
		initService();
		initCashService();
		initComment();
		initSelleRixShop();

		// A badge is shown when its flag is "1" and hidden for any other non-null value. A null
		// flag leaves the badge as it was.
		Program program = shopDetail.getSellerix_shop();
		if (program != null) {
			Program.ProgramInfo programInfo = program.getInfo();
			if (programInfo != null) {
				String is_song = programInfo.getIs_song();
				if (is_song != null) {
					if ("1".equals(is_song)) {
						tv_is_song.setVisibility(View.VISIBLE);
					} else {
						tv_is_song.setVisibility(View.GONE);
					}
				}

				String is_cod = programInfo.getIs_cod();
				if (is_cod != null) {
					if ("1".equals(is_cod)) {
						tv_is_cod.setVisibility(View.VISIBLE);
					} else {
						tv_is_cod.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Gives the shop's product list to the hot adapter. The list view's height is then recomputed
	 * by MyUtil before the adapter is notified.
	 */
	private void initHotProduct() {
		hotAdapter.setData(shopDetail.getProducts());
		MyUtil.setListViewHeightBasedOnChildren(lv_shop_details_hot_protect);
		hotAdapter.notifyDataSetChanged();
	}

	/**
	 * With no activity, the red-packet text is greyed and the row keeps its layout visibility.
	 * With one, the row is shown with the activity title, or a placeholder when the title is
	 * empty. The activity is kept in promotion_activity for the click handler.
	 */
	private void initUhuiquan() {
		if (shopDetail.getPromotion_activity() == null) {
			tv_service_youhuiquan.setTextColor(Color.parseColor("#8f8f90"));
		} else {
			layout_Service_youhuiquan.setVisibility(View.VISIBLE);
			promotion_activity = shopDetail.getPromotion_activity();
			String title2 = promotion_activity.getTitle();
			if (TextUtils.isEmpty(title2))
				title2 = "暂无详情";
			tv_service_youhuiquan.setText(title2);
		}
	}

	/**
	 * Loads the shop detail off the main thread. Each call overwrites shopDetail, so a retry
	 * replaces the earlier result before the handler reads it.
	 */
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				if (serviceType == 0) {
					shopDetail = ShopApiService.getInstance().getShopDetail(
							shop_id, screenWidth);
				} else {
					shopDetail = ShopApiService.getInstance().getShopCardDetail(
							shop_id);
				}

				// 1 when the shop detail was loaded, -1 otherwise
				Message msg = new Message();
				// A null result is reported as -1 and leads to the network-error retry panel. A
				// non-null result is reported as 1 even when its error code reports a failure;
				// handler case 1 checks that code.
				msg.what = -1;
				if (shopDetail != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * Fetches this user's favourite state into storeInfo. That value sets img_store in the handler
	 * and is the baseline that onDestroy compares against.
	 */
	private void ServiceStoreInfo() {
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
	 * Fetches the fan count. segment_id is 0 if no detail has been loaded yet. last_time comes
	 * from the local database so the server gets the last time stored for this shop.
	 */
	private void ServiceFansInfo() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				long segment_id = 0;
				if (shopDetail != null) {
					segment_id = shopDetail.getSegment_id();
				}
				String last_time = MyDatabaseOperation.getInstance(
						ShopDetailAct2.this).getFanLastTime(shop_id);
				fanNum = FunApiService.getInstance().getFanNum(segment_id,
						shop_id, last_time);
				Message msg = new Message();
				msg.what = MSG_FANINFO_ERROR;
				if (fanNum != null) {
					msg.what = MSG_FANINFO_OK;
				}
				handler.sendMessage(msg);

			}
		});
	}

	/**
	 * Records the like locally first, so islove returns true the next time this screen opens, and
	 * then tells the server. The server reply is ignored.
	 */
	private void ServiceAddLove() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				databaseOperation.addLove(shop_id);
				ShopApiService.getInstance().getAddLoveData(shop_id);
			}
		});
	}

	/**
	 * Fire-and-forget request to add the shop to favourites; onDestroy is its only caller.
	 */
	private void serviceAddStroe() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				ShopApiService.getInstance().getAddStoreData(shop_id);
			}
		});
	}

	/**
	 * Fire-and-forget request to remove the shop from favourites; onDestroy is its only caller.
	 */
	private void serviceDistoryStore() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				UserApiService.getInstance().cancelStoreShop(
						String.valueOf(shop_id));
			}
		});
	}

	/**
	 * Sends a shop error report of the given type and shows a progress dialog until the handler
	 * dismisses it in either outcome.
	 */
	private void serviceCorrect(final String msg, final int type) {
		MyUtil.showProgressDialog(this, "", false);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// This call uses the String parameter msg. The Message declared just below reuses
				// the name, which shadows that parameter from then on.
				BaseBean result = ShopApiService.getInstance().getcorrectData(
						shop_id, msg, type);

				Message msg = new Message();
				msg.what = MSG_GETCORRECT_ERROR;
				if (result != null) {
					// The BaseBean travels in obj so that handler case MSG_GETCORRECT_OK can read
					// it without another field.
					msg.obj = result;
					msg.what = MSG_GETCORRECT_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Message codes for the background jobs: each pair uses a positive value for success and its
	 * negative for failure. The shop-detail job uses the literals 1 and -1.
	 */
	private static final int MSG_GETSTOREINFO_OK = 2;
	private static final int MSG_GETSTOREINFO_ERROR = -2;
	private static final int MSG_GETCORRECT_OK = 3;
	private static final int MSG_GETCORRECT_ERROR = -3;
	private static final int MSG_FANINFO_OK = 4;
	private static final int MSG_FANINFO_ERROR = -4;

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and can touch the views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:

				// An error code of "0" marks a usable detail. The fan count is requested only
				// then, because ServiceFansInfo reads segment_id from shopDetail.
				if (shopDetail.getError_code().equals("0")) {
					updateViews();
					ServiceFansInfo();
				} else {
					// On a server-side error, the loading panel shows the server's error
					// description and becomes clickable; onClick turns that tap into
					// showRefreshView.
					layout_loading.setOnClickListener(ShopDetailAct2.this);
					ll_promotion.setVisibility(View.GONE);
					layout_body.setVisibility(View.GONE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(shopDetail.getError_description());
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.VISIBLE);
					MyUtil.dealRequestResult(ShopDetailAct2.this,
							shopDetail.getError_code());
				}

				break;
			case -1:
				// A null detail gets the same retry panel, with the network-error string instead
				// of a server message.
				layout_loading.setOnClickListener(ShopDetailAct2.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				ll_promotion.setVisibility(View.GONE);
				break;
			case MSG_GETSTOREINFO_OK:
				// The selection is applied only when the store-info reply has error code "0";
				// otherwise img_store keeps its current state.
				if (storeInfo.getError_code().equals("0")) {
					img_store.setSelected(storeInfo.isIs_favorited());
				}
				break;
			case MSG_GETSTOREINFO_ERROR:
				break;
			case MSG_GETCORRECT_OK:
				MyUtil.dismisProgressDialog();
				BaseBean result = (BaseBean) msg.obj;
				// isResult decides between the success toast and the server's error text. The
				// error case also passes the code to MyUtil.dealRequestResult.
				if (result.isResult()) {
					mToast.showToast("报错成功");
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(ShopDetailAct2.this,
							result.getError_code());
				}
				break;
			case MSG_GETCORRECT_ERROR:
				MyUtil.dismisProgressDialog();
				// The failure toast shows only while the device reports a connection; with no
				// network the failure stays silent.
				if (MyUtil.netIsConnect(ShopDetailAct2.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_FANINFO_OK:
				if (fanNum.getError_code().equals("0")) {
					// A positive count is shown as a number. A count of 0 or less clears the view
					// and hides it.
					if (fanNum.getFan_num() > 0) {
						tvFanNums.setVisibility(View.VISIBLE);
						tvFanNums.setText(String.valueOf(fanNum.getFan_num()));
					} else {
						tvFanNums.setText("");
						tvFanNums.setVisibility(View.GONE);
					}
				}
				break;
			case MSG_FANINFO_ERROR:
				tvFanNums.setVisibility(View.GONE);
				break;
			}

		}

	};

	/**
	 * Puts the screen back into its loading look and asks for the detail again. The old shopDetail
	 * stays in place until the new result overwrites it.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
		getServiceData();
	}

	/**
	 * Sends every click registered with this activity to the matching action by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			showRefreshView();
			break;
		case R.id.shop_detail_title_tv_share:
			// Share is the only action here that checks for a missing detail before using it.
			if (shopDetail == null) {
				mToast.showToast("未获取到商户信息");
				return;
			}
			ShareDialog dialog = new ShareDialog(this);
			dialog.setShopId(shop_id);
			dialog.setShop(shopDetail);
			dialog.setService_type(serviceType);
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case R.id.shop_detail_tv_telnum:
			if (shopDetail.getTelephone().equals("")) {
				mToast.showToast("暂无商家电话");
			} else if (shopDetail.getTelephone().contains("|")) {
				// split takes a regular expression, so the pipe is escaped. For example, "123|456"
				// gives two numbers for MyTelDialog to offer.
				String[] str_tel = shopDetail.getTelephone().split("\\|");
				MyTelDialog dialog2 = new MyTelDialog(ShopDetailAct2.this,
						str_tel);
				dialog2.show();
				dialog2.setCanceledOnTouchOutside(true);
			} else {
				MyUtil.intentToPhone(ShopDetailAct2.this,
						shopDetail.getTelephone());
			}
			break;
		case R.id.shop_detail_tv_address:
			// The map opens only when both coordinates are nonzero. The snippet is the first
			// service title followed by "...", or a placeholder text when there are no services.
			if (shopDetail.getX_axis() != 0 && shopDetail.getY_axis() != 0) {
				Intent it = new Intent(ShopDetailAct2.this,
						MapLocationAct.class);
				it.putExtra("x", shopDetail.getX_axis());
				it.putExtra("y", shopDetail.getY_axis());
				it.putExtra("name", shopDetail.getName());
				ArrayList<MerchentService> validServices = shopDetail
						.getServices();
				String strSnippet = "暂无特权";
				if (validServices != null && validServices.size() != 0) {
					strSnippet = validServices.get(0).getTitle() + "...";
				}
				it.putExtra("service", strSnippet);
				it.putExtra("img", shopDetail.getSmall_image());

				startActivity(it);

			} else {
				mToast.showToast("暂无商家位置信息");
			}
			break;
		case R.id.shop_detail_layout_love:

			// A like cannot be undone here; once the button is selected, later taps only show a
			// toast.
			if (!img_love.isSelected()) {
				ServiceAddLove();
				mToast.showToast("赞成功");
				img_love.setSelected(true);
			} else {
				mToast.showToast("您已赞");
			}
			break;
		case R.id.shop_detail_layout_store:
			// the favourite state is only sent to the server in onDestroy
			if (MyUtil.isLogined()) {
				// With no connection the tap does nothing. With one, it only flips img_store; the
				// server call waits for onDestroy.
				if (MyUtil.netIsConnect(this)) {
					if (img_store.isSelected()) {
						img_store.setSelected(false);
						mToast.showToast("取消收藏成功");
					} else {
						img_store.setSelected(true);
						mToast.showToast("收藏成功");
					}
				}
			} else {
				// Request code 50 makes onActivityResult fetch store info again after the login
				// screen returns.
				startActivityForResult(
						new Intent(ShopDetailAct2.this, LoginAct.class), 50);
			}
			break;
		case R.id.shop_detail_layout_comment:

			if (MyUtil.isLogined()) {
				Intent it = new Intent(ShopDetailAct2.this, AddCommentAct.class);
				it.putExtra("shop_id", shop_id);
				// Request code 1 makes onActivityResult reload the whole detail when the comment
				// screen returns.
				startActivityForResult(it, 1);
			} else {
				startActivityForResult(
						new Intent(ShopDetailAct2.this, LoginAct.class), 50);
			}
			break;
		case R.id.shop_detail_tv_comment_more:
			Intent it_co = new Intent(ShopDetailAct2.this, CommentListAct.class);
			it_co.putExtra("shop_id", shop_id);
			startActivity(it_co);
			break;
		case R.id.shop_detail_img_back:
			finish();
			break;
		case R.id.shop_detail_layout_error:
			showErrorDialog();
			break;
		case R.id.details_img_close:
			layout_top_ad.setVisibility(View.GONE);
			break;
		case R.id.details_bt_download:
			Intent downIt = new Intent("android.intent.action.VIEW",
					Uri.parse("http://www.lifeservice.example/merchant-wap/download.mhtml"));
			startActivity(downIt);
			break;

		// The fan screen gets the segment and shop ids and the shop flags; the flags are empty
		// strings when there is no sellerix shop info. Request code FUN_ACT refreshes the fan
		// count on return.
		case R.id.shop_details_rl_mainTop:
			Intent it_fan = new Intent(ShopDetailAct2.this, FunShopAct.class);
			String mySong = "";
			String myXin = "";
			if (shopDetail.getSellerix_shop() != null
					&& shopDetail.getSellerix_shop().getInfo() != null) {
				mySong = shopDetail.getSellerix_shop().getInfo().getIs_song();
				myXin = shopDetail.getSellerix_shop().getInfo().getIs_xin();
			}
			it_fan.putExtra("segment_id", shopDetail.getSegment_id());
			it_fan.putExtra("shop_id", shop_id);
			it_fan.putExtra("is_song", mySong);
			it_fan.putExtra("is_xin", myXin);
			it_fan.putExtra("hui_coin", shopDetail.isIs_handle_huicoin());
			it_fan.putExtra("notice", shopDetail.getSummary());

			startActivityForResult(it_fan, FUN_ACT);
			break;

		case R.id.shop_detail_tv_pay:
			if (MyUtil.isLogined()) {
				// When the discount layout is visible, the order screen gets the currently chosen
				// ServiceType. Otherwise it gets the mobile-pay flag. Both use request code 1,
				// which reloads the detail on return.
				if (layout_serviceDiscount.getVisibility() == View.VISIBLE) {
					Intent it = new Intent(ShopDetailAct2.this,
							OrderverifyAct.class);
					it.putExtra("shop_id", shop_id);
					it.putExtra("shop_name", shopDetail.getName());
					it.putExtra("service_type", ServiceType);
					startActivityForResult(it, 1);
				} else {
					Intent it = new Intent(ShopDetailAct2.this,
							OrderverifyAct.class);
					it.putExtra("shop_id", shop_id);
					it.putExtra("shop_name", shopDetail.getName());
					it.putExtra("is_mobile_pay", shopDetail.isIs_mobilepay());
					startActivityForResult(it, 1);
				}
			} else {
				// Started without a request code, so returning from login does not reload this
				// screen.
				startActivity(new Intent(this, LoginAct.class));
			}
			break;
		case R.id.shop_detail_tv_breach:
			Intent branchIt = new Intent(ShopDetailAct2.this,
					BranchListAct.class);
			branchIt.putExtra("segment_id", shopDetail.getSegment_id());
			branchIt.putExtra("url",
					"http://www.lifeservice.example/api/4/mobile/shop/child_shops.json");
			startActivity(branchIt);
			break;
		case R.id.shop_detail_tv_huodong:
			// swap the two offers and pay with the one now shown first
			if (isVacher && isFullReduce) {
				String temStr = shop_detail_tv_discount.getText().toString();
				shop_detail_tv_discount.setText(shop_detail_tv_huodong
						.getText().toString());
				shop_detail_tv_huodong.setText(temStr);
				// Only the voucher text that initService builds for type 7 contains this
				// character, so the text now in shop_detail_tv_discount tells which type to pay
				// with.
				if (shop_detail_tv_discount.getText().toString().contains("送")) {
					ServiceType = 7;
				} else {
					ServiceType = 18;
				}
			}
			break;

		case R.id.shop_details_rl_card:
			Intent intent = new Intent(ShopDetailAct2.this, ActivityDetailAct.class);
			intent.putExtra("url", "http://www.lifeservice.example/wap/static/page/bankCard.html");
			startActivity(intent);
			break;
		case R.id.shop_detail_layout_Service_youhuiquan:


			// The activity page address carries the activity id, and the user's phone number is
			// added when someone is logged in.
			if (shopDetail.getPromotion_activity() == null) {
				mToast.showToast("红包活动已经结束");
			} else {
				int id = shopDetail.getPromotion_activity().getId();
				String temp = "http://www.lifeservice.example/wap/promotion/activity.jsp?actId=" + id;
				if (MyUtil.isLogined())
					temp += "&rp=" + MyUtil.getUserPhoneNum();
				Intent uhuiIntent = new Intent(ShopDetailAct2.this,
						ActivityDetailAct.class);
				uhuiIntent.putExtra("url", temp);
				uhuiIntent.putExtra("isShare", true);
				// promotion_activity was set by initUhuiquan from the same non-null activity
				// checked above.
				uhuiIntent.putExtra("value", promotion_activity.getValue());
				uhuiIntent.putExtra("shopName", shopDetail.getName());
				uhuiIntent.putExtra("image", shopDetail.getSmall_image());
				startActivity(uhuiIntent);
			}
			break;
		case R.id.shop_detail_layout_Service_voucher:
			if (!isVoucherValid) {
				mToast.showToast("返券活动已经结束");
				return;
			}

			break;
		case R.id.shop_detail_layout_Service_value:
			// Opens the stored-value card charge screen with service_id and the shop's id. Request
			// code 1 reloads the detail on return.
			if (MyUtil.isLogined()) {
				Intent intentT = new Intent(ShopDetailAct2.this,
						ValueCardChargeAct.class);
				intentT.putExtra("service_id", service_id);
				intentT.putExtra("product_id", shopDetail.getId());
				startActivityForResult(intentT, 1);
			} else {
				startActivityForResult(
						new Intent(ShopDetailAct2.this, LoginAct.class), 50);
			}
			break;

		case R.id.shop_detail_layout_dianpu:
			goToDianPu();
			break;
		// Each promotion view is mapped to its index in the promotion list; the one- and two-item
		// layouts reuse indexes 0 and 1.
		case R.id.shop_details_ll_only_one:
			promotionClick(0);
			break;
		case R.id.shop_details_ll_only_two_layout1:
			promotionClick(0);
			break;
		case R.id.shop_details_ll_only_two_layout2:
			promotionClick(1);
			break;
		case R.id.shop_details_promotion1_layout:
			promotionClick(0);
			break;
		case R.id.shop_details_promotion2_layout:
			promotionClick(1);
			break;
		case R.id.shop_details_promotion3_layout:
			promotionClick(2);
			break;
		}
	}

	/**
	 * Opens promotion i only when the current list is long enough to hold it. A missing shop, a
	 * missing list or an index out of range does nothing.
	 */
	private void promotionClick(int i) {
		Program sellerix_shop = shopDetail.getSellerix_shop();
		if (sellerix_shop != null) {
			ArrayList<PromotionItem> promotions = sellerix_shop.getPromotions();
			if (promotions != null) {
				switch (i) {
				case 0:
					if (promotions.size() > 0) {
						handPromotion(promotions.get(0).getId());
					}
					break;
				case 1:
					if (promotions.size() > 1) {
						handPromotion(promotions.get(1).getId());
					}
					break;
				case 2:
					if (promotions.size() > 2) {
						handPromotion(promotions.get(2).getId());
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Opens the web page for one promotion, together with the merchant id of the sellerix shop.
	 * Its only caller, promotionClick, has already checked that the shop is non-null.
	 */
	private void handPromotion(int id) {
		Intent intent = new Intent(ShopDetailAct2.this, Web_CommonAct.class);
		// Widened so the extra is stored as a long, not an int.
		intent.putExtra("programa_id", (long) id);
		Program.ProgramInfo info = shopDetail.getSellerix_shop().getInfo();
		// -1 is sent as the merchant id when the shop has no info object.
		intent.putExtra("merchant_id", info != null ? info.getId() : -1);
		intent.putExtra("isShare", true);
		startActivity(intent);
	}

	/**
	 * Opens the store's web page, marked shareable, for the sellerix shop's merchant.
	 */
	private void goToDianPu() {
		Intent it = new Intent(ShopDetailAct2.this, Web_CommonAct.class);
		// Stays -1 when there is no sellerix shop.
		long merchant_id = -1;
		if (shopDetail.getSellerix_shop() != null
				&& shopDetail.getSellerix_shop().getInfo() != null) {
			merchant_id = shopDetail.getSellerix_shop().getInfo().getId();
		}
		it.putExtra("isShare", true);
		it.putExtra("merchant_id", merchant_id);
		startActivity(it);
	}

	/**
	 * Walks the services in order and fills the offer views. Type 1 shows a discount. Type 7
	 * (voucher) and type 18 (full-reduce) each go into shop_detail_tv_discount if it is still
	 * empty, and into shop_detail_tv_huodong with an icon otherwise. For services [18, 7], the
	 * reduce text lands in the discount view and ServiceType becomes 18, while the voucher text
	 * goes into huodong. An empty or missing list hides the discount layout.
	 */
	private void initService() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.shop_detail_layout_otherservice);
		RelativeLayout service_voucher = (RelativeLayout) findViewById(R.id.shop_detail_layout_Service_voucher);
		RelativeLayout service_value = (RelativeLayout) findViewById(R.id.shop_detail_layout_Service_value);
		service_value.setOnClickListener(this);
		service_voucher.setOnClickListener(this);
		ImageView view = (ImageView) findViewById(R.id.shop_detail_service_img_voucher);
		layout_service_desc = (LinearLayout) findViewById(R.id.shop_detail_layout_desc);
		TextView view1 = (TextView) findViewById(R.id.shop_detail_tv_info);
		// The stored-value row is always hidden here, even though it gets a click listener above.
		service_value.setVisibility(View.GONE);
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.shop_detail_layout_service);
		if (shopDetail.getServices() == null
				|| shopDetail.getServices().size() == 0) {
			layout_serviceDiscount.setVisibility(View.GONE);
		} else {
			for (MerchentService service : shopDetail.getServices()) {
				if (service.getService_type() == 1) {
					shop_detail_tv_discount.setVisibility(View.VISIBLE);
					findViewById(R.id.shop_details_rl_card).setVisibility(View.VISIBLE);
					// The discount is in tenths; 85 becomes 85 / 10.0 = 8.5, shown with the
					// discount unit.
					my_align.setText(service.getDiscount() / 10.0 + "折");
					isDiscount = true;
				} else if (service.getService_type() == 7) {
					isVacher = true;
					long send_count = service.getSend_count();
					// Amounts are divided by 100 in int arithmetic, so remainders are dropped. For
					// example, 10000 and 2000 give 100 and 20, and 1050 would give 10.
					int value = service.getValue() / 100;
					int send_consume = service.getSend_consume() / 100;
					if (shop_detail_tv_discount.getText().toString().equals("")) {
						ServiceType = 7;
						shop_detail_tv_discount.setText("满" + send_consume
								+ "元送" + value + "元返券" + send_count + "张");
					} else {
						shop_detail_tv_huodong.setVisibility(View.VISIBLE);
						shop_detail_tv_huodong.setText("满" + send_consume
								+ "元送" + value + "元返券" + send_count + "张");
						Drawable drawable = getResources().getDrawable(
								R.drawable.shop_detail_fan_icon);
						// setCompoundDrawables draws with the drawable's own bounds, so they are
						// set to its minimum size first.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						shop_detail_tv_huodong.setCompoundDrawables(drawable,
								null, null, null);
					}

					// The voucher's time and rule lines are shown only when both times are
					// present.
					if (service.getBegin_time() != null
							&& service.getFinish_time() != null) {
						shop_detail_layout_desc2.setVisibility(View.VISIBLE);
						duration2.setText("●" + service.getBegin_time() + "-"
								+ service.getFinish_time());
						rule2.setText("●" + service.getDetail());
					}

				} else if (service.getService_type() == 18) {
					isFullReduce = true;
					reduceService = service;
					int reachConsume = service.getReachConsume() / 100;
					int reduceValue = service.getReduceValue() / 100;
					if (shop_detail_tv_discount.getText().toString().equals("")) {
						ServiceType = 18;
						shop_detail_tv_discount.setText("满" + reachConsume
								+ "减" + reduceValue);
					} else {
						shop_detail_tv_huodong.setVisibility(View.VISIBLE);
						shop_detail_tv_huodong.setText("满" + reachConsume
								+ "减" + reduceValue);
						Drawable drawable = getResources().getDrawable(
								R.drawable.shop_detail_reduce_icon);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						shop_detail_tv_huodong.setCompoundDrawables(drawable,
								null, null, null);
					}

					// The full-reduce time and rule lines use create and end times and fill the
					// first description block.
					if (service.getCreate_time() != null
							&& service.getEnd_time() != null) {
						layout_service_desc.setVisibility(View.VISIBLE);
						duration.setText("●" + service.getCreate_time() + "-"
								+ service.getEnd_time());
						rule.setText("●" + service.getDetail());
					}
				} else if (shop_detail_tv_huodong.getText().toString().equals("")) {
					shop_detail_tv_huodong.setVisibility(View.GONE);
				}
			}

		}
	}

	private void initCashService() {

	}

	/**
	 * Hides the comment block when there are no reviews. Otherwise it shows the total count and
	 * the review list, with the "more" link only when the total is above 2.
	 */
	private void initComment() {
		LinearLayout layout_comment = (LinearLayout) findViewById(R.id.shop_detail_layout_commentLayout);
		if (shopDetail.getReviews() == null
				|| shopDetail.getReviews().size() == 0) {
			layout_comment.setVisibility(View.GONE);
		} else {
			layout_comment.setVisibility(View.VISIBLE);
			int revicew_num = shopDetail.getReview_num();
			ListView listView = (ListView) findViewById(R.id.shop_detail_list_comment);
			listView.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.shop_detail_tv_comment_num))
					.setText("评论(" + revicew_num + ")");
			TextView tv_moreComment = (TextView) findViewById(R.id.shop_detail_tv_comment_more);
			tv_moreComment.setOnClickListener(this);
			if (revicew_num > 2) {
				tv_moreComment.setVisibility(View.VISIBLE);
			} else {
				tv_moreComment.setVisibility(View.GONE);
			}
			CommentAdapter adapter = new CommentAdapter(this, listView,
					shopDetail.getReviews(), "noPic");
			listView.setAdapter(adapter);
			MyUtil.setListViewHeightBasedOnChildren(listView);
		}
	}

	/**
	 * Builds one inflated section per store category, up to three. removeAllViews first ensures a
	 * reload does not add the sections a second time.
	 */
	private void initSelleRixShop() {
		LinearLayout layout_shop = (LinearLayout) findViewById(R.id.shop_detail_layout_shop);
		if (shopDetail.getSellerix_shop() == null
				|| shopDetail.getSellerix_shop().getProgramas() == null
				|| shopDetail.getSellerix_shop().getProgramas().size() == 0) {
			layout_shop.setVisibility(View.GONE);
		} else {
			layout_shop.removeAllViews();
			layout_shop.setVisibility(View.VISIBLE);
			final ArrayList<ProgramItem> dataList = shopDetail.getSellerix_shop()
					.getProgramas();
			for (int i = 0; i < dataList.size(); i++) {
				// Copied into a final local so each section's listeners keep their own index.
				final int position = i;
				// at most three sections are shown
				if (i > 2) {
					return;
				}
				View view = View.inflate(this, R.layout.layout_mircoshop, null);
				TextView tv_title = (TextView) view
						.findViewById(R.id.shop_detail_item_tv_huipayshopname);

				View showAll = view.findViewById(R.id.shop_details_item_all);
				showAll.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(ShopDetailAct2.this,
								Web_CommonAct.class);
						// The listeners read the shop and category from shopDetail at click time
						// rather than from dataList.
						it.putExtra("merchant_id", shopDetail.getSellerix_shop()
								.getInfo().getId());
						it.putExtra("title", "店铺详情");
						it.putExtra(
								"programa_id",
								shopDetail.getSellerix_shop().getProgramas()
										.get(position).getId());
						startActivity(it);
					}
				});

				view.findViewById(R.id.shop_detail_item_layout_more)
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent it = new Intent(ShopDetailAct2.this,
										Web_CommonAct.class);
								it.putExtra("merchant_id", shopDetail
										.getSellerix_shop().getInfo().getId());
								it.putExtra("programa_id",
										shopDetail.getSellerix_shop()
												.getProgramas()
												.get(position).getId());
								startActivity(it);
							}
						});

				MyGridView details_item_gv = (MyGridView) view
						.findViewById(R.id.shop_details_item_gv);
				tv_title.setText(new StringBuilder().append(
						dataList.get(i).getLabel()).append("（").append(dataList.get(i).getCount()).append("）").toString()
						);
				// A category with no products hides its grid, and its "all" link keeps its layout
				// visibility. Otherwise the link is shown and the grid gets an adapter.
				if (shopDetail.getSellerix_shop().getProgramas().get(i)
						.getProducts().size() == 0) {
					details_item_gv.setVisibility(View.GONE);
				} else {
					showAll.setVisibility(View.VISIBLE);
					details_item_gv.setAdapter(new SelleRixShopGvAdapter(this,
							shopDetail.getSellerix_shop().getProgramas().get(i)
									.getProducts(), details_item_gv));
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				layout_shop.addView(view, params);
			}
		}
	}

	/**
	 * Offers four choices. The message button opens the correction screen, the location button
	 * only closes, and the duplicate and closed buttons ask for confirmation before sending report
	 * type 10 or 7.
	 */
	private void showErrorDialog() {
		final MyErrorDialog dialog = new MyErrorDialog(ShopDetailAct2.this);
		dialog.show();
		dialog.setOnBtnMsgClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent it = new Intent(ShopDetailAct2.this,
						ShopCorrectAct.class);
				it.putExtra("shop_id", shop_id);
				startActivity(it);

			}
		});

		dialog.setOnBtnLocationClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnBtnRepreateClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showMyDialog("确定商家重复", 10);
			}
		});

		dialog.setOnBtnCloseClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showMyDialog("确定商家关闭", 7);
			}
		});
	}

	/**
	 * Asks the user to confirm. OK sends the report of the given type with an empty message
	 * through serviceCorrect; cancel only closes.
	 */
	private void showMyDialog(String msg, final int type) {
		final MyDialog dialog;
		dialog = new MyDialog(this);
		dialog.show();
		dialog.setTitle(msg);
		dialog.setOnBtnOkClickListener("确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				serviceCorrect("", type);
			}
		});

		dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * ERROR_CLOSE and ERROR_REPREAT equal the literal report types passed in showErrorDialog.
	 * FUN_ACT is the request code for the fan screen.
	 */
	private static final int ERROR_CLOSE = 7;
	private static final int ERROR_REPREAT = 10;
	private static final int FUN_ACT = 20;
	/**
	 * Written by the worker in ServiceFansInfo and read by handler case MSG_FANINFO_OK.
	 */
	private FanNum fanNum;

	/**
	 * The result code is not checked, so returning by any means triggers the refresh. Before a
	 * full reload the offer texts are cleared, so initService can put the first offer back into
	 * the discount view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 50) {
			ServiceStoreInfo();
		} else if (requestCode == 1) {
			shop_detail_tv_huodong.setText("");
			shop_detail_tv_discount.setText("");
			showRefreshView();
		} else if (requestCode == FUN_ACT) {
			ServiceFansInfo();
		}
	}

	@Override
	protected void onDestroy() {
		// sync the favourite state with the server if it was changed here
		if (storeInfo != null && storeInfo.getError_code().equals("0")) {
			// Only a difference from the server's state causes a request. For example, if the
			// server said favourited and the user deselected it, the cancel request is sent. The
			// requests go to the executor, so they may run after the activity is gone.
			boolean result = storeInfo.isIs_favorited();
			if (img_store.isSelected() != result) {
				if (img_store.isSelected()) {
					serviceAddStroe();
				} else {
					serviceDistoryStore();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * The tapped position indexes straight into the shop's product list, which is the same list
	 * given to hotAdapter in initHotProduct.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, Web_CommonAct.class);
		intent.putExtra("product_id", shopDetail.getProducts().get(position)
				.getId());
		intent.putExtra("title", "商品详情");
		intent.putExtra("isShare", true);
		if (reduceService != null) {
			intent.putExtra("reduceService", reduceService);
		}
		startActivity(intent);
	}

}
