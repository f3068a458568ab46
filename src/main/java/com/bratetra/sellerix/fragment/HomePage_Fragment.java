/*
 * Builds the home screen: it inflates the layout, wires click handlers, then queues background
 * requests on Manager.singleThread for update info, rotating banner ads, three market tiles, a
 * nine-slot category grid and a water-station shop count. Each background task stores its result
 * in a field and posts a message code to handler, which updates the views and returns early once
 * isDestoyed is set. Banner autoplay uses a Timer that posts MSG_TIMER ticks, and position is
 * shared between ticks and swipes, with setSelectedPoint wrapping it to the page count. The lower
 * area switches between two child fragments in setBodyView, and a new city from onActivityResult
 * reruns the requests and refreshes both child lists.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellerix.act.ActivityDetailAct;
import com.sellerix.act.CaptureActivity;
import com.sellerix.act.CategoryAct;
import com.sellerix.act.ChoseCityAct;
import com.sellerix.act.HuiCoinAct;
import com.sellerix.act.LoginAct;
import com.sellerix.act.MainAct;
import com.sellerix.act.SearchCategoryAct;
import com.sellerix.act.SelectAct;
import com.sellerix.act.WaterStationWebAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.HomeFragXiaoBeiCategoryAdapter;
import com.bratetra.sellerix.bean.ActivityDetail;
import com.bratetra.sellerix.bean.ActivityDetailList;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.bean.UpdateInfo;
import com.bratetra.sellerix.bean.WaterStationCountBean;
import com.bratetra.sellerix.bean.XiaoBeiCategories;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.mUI.RushBuyCountDownTimerView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PackageHelper;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.ShopApiService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomePage_Fragment extends Fragment implements View.OnClickListener {
	private View view;
	/**
	 * Message codes for handler; all thirteen values are distinct, so the switch cases cannot
	 * collide. Pairs share a magnitude with opposite signs, but the sign does not mark success:
	 * MARKET and WATER use negative values for OK.
	 */
	private static final int MSG_SERVICE_INIT_ERROR = -4;
	private static final int MSG_SERVICE_INIT_OK = 4;
	private static final int MSG_SERVICE_ACTIVITY_OK = 7;
	private static final int MSG_SERVICE_ACTIVITY_ERROR = -7;
	private static final int MSG_SERVICE_MARKET_OK = -3;
	private static final int MSG_SERVICE_MARKET_ERROR = 3;
	private static final int MSG_SERVICE_GETDATA_OK = 6;
	private static final int MSG_SERVICE_GETDATA_ERROR = -6;
	private static final int MSG_TIMER = 8;
	private static final int MSG_SERVICE_CATEGORY_OK = 10;
	private static final int MSG_SERVICE_CATEGORY_ERROR = -10;
	private static final int MSG_SERVICE_WATER_OK = -5; // 获取送水站数量成功
	private static final int MSG_SERVICE_WATER_ERROR = 5;
	private MyToast mToast;
	private ViewPager viewPager;
	private MyPagerAdapter pagerAdapter;
	private RushBuyCountDownTimerView timerView;
	private ImageLoader imageLoader;
	private LinearLayout layout_point;
	private Timer timer;
	private LinearLayout layout_loading, layout_saomiao;
	private TextView tv_loading_fail, tv_loading_info, tv_hot_discount, tv_recommend_shop, tv_songshui_count;
	TextView tv_city;
	private ProgressBar progressbar_loading;
	private LinearLayout frag_home_ll_activitys;
	private ImageView frag_home_img_one, frag_home_img_two, img_close, frag_home_img_three, cursor_first, cursor_two;
	/**
	 * Target URLs for the three market tiles and the water-station entry; they stay null until
	 * updateMarket or the water response fills them in.
	 */
	private String str_url_activity_day, str_url_activity_pack, str_url_activity_market, stationUrl;
	private ArrayList<ImageView> imgList;
	private Recommend_shop_fragment RecoFrag;
	private Hot_Discount_Fragment HotFrag;
	/**
	 * Screen width in pixels from the default display, sent with each activity-detail request.
	 */
	private int width;
	String locatCityName = "";
	private ArrayList<ActivityDetail> actDataList = new ArrayList<ActivityDetail>();
	private ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Banner counter that only grows on timer ticks or is set by swipes; setSelectedPoint reduces
	 * it modulo the page count before use.
	 */
	private int position = 0;
	/**
	 * Set in onDestroy so that messages still queued for handler no longer touch views.
	 */
	boolean isDestoyed = false;
	/**
	 * Written on the worker thread before its message is posted, then read by handler; the same
	 * pattern applies to marketList, categoryList, xiaoBeiCategories and WaterStation.
	 */
	private ActivityDetailList activityList;
	protected ActivityDetailList marketList;
	private CategoryList categoryList;
	private XiaoBeiCategories xiaoBeiCategories;
	/**
	 * Once the user closes the banner, later banner responses for this fragment instance are
	 * ignored.
	 */
	private boolean isCloseAd = false;
	private List<XiaoBeiCategories.CateItem> xiaobeiDatas = new ArrayList<XiaoBeiCategories.CateItem>();
	private HomeFragXiaoBeiCategoryAdapter adapter;
	private MyGridView myGridView;
	private RelativeLayout rl_to_songshui;
	private LinearLayout ll_to_songshui;
	private WaterStationCountBean WaterStation;
	/**
	 * Tracks which lower tab was tapped last; true matches the tab that initViews shows first.
	 */
	private boolean isHot_discount = true;// 优惠、推荐

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = new MyToast(getActivity());
		Manager.getInstance(getActivity());
		imageLoader = ImageLoader.getInstance();
		// Requires the fragment to be created with an arguments bundle; without one getArguments()
		// returns null and this line throws.
		locatCityName = getArguments().getString("locationCityName");
		WindowManager wm = getActivity().getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the framework attaches the returned view itself.
		view = View.inflate(getActivity(), R.layout.frag_home_page, null);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		view.findViewById(R.id.home_frag_layout_search).setOnClickListener(this);
		layout_saomiao = (LinearLayout) view.findViewById(R.id.home_frag_top_saomiao);
		layout_saomiao.setOnClickListener(this);
		view.findViewById(R.id.home_frag_huicoin_use).setOnClickListener(this);
		layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) view.findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) view.findViewById(R.id.loading_progress_loading);
		tv_city = (TextView) view.findViewById(R.id.homePage_tv_city);
		tv_city.setText(AreaHelper.getChoseCityName());
		tv_city.setOnClickListener(this);
		tv_city.setFocusable(true);
		tv_city.setFocusableInTouchMode(true);
		// The city label takes focus at startup, since it is made focusable in touch mode just
		// before.
		tv_city.requestFocus();
		view.findViewById(R.id.home_page_layout_category1).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category2).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category3).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category4).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category5).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category6).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category7).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category8).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category9).setOnClickListener(this);
		view.findViewById(R.id.home_page_layout_category_more).setOnClickListener(this);
		frag_home_ll_activitys = (LinearLayout) view.findViewById(R.id.frag_home_ll_activitys);
		frag_home_img_one = (ImageView) view.findViewById(R.id.frag_home_img_one);
		frag_home_img_two = (ImageView) view.findViewById(R.id.frag_home_img_two);
		frag_home_img_three = (ImageView) view.findViewById(R.id.frag_home_img_three);
		timerView = (RushBuyCountDownTimerView) view.findViewById(R.id.frag_home_head_timerView);
		frag_home_img_one.setOnClickListener(this);
		frag_home_img_two.setOnClickListener(this);
		frag_home_img_three.setOnClickListener(this);
		layout_point = (LinearLayout) view.findViewById(R.id.homePage_layout_point);
		img_close = (ImageView) view.findViewById(R.id.homePage_img_close);
		img_close.setOnClickListener(this);
		viewPager = (ViewPager) view.findViewById(R.id.homePage_viewpager);
		pagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		myGridView = (MyGridView) view.findViewById(R.id.frag_home_gv);
		// The loading panel stays visible until a category or water-station response hides it or
		// replaces its text with an error.
		layout_loading.setVisibility(View.VISIBLE);
		layout_loading.setOnClickListener(this);
		tv_hot_discount = (TextView) view.findViewById(R.id.tv_hot_discount);
		tv_recommend_shop = (TextView) view.findViewById(R.id.tv_recommend_shop);
		tv_hot_discount.setOnClickListener(this);
		tv_recommend_shop.setOnClickListener(this);
		cursor_first = (ImageView) view.findViewById(R.id.cursor_first);
		cursor_two = (ImageView) view.findViewById(R.id.cursor_two);
		tv_songshui_count = (TextView) view.findViewById(R.id.tv_songshui_count);
		rl_to_songshui = (RelativeLayout) view.findViewById(R.id.rl_to_songshui);
		rl_to_songshui.setOnClickListener(this);
		ll_to_songshui = (LinearLayout) view.findViewById(R.id.ll_to_songshui);
		// Shows the hot-discount child first, which matches the default of isHot_discount and the
		// first cursor.
		setBodyView(1);
		// Five requests are queued one after another; each posts its own message, so the views
		// update in whatever order the responses arrive.
		serviceInit();
		serviceGetActivityDetail();
		serviceGetMarket();
		serviceCategory();
		serviceGetWaterStation();
	}

	// 获取送水站商家数量
	private void serviceGetWaterStation() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The result goes into a field instead of msg.obj, so the MSG_SERVICE_WATER_OK
				// case reads WaterStation directly; a null result becomes the error code.
				WaterStation = ShopApiService.getInstance().getwater();
				Message msg = new Message();
				msg.what = MSG_SERVICE_WATER_ERROR;
				if (WaterStation != null) {
					msg.what = MSG_SERVICE_WATER_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	private void serviceGetXiaoBeiCategory() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// Same pattern as the water request, answered with the GETDATA codes that
				// updateView handles.
				xiaoBeiCategories = ShopApiService.getInstance().getShopCategories();
				Message msg = new Message();
				msg.what = MSG_SERVICE_GETDATA_ERROR;
				if (xiaoBeiCategories != null) {
					msg.what = MSG_SERVICE_GETDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	private void updateView() {
		// An error_code of "0" marks success; any other value shows the server's error description
		// in the loading panel.
		if (xiaoBeiCategories.getError_code().equals("0")) {
			layout_loading.setVisibility(View.GONE);
			myGridView.setVisibility(View.VISIBLE);
			// An empty or missing list clears the shown items; a non-empty list replaces the
			// backing list and installs a new adapter on the grid.
			if (xiaoBeiCategories.getCategories() == null || xiaoBeiCategories.getCategories().size() == 0) {
				xiaobeiDatas.clear();
				adapter.notifyDataSetChanged();
			} else {
				xiaobeiDatas = xiaoBeiCategories.getCategories();
				adapter = new HomeFragXiaoBeiCategoryAdapter(getActivity(), xiaobeiDatas, myGridView);
				myGridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		} else {
			layout_loading.setVisibility(View.VISIBLE);
			myGridView.setVisibility(View.GONE);
			progressbar_loading.setVisibility(View.GONE);
			tv_loading_info.setText(xiaoBeiCategories.getError_description());
			tv_loading_fail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every UI change driven by the background requests and the banner timer passes through here,
	 * so views are only touched from the handler's looper thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (isDestoyed) {
				return;
			}
			switch (msg.what) {
			case MSG_SERVICE_INIT_OK:
				// Only the init request attaches its result as msg.obj; the other requests leave
				// results in fields.
				UpdateInfo updateInfo = (UpdateInfo) msg.obj;
				if (updateInfo.getNeedUpdate() == 1) {
					PackageHelper.needUpdatePackage = true;
					// The regex matches a literal backslash followed by n, and the replacement
					// yields a real line break, so the text "a\nb" becomes a on one line and b on
					// the next.
					PackageHelper.updateInfo = updateInfo.getInfo().replaceAll("\\\\n", "\\\n");
					PackageHelper.upadteAPKUrl = updateInfo.getPackageUrl();

				}
				// Runs whether or not an update was flagged, and decides from the PackageHelper
				// static fields set just above.
				PackageHelper.checkUpdate(getActivity());
				break;
			case MSG_SERVICE_INIT_ERROR:

				break;
			case MSG_SERVICE_ACTIVITY_OK:
				updateActivityDetail();
				break;
			case MSG_SERVICE_ACTIVITY_ERROR:
				// The failure toast appears only while the network is connected; offline, the
				// banner is simply hidden.
				if (MyUtil.netIsConnect(getActivity())) {
					mToast.showToast("请求服务器失败...");
				}
				viewPager.setVisibility(View.GONE);
				img_close.setVisibility(View.GONE);
				break;
			case MSG_SERVICE_MARKET_OK:
				updateMarket();
				break;
			case MSG_SERVICE_MARKET_ERROR:
				break;
			case MSG_SERVICE_GETDATA_OK:
				updateView();
				break;
			case MSG_SERVICE_GETDATA_ERROR:
				layout_loading.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE_CATEGORY_OK:
				layout_loading.setVisibility(View.GONE);
				updateCategory();
				break;
			// Each timer tick advances position here on the handler thread, then applies it to the
			// pager and dots.
			case MSG_TIMER:
				position++;
				setSelectedPoint(position);
				break;
			case MSG_SERVICE_WATER_ERROR:
				// Hides the water entry and turns the loading panel into a failure message;
				// tapping that panel retries the banner and water requests.
				ll_to_songshui.setVisibility(View.INVISIBLE);
				layout_loading.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE_WATER_OK:
				layout_loading.setVisibility(View.GONE);
				ll_to_songshui.setVisibility(View.VISIBLE);
				// Appending "" turns the count into text, so setText does not treat the number as
				// a string resource id.
				tv_songshui_count.setText(WaterStation.getShopCount() + "");
				// Kept for the rl_to_songshui tap, which does nothing while this is still null.
				stationUrl = WaterStation.getUrl();
				break;
			default:
				break;
			}
		};
	};

	private void updateActivityDetail() {
		// Every banner response restarts from page 0, even when the banner was closed.
		position = 0;
		if (isCloseAd) { // 已关闭首页广告
			return;
		}
		if (!activityList.getError_code().equals("0")) {
			mToast.showToast(activityList.getError_description());
			viewPager.setVisibility(View.GONE);
			img_close.setVisibility(View.GONE);
			layout_point.setVisibility(View.GONE);
		} else {
			// An empty list hides the banner and its dots and stops autoplay, so no ticks arrive
			// for pages that no longer exist.
			if (activityList.getActivities().size() == 0) {
				viewPager.setVisibility(View.GONE);
				layout_point.setVisibility(View.GONE);
				img_close.setVisibility(View.GONE);
				if (timer != null) {
					timer.cancel();
					timer = null;
					position = 0;
				}
			} else {
				viewPager.setVisibility(View.VISIBLE);
				layout_point.setVisibility(View.GONE);
				img_close.setVisibility(View.VISIBLE);
				// Old pages are removed and the list is refilled before notifying; because
				// getItemPosition returns POSITION_NONE, every page is rebuilt from actDataList.
				viewPager.removeAllViews();
				actDataList.clear();
				actDataList.addAll(activityList.getActivities());
				pagerAdapter.notifyDataSetChanged();
				// Dots are built only for two or more ads, one dot per ad, and kept in imgList for
				// setSelectedPoint.
				if (actDataList.size() > 1) {
					layout_point.setVisibility(View.VISIBLE);
					layout_point.removeAllViews();
					imgList = new ArrayList<ImageView>();
					imgList.clear();
					for (int i = 0; i < actDataList.size(); i++) {
						ImageView image = new ImageView(getActivity());
						image.setBackgroundResource(R.drawable.window_point_selector);
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						param.rightMargin = 10;
						layout_point.addView(image, param);
						imgList.add(image);
					}
				}
				// Only one autoplay timer exists at a time. The first tick comes after 6000 ms and
				// then every 6000 ms, and each tick advances position by one on the handler thread.
				if (actDataList.size() > 1 && timer == null) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Message msg = new Message();
							msg.what = MSG_TIMER;
							handler.sendMessage(msg);
						}
					}, 6000, 6000);
				}
				// A swipe moves position to the page shown, so the next timer tick continues from
				// there, not from the old count.
				viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int pos) {
						position = pos;
						setSelectedPoint(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
				// Selects page 0 and its dot, since position was reset at the top.
				setSelectedPoint(position);
			}
		}
	}

	/**
	 * Copies the categories and fills up to nine fixed slots by index; for example, with five
	 * categories, slots 1 to 5 get a logo and label while slots 6 to 9 keep their layout content,
	 * and entries past index 8 are not shown.
	 */
	private void updateCategory() {
		categories.clear();
		for (int i = 0; i < categoryList.getCategories().size(); i++) {
			categories.add(categoryList.getCategories().get(i));
		}
		if (categories.size() != 0) {
			TextView tv_category1, tv_category2, tv_category3, tv_category4, tv_category5, tv_category6, tv_category7, tv_category8, tv_category9;
			tv_category1 = (TextView) view.findViewById(R.id.home_page_tv_category1);
			tv_category2 = (TextView) view.findViewById(R.id.home_page_tv_category2);
			tv_category3 = (TextView) view.findViewById(R.id.home_page_tv_category3);
			tv_category4 = (TextView) view.findViewById(R.id.home_page_tv_category4);
			tv_category5 = (TextView) view.findViewById(R.id.home_page_tv_category5);
			tv_category6 = (TextView) view.findViewById(R.id.home_page_tv_category6);
			tv_category7 = (TextView) view.findViewById(R.id.home_page_tv_category7);
			tv_category8 = (TextView) view.findViewById(R.id.home_page_tv_category8);
			tv_category9 = (TextView) view.findViewById(R.id.home_page_tv_category9);
			ImageView img_category1, img_category2, img_category3, img_category4, img_category5, img_category6, img_category7, img_category8, img_category9;
			img_category1 = (ImageView) view.findViewById(R.id.home_page_img_category1);
			img_category2 = (ImageView) view.findViewById(R.id.home_page_img_category2);
			img_category3 = (ImageView) view.findViewById(R.id.home_page_img_category3);
			img_category4 = (ImageView) view.findViewById(R.id.home_page_img_category4);
			img_category5 = (ImageView) view.findViewById(R.id.home_page_img_category5);
			img_category6 = (ImageView) view.findViewById(R.id.home_page_img_category6);
			img_category7 = (ImageView) view.findViewById(R.id.home_page_img_category7);
			img_category8 = (ImageView) view.findViewById(R.id.home_page_img_category8);
			img_category9 = (ImageView) view.findViewById(R.id.home_page_img_category9);
			for (int i = 0; i < categories.size(); i++) {
				if (i == 0) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category1);
					tv_category1.setText(categories.get(i).getLabel());
				} else if (i == 1) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category2);
					tv_category2.setText(categories.get(i).getLabel());
				} else if (i == 2) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category3);
					tv_category3.setText(categories.get(i).getLabel());
				} else if (i == 3) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category4);
					tv_category4.setText(categories.get(i).getLabel());
				} else if (i == 4) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category5);
					tv_category5.setText(categories.get(i).getLabel());
				} else if (i == 5) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category6);
					tv_category6.setText(categories.get(i).getLabel());
				} else if (i == 6) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category7);
					tv_category7.setText(categories.get(i).getLabel());
				} else if (i == 7) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category8);
					tv_category8.setText(categories.get(i).getLabel());
				} else if (i == 8) {
					imageLoader.displayImage(categories.get(i).getLogo(), img_category9);
					tv_category9.setText(categories.get(i).getLabel());
				}
			}
		}
	}

	/**
	 * The market block needs at least three activities; with zero, one or two, or any error code,
	 * it stays hidden.
	 */
	protected void updateMarket() {
		if (!marketList.getError_code().equals("0")) {
			mToast.showToast(marketList.getError_description());
			frag_home_ll_activitys.setVisibility(View.GONE);
		} else {
			if (marketList.getActivities().size() == 0) {
				frag_home_ll_activitys.setVisibility(View.GONE);
			} else if (marketList.getActivities().size() < 3) {
				frag_home_ll_activitys.setVisibility(View.GONE);
			} else {
				frag_home_ll_activitys.setVisibility(View.VISIBLE);
				ArrayList<ActivityDetail> activities = marketList.getActivities();
				int size = activities.size();
				// Each activity's postion value of 1, 2 or 3 picks its tile, and a later entry
				// with the same value overwrites the URL and image of an earlier one.
				for (int i = 0; i < size; i++) {
					ActivityDetail detail = activities.get(i);
					if (detail.getPostion() == 1) {
						frag_home_img_one.setVisibility(View.VISIBLE);
						str_url_activity_day = detail.getUrl();
						String end_time = detail.getEnd_time();
						// Only the tile for value 1 has a countdown, shown only when the activity
						// has an end time.
						if (end_time != null) {
							timerView.setVisibility(View.VISIBLE);
							timerView.setTime(end_time);
							timerView.start();
						} else {
							timerView.setVisibility(View.GONE);
						}
						ImageHelper.loadBitmap(detail.getImage(), new ImageHelper.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap, String path) {
								// The bitmap is resized with ImageHelper.getMyWidthBitmap with
								// arguments 360 and 163 and is set only if both the loaded and
								// resized bitmaps have a positive width; otherwise the tile keeps
								// its old image.
								if (bitmap != null && bitmap.getWidth() > 0) {
									Bitmap bitmapWithWidth = ImageHelper.getMyWidthBitmap(bitmap, 360, 163);
									if (bitmapWithWidth != null && bitmapWithWidth.getWidth() > 0) {
										frag_home_img_one.setImageBitmap(bitmapWithWidth);
									}
								}
							}
						});
					}
					if (detail.getPostion() == 2) {
						frag_home_img_two.setVisibility(View.VISIBLE);
						str_url_activity_pack = detail.getUrl();
						ImageHelper.loadBitmap(detail.getImage(), new ImageHelper.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap, String path) {
								if (bitmap != null && bitmap.getWidth() > 0) {
									// The two smaller tiles both use the arguments 200 and 81 in
									// the same way.
									Bitmap bitmapWithWidth = ImageHelper.getMyWidthBitmap(bitmap, 200, 81);
									if (bitmapWithWidth != null && bitmapWithWidth.getWidth() > 0) {
										frag_home_img_two.setImageBitmap(bitmapWithWidth);
									}
								}
							}
						});
					}
					if (detail.getPostion() == 3) {
						frag_home_img_three.setVisibility(View.VISIBLE);
						str_url_activity_market = detail.getUrl();
						ImageHelper.loadBitmap(detail.getImage(), new ImageHelper.ImageCallback() {

							@Override
							public void imageLoaded(Bitmap bitmap, String path) {
								if (bitmap != null && bitmap.getWidth() > 0) {
									Bitmap bitmapWithWidth = ImageHelper.getMyWidthBitmap(bitmap, 200, 81);
									if (bitmapWithWidth != null && bitmapWithWidth.getWidth() > 0) {
										frag_home_img_three.setImageBitmap(bitmapWithWidth);
									}
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Wraps the counter to a page index; with three ads, position 7 gives 7 % 3 = 1, so page 1 and
	 * dot 1 are selected. An empty list does nothing, and imgList stays null while there are no
	 * dots.
	 */
	private void setSelectedPoint(int select_position) {
		if (actDataList.size() != 0) {
			select_position = select_position % actDataList.size();
			viewPager.setCurrentItem(select_position);
			if (imgList != null) {
				for (int i = 0; i < imgList.size(); i++) {
					if (i == select_position) {
						imgList.get(select_position).setSelected(true);
					} else {
						imgList.get(i).setSelected(false);
					}
				}
			}
		}
	}

	// app版本
	private void serviceInit() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The current app version code goes with the request, and the UpdateInfo that
				// comes back decides whether an update is flagged.
				UpdateInfo ui = ApiService.getInstance().getInitData(1, MyUtil.getAppVersionCode(getActivity()));
				Message message = new Message();
				message.what = MSG_SERVICE_INIT_ERROR;
				if (ui != null) {
					message.what = MSG_SERVICE_INIT_OK;
					message.obj = ui;
				}
				handler.sendMessage(message);
			}
		});
	}

	// 广告
	private void serviceGetActivityDetail() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The third argument selects the kind of activity list: 1 here for the rotating
				// banner, 2 in serviceGetMarket for the market tiles. The city id is read when the
				// task runs.
				activityList = ShopApiService.getInstance().getActivityDetail(AreaHelper.getChooseCityId(), width, 1);
				Message msg = new Message();
				msg.what = MSG_SERVICE_ACTIVITY_ERROR;
				if (activityList != null) {
					msg.what = MSG_SERVICE_ACTIVITY_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	// 获取商品类目
	private void serviceCategory() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				Message msg = new Message();
				msg.what = MSG_SERVICE_CATEGORY_ERROR;
				if (categoryList != null) {
					msg.what = MSG_SERVICE_CATEGORY_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	// 广告（活动入口）
	private void serviceGetMarket() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				marketList = ShopApiService.getInstance().getActivityDetail(AreaHelper.getChooseCityId(), width, 2);
				Message msg = new Message();
				msg.what = MSG_SERVICE_MARKET_ERROR;
				if (marketList != null) {
					msg.what = MSG_SERVICE_MARKET_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * Puts the loading panel back into its busy state before a retry or a city change.
	 */
	private void showRefreshView() {
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the city picker started from the city label; the refresh runs
		// whatever the result code is.
		if (requestCode == 1) { // 更换城市
			tv_city.setText(AreaHelper.getChoseCityName());
			serviceGetActivityDetail();
			serviceGetMarket();
			showRefreshView();
			serviceCategory();
			serviceGetWaterStation();
			// 更换城市同时刷新数据
			if (HotFrag != null && HotFrag.isAdded()) {
				HotFrag.refreshListView();
			}
			if (RecoFrag != null && RecoFrag.isAdded()) {
				RecoFrag.refreshListView();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the loading panel retries the banner and water station requests.
		case R.id.loading_layout:
			showRefreshView();
			serviceGetActivityDetail();
			serviceGetWaterStation();
			break;
		case R.id.homePage_layout_noitem:
			if (getActivity() != null && getActivity() instanceof MainAct) {
				MainAct tabAct = (MainAct) getActivity();
				tabAct.tabHost.setCurrentTabByTag(getString(R.string.tab_shop));
			}
			break;
		// The located city name goes to the picker, and request code 1 brings control back to
		// onActivityResult.
		case R.id.homePage_tv_city: {

			Intent it = new Intent(getActivity(), ChoseCityAct.class);
			it.putExtra("locatCity", locatCityName);
			startActivityForResult(it, 1);
		}
			break;
		case R.id.home_frag_top_saomiao: // 支付
			layoutPayClick();
			break;
		case R.id.home_frag_layout_search:
			startActivity(new Intent(getActivity(), SearchCategoryAct.class));
			break;
		case R.id.homePage_img_close:
			// The flag keeps later banner responses from showing the banner again.
			isCloseAd = true;
			viewPager.setVisibility(View.GONE);
			layout_point.setVisibility(View.GONE);
			img_close.setVisibility(View.GONE);
			break;
		// Each category slot n opens the category at index n - 1 through startShop.
		case R.id.home_page_layout_category1: {
			startShop(0);
		}
			break;
		case R.id.home_page_layout_category2: {
			startShop(1);
		}
			break;
		case R.id.home_page_layout_category3: {
			startShop(2);
		}
			break;
		case R.id.home_page_layout_category4: {
			startShop(3);
		}
			break;
		case R.id.home_page_layout_category5: {
			startShop(4);
		}
			break;
		case R.id.home_page_layout_category6: {
			startShop(5);
		}
			break;
		case R.id.home_page_layout_category7: {
			startShop(6);
		}
			break;
		case R.id.home_page_layout_category8: {
			startShop(7);
		}
			break;
		case R.id.home_page_layout_category9: {
			startShop(8);
		}
			break;
		case R.id.home_page_layout_category_more: {
			startActivity(new Intent(getActivity(), CategoryAct.class));
		}
			break;
		case R.id.home_frag_huicoin_use:
			huiCoinUsed();
			break;
		case R.id.frag_home_img_one:
			startWebComment(str_url_activity_day);
			break;
		case R.id.frag_home_img_two:
			startWebComment(str_url_activity_pack);
			break;
		case R.id.frag_home_img_three:
			startWebComment(str_url_activity_market);
			break;
		case R.id.rl_to_songshui:
			if (stationUrl != null) {
				Intent intent = new Intent(getActivity(), WaterStationWebAct.class);
				intent.putExtra("url", stationUrl);
				getActivity().startActivity(intent);
			}
			break;
		case R.id.tv_hot_discount: // 点击热门按钮
			isHot_discount = true;
			cursor_first.setVisibility(View.VISIBLE);
			cursor_two.setVisibility(View.INVISIBLE);
			setBodyView(1);
			break;
		case R.id.tv_recommend_shop: // 点击精品按钮
			isHot_discount = false;
			cursor_first.setVisibility(View.INVISIBLE);
			cursor_two.setVisibility(View.VISIBLE);
			setBodyView(2);
			break;
		case R.id.homePage_layout_more: // 商品入口
			if (getActivity() != null && getActivity() instanceof MainAct) {
				MainAct tabAct = (MainAct) getActivity();
				tabAct.tabHost.setCurrentTabByTag(getString(R.string.tab_shop));
			}
			break;
		default:
			break;
		}
	}

	private void setBodyView(int i) {
		// Both children share the container R.id.shop_frag and are added once, then hidden or
		// shown instead of replaced, so each keeps its state across tab switches.
		// commitAllowingStateLoss lets the switch commit even after the activity has saved its
		// state.
		FragmentTransaction fg = getActivity().getSupportFragmentManager().beginTransaction();
		switch (i) {
		case 1: // 热门
			if (HotFrag == null) { // 热门
				HotFrag = new Hot_Discount_Fragment();
			}
			if (HotFrag.isAdded() == false) {
				fg.add(R.id.shop_frag, HotFrag);
			}
			if (RecoFrag != null && RecoFrag.isAdded()) {
				fg.hide(RecoFrag);
			}
			fg.show(HotFrag);
			fg.commitAllowingStateLoss();
			break;
		case 2: // 精品
			if (RecoFrag == null) {
				RecoFrag = new Recommend_shop_fragment();
			}
			if (RecoFrag.isAdded() == false) {
				fg.add(R.id.shop_frag, RecoFrag);
			}
			if (HotFrag != null && HotFrag.isAdded()) {
				fg.hide(HotFrag);
			}
			fg.show(RecoFrag);
			fg.commitAllowingStateLoss();
			break;
		default:
			break;
		}
	}

	private void huiCoinUsed() {
		// Signed-in users go to the coin screen; everyone else goes to login first.
		if (MyUtil.isLogined()) {
			startActivity(new Intent(getActivity(), HuiCoinAct.class));
		} else {
			startActivity(new Intent(getActivity(), LoginAct.class));
		}

	}

	private void layoutPayClick() {
		Intent it_ca = new Intent(getActivity(), CaptureActivity.class);
		it_ca.putExtra("scanType", CaptureActivity.SCAN_TYPE_PAY);
		startActivity(it_ca);
	}

	// 活动入口
	private void startWebComment(String url) {
		// A null or empty URL shows a notice instead of opening the detail screen.
		if (url == null || url.equals("")) {
			mToast.showToast("暂无详情");
		} else {
			Intent it = new Intent(getActivity(), ActivityDetailAct.class);
			it.putExtra("url", url);
			startActivity(it);
		}
	}

	/**
	 * With no categories loaded yet, a tap starts the category request again instead of
	 * navigating. An index past the loaded list is ignored, so with five categories startShop(6)
	 * returns without any action.
	 */
	private void startShop(int position) {
		if (categories != null && categories.size() != 0) {
			if (position >= categories.size()) {
				return;
			}
			Intent it_goods = new Intent(getActivity(), SelectAct.class);
			it_goods.putExtra("str_category", categories.get(position).getLabel());
			it_goods.putExtra("child_category_position", 0);
			it_goods.putExtra("str_category_level", "");
			startActivity(it_goods);
		} else {
			serviceCategory();
		}
	}

	/**
	 * Banner pages built from actDataList; each page is a single ImageView that is also its own
	 * key object.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return actDataList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView img = new ImageView(getActivity());
			img.setBackgroundResource(R.drawable.default_home_page_activity);
			String str_img = actDataList.get(position).getImage();
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			// An out-of-memory error while loading is caught, so the page keeps its default
			// background.
			try {
				imageLoader.displayImage(str_img, img,
						new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build());
			} catch (java.lang.OutOfMemoryError e) {

			}
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the ad's URL, or shows a notice when the URL is empty.
					if (actDataList.get(position).getUrl().equals("")) {
						mToast.showToast("暂无详情");
					} else {
						Intent it = new Intent(getActivity(), ActivityDetailAct.class);
						it.putExtra("url", actDataList.get(position).getUrl());
						startActivity(it);
					}
				}
			});
			// Inserts the page at index position % 3, or appends it when the pager has fewer
			// children; for example position 2 with one child gives 2 % 3 = 2, and 1 < 2 appends
			// at index 1, while position 4 with one child inserts at index 1.
			if (container.getChildCount() < position % 3) {
				((ViewPager) container).addView(img, ((ViewPager) container).getChildCount());
			} else {
				((ViewPager) container).addView(img, position % 3);
			}
			return img;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all pages, so a
			// new ad list never shows stale images.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	@Override
	public void onDestroy() {
		// The flag is set first so messages already queued are dropped, and cancelling the timer
		// stops further ticks from being posted.
		isDestoyed = true;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

}
