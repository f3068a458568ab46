/*
 * Shows one shop's detail page. onCreate reads the shop id from the intent and builds the views,
 * then loads the shop detail (and, when logged in, the user's favorite and review state) on
 * Manager.singleThread. Each loader posts a Message to handler, which swaps the loading panel for
 * the filled body through updateViews and its init helpers. Clicks open calls, maps, branches,
 * comments, cash products and value cards, and send login first where needed. A discount bar is
 * added to the WindowManager while the discount section is scrolled past. The favorite state is
 * only sent to the server from onDestroy.
 */
package com.sellerix.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.bean.StoreInfo;
import com.bratetra.sellerix.mUI.MyFloatScrollView;
import com.bratetra.sellerix.mUI.MyFloatScrollView.OnScrollListener;
import com.bratetra.sellerix.mUI.MyTelDialog;
import com.bratetra.sellerix.mUI.ShareDialog;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.ArrayList;

/**
 * Acts as its own click listener for every view it wires, and as the scroll listener of the body,
 * so onClick and onScroll switch on view ids and scroll offsets.
 */
public class ShopDetailAct extends BaseAct implements OnClickListener,OnScrollListener{

	/**
	 * Used both to read the screen width and to add and remove the floating discount bar.
	 */
	private WindowManager mWindowManager;
	private LinearLayout mFloatLayout;

	/**
	 * Request codes for LoginAct, so onActivityResult can resume the action that needed a login.
	 */
	private static final int LOGIN_FOR_STORE = 1,LOGIN_FOR_COMMENT=2,LOGIN_FOR_ADDCOMMENT=3,LOGIN_FOR_VALUECARD=4;
	/**
	 * Measured in onWindowFocusChanged and read by onScroll and showSuspend; they stay 0 until the
	 * window first gains focus.
	 */
	private int myScrollViewTop,buyLayoutHeight,floatLayoutTop,screenWidth;
	/**
	 * Static, so the params and the floating view outlive one instance; removeSuspend clears the
	 * view, but the params keep the y offset measured when they were first built.
	 */
	private static WindowManager.LayoutParams suspendLayoutParams;
	private static View suspendView;
	/**
	 * A value of 1 makes back navigation open MainAct before this screen finishes.
	 */
	int intentTag=0;
	MyFloatScrollView scrollView;
	/**
	 * RESULT_FOR_COMMENT is compared with resultCode and RESULT_TO_COMMWNT with requestCode, so
	 * its value 2 does not clash with LOGIN_FOR_COMMENT.
	 */
	private static final int RESULT_FOR_COMMENT = 2,RESULT_TO_COMMWNT = 5;// 发表用户评论返回后刷新操作;
	/**
	 * Kept apart from the shop detail codes 1 and -1 that handler also receives; the error code
	 * falls to the default branch and changes nothing.
	 */
	private static final int MSG_GETSTOREINFO_OK=2,MSG_GETSTOREINFO_ERROR=-2;
	private boolean is_all=false;//是否是全场折扣
	private LinearLayout layout_loading, layout_body;
	private TextView tv_loading_info, tv_loading_fail,tv_loveNum,tv_tejia,
	tv_special,tv_jiantou,tv_summary;
	private ProgressBar progressbar_loading;
	private long shop_id;
	/**
	 * Id of the stored-value card service (type 5) found in initServices; if several exist, the
	 * last one in the list wins.
	 */
	private long service_id;
	private ShopDetail shopDetail;
	private ImageView img_comment;
	private ImageView img_love,img_store;
	private StoreInfo storeInfo;
	/**
	 * Zero loads the normal shop detail; any other value loads the card detail instead.
	 */
	private int serviceType=0;
	private MyDatabaseOperation databaseOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_detail);
		// getExtras is dereferenced without a check, so the caller must always supply extras, and
		// at least a shop_id.
		Bundle bundle=getIntent().getExtras();
		if(bundle.containsKey("serviceType")) 
			serviceType=bundle.getInt("serviceType");
		shop_id = getIntent().getExtras().getLong("shop_id");
		if(bundle.containsKey("intentTag")) 
			intentTag=bundle.getInt("intentTag");
		// Created before initViews, which reads the local like state through it.
		databaseOperation = new MyDatabaseOperation(this);

		initViews();
		// Runs after initViews, because the request uses screenWidth, which initViews reads from
		// the display.
		getServiceData();
		// Favorite and review flags exist only per user, so they are fetched only for a logged-in
		// user; otherwise storeInfo stays null and onDestroy sends nothing.
		if(MyUtil.isLogined())
			getStoreInfo();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		scrollView=(MyFloatScrollView) findViewById(R.id.shopDetail_scrollview_body);
		mFloatLayout=(LinearLayout) findViewById(R.id.shop_detail_layout_service);
		mWindowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth=mWindowManager.getDefaultDisplay().getWidth();
		
		layout_body = (LinearLayout) findViewById(R.id.shop_detail_layout_body);
		findViewById(R.id.shopDetail_title_img_back).setOnClickListener(this);
		tv_loveNum=(TextView) findViewById(R.id.shop_detail_tv_loveNum);
		img_love=(ImageView) findViewById(R.id.shop_detail_img_love);
		// The like state is read from the local database, not from the server, so it persists per
		// device.
		img_love.setSelected(databaseOperation.islove(shop_id));//初始化点赞
		
		img_comment=(ImageView) findViewById(R.id.shop_detail_img_comment);
		img_store=(ImageView) findViewById(R.id.shop_detail_img_store);
		tv_tejia=(TextView) findViewById(R.id.shop_detail_tv_summmary_discount);
		tv_special=(TextView) findViewById(R.id.shop_detail_tv_summmary_special);
		tv_summary=(TextView) findViewById(R.id.shop_detail_tv_summmary_summmary);
		tv_jiantou=(TextView) findViewById(R.id.shop_detail_tv_jiantou);
		
		tv_jiantou.setOnClickListener(this);
		findViewById(R.id.shop_detail_tv_serviceDetail).setOnClickListener(this);
		findViewById(R.id.shop_detail_tv_comment_more).setOnClickListener(this);
		findViewById(R.id.shop_detail_tv_branch).setOnClickListener(this);
		findViewById(R.id.shop_detail_title_tv_share).setOnClickListener(this);

		// The body stays hidden until handler gets a successful result; the loading panel covers
		// the screen meanwhile.
		layout_body.setVisibility(View.INVISIBLE);
		layout_loading.setVisibility(View.VISIBLE);
	}

	@Override
	protected void updateViews() {
		layout_body.setVisibility(View.VISIBLE);
		

		// Both images load asynchronously; the callbacks look up their ImageView when the bitmap
		// arrives.
		ImageHelper.loadBitmap(shopDetail.getBig_image(), new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				((ImageView) findViewById(R.id.shop_detail_img_logo))
						.setImageBitmap(bitmap);
			}
		});

		ImageHelper.loadBitmap(shopDetail.getSmall_image(), new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// The small logo is scaled to the size of the bundled default logo, so the layout
				// keeps the same footprint whatever the server image size.
				BitmapDrawable bd = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.shop_detail_shop_logo);
				Bitmap defaultBitmap = bd.getBitmap();
				Bitmap myWidthBitmap = ImageHelper.getMyWidthBitmap(bitmap,
						defaultBitmap.getWidth(), defaultBitmap.getHeight());
				((ImageView) findViewById(R.id.shop_detail_img_shoplogo))
						.setImageBitmap(myWidthBitmap);
			}
		});

		tv_loveNum.setText(shopDetail.getLove_num() + "赞");

		ImageView img_youxuan = ((ImageView) findViewById(R.id.shop_detail_img_youxuan));
		if (shopDetail.isIs_vip())
			img_youxuan.setVisibility(View.VISIBLE);
		else
			img_youxuan.setVisibility(View.GONE);

		((TextView) findViewById(R.id.shop_detail_tv_shopname))
				.setText(shopDetail.getName());

		String str_tel = shopDetail.getTelephone();
		// An empty phone or address shows a fallback text instead of a blank field.
		if (str_tel.equals(""))
			str_tel = "暂无";
		// With several numbers joined by a pipe, only text before the first pipe is shown, and the
		// substring also drops the character just before it: "123 |456" gives "123".
		if (str_tel.contains("|"))
			str_tel = str_tel.substring(0, str_tel.indexOf("|") - 1);
		((TextView) findViewById(R.id.shop_detail_tv_telnum)).setText(str_tel);

		String str_address = shopDetail.getAddress();
		if (str_address.equals(""))
			str_address = "暂无";
		((TextView) findViewById(R.id.shop_detail_tv_address))
				.setText(str_address);

		TextView tv_breach = (TextView) findViewById(R.id.shop_detail_tv_branch);
		// The branch link appears only when there are at least two shops; it shows their count.
		if (shopDetail.getOthers() > 1) {
			tv_breach.setText("查看全部" + shopDetail.getOthers() + "家分店");
			tv_breach.setVisibility(View.VISIBLE);
		} else
			tv_breach.setVisibility(View.GONE);
		findViewById(R.id.shop_detail_tv_telText).setOnClickListener(this);
		findViewById(R.id.shop_detail_tv_addressTo).setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_love).setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_Addcomment).setOnClickListener(this);
		findViewById(R.id.shop_detail_layout_store).setOnClickListener(this);
		
		// An empty special offer or special hides its whole row; otherwise the row shows the
		// 22-length form from StringUtil.getLengthString.
		if(shopDetail.getSpecial_offer().equals(""))
			((LinearLayout)findViewById(R.id.shop_detail_layout_tejia)).setVisibility(View.GONE);
		else
			tv_tejia.setText(StringUtil.getLengthString(shopDetail.getSpecial_offer(), 22));
		if(shopDetail.getSpecial().equals(""))
			((LinearLayout)findViewById(R.id.shop_detail_layout_special)).setVisibility(View.GONE);
		else
			tv_special.setText(StringUtil.getLengthString(shopDetail.getSpecial(), 22));
		tv_summary.setText(StringUtil.getLengthString(shopDetail.getSummary(), 22));
		// The expand arrow is hidden only when all three texts are under 22 characters, because
		// then the full texts already fit; onClick swaps between full and 22-length forms.
		if(shopDetail.getSummary()!=null&&shopDetail.getSummary().length()<22&&
				shopDetail.getSpecial().length()<22&&shopDetail.getSpecial_offer().length()<22)
			tv_jiantou.setVisibility(View.GONE);

		LinearLayout layout_comm = (LinearLayout) findViewById(R.id.shop_detail_layout_comment);
		// With no reviews the whole comment section is hidden; the more link appears only from
		// three reviews on.
		if (shopDetail.getReview_num() == 0)
			layout_comm.setVisibility(View.GONE);
		else {
			layout_comm.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.shop_detail_tv_comment_num))
					.setText("评论（" + shopDetail.getReview_num() + "条）");
			if (shopDetail.getReview_num() < 3)
				((TextView) findViewById(R.id.shop_detail_tv_comment_more))
						.setVisibility(View.GONE);
			else
				((TextView) findViewById(R.id.shop_detail_tv_comment_more))
						.setVisibility(View.VISIBLE);
			initComment();
		}
		initServices();
		initCashService();
		initSupportCard();
	}

	/**
	 * Fills the supported-card strip. The coin card comes first when the shop handles coins; the
	 * list cards follow, and their logos load asynchronously.
	 */
	private void initSupportCard() {
		LinearLayout layout_card = (LinearLayout) findViewById(R.id.shop_detail_layout_supportCard);
		// Cleared first so a repeat updateViews does not duplicate cards.
		layout_card.removeAllViews();

		if (shopDetail.isIs_handle_huicoin()) {
			View view = View.inflate(this, R.layout.shop_detail_support_card,
					null);
			TextView tv_name = (TextView) view
					.findViewById(R.id.shop_detail_tv_supportcard_name);
			ImageView img = (ImageView) view
					.findViewById(R.id.shop_detail_img_supportcard);
			tv_name.setText("汇币");
			img.setBackgroundResource(R.drawable.shop_detail_support_huicoin);
			LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.rightMargin = 10;
			layout_card.addView(view, params);
		}

		if (shopDetail.getSupport_cards() == null
				|| shopDetail.getSupport_cards().size() == 0)
			return;
		for (int i = 0; i < shopDetail.getSupport_cards().size(); i++) {
			// Stops once two cards are shown, counting the coin card: with coins, only the first
			// list card is added; without, only the first two.
			if (layout_card.getChildCount() > 1)
				break;
			View view = View.inflate(this, R.layout.shop_detail_support_card,
					null);
			TextView tv_name = (TextView) view
					.findViewById(R.id.shop_detail_tv_supportcard_name);
			final ImageView img = (ImageView) view
					.findViewById(R.id.shop_detail_img_supportcard);
			tv_name.setText(shopDetail.getSupport_cards().get(i).getLabel());
			ImageHelper.loadBitmap(shopDetail.getSupport_cards().get(i)
					.getLogo(), new ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					img.setImageBitmap(bitmap);
				}
			});
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.rightMargin = 10;
			layout_card.addView(view, params);
		}
	}

	/**
	 * Adds one row per review in shopDetail; each starts at the 35-length form and tapping a row
	 * shows the full text.
	 */
	private void initComment() {
		LinearLayout layout_comment = (LinearLayout) findViewById(R.id.shop_detail_layout_commentBody);
		layout_comment.removeAllViews();
		for (int i = 0; i < shopDetail.getReviews().size(); i++) {
			View view = View.inflate(this, R.layout.item_comment, null);
			TextView tv_name = (TextView) view
					.findViewById(R.id.commentItem_tv_name);
			TextView tv_date = (TextView) view
					.findViewById(R.id.commentItem_tv_date);
			final TextView tv_content = (TextView) view
					.findViewById(R.id.commentItem_tv_content);
			final String str_text=shopDetail.getReviews().get(i).getContent();
			tv_name.setText(shopDetail.getReviews().get(i).getUser().getNick_name());
			tv_date.setText(shopDetail.getReviews().get(i).getReview_time());
			tv_content.setText(StringUtil.getLengthString(str_text, 35));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tv_content.setText(str_text);
				}
			});
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.topMargin = 18;
			layout_comment.addView(view, params);
		}
	}

	/**
	 * Sets up the discount section from the first service and the extra service rows from all
	 * services. Every extra row starts hidden, and the loop reveals only those whose type is
	 * present.
	 */
	private void initServices() {
		ArrayList<MerchentService> sevices=shopDetail.getServices();
		TextView tv_disount=(TextView) findViewById(R.id.shop_detail_tv_dicount_num);
		ImageView img_isAll=(ImageView) findViewById(R.id.shop_detail_img_dicountAll);
		LinearLayout otherService = (LinearLayout) findViewById(R.id.shop_detail_layout_otherservice);
		LinearLayout service_voucher = (LinearLayout) findViewById(R.id.shop_detail_layout_otherService_voucher);
		LinearLayout service_value = (LinearLayout) findViewById(R.id.shop_detail_layout_otherService_value);
		service_value.setOnClickListener(this);
		LinearLayout service_member = (LinearLayout) findViewById(R.id.shop_detail_layout_otherService_member);
		LinearLayout service_detail = (LinearLayout) findViewById(R.id.shop_detail_layout_desc);
		TextView tv_service_detail=(TextView) findViewById(R.id.shop_detail_tv_info);
		otherService.setVisibility(View.GONE);
		service_voucher.setVisibility(View.GONE);
		service_value.setVisibility(View.GONE);
		service_member.setVisibility(View.GONE);
		// Without services both the floating-bar source layout and the detail block are hidden, so
		// onScroll never gets a scroll listener.
		if(sevices==null||sevices.size()==0){
			mFloatLayout.setVisibility(View.GONE);
			service_detail.setVisibility(View.GONE);
			return;
		}
		String strServiceDetail=sevices.get(0).getDetail();
		String strServic="●   ";
		if(strServiceDetail==null||strServiceDetail.equals(""))
			strServic="暂无相关信息";
		else{
			// Detail items are separated by pipes; up to five become bulleted lines: "a|b|c"
			// becomes three lines, each starting with a bullet.
			String[] strs=strServiceDetail.split("\\|");
			strServic+=strs[0];
			for(int j=1;j<strs.length&&j<5;j++){
				strServic+="\n"+"●   "+strs[j];
			}
		}
		// Only a type 1 first service shows the discount and registers the scroll listener, so the
		// floating bar appears only for a discount shop.
		if(sevices.get(0).getService_type()==1){
			if(sevices.get(0).isIs_all()){
				is_all=true;
				img_isAll.setVisibility(View.VISIBLE);
			}else{
				is_all=false;
				img_isAll.setVisibility(View.GONE);
			}
			scrollView.setOnScrollListener(this);
			// The discount is stored times ten: 85 displays as "8.5".
			tv_disount.setText(sevices.get(0).getDiscount()/10.0+"");
			tv_service_detail.setText(StringUtil.getLengthString(strServic, 199));
		}else{
			mFloatLayout.setVisibility(View.GONE);
			service_detail.setVisibility(View.GONE);
		}
		for (int i = 0; i < sevices.size(); i++) {
			String str_title=sevices.get(i).getTitle();
			if(str_title.equals(""))
				str_title="暂无详情";
			switch (sevices.get(i).getService_type()) {
			case 5:// 储值卡
				service_id=sevices.get(i).getId();
				otherService.setVisibility(View.VISIBLE);
				service_value.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.shop_detail_tv_service_title_value))
						.setText(str_title);
				break;
			case 7:// 代金卷
				otherService.setVisibility(View.VISIBLE);
				service_voucher.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.shop_detail_tv_service_title_voucher))
						.setText(str_title);
				break;
			}
		}
	}
	
	/**
	 * Lists cash products, hiding the section when there are none. Each row's summary expands on
	 * tap, and tapping the row opens ShopCashAct with request code 10.
	 */
	private void initCashService(){
		LinearLayout service_cash=(LinearLayout) findViewById(R.id.shop_detail_layout_cash);
		if(shopDetail.getProducts()==null||shopDetail.getProducts().size()==0){
			service_cash.setVisibility(View.GONE);
			return;
		}
		service_cash.setVisibility(View.VISIBLE);
		LinearLayout layout_cash=(LinearLayout) findViewById(R.id.shop_detail_layout_cashDetail);
		layout_cash.setVisibility(View.VISIBLE);
		layout_cash.removeAllViews();
		for (int i = 0; i < shopDetail.getProducts().size(); i++) {
			final int position=i;
			View view=View.inflate(this, R.layout.shop_detail_service_cash, null);
			final ImageView img=(ImageView) view.findViewById(R.id.shopService_img_icon);
			// Every product row uses the shop's small image, scaled to the bundled default cash
			// icon size.
			ImageHelper.loadBitmap(shopDetail.getSmall_image(), new ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							BitmapDrawable bd = (BitmapDrawable) getResources()
									.getDrawable(R.drawable.default_shop_detail_cash);
							Bitmap bt = bd.getBitmap();
							Bitmap myWidthBitmap = ImageHelper
									.getMyWidthBitmap(bitmap, bt.getWidth(),
											bt.getHeight());
							img.setImageBitmap(myWidthBitmap);
						}
					});
			
			TextView tv_price=(TextView) view.findViewById(R.id.shopService_tv_price);
			TextView tv_value=(TextView) view.findViewById(R.id.shopService_tv_value);
			TextView tv_sell=(TextView) view.findViewById(R.id.shopService_tv_sell);
			final TextView tv_content=(TextView) view.findViewById(R.id.shopService_tv_summary);
			// The price is stored in cents: 1990 becomes 19.9 before MyUtil.getNumberFormat
			// formats it.
			tv_price.setText(MyUtil.getNumberFormat(shopDetail.getProducts().get(i).getPrice()/100.0));
			tv_value.setText(shopDetail.getProducts().get(i).getValue()+"元");
			// The original value is drawn struck through, next to the price paid.
			tv_value.getPaint().setFlags(tv_value.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			tv_sell.setText("已售："+shopDetail.getProducts().get(i).getCount());
			final String str_detail=shopDetail.getProducts().get(i).getService().getTitle();
			String str_shopNum;
			// The suffix says how many shops accept the product, or that only this shop accepts
			// it.
			if(shopDetail.getProducts().get(i).getShops()>1)
				str_shopNum="["+shopDetail.getProducts().get(i).getShops()+"店通用"+"]";
			else
				str_shopNum="[仅限本店使用]";
			final String str_text=str_shopNum;
			tv_content.setText(StringUtil.getLengthString(str_detail, 18)+str_shopNum);
			tv_content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tv_content.setText(str_detail+str_text);
				}
			});
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The floating bar sits in the WindowManager, not in the layout, so it is
					// removed before another screen opens.
					removeSuspend();
					Intent it=new Intent(ShopDetailAct.this, ShopCashAct.class);
					it.putExtra("product_id", shopDetail.getProducts().get(position).getId());
					it.putExtra("shop_id", shop_id);
					startActivityForResult(it, 10);
				}
			});
			layout_cash.addView(view);
		}
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				if(serviceType==0)
					shopDetail=ShopApiService.getInstance().getShopDetail(shop_id,screenWidth);
				else
					shopDetail=ShopApiService.getInstance().getShopCardDetail(shop_id);
				Message msg = new Message();
				msg.what = -1;
				if (shopDetail != null)
					msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Fire-and-forget requests: the add-favorite, cancel-favorite and like calls report no result
	 * back to the screen.
	 */
	private void getAddStoreData(){
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				ShopApiService.getInstance().getAddStoreData(shop_id);
			}
		});
	}
	
	/**
	 * Fills storeInfo for handler and onDestroy; a null result posts MSG_GETSTOREINFO_ERROR, which
	 * handler ignores.
	 */
	private void getStoreInfo(){
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				storeInfo=ShopApiService.getInstance().getStoreInfo(shop_id);
				Message msg = new Message();
				msg.what = MSG_GETSTOREINFO_ERROR;
				if (storeInfo != null)
					msg.what = MSG_GETSTOREINFO_OK;
				handler.sendMessage(msg);
			}
		});
	}
	
	private void getdestoryStoreData(){
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				UserApiService.getInstance().cancelStoreShop(String.valueOf(shop_id));
			}
		});
	}
	
	private void getAddLoveData(){
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// The like is saved locally first, so the like state read by initViews holds even
				// if the server call fails.
				databaseOperation.addLove(shop_id);
				ShopApiService.getInstance().getAddLoveData(shop_id);
			}
		});
	}
	
	/**
	 * Opens the discount screen with the first service's discount, so it assumes a non-empty
	 * service list, which only discount shops show it for.
	 */
	private void getCode(){
		Intent it=new Intent(ShopDetailAct.this,PreferentialAct.class);
		it.putExtra("is_all", is_all);
		it.putExtra("discount", shopDetail.getServices().get(0).getDiscount());
		it.putExtra("shop_id", shop_id);
		it.putExtra("shop_name", shopDetail.getName());
		it.putExtra("is_mobile_pay", shopDetail.isIs_mobilepay());
		startActivity(it);
	}
	
	/**
	 * Resets the screen to its loading state and reloads the detail; reached from a tap on the
	 * failure panel and from onActivityResult.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	/**
	 * Runs on the main thread, where the background loaders post their results, so all view
	 * updates happen here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:// 请求失败
				// The server-failure toast appears only when a network is present; the panel
				// always switches to the retry state.
				if (MyUtil.netIsConnect(ShopDetailAct.this))
					mToast.showToast("请求服务器失败");
				// Makes the failure panel tappable, so onClick routes the tap to showRefreshView.
				layout_loading.setOnClickListener(ShopDetailAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info
						.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case 1:// 商户信息已获取
				layout_loading.setVisibility(View.GONE);
				// A non-null detail may still hold a server error; its description is shown and
				// the body stays hidden.
				if (shopDetail.getError_code().equals("0"))
					updateViews();
				else
					mToast.showToast(shopDetail.getError_description());
				break;
			case MSG_GETSTOREINFO_OK:
				// Initializes the favorite and review icons from the server; onDestroy later
				// compares the icon with this value.
				if (storeInfo.getError_code().equals("0")){
					img_store.setSelected(storeInfo.isIs_favorited());
					img_comment.setSelected(storeInfo.isIs_reviewed());
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are dropped for every view handled here.
		if (FastDoubleClickUtil.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.loading_layout:
			showRefreshView();
			break;
		case R.id.shopDetail_title_img_back:
			if(intentTag==1)
				startActivity(new Intent(this, MainAct.class));
			finish();
			break;
		case R.id.shop_detail_title_tv_share:
			if (shopDetail == null) {
				mToast.showToast("未获取到商户信息");
				break;
			}
			ShareDialog dialog = new ShareDialog(this);
			dialog.setShopId(shop_id);
			dialog.setShop(shopDetail);
			dialog.setService_type(serviceType);
			dialog.show();
			dialog.setCanceledOnTouchOutside(true);
			break;
		case R.id.shop_detail_tv_serviceDetail:
			if(MyUtil.isLogined())
				getCode();
			else
				startActivity(new Intent(ShopDetailAct.this,LoginAct.class));
			break;
		case R.id.shop_detail_tv_telText:// 拨打联系电话
			// A piped phone list opens a dialog to choose a number; a single number is dialed
			// directly.
			if(shopDetail.getTelephone().equals(""))
				mToast.showToast("暂无商家电话");
			else if(shopDetail.getTelephone().contains("|")){
				String[] str_tel=shopDetail.getTelephone().split("\\|");
				MyTelDialog dialog2=new MyTelDialog(this, str_tel);
				dialog2.show();
				dialog2.setCanceledOnTouchOutside(true);
			}else
				MyUtil.intentToPhone(this, shopDetail.getTelephone());
			break;
		case R.id.shop_detail_tv_addressTo:// 商家地址
			// An x coordinate of 0.0 is taken as no location. The geo URI puts y first, as
			// latitude, then x.
			if(shopDetail.getX_axis()==0.0)
				mToast.showToast("暂无商家位置信息");
			else{
				try {
					Uri uri = Uri.parse("geo:"+shopDetail.getY_axis()+","+shopDetail.getX_axis());
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (Exception e) {
					mToast.showToast("您的手机未安装地图软件");
				}
			}
			break;
		case R.id.shop_detail_tv_branch:// 查看全部分店
			removeSuspend();
			Intent branchIt=new Intent(this,BranchListAct.class);
			branchIt.putExtra("segment_id", shopDetail.getSegment_id());
			branchIt.putExtra("url", "http://shopapi.example/api/4/mobile/shop/child_shops.json");
			startActivity(branchIt);
			break;
		case R.id.shop_detail_layout_love:// 点赞
			// The like is shown at once with the count plus one, and sent only when a network is
			// present.
			if (img_love.isSelected())
				mToast.showToast("您已赞");
			else if(MyUtil.netIsConnect(this)){
				img_love.setSelected(true);
				tv_loveNum.setText(shopDetail.getLove_num()+1+"赞");
				mToast.showToast("赞成功");
				getAddLoveData();
			}
			break;
		case R.id.shop_detail_layout_Addcomment:// 添加评论
			if (MyUtil.isLogined()) {
				Intent it=new Intent(this,AddCommentAct.class);
				it.putExtra("shop_id", shop_id);
				startActivityForResult(it, RESULT_TO_COMMWNT);
			} else
				startActivityForResult(new Intent(this, LoginAct.class),
						LOGIN_FOR_ADDCOMMENT);
			break;
		case R.id.shop_detail_layout_store:// 收藏店铺
			if(MyUtil.isLogined()){
				if(MyUtil.netIsConnect(this)){
					// A tap only flips the icon; the change reaches the server in onDestroy, and
					// only if it differs from storeInfo.
					if (img_store.isSelected()){
						img_store.setSelected(false);
						mToast.showToast("取消收藏成功");
					}else{
						img_store.setSelected(true);
						mToast.showToast("收藏成功");
					}
				}
			}else
				startActivityForResult(new Intent(this, LoginAct.class),
						LOGIN_FOR_STORE);
			break;
		case R.id.shop_detail_layout_otherService_value:
			removeSuspend();
			if(MyUtil.isLogined()){
				Intent intent = new Intent(this, ValueCardChargeAct.class);
				intent.putExtra("service_id", service_id);
				intent.putExtra("product_id", shopDetail.getId());
				startActivity(intent);
			}else
				startActivityForResult(
						new Intent(this, LoginAct.class),
						LOGIN_FOR_VALUECARD);
			break;
		case R.id.shop_detail_tv_jiantou:
			// The selected arrow marks the expanded state; tapping switches between full texts and
			// 22-length forms.
			if(tv_jiantou.isSelected()){
				tv_jiantou.setSelected(false);
				tv_tejia.setText(StringUtil.getLengthString(shopDetail.getSpecial_offer(), 22));
				tv_special.setText(StringUtil.getLengthString(shopDetail.getSpecial(), 22));
				tv_summary.setText(StringUtil.getLengthString(shopDetail.getSummary(), 22));
			}else{
				tv_tejia.setText(shopDetail.getSpecial_offer());
				tv_summary.setText(shopDetail.getSummary());
				tv_special.setText(shopDetail.getSpecial());
				tv_jiantou.setSelected(true);
			}
			break;
		case R.id.shop_detail_tv_comment_more:
			removeSuspend();
			if (MyUtil.isLogined()) {
				Intent it=new Intent(this,CommentListAct.class);
				it.putExtra("shop_id", shop_id);
				startActivity(it);
			} else
				startActivityForResult(new Intent(this, LoginAct.class),
						LOGIN_FOR_COMMENT);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 10 refreshes whatever the request was, so any returning screen can ask for a
		// reload.
		if(resultCode==10)
			showRefreshView();
		else if (requestCode == RESULT_TO_COMMWNT&& resultCode == RESULT_FOR_COMMENT){// 评论成功回调
			img_comment.setSelected(true);
			getServiceData();
		}else if (MyUtil.isLogined()) {// 登陆成功回调
			getStoreInfo(); //此处用于设置收藏、评论是否选中，及处理程序退出时是否收藏
			switch (requestCode) {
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
			case LOGIN_FOR_VALUECARD:
				Intent intent = new Intent(this, ValueCardChargeAct.class);
				intent.putExtra("service_id", service_id);
				intent.putExtra("product_id", shopDetail.getId());
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The floating view is removed first so the window manager holds no view of a finished
		// activity.
		removeSuspend();
		// Sends add or cancel only when the server state is known and the icon differs: favorited
		// on the server but unselected sends a cancel.
		if(storeInfo!=null&&storeInfo.getError_code().equals("0")){
			boolean result=storeInfo.isIs_favorited();
			if(img_store.isSelected()!=result){
				if(img_store.isSelected())
					getAddStoreData();
				else
					getdestoryStoreData();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Heights and tops are valid only after layout, so they are read when the window gains
		// focus. The scroll view top is reduced by the loading panel height.
		if (hasFocus) {
			int height_loading=layout_loading.getHeight();
			buyLayoutHeight = mFloatLayout.getHeight();
			floatLayoutTop = mFloatLayout.getTop();
			myScrollViewTop = scrollView.getTop()-height_loading;
		}
	}

	@Override
	public void onScroll(int scrollY) {
		// Past the discount section's top the bar is shown; anywhere above that top, the second
		// branch removes it. With top 400, scrolling to 450 shows it and back to 399 removes it.
		if (scrollY >= floatLayoutTop && floatLayoutTop > 0) {
			showSuspend();
		} else if (scrollY <= floatLayoutTop + buyLayoutHeight && suspendView != null) {
			removeSuspend();
		}
	}
	
	/**
	 * Guards against adding the same view to the window manager twice while it is already shown.
	 */
	boolean hasAddSuspendView=false;
	private void showSuspend() {
		if(hasAddSuspendView)
			return;
		// Once built, the view is reused until removeSuspend nulls it, and the next show inflates
		// a fresh copy.
		if (suspendView == null) {
			suspendView = LayoutInflater.from(this).inflate(
					R.layout.shop_detail_layouy_float, null);
			ImageView img_all=(ImageView) suspendView.findViewById(R.id.shop_detail_img_dicountAll);
			// Mirrors the discount section, reading the discount and the whole-shop flag saved by
			// initServices.
			MerchentService service=shopDetail.getServices().get(0);
			if(service.getService_type()==1){
				if(is_all)
					img_all.setVisibility(View.VISIBLE);
				else
					img_all.setVisibility(View.GONE);
				((TextView)suspendView.findViewById(R.id.shop_detail_tv_dicount_num)).setText(service.getDiscount()/10.0+"");
			}
			suspendView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MyUtil.isLogined())
						getCode();
					else
						startActivity(new Intent(ShopDetailAct.this,LoginAct.class));
				}
			});

			if (suspendLayoutParams == null) {
				suspendLayoutParams = new WindowManager.LayoutParams();
				// TYPE_APPLICATION is an in-app window over this activity. NOT_FOCUSABLE and
				// NOT_TOUCH_MODAL let touches outside the bar reach the activity.
				suspendLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				suspendLayoutParams.format = PixelFormat.RGBA_8888;
				suspendLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				suspendLayoutParams.gravity = Gravity.TOP;
				suspendLayoutParams.width = screenWidth;
				suspendLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.shop_detail_layout_dicount);
				suspendLayoutParams.x = 0;
				suspendLayoutParams.y = myScrollViewTop;
			}
		}

		// The params are shared, so the window token is taken from this activity on each add.
		suspendLayoutParams.token = null;
		mWindowManager.addView(suspendView, suspendLayoutParams);
		hasAddSuspendView=true;
	}
	
	@Override
	protected void onPause() {
		removeSuspend();
		super.onPause();
	}

	/**
	 * Safe to call repeatedly: after the first removal suspendView is null and the check skips the
	 * call.
	 */
	private void removeSuspend() {
		if (suspendView != null && mWindowManager != null){
			mWindowManager.removeView(suspendView);
			hasAddSuspendView=false;
			suspendView=null;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A screen opened with intentTag 1 returns to MainAct instead of going back.
		if(intentTag==1)
			startActivity(new Intent(this, MainAct.class));
		finish();
		super.onBackPressed();
	}

}
