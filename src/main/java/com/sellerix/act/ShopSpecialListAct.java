/*
 * Shows a paged, filterable list of shops for the service type passed in the launching intent. On
 * create it starts a location request, and on Manager.singleThread it loads the category tree and
 * then the district list into the two filter popups. A location fix, or a failed location start,
 * sends the shop request; the background result returns to the main thread through MyHandler as
 * message 1 or -1, and updateViews merges it into shopList. Picking a category or district,
 * pulling down or pulling up re-sends that request using the shared filter ids, page index and
 * refresh flags, which updateViews and the failure paths reset.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.PopupWindowListAdapter;
import com.bratetra.sellerix.adapter.SpecialShopAdapter;
import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class ShopSpecialListAct extends BaseAct implements View.OnClickListener, View.OnKeyListener,
		AdapterView.OnItemClickListener, PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private LinearLayout layout_loading;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;
	private TextView tv_loading_fail;
	private TextView tv_category;
	private TextView tv_area;
	private PullToRefreshView refreshView;
	private ListView listView;
	
	/**
	 * Read from the intent extra "serviceType"; it picks the title and is passed to the list
	 * adapter, the shop request and the map, search and detail screens.
	 */
	private int serviceType;
	private SpecialShopAdapter adapter;
	private PopupWindowListAdapter adapter_category;
	private PopupWindowListAdapter adapter_category_child;
	private PopupWindowListAdapter adapter_area;
	private CategoryList categoryList;
	/**
	 * Written by the background task in serviceGetShopList and read on the main thread by
	 * MyHandler and updateViews; it holds only the most recent response.
	 */
	private ShopList listInfo;
	/**
	 * Bound to the main looper; it receives MSG_LOCATION_OK, 1 when the shop call returned an
	 * object, and -1 when it returned null.
	 */
	Handler handler;
	private static final int MSG_LOCATION_OK = 2;
	
	private PopupWindow popupWindow_category;			// 分类弹窗
	private PopupWindow popupWindow_area;				// 区域弹窗
	private final String TAG_POPUPWINDOW_CATEGORY = "popupwindow_categroy";
	private final String TAG_POPUPWINDOW_AREA = "popupwindow_area";
	
	private GridView gv_childcategory;
	private ArrayList<Category> categoies = new ArrayList<Category>();	// 分类
	private ArrayList<Area> areas = new ArrayList<Area>();	// 区域
	/**
	 * Reassigned to each page's shops before they are appended; shopList is the list the adapter
	 * actually displays.
	 */
	private ArrayList<Shop> moreList =new ArrayList<Shop>();
	private ArrayList<Shop> shopList = new ArrayList<Shop>();
	
	private LocationHelper locationHelper;							// 定位
	
	/**
	 * Filter ids sent with every shop request; they are changed only by popup clicks, so they
	 * persist across pull-down refreshes and paging.
	 */
	private long chooseCategoryId = 0;
	private long chooseDistrictId = 0;
	
	/**
	 * One-based page number sent to the server; pull-down and every failure reset it to 1, and
	 * pull-up increments it.
	 */
	private int currentPageIndex = 1;					
	private boolean isRefresh = false;					// header更新
	private boolean isLoadingMore = false;				// footer更新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initViews because startLocation there may already send the shop request,
		// whose result is delivered through this handler.
		handler = new MyHandler(getMainLooper());
		setContentView(R.layout.act_shopspecial_list);
		locationHelper = new LocationHelper(this);			// 创建定位帮助类
		// Read before initViews, since the title and the list adapter both depend on it.
		serviceType = getIntent().getExtras().getInt("serviceType");
		initViews();
		getServiceData();
	}

	@Override
	protected void onDestroy() {
		// Stops further location callbacks and drops any messages or posted runnables still
		// queued, so queued results do not update views after destroy.
		locationHelper.cancelLocation();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		// One of three fixed titles: one for 9, one for 10, and a third for any other value.
		String str_title = serviceType == 9 ? "豫商卡" : (serviceType == 10 ? "华瑞卡" : "市民卡");
		((TextView) findViewById(R.id.shopList_tv_title)).setText(str_title);
		findViewById(R.id.shopList_img_back).setOnClickListener(this);
		findViewById(R.id.shopList_title_btn_search).setOnClickListener(this);
		findViewById(R.id.shopList_title_btn_map).setOnClickListener(this);
		
		tv_category = (TextView) findViewById(R.id.shopList_tv_category);
		tv_area = (TextView) findViewById(R.id.shopList_tv_area);
		tv_category.setOnClickListener(this);
		tv_area.setOnClickListener(this);
		
		refreshView = (PullToRefreshView) findViewById(R.id.shopList_pulltorefreshview);
		listView = (ListView) findViewById(R.id.shopList_listview);
		adapter = new SpecialShopAdapter(ShopSpecialListAct.this, shopList, serviceType, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// The loading panel stays up and the list stays hidden until a successful response reaches
		// updateViews.
		layout_loading.setVisibility(View.VISIBLE);
		refreshView.setVisibility(View.GONE);
		
		startLocation();

		// Must run before getServiceData, because the runnables it posts call notifyDataSetChanged
		// on adapter_category and adapter_area.
		initPopupWindow();										// 创建弹窗
	}

	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		refreshView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		
		// Snapshot kept because isLoadingMore is cleared just below, but the empty-page branch
		// still needs to know whether this was a next-page load.
		boolean loadingMore = isLoadingMore;
		if (isLoadingMore) {
			isLoadingMore = false;
			refreshView.onFooterRefreshComplete();
		} else {
			// A first load or pull-down replaces the rows; only a footer load appends. E.g. 10
			// rows plus a next page of 5 gives 15, and an empty page after that keeps the 15.
			shopList.clear();
		}

		// Stops the header spinner when this response answered a pull-down.
		if (isRefresh) {
			isRefresh = false;
			refreshView.onHeaderRefreshComplete();
		}

		// An empty first page clears the whole list, an empty next page keeps the loaded rows;
		// either shows a toast.
		if (listInfo.getShops() == null || listInfo.getShops().size() == 0) {
			String str_error = "暂无数据";
			if (loadingMore) {
				isLoadingMore = false;
				str_error = "没有更多了";
			}
			mToast.showToast(str_error);

			if (!loadingMore)
				shopList.clear();
			adapter.notifyDataSetChanged();
		}

		else {
			moreList = listInfo.getShops();
			shopList.addAll(moreList);
			// 如果有更多，开启footer刷新
			if (listInfo.getNext_cursor() != 0) {
				refreshView.setOnFooterRefreshListener(this);
			}
			// Pull-down is enabled only once a non-empty page has arrived.
			refreshView.setOnHeaderRefreshListener(this);

			adapter.notifyDataSetChanged();
		}
		
	}

	private void startLocation() {
		// After the first fix the callback stops location updates and hands off to the main
		// thread; if the start itself fails, the shop list is requested at once.
		if (!locationHelper.startLocation(new LocationHelper.LocationCallback() {
			@Override
			public void setLocation(AMapLocation location) {
				locationHelper.cancelLocation();		// 定位成功
				handler.sendEmptyMessage(MSG_LOCATION_OK);
			}
		})) {
			mToast.showToast("定位失败");
			serviceGetShopList();
		}
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				// Copied into a final local for the posted runnable; categories are appended on
				// the main thread so the adapter's list is changed only there.
				final CategoryList result = categoryList;
				if (result != null && result.getCategories() != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							categoies.addAll(result.getCategories());
							adapter_category.notifyDataSetChanged();
						}
					});
				// Queued from inside this task, so the district call starts only after the
				// category call has returned, whether or not it succeeded.
				getAreaData();
			}
		});

	}

	private void getAreaData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Uses the city currently chosen in AreaHelper; a null list leaves the area popup
				// empty.
				final ArrayList<Area> areaList = ApiService.getInstance().getDistrictList(AreaHelper.getChooseCityId());
				if (areaList != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							areas.addAll(areaList);
							adapter_area.notifyDataSetChanged();
						}
					});
			}
		});
	}

	private void serviceGetShopList() {
		// 2.访问接口，获取数据
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Sends an empty first argument, the filters, the city and the page, a flag that
				// is true except during a pull-down refresh, and a page size of 10; the fields are
				// read when the task runs.
				listInfo = ShopApiService.getInstance().getShopCardList("", serviceType, chooseCategoryId, AreaHelper.getChooseCityId(), chooseDistrictId, currentPageIndex, isRefresh == true? false : true, 10);
				Message msg = new Message();
				// A null response is reported as -1 (network failure); a non-null one as 1, with
				// its error_code checked later on the main thread.
				msg.what = -1;
				if (listInfo != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}
	
	/**
	 * Shared by filter changes and the retry tap: it shows the loading panel, then fetches again.
	 */
	private void refreshListView() {
		refreshView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		// With no cached fix, it retries location first; the request then goes out when a fix
		// arrives, or at once if the start fails.
		if (LocationHelper.currentLocation == null)
			startLocation();
		else
			serviceGetShopList();
	}
	
	
	
	private void initPopupWindow() {
		// 1. 获取弹窗的视图
		View layout_category = View.inflate(this, R.layout.layout_category_popup, null);
		layout_category.setFocusableInTouchMode(true);
		// 2. 创建popupwindow
		popupWindow_category = new PopupWindow(layout_category, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// 3. 添加监听（监听返回按钮）
		layout_category.setOnKeyListener(this);
		// The tag lets the shared onKey tell which popup's back key fired.
		layout_category.setTag(TAG_POPUPWINDOW_CATEGORY);
		// 4. 实例话控件，为适配器准备好
		ListView lv_category = (ListView) layout_category.findViewById(R.id.category_popup_lv);
		// Both adapters wrap categoies and areas directly, so the later addAll plus notify shows
		// the loaded data.
		adapter_category = new PopupWindowListAdapter(this, categoies, 1);
		lv_category.setAdapter(adapter_category);
		lv_category.setOnItemClickListener(this);
		gv_childcategory = (GridView) layout_category.findViewById(R.id.category_popup_gv);
		// The child grid stays hidden until a parent category that has children is picked.
		gv_childcategory.setVisibility(View.INVISIBLE);
		
		
		View layout_area = View.inflate(this, R.layout.layout_area_popup, null);
		layout_area.setFocusableInTouchMode(true);
		popupWindow_area = new PopupWindow(layout_area, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		layout_area.setTag(TAG_POPUPWINDOW_AREA);
		layout_area.setOnKeyListener(this);
		((TextView) layout_area.findViewById(R.id.area_popup_tv)).setVisibility(View.GONE);
		ListView lv_area = (ListView) layout_area.findViewById(R.id.area_popup_lv);
		adapter_area = new PopupWindowListAdapter(this, areas, 4);
		lv_area.setAdapter(adapter_area);
		lv_area.setOnItemClickListener(this);
	}

	/**
	 * Toggles the popup: a second tap on the same label closes it.
	 */
	public void showPopupWindow(View v, final PopupWindow popupWindow) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			popupWindow.setFocusable(true);
			popupWindow.update();
			// A touch reaching the content view itself, rather than its lists, dismisses the
			// popup; the listener is installed again each time the popup is shown.
			popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					popupWindow.setFocusable(false);
					popupWindow.dismiss();
					return true;
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The loading panel gets this listener only on failure, so tapping it is the retry.
		case R.id.loading_layout:
			refreshListView();
			break;
		case R.id.shopList_img_back:
			finish();
			break;
		case R.id.shopList_title_btn_map:
			Intent it2 = new Intent(ShopSpecialListAct.this, NearbyMapAct.class);
			it2.putExtra("chooseServiceType", serviceType);
			startActivity(it2);
			break;
		case R.id.shopList_title_btn_search:
			Intent it = new Intent(ShopSpecialListAct.this, SearchAct.class);
			it.putExtra("chooseServiceType", serviceType);
			startActivity(it);
			break;

		case R.id.shopList_tv_category:
			showPopupWindow(v, popupWindow_category);		// 显示弹窗
			break;
		case R.id.shopList_tv_area:
			showPopupWindow(v, popupWindow_area);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// The back key on either popup's content view dismisses that popup and consumes the event;
		// other keys fall through.
		boolean allowToFinishActivity = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (String.valueOf(view.getTag()).equals(TAG_POPUPWINDOW_CATEGORY)) {
				popupWindow_category.dismiss();
			} else if (String.valueOf(view.getTag()).equals(TAG_POPUPWINDOW_AREA)) {
				popupWindow_area.dismiss();
			}
			allowToFinishActivity = true;
		}
		return allowToFinishActivity;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// One listener serves the shop list and both popup lists, dispatched by the adapter view's
		// id.
		switch (adapterView.getId()) {
		case R.id.shopList_listview:
			Intent it = new Intent(ShopSpecialListAct.this, ShopDetailAct2.class);
			it.putExtra("shop_id", shopList.get(position).getId());
			it.putExtra("serviceType", serviceType);
			startActivity(it);
			break;
		case R.id.area_popup_lv:
			adapter_area.setCurrentSelect(position);			// 设置当前选中的position
			adapter_area.notifyDataSetChanged();		// 刷新适配器
			// The picked district becomes the filter for the request that refreshListView sends.
			chooseDistrictId = areas.get(position).getId();
			tv_area.setText(areas.get(position).getLabel());
			popupWindow_area.dismiss();
			refreshListView();
			break;
		case R.id.category_popup_lv:
			adapter_category.setCurrentSelect(position);			// 设置当前选中的position
			adapter_category.notifyDataSetChanged();		// 刷新适配器
			// A category without children is applied at once; one with children opens the grid,
			// and the choice waits for a child click.
			if (categoies.get(position).getChild_categories() == null) {
				chooseCategoryId = categoies.get(position).getId();	//等于0代表全部
				tv_category.setText(chooseCategoryId > 0 ? categoies.get(position).getLabel() : "全部");
				gv_childcategory.setVisibility(View.INVISIBLE);
				refreshListView();
				popupWindow_category.dismiss();		// 关闭	
			} else {
				gv_childcategory.setVisibility(View.VISIBLE);
				// 创建适配器
				adapter_category_child = new PopupWindowListAdapter(this, categoies.get(position).getChild_categories(), 3);
				gv_childcategory.setAdapter(adapter_category_child);				// 设置适配器
				adapter_category_child.notifyDataSetChanged();
				gv_childcategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int childRow, long id) {
						adapter_category_child.setCurrentSelect(childRow);			// 设置当前选中的position
						adapter_category_child.notifyDataSetChanged();		// 刷新适配器
						// A child whose id is 0 falls back to the parent: e.g. child id 0 under
						// parent id 12 sends 12 and shows the parent's label.
						chooseCategoryId = categoies.get(position).getChild_categories().get(childRow).getId();	//等于0代表全部
						tv_category.setText(categoies.get(position).getChild_categories().get(childRow).getLabel());
						if (chooseCategoryId == 0) {
							chooseCategoryId = categoies.get(position).getId();
							tv_category.setText(categoies.get(position).getLabel());
						}
						refreshListView();
						popupWindow_category.dismiss();		// 关闭	
					}
				});
			}

			break;
		default:
			break;
		}
	}
	
	// 下拉刷新
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Restarts from page 1; updateViews then clears the rows, because isLoadingMore is false.
		currentPageIndex = 1;
		isRefresh = true;
		serviceGetShopList();
	}
	
	// 上拉刷新
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// If this next-page request fails, MyHandler resets the page to 1.
		currentPageIndex++;
		isLoadingMore = true;
		serviceGetShopList();
	}
	
	/**
	 * Runs on the main looper, so it may touch views that the background tasks must not.
	 */
	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOCATION_OK:
				serviceGetShopList();
				break;
			case 1:
				// An error_code of "0" is success; any other code shows error_description in the
				// failure panel and makes the panel tappable for retry.
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_loading.setOnClickListener(ShopSpecialListAct.this);
					refreshView.setVisibility(View.GONE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_fail.setVisibility(View.VISIBLE);
					tv_loading_info.setText(listInfo.getError_description());
					layout_loading.setVisibility(View.VISIBLE);
					// Paging state is reset so a retry starts over from page 1 without appending.
					currentPageIndex = 1;
					isLoadingMore = false;
					isRefresh = false;
				}
				break;
			case -1:
				// The toast appears only while a network is connected; the panel shows the
				// network-error text in either case.
				if (MyUtil.netIsConnect(ShopSpecialListAct.this))
					mToast.showLongToast("请求服务器失败...");
				layout_loading.setOnClickListener(ShopSpecialListAct.this);
				refreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				currentPageIndex = 1;
				isLoadingMore = false;
				isRefresh = false;
				break;
			default:
				break;
			}
		}
	}

}
