/*
 * Shows one shop's feed of posts in a pull-to-refresh list, under a header with the shop's images,
 * counts and delivery notes, and lets the user follow or unfollow the shop, like posts, open
 * reviews, view pictures and share a post. getServiceData fetches a page on Manager.singleThread
 * and posts a Message to handler. On the main thread, handler stores the response in funList and
 * calls updateViews, which fills the header and merges the page into fans for MyAdapter.
 * isRefresh, isLoadingMore and currentPageIndex tie the pull callbacks, onActivityResult and
 * handler together. loveList keeps the ids liked in this session so rebound rows still show those
 * likes.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.FunList;
import com.bratetra.sellerix.bean.FunList.Fan;
import com.bratetra.sellerix.bean.FunList.Fan.Picture;
import com.bratetra.sellerix.bean.FunList.Fan.Review;
import com.bratetra.sellerix.bean.FunList.Fan.User;
import com.bratetra.sellerix.mUI.FunSingleBigDialog;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.mUI.MyShareDialog;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnFooterRefreshListener;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnHeaderRefreshListener;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.FunApiService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Acts as its own click and pull listener, so onClick, onHeaderRefresh and onFooterRefresh all
 * feed into the shared paging fields and the single handler.
 */
public class FunShopAct extends BaseAct implements OnClickListener,OnHeaderRefreshListener,OnFooterRefreshListener{

	/**
	 * Last response that handler accepted; updateViews reads its info, fans and next_cursor, so it
	 * must be set before updateViews runs.
	 */
	FunList funList;
	LinearLayout layout_noFuns;
	LinearLayout layout_head;
	ImageLoader imageLoader;
	TextView tv_care,tv_recommendNum,tv_funNum;
	LinearLayout layout_care;
	private ImageView img_bg,img_shop;
	/**
	 * Follower count shown in the header; follow and unfollow change it by one locally instead of
	 * fetching it again.
	 */
	private long fanNum;
	Bitmap defualtBg,defualtShop;
	WindowManager windowManager;
	private MyShareDialog shareDialog;
	private String platform;
	private FunSingleBigDialog funBigImageDailog;
	
	/**
	 * segment_id and shop_id come from the starting intent and are sent with every feed, follow
	 * and unfollow request.
	 */
	private long segment_id;
	private long shop_id;
	Bitmap defualtPostPic;

	/**
	 * What codes handed to handler: positive for a response that came back, negative for none. The
	 * follow workers use the literals -2 and -3, which equal the two ERROR constants.
	 */
	protected final static int MSG_ATTENTION_OK = 2;
	protected final static int MSG_ATTENTION_ERROR = -2;
	protected final static int MSG_ATTENTION_CANCEL_OK = 3;
	protected final static int MSG_ATTENTION_CANCEL_ERROR = -3;
	
	/**
	 * Read once in onCreate; sizes the header background placeholder and the share dialog width.
	 */
	private int screenWidth;//屏幕宽度
	
	private TextView tv_song;
	private TextView tv_is_cod;
	private TextView tv_shop;
	
	/**
	 * Replaced by the "is_song" extra in onCreate; only the value "1" shows the delivery label and
	 * its detail row.
	 */
	private String is_song = "0";//送达
	private LinearLayout ll_shop_details;
	private TextView tv_shop_details;
	
	
	/**
	 * Replaced by the "notice" extra, so it can end up null; updateViews only writes it into the
	 * detail text when TextUtils.isEmpty is false.
	 */
	private String notice = " ";

	/**
	 * The extras are read before initViews because initViews sends the first request at once with
	 * segment_id, shop_id and the current page.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fun);
		windowManager = this.getWindowManager();
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		imageLoader = ImageLoader.getInstance();
		Bundle bundle = getIntent().getExtras();
		segment_id = bundle.getLong("segment_id");
		shop_id = bundle.getLong("shop_id");
		is_song = bundle.getString("is_song");
		notice = bundle.getString("notice");
		initViews();
	}
	
	/**
	 * Any positive resultCode reloads page 1 with the header-refresh path. Activity.RESULT_OK is
	 * -1, so only custom positive codes, such as those from the review or login screens, trigger
	 * the reload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode > 0) {
			isRefresh = true;
			currentPageIndex = 1;
			MyUtil.showProgressDialog(this, "", true);
			getServiceData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the list with its header and sends the first request. The header stays hidden until a
	 * successful response, and no footer listener is set here, so load-more only exists after
	 * updateViews finds another page.
	 */
	@Override
	protected void initViews() {
		// Records this shop_id through the local database helper each time the screen is created.
		MyDatabaseOperation.getInstance(this).addFan(shop_id);
		
		
		
		findViewById(R.id.fun_img_back).setOnClickListener(this);
		
		
		BitmapDrawable bdBg = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
		defualtBg =  bdBg.getBitmap();
		BitmapDrawable bdShop = (BitmapDrawable) getResources().getDrawable(R.drawable.default_listitem_img);
		defualtShop =  bdShop.getBitmap();
		defualtPostPic  = ((BitmapDrawable)getResources().getDrawable(R.drawable.default_listitem_img)).getBitmap();
		layout_noFuns = (LinearLayout) findViewById(R.id.fun_shop_layout_nofuns);
		
		// The header is inflated without a parent and added with addHeaderView before setAdapter;
		// on older Android releases a header added after the adapter is set throws.
		layout_head = (LinearLayout) View.inflate(this,R.layout.list_head_fun, null);
		tv_song = (TextView) layout_head.findViewById(R.id.fun_head_is_song);
		tv_is_cod = (TextView) layout_head.findViewById(R.id.fun_head_is_cod);
		tv_shop = (TextView) layout_head.findViewById(R.id.fun_head_shop_jieshao);
		ll_shop_details = (LinearLayout) layout_head.findViewById(R.id.fun_head_ll_details);
		tv_shop_details = (TextView) layout_head.findViewById(R.id.fun_head_tv_details);
		
		final LinearLayout ll_support_details = (LinearLayout) layout_head.findViewById(R.id.fun_head_ll_support_details);
		View  ll_support = layout_head.findViewById(R.id.fun_head_ll_support);
		// Tapping the support row toggles its detail block between GONE and VISIBLE; any other
		// state counts as visible, so the tap hides it.
		ll_support.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ll_support_details.getVisibility() == View.GONE) {
					ll_support_details.setVisibility(View.VISIBLE);
				}else {
					ll_support_details.setVisibility(View.GONE);
				}
			}
		});
		
		img_bg = (ImageView) layout_head.findViewById(R.id.fragFun_img_bg);
		img_shop = (ImageView) layout_head.findViewById(R.id.fragFun_img_shop);
		tv_recommendNum = (TextView) layout_head.findViewById(R.id.fragFun_tv_recommendNum);
		tv_funNum = (TextView) layout_head.findViewById(R.id.fragFun_tv_funNum);
		
		
		tv_care = (TextView) layout_head.findViewById(R.id.fragFun_tv_care);
		layout_care = (LinearLayout) layout_head.findViewById(R.id.fragFun_layout_care);
		
		

		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.fun_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		
		listView = (ListView) findViewById(R.id.fragFun_listView);
		listView.addHeaderView(layout_head);
		
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	
		// Both the header and the empty view start hidden, so nothing partial shows while the
		// progress dialog is up.
		layout_head.setVisibility(View.GONE);
		layout_noFuns.setVisibility(View.GONE);
		
		MyUtil.showProgressDialog(this, "", true);
		getServiceData();
	}
	
	/**
	 * Runs only from handler after a response with error_code "0". It fills the header, then
	 * merges the new page into fans. A refresh replaces the list; a load-more appends to it.
	 */
	@Override
	protected void updateViews() {
		
		// The null check comes first because the extra may be missing; any value but "1" leaves
		// the label as the layout defines it.
		if (is_song != null && is_song.equals("1")) {
			tv_song.setVisibility(View.VISIBLE);
			layout_head.findViewById(R.id.fun_head_ll_support_details_song).setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(notice)) {
			tv_shop_details.setText(notice);
		}
		// The listener is attached again on every update; the toggle keeps no state apart from the
		// detail view's visibility.
		tv_shop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ll_shop_details.getVisibility() == View.GONE) {
					ll_shop_details.setVisibility(View.VISIBLE);
				}else {
					ll_shop_details.setVisibility(View.GONE);
				}
			}
		});
		
		// With no info the header keeps its earlier state, and only the list part below is
		// refreshed.
		FunList.Info info = funList.getInfo();
		if (info != null) {
			
			FunList.Shop shopBean = info.getShop();
			if (shopBean != null) {
				if (shopBean.isIs_cod()) {
					tv_is_cod.setVisibility(View.VISIBLE);
				}else {
					tv_is_cod.setVisibility(View.GONE);
				}
			}
			
			
			layout_head.setVisibility(View.VISIBLE);
			String strBg = info.getBackgroud();
			long postNum = info.getPost_num();
			fanNum = info.getFan_num();
			String strShopImg = info.getAvator();
			
			
			
			
			  // Placeholder decoding and scaling can run out of memory. The catch only skips the
			  // two images, and the counts and follow state below are still set.
			  try {
				  final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_shop_detail);
				  // The placeholder is scaled to the full screen width and 0.6 of it in height;
				  // for a 1080 px screen that is 1080 x 648.
				  final Bitmap bitmap2 = ImageHelper.getMyWidthBitmap(bitmap, screenWidth, (int)(screenWidth * 0.6));
				  imageLoader.displayImage(strBg,img_bg,new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						img_bg.setImageBitmap(bitmap2);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						img_bg.setImageBitmap(bitmap2);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// A loaded background is resized to the pixel size of the
						// default_shop_detail resource, not to the screen. An empty bitmap falls
						// back to the scaled placeholder.
						if (loadedImage != null && loadedImage.getWidth() > 0) {
							windowManager.getDefaultDisplay().getWidth();
							Bitmap controllerBmp = BitmapFactory.decodeResource(
									getResources(), R.drawable.default_shop_detail);

							Bitmap roundBitmap = ImageHelper.getMyWidthBitmap(
									loadedImage, controllerBmp.getWidth(),
									controllerBmp.getHeight());
							img_bg.setImageBitmap(roundBitmap);
						}else {
							img_bg.setImageBitmap(bitmap2);
						}
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						
					}
				});
				
				  // The shop avatar is cached in memory and on disc, so a refresh does not fetch
				  // it again.
				  DisplayImageOptions options2 = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true).build();
				  imageLoader.displayImage(strShopImg,img_shop,options2);
				
			} catch (OutOfMemoryError e) {
			}
			
			tv_recommendNum.setText(String.valueOf(postNum));
			tv_funNum.setText(String.valueOf(fanNum));
			// layout_care's selected state is the one record of whether the user follows the shop;
			// onClick and setBackResult both read it, so the label, colour and selection change
			// together here and in handler.
			if (info.isIs_attention()) {
				tv_care.setText("已关注");
				tv_care.setTextColor(Color.parseColor("#ffffff"));
			}else {
				tv_care.setText("关注");
				tv_care.setTextColor(Color.parseColor("#45c01a"));
			}
			layout_care.setSelected(info.isIs_attention());
		}
		
		layout_care.setOnClickListener(this);
		
		// The page's rows are kept in moredataList. On refresh, fans and loveList are cleared
		// first: the new data carries is_loved from the server, so a local like must not be
		// counted twice.
		moredataList = funList.getFans();
		if (isRefresh) {
			loveList.clear();
			fans.clear();
			isRefresh = false;
			mPullToRefreshView.onHeaderRefreshComplete();
		}
		if(isLoadingMore){
			isLoadingMore = false;
			mPullToRefreshView.onFooterRefreshComplete();
		}
		fans.addAll(moredataList);
		adapter.notifyDataSetChanged();
			
		// A next_cursor of 0 means there are no further pages, so the footer listener is removed.
		// The cursor value itself is never sent; the next request uses currentPageIndex + 1.
		if(funList.getNext_cursor() != 0){
			mPullToRefreshView.setOnFooterRefreshListener(this);
		}else{
			mPullToRefreshView.setOnFooterRefreshListener(null);
		}
		
		// The no-posts view depends on the merged list, not on the page just received, so an empty
		// later page still shows the earlier posts.
		if(fans.size() == 0){
			layout_noFuns.setVisibility(View.VISIBLE);
		}else{
			layout_noFuns.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches page currentPageIndex; callers set that value and the isRefresh or isLoadingMore
	 * flag before calling, because handler reads them to finish or roll back.
	 */
	@Override
	protected void getServiceData() {
		// The response is passed in the message and stored in funList on the main thread by
		// handler. Message 1 means a response arrived, and -1 means none came back.
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				FunList list = FunApiService.getInstance().getFunShop(segment_id,shop_id,currentPageIndex);
				Message msg = new Message();
				msg.what = -1;
				if(list != null){
					msg.what = 1;
					msg.obj = list;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Shared between the follow workers and handler. It is written on the worker thread before
	 * sendMessage, and the ATTENTION cases read it, so a second follow request can replace it
	 * before the first reply is handled.
	 */
	BaseBean result;
	/**
	 * Follows the shop in the background. A null reply becomes code -2, a non-null one
	 * MSG_ATTENTION_OK, and the reply's isResult decides what the UI does.
	 */
	private void servicegetCare(){
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				result = FunApiService.getInstance().FunAttention(segment_id,shop_id);
				Message msg = new Message();
				msg.what = -2;
				if(result != null){
					msg.what = MSG_ATTENTION_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * The unfollow twin of servicegetCare; null gives -3, a reply gives MSG_ATTENTION_CANCEL_OK.
	 */
	private void serviceCancleCare(){
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				result = FunApiService.getInstance().FunCancelAttention(segment_id,shop_id);
				Message msg = new Message();
				msg.what = -3;
				if(result != null){
					msg.what = MSG_ATTENTION_CANCEL_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * All rows in the list across loaded pages; MyAdapter reads it directly, so changes need
	 * notifyDataSetChanged on the main thread.
	 */
	ArrayList<FunList.Fan> fans = new ArrayList<FunList.Fan>();
	/**
	 * Holds only the most recent page; it is replaced, not added to.
	 */
	ArrayList<FunList.Fan> moredataList = new ArrayList<FunList.Fan>();
	/**
	 * Ids of posts liked in this session; getView adds one to their count and puts the current
	 * user's name first until a refresh clears the list.
	 */
	ArrayList<Long> loveList = new ArrayList<Long>();
	ListView listView;
	MyAdapter adapter;
	private boolean isRefresh = false;
	private int currentPageIndex = 1;
	private boolean isLoadingMore = false;
	PullToRefreshView mPullToRefreshView;
	/**
	 * Every message first dismisses the progress dialog, so each request that showed one must post
	 * exactly one message here.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case MSG_ATTENTION_CANCEL_ERROR:
				mToast.showToast("请求服务器失败...");
				break;
			case MSG_ATTENTION_ERROR:
				mToast.showToast("请求服务器失败...");
				break;
			// On a failed load-more the page index goes back by one, so the next pull asks for the
			// same page again; after a failure on page 3 the index is back at 2 and the next pull
			// retries 3.
			case -1: //联网异常
				mToast.showToast("请求服务器失败...");
				if (isLoadingMore) {
					currentPageIndex--;
					isLoadingMore = false;
					mPullToRefreshView.onFooterRefreshComplete();
				}
				if (isRefresh) {
					isRefresh = false;
					mPullToRefreshView.onHeaderRefreshComplete();
				}
				break;
			case 1: 
				funList = (FunList) msg.obj;
				// A non-"0" error code hides the whole header even when only a load-more failed,
				// and rolls back paging the same way as a missing response.
				if (funList.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_head.setVisibility(View.GONE);
					mToast.showToast(funList.getError_description());
					MyUtil.dealRequestResult(FunShopAct.this, funList
							.getError_code());
					if (isLoadingMore) {
						currentPageIndex--;
						isLoadingMore = false;
						mPullToRefreshView.onFooterRefreshComplete();
					}
					if (isRefresh) {
						isRefresh = false;
						mPullToRefreshView.onHeaderRefreshComplete();
					}
				}
				break;
			case MSG_ATTENTION_OK:
				// Success updates the label, selection and count. Error code "20200" gets the same
				// UI change after the error handling runs, so the screen ends in the followed
				// state.
				if (result.isResult()) {
					mToast.showToast("关注成功");
					tv_care.setText("已关注");
					tv_care.setTextColor(Color.parseColor("#ffffff"));
					layout_care.setSelected(true);
					fanNum++;
					tv_funNum.setText(String.valueOf(fanNum));
				}else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(FunShopAct.this, result
							.getError_code());
					if (result.getError_code().equals("20200")) {
						mToast.showToast("关注成功");
						tv_care.setText("已关注");
						tv_care.setTextColor(Color.parseColor("#ffffff"));
						layout_care.setSelected(true);
						fanNum++;
						tv_funNum.setText(String.valueOf(fanNum));
					}
				}
				break;
			case MSG_ATTENTION_CANCEL_OK:
				if (result.isResult()) {
					tv_care.setText("关注");
					tv_care.setTextColor(Color.parseColor("#45c01a"));
					layout_care.setSelected(false);
					// The count never goes below zero, even when the local value is already 0.
					if (fanNum > 0) {
						fanNum--;
					}
					tv_funNum.setText(String.valueOf(fanNum));
					
				}else {
					mToast.showToast(result.getError_description());
					// Error code "20199" gets the same UI change as a successful unfollow, before
					// dealRequestResult runs.
					if (result.getError_code().equals("20199")) {
						tv_care.setText("关注");
						tv_care.setTextColor(Color.parseColor("#45c01a"));
						layout_care.setSelected(false);
						if (fanNum > 0) {
							fanNum--;
						}
						tv_funNum.setText(String.valueOf(fanNum));
					}
					MyUtil.dealRequestResult(FunShopAct.this, result
							.getError_code());
				}
				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Builds one row per post in fans. Positions here do not include the list header, because
	 * ListView wraps this adapter when a header is present.
	 */
	class MyAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return fans.size();
		}

		@Override
		public FunList.Fan getItem(int position) {
			return fans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The post id serves as the row id.
			return fans.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			if(convertView == null ){
				holder = new ViewHolder();
				convertView = View.inflate(FunShopAct.this , R.layout.item_fun_list, null);
				holder.img_shop = (ImageView) convertView.findViewById(R.id.item_funList_img_shop);
				holder.img_share = (ImageView) convertView.findViewById(R.id.item_funlist_share_img);
				
				holder.tv_name = (TextView) convertView.findViewById(R.id.item_funList_tv_name);
				holder.tv_content = (TextView) convertView.findViewById(R.id.item_funList_tv_content);
				holder.tv_contentAll = (TextView) convertView.findViewById(R.id.item_funList_tv_contentAll);
				holder.tv_loveNum = (TextView) convertView.findViewById(R.id.item_funList_tv_loveNum);
				holder.tv_lovers = (TextView) convertView.findViewById(R.id.item_funList_tv_loveUser);
				holder.tv_review1Name = (TextView) convertView.findViewById(R.id.item_funList_tv_review1Name);
				holder.tv_review2Name = (TextView) convertView.findViewById(R.id.item_funList_tv_review2Name);
				holder.tv_reviewAll = (TextView) convertView.findViewById(R.id.item_funList_tv_reviewsAll);
				holder.tv_time = (TextView) convertView.findViewById(R.id.item_funList_tv_time);
				holder.tv_time2 = (TextView) convertView.findViewById(R.id.item_funList_tv_time2);
				holder.tv_title = (TextView) convertView.findViewById(R.id.item_funList_tv_title);
				holder.tv_share = (TextView) convertView.findViewById(R.id.item_funlist_share_tv);
				holder.layout_review = (LinearLayout) convertView.findViewById(R.id.item_funList_layout_review);
				holder.gridView = (MyGridView) convertView.findViewById(R.id.item_funList_gd);
				holder.layout_loveBtn = (LinearLayout) convertView.findViewById(R.id.item_funList_layout_loveBtn);
				holder.layout_reviewBtn = (LinearLayout) convertView.findViewById(R.id.item_funList_layout_reviewBtn);
				holder.layout_share = (LinearLayout) convertView.findViewById(R.id.item_funlist_layout_share);
				holder.tv_item_share = (TextView) convertView.findViewById(R.id.item_funList_share);
				holder.img_single = (ImageView) convertView.findViewById(R.id.item_funList_img_single);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The author image and name are always hidden on this screen.
			holder.img_shop.setVisibility(View.GONE);
			holder.tv_name.setVisibility(View.GONE);
			
			final Fan fan = this.getItem(position);
			final String strTime = MyUtil.getTimeDiff(fan.getCreate_time());
			holder.tv_time.setVisibility(View.GONE);
			// The relative time is only shown when MyUtil.getTimeDiff returns a non-null string;
			// tv_time stays hidden.
			holder.tv_time2.setText(strTime);
			if (StringUtil.isNotNull(strTime)) {
				holder.tv_time2.setText(strTime);
				holder.tv_time2.setVisibility(View.VISIBLE);
				holder.tv_time2.setGravity(Gravity.LEFT);
			}else {
				holder.tv_time2.setVisibility(View.GONE);
			}
			
			
			final String strTitle = fan.getTitle();
			if (StringUtil.isNotNull(strTitle) && !strTitle.equals("")) {
				holder.tv_title.setText(strTitle);
				holder.tv_title.setVisibility(View.VISIBLE);
			}else {
				holder.tv_title.setVisibility(View.GONE);
			}
			
			
			final String strContent = fan.getContent();
			// The final alias lets the click listeners and image callbacks below reach this row's
			// views.
			final ViewHolder holder2 = holder;
			//内容过多
			if (StringUtil.isNotNull(strContent) && !strContent.equals("")) {
				holder.tv_content.setVisibility(View.VISIBLE);
				// Content longer than 24 characters shows its first 23 plus "..."; a 30-character
				// post shows characters 0–22, and one of exactly 24 shows whole. The toggle reads
				// its own label text to know whether it is expanded.
				if (strContent.length() > 24) {
					holder.tv_content.setText(strContent.substring(0,23) + "...");
					holder.tv_contentAll.setText("全文");
					holder.tv_contentAll.setVisibility(View.VISIBLE);
					
					holder.tv_contentAll.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (holder2.tv_contentAll.getText().equals("全文")) {
								holder2.tv_contentAll.setText("收起");
								holder2.tv_content.setText(strContent);
							}else {
								holder2.tv_content.setText(strContent.substring(0,23) + "...");
								holder2.tv_contentAll.setText("全文");
							}
							
						}
					});
				}else {
					holder.tv_content.setText(strContent);
					holder.tv_contentAll.setVisibility(View.GONE);
				}
			}else{
				holder.tv_content.setVisibility(View.GONE);
				holder.tv_contentAll.setVisibility(View.GONE);
			}
			
			 // Type 1 posts are shared links. The text is hidden in favour of a card with
			 // content_logo and the title, the title line is replaced by a fixed label, and
			 // tapping the card opens ActivityDetailAct with the content as "str_url".
			 if (fan.getType() == 1) {
				 holder.layout_share.setVisibility(View.VISIBLE);
				 holder.tv_content.setVisibility(View.GONE);
				 holder.tv_contentAll.setVisibility(View.GONE);
				 imageLoader.displayImage(fan.getContent_logo(), holder.img_share,new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisc(true).build());
				 holder.tv_share.setText(fan.getTitle());
				 holder.tv_title.setText("分享了一个链接");
				 
				 holder.layout_share.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(FunShopAct.this,ActivityDetailAct.class);
						it.putExtra("str_url", fan.getContent());
						startActivity(it);
					}
				}); 
			 }else {
				 holder.layout_share.setVisibility(View.GONE);
			}
			 
			 // Lover names are joined with a comma each and the last comma is cut off; users A and
			 // B give "A,B," and then "A,B". With a count of 0 the names row is hidden.
			 final long loveNum = fan.getLove_num();
			 holder.tv_loveNum.setText(loveNum+"赞");
			 if(loveNum > 0){
				StringBuffer sBLovers = new StringBuffer();
				for(FunList.Fan.User user : fan.getLove_users()){
					sBLovers.append(user.getShow_name()).append(",");
				}
				holder.tv_lovers.setVisibility(View.VISIBLE);
				String strLovers = sBLovers.toString();
				if(strLovers.length() > 1){
					holder.tv_lovers.setText(strLovers.substring(0, strLovers.length()-1));
				}
				
			}else{
				holder.tv_lovers.setVisibility(View.GONE);
			}
			 
			 if (fan.isIs_loved()) {
				holder.layout_loveBtn.setSelected(true);
			}else {
				holder.layout_loveBtn.setSelected(false);
			}
			 // A post liked in this session still has the server's old count, so the display adds
			 // one and puts MyUtil.getUserName() in front of the names; if nobody else liked it,
			 // only the user's name shows.
			 for (int i = 0 ; i < loveList.size();i++) {
				 if (fan.getId() == loveList.get(i)) {
					holder.tv_loveNum.setText((loveNum+1)+"赞");
					holder.layout_loveBtn.setSelected(true);
					holder.tv_lovers.setVisibility(View.VISIBLE);
						if (loveNum > 0) {
							StringBuffer sBLovers = new StringBuffer();
							for (FunList.Fan.User user : fan.getLove_users()) {
								sBLovers.append(user.getShow_name()).append(",");
							}
							holder.tv_lovers.setVisibility(View.VISIBLE);
							String strLovers = sBLovers.toString();
							if (strLovers.length() > 1) {
								holder.tv_lovers.setText(MyUtil
										.getUserName()
										+ ","
										+ strLovers.substring(0,
												strLovers.length() - 1));
							}
						} else {
							holder.tv_lovers.setText(MyUtil.getUserName());
						}
				}
			 }
			 
			 
			 // An already selected button only shows a toast. A user who is not logged in goes to
			 // LoginAct with request 50, whose result comes back through onActivityResult.
			 // Otherwise a handler made for this click receives 0 with the reply or -1 when none
			 // came back.
			 holder.layout_loveBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (holder2.layout_loveBtn.isSelected()){
						mToast.showToast("您已赞");
					} else {
						if (!MyUtil.isLogined()) {
							startActivityForResult(new Intent(FunShopAct.this,LoginAct.class), 50);
						} else {
							MyUtil.showProgressDialog(FunShopAct.this,"", true);
							final Handler handler = new Handler() {
								public void handleMessage(
										android.os.Message msg) {
									switch (msg.what) {
									case -1:
										MyUtil.dismisProgressDialog();
										mToast.showToast("请求服务器失败...");
										break;
									case 0:
										BaseBean result = (BaseBean) msg.obj;
										MyUtil.dismisProgressDialog();
										if (result.isResult()) {
											// The id goes into loveList before the row is updated,
											// so later rebinds of this post keep the liked look.
											loveList.add(fan.getId());
											holder2.tv_loveNum.setText((loveNum + 1) + "赞");
													holder2.layout_loveBtn.setSelected(true);
													holder2.tv_lovers.setVisibility(View.VISIBLE);
														if (loveNum > 0) {
															StringBuffer sBLovers = new StringBuffer();
															for (FunList.Fan.User loveuser : fan.getLove_users()) {
																sBLovers.append(loveuser.getShow_name()).append(",");
															}
															holder2.tv_lovers.setVisibility(View.VISIBLE);
															String strLovers = sBLovers.toString();
															if (strLovers.length() > 1) {
																holder2.tv_lovers.setText(MyUtil.getUserName()	+ "," + strLovers.substring(0,strLovers.length() - 1));
															}
														} else {
															holder2.tv_lovers.setText(MyUtil.getUserName());
														}
										} else {
											mToast.showToast(result.getError_description());
										}
										break;
									}
									super.handleMessage(msg);
								};
							};
							Manager.singleThread.execute(new Runnable() {

								@Override
								public void run() {
									BaseBean result = FunApiService.getInstance().funLove(fan.getId());
									Message msg = new Message();
									msg.what = -1;
									if (result != null) {
										msg.obj = result;
										msg.what = 0;
									}
									handler.sendMessage(msg);
								}
							});
						}

					}
				}
			});
			 //分享
			holder.tv_item_share.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showShareDialog(fan);
				}
			});
			
			// Up to two reviews show in the row, so the "all reviews" link with the total only
			// appears when there are more than two.
			final long reviewNum = fan.getReview_num();
			if(reviewNum > 2){
				holder.tv_reviewAll.setText("查看所有" + reviewNum + "条评论");
				holder.tv_reviewAll.setVisibility(View.VISIBLE);
			}else{
				holder.tv_reviewAll.setVisibility(View.GONE);
			}
			// The first review shows the writer's name, with the reply wording and target added
			// when review_user is set. The colour span covers that whole name part, and the
			// content follows after five spaces.
			final ArrayList<Review> reviews = fan.getReviews();
			if(reviews != null){
				holder.layout_review.setVisibility(View.GONE);
				if(reviews.size() >= 1){
					holder.layout_review.setVisibility(View.VISIBLE);
					holder.tv_review2Name.setVisibility(View.GONE);
					Review review1 = reviews.get(0);
					User reviewUser1 = review1.getReview_user();
					User user1 = review1.getUser();
					String strReview1Name = user1.getShow_name();
					if(reviewUser1 != null){
						String strReview1TOName = reviewUser1.getShow_name();
						strReview1Name += "回复" + strReview1TOName;
					}
					String strReview1Content = review1.getContent();
					SpannableStringBuilder sp = new SpannableStringBuilder(strReview1Name + "     " + strReview1Content);
					sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")), 0, strReview1Name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					holder.tv_review1Name.setText(sp);
				}
				// For the second review only the two names are coloured. With "Ann" and "Bob" the
				// name part is ten characters, and the spans cover 0–3 and 6–10, leaving the reply
				// word plain.
				if(reviews.size() >= 2){
					holder.tv_review2Name.setVisibility(View.VISIBLE);
					Review review2 = reviews.get(1);
					User reviewUser2 = review2.getReview_user();
					String strReview2Name = review2.getUser().getShow_name();
					String strReview2Content = review2.getContent();
					if(reviewUser2 != null){
						String strReview2TOName = reviewUser2.getShow_name();
						String name = strReview2Name;
						strReview2Name += " 回复 " +strReview2TOName ;
						SpannableStringBuilder sp = new SpannableStringBuilder(strReview2Name + "     " + strReview2Content);
						sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")), 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")), name.length() + 3, strReview2Name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.tv_review2Name.setText(sp);
					}else{
						SpannableStringBuilder sp = new SpannableStringBuilder(strReview2Name + "     " + strReview2Content);
						sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2b5a83")), 0, strReview2Name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						holder.tv_review2Name.setText(sp);
					}
					// This listener is only attached when there are at least two reviews. It opens
					// FunReviewAct with show false and request 1, so a positive result reloads the
					// feed.
					holder.tv_reviewAll.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent it = new Intent(FunShopAct.this,FunReviewAct.class);
							it.putExtra("fan", fan);
							it.putExtra("show", false);
							startActivityForResult(it, 1);
						}
					});
				
				}
			}
			
			
			//评论点击
			holder.layout_reviewBtn.setOnClickListener(new OnClickListener() {
				// The review button opens the same screen with show true; both use request 1,
				// which feeds onActivityResult.
				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunShopAct.this,FunReviewAct.class);
					it.putExtra("fan", fan);
					it.putExtra("show", true);
					startActivityForResult(it, 1);
				}
			});
			
			//图片
			final ArrayList<Picture> pics = fan.getPictures();
			if(pics != null && pics.size()>0){
				int size = pics.size();
				if (size == 1) {
					holder.gridView.setVisibility(View.GONE);
					holder.img_single.setVisibility(View.VISIBLE);
					
					DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
							.cacheInMemory(true).cacheOnDisc(true)
							.build();

					imageLoader.displayImage(pics.get(0).getBig_image(), holder.img_single,options,new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							holder2.img_single.setImageResource(R.drawable.fun_single_default_img);
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							
						}
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								final Bitmap loadedImage) {
							if(loadedImage != null && loadedImage.getWidth() > 0){
								final int oldWidth = loadedImage.getWidth();
								final int oldHeigth = loadedImage.getHeight();
								int newWidth = oldWidth;
								int newHeight = oldHeigth;
								// The longer side is capped at 450 px and the other side scaled in
								// proportion with integer division: 900x600 becomes 450x300,
								// 600x1200 becomes 225x450, and 300x200 stays as it is.
								if(oldWidth >= oldHeigth){
									if(oldWidth >450){
										newWidth = 450;
										newHeight = oldHeigth*450/oldWidth;
									}
								}
								if(oldWidth < oldHeigth){
									if(oldHeigth > 450){
										newHeight = 450;
										newWidth = oldWidth*450/oldHeigth;
									}
								}
								holder2.img_single.setImageBitmap(ImageHelper.getMyWidthBitmap(loadedImage, newWidth, newHeight));
								// The enlarged dialog gets the bitmap as loaded, not the resized
								// copy.
								holder2.img_single.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										showBigImageDialog(loadedImage);
									}
								});
								
							}
							
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							
						}
					});
				}else if (size > 1) {
					holder.img_single.setVisibility(View.GONE);
					DisplayMetrics metric = new DisplayMetrics();
					windowManager.getDefaultDisplay().getMetrics(
							metric);
					int width = 74;
					float density = metric.density;
					int padding = (int) getResources().getDimension(R.dimen.padding_left_fun_list_pic);
					
					LinearLayout.LayoutParams params = null;
					// The grid is three columns wide from five pictures up and two columns wide
					// for two to four. Width = (74 + padding) * columns * density, with the product
					// truncated to an int; at density 2 with padding 5, three columns give 474 px.
					if(size >= 5){
						//3列
						params = new LinearLayout.LayoutParams((int)((width+padding)*3*density), LinearLayout.LayoutParams.WRAP_CONTENT);
					}else if(size >= 2){
						//2列
						params = new LinearLayout.LayoutParams((int)((width+padding)*2*density), LinearLayout.LayoutParams.WRAP_CONTENT);
					}else{
						//1列
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					}
					// Each column is 74 density-independent pixels wide; at density 2 that is 148
					// px.
					holder.gridView.setColumnWidth((int)(width * density));
					holder.gridView.setLayoutParams(params);
					holder.gridView.setVisibility(View.VISIBLE);
					// A new grid adapter is made on every bind, holding this post's picture list.
					GridViewAdapter adapter = new GridViewAdapter(pics);
					holder.gridView.setAdapter(adapter);
				}
			}else{
				holder.gridView.setVisibility(View.GONE);
				holder.img_single.setVisibility(View.GONE);
			}
			
			
			return convertView;
		}
		
		 /**
		  * Caches the row's child views; it is stored as the row view's tag so recycled rows skip
		  * findViewById.
		  */
		 class ViewHolder{
			private ImageView img_share;
			TextView tv_share;
			TextView tv_name;
			private ImageView img_shop;
			TextView tv_content;
			TextView tv_contentAll;
			TextView tv_loveNum;
			TextView tv_lovers;
			TextView tv_review1Name;
			TextView tv_review2Name;
			TextView tv_reviewAll;
			TextView tv_time;
			TextView tv_time2;
			TextView tv_title;
			TextView tv_item_share;
			LinearLayout layout_loveBtn;
			LinearLayout layout_reviewBtn;
			LinearLayout layout_review;
			MyGridView gridView;
			LinearLayout layout_share;
			ImageView img_single;
		}
	}
	
	//点击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fun_img_back:
			setBackResult();
			finish();
			break;
		//点击关注
		case R.id.fragFun_layout_care:
			if (!MyUtil.isLogined()) {
				// Login is started without a request code here, so returning from it does not
				// reload the feed; the follow state changes only on a later tap.
				startActivity(new Intent(this, LoginAct.class));
			}else{
				if (layout_care.isSelected()) {
					serviceCancleCare();
				}else {
					servicegetCare();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The page index goes up before the request; handler lowers it again if the request fails.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isLoadingMore = true;
		currentPageIndex++;
		getServiceData();
	}

	/**
	 * Reloads from page 1; updateViews clears the list only when the reply arrives, so the old
	 * rows stay visible until then.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isRefresh = true;
		currentPageIndex = 1;
		getServiceData();
	}

	@Override
	public void onBackPressed() {
		setBackResult();
		super.onBackPressed();
	}
	
	/**
	 * Result code 10 is set only when the shop is not followed, so the screen that opened this one
	 * can tell the cases apart; both branches finish.
	 */
	private void setBackResult(){
		if (!layout_care.isSelected()) {
			setResult(10);
			finish();
		}else{
			finish();
		}
	}
	
	/**
	 * The share dialog is made once and reused. Its window width is set after show so the
	 * attributes apply to the window on screen.
	 */
	private void showShareDialog(final FunList.Fan fan){
		if(shareDialog == null){
			shareDialog = new MyShareDialog(this);
		}
		shareDialog.show();
		WindowManager.LayoutParams lp_share = shareDialog.getWindow().getAttributes();
		lp_share.width = screenWidth;
		shareDialog.getWindow().setAttributes(lp_share);
		shareDialog.setOnGridViewItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Positions 0–4 choose a platform. Any other position keeps the previous platform,
				// or null before the first choice, and still calls show.
				switch (pos) {
				case 0: // 微信
					platform = Wechat.NAME;
					break;
				case 1: // 朋友圈
					platform = WechatMoments.NAME;
					break;
				case 2: // 新浪微博
					platform = SinaWeibo.NAME;
					break;
				case 3: // qq空间
					platform = QZone.NAME;
					break;
				case 4: // 短信
					platform = ShortMessage.NAME;
					break;
				
				default:
					break;
				}
				show(platform,fan);
			}
		});
	}
	
	/**
	 * Closes the picker, then builds the share. The title and text fall back to fixed strings when
	 * the post's fields are null, and every link contains the post id.
	 */
	@SuppressWarnings("deprecation")
	private void show(String platform,FunList.Fan fan) {
		
		if (shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		
		MyUtil.showProgressDialog(this, "", true);
		Share oks = new Share(this);
		oks.setAddress("");
		String title = "关注商家资讯，随时随地享优惠";
		if(StringUtil.isNotNull(fan.getTitle())){
			title = fan.getTitle();
		}
		oks.setTitle(title);
		oks.setTitleUrl("http://www.funshop.example/wap/app/act.jsp?from=mobile&actId=" + fan.getId());
		String content = "随时随地享受周边美食、娱乐、购物--示例商城！";
		if(StringUtil.isNotNull(fan.getContent())){
			content = fan.getContent();
		}
		oks.setText(content);
		oks.setImageUrl(fan.getLogo());
		oks.setComment("");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.funshop.example/wap/app/act.jsp?from=mobile&actId=" + fan.getId());
		oks.setUrl("http://www.funshop.example/wap/app/act.jsp?from=mobile&actId=" + fan.getId());
		oks.setPlatform(platform);
		oks.disableSSOWhenAuthorize();

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		MyUtil.dismisProgressDialog();
		oks.show();
	}
	
	/**
	 * Feeds one post's pictures into the grid. It does not reuse views: each call builds a new 74
	 * dp square ImageView on a light grey background.
	 */
	private class GridViewAdapter extends BaseAdapter{
		
		public GridViewAdapter(ArrayList<Picture> pictures) {
			this.pictures = pictures;
		}
		
		/**
		 * Java runs field initializers before the constructor body, so the assignment in the
		 * constructor replaces this empty list.
		 */
		private ArrayList<Picture>  pictures = new ArrayList<FunList.Fan.Picture>(); 

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public Picture getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageView imageView = new ImageView(FunShopAct.this);
			DisplayMetrics metric = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metric);
			int width = 74;
			float density = metric.density;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)(width*density), (int)(width*density));
			Picture pic = getItem(position);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The tag holds the large image address, while the thumbnail loads the small one; a
			// loaded thumbnail is cropped with MyUtil.cuttingBitmap.
			imageView.setTag(pic.getBig_image());
			imageView.setBackgroundColor(Color.parseColor("#f3f3f3"));
			
			DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
					.cacheInMemory(true).cacheOnDisc(true)
					.build();
			imageLoader.displayImage(pic.getSmall_image(), imageView, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					if(loadedImage != null && loadedImage.getWidth() > 0)
						imageView.setImageBitmap(MyUtil.cuttingBitmap(loadedImage));
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			
			// A tap opens FunBigPicAct with the tapped index and the whole list, so the viewer can
			// page through all of the post's pictures.
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(FunShopAct.this,FunBigPicAct.class);
					it.putExtra("index", position);
					it.putExtra("pics", pictures);
					startActivity(it);
				}
			});
			return imageView;
		}
		
	}
	
	/**
	 * The dialog is made on first use and reused; it is shown before the bitmap is set, and each
	 * call replaces the image.
	 */
	private void showBigImageDialog(Bitmap bm){
		if (funBigImageDailog == null) {
			funBigImageDailog = new FunSingleBigDialog(this);
		}
		funBigImageDailog.show();
		funBigImageDailog.setBigImage(bm);
	}
}
