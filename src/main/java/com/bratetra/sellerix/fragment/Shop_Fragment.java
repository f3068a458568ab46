/*
 * Shows a paged, pull-to-refresh list of shops that the user filters by category, district, sort
 * order and an all-shops or deals-only tab. initView wires the views and builds the three filter
 * popups. It then starts the category and district fetches on the shared executor and starts
 * location. A location fix, or a location start that fails, triggers serviceGetShopList, whose
 * result returns to the UI thread through handler and is applied by updateViews. Every filter
 * change goes through refreshListView, which sets page 1 and isRefresh so the next page replaces
 * the list, while a footer pull increments the page and appends. isDestoyed, set in onDestroy,
 * blocks new shop requests and makes handler drop late messages.
 */
package com.bratetra.sellerix.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.sellerix.act.CaptureActivity;
import com.sellerix.act.NearbyMapAct;
import com.sellerix.act.SearchCategoryAct;
import com.sellerix.act.ShopDetailAct2;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.PopupWindowListAdapter;
import com.bratetra.sellerix.adapter.ShopAdapter;
import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.bean.OrderBy;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

/**
 * The fragment is its own click, item-click, key, touch and refresh listener, so each callback
 * dispatches on the view id, or on the popup tag for keys, to tell its sources apart.
 */
public class Shop_Fragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnKeyListener, PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener, View.OnTouchListener{
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout layout_title, layout_loading;
	private TextView tv_loading_fail, tv_loading_info, tv_allShop, tv_serviceShop;
	private ProgressBar progressbar_loading;
	/**
	 * Values of Message.what that the worker runnables and the location callback send to handler;
	 * handler's switch picks the branch by these codes.
	 */
	private final int MSG_SERVICEDATA_OK = 2, MSG_SERVICEDATA_ERROR = -2,  MSG_SERVICE_GETCATEGORY_OK = 3, MSG_LOCATION = 0;
	/**
	 * Last shop page received; handler stores it here just before calling updateViews, which reads
	 * it.
	 */
	private ShopList listInfo;
	private ListView listView;
	private PopupWindowListAdapter adapter_category, adapter_area,
			adapter_category_child, adapter_orderby;
	private GridView gv_childcategory;
	private PopupWindow popupWindow_category, popupWindow_area,
			popupWindow_orderby;
	private MyToast mToast;
	private LocationHelper locationHelper;
	/**
	 * Screen width in pixels from onCreate, passed as the last argument of every shop list
	 * request.
	 */
	private int width;
	/**
	 * Vertical drag in pixels that onTouch must pass before it hides or shows the title bar away
	 * from the list top.
	 */
	private static final int MOVE_DISTANCE  = 200; 
	private float mMotionY;
	private int mDeltaY;
	/**
	 * Set as tags on the popup content views so onKey can tell which popup got the back key.
	 */
	private final String TAG_POPUPWINDOW_CATEGORY = "popupwindow_categroy", TAG_POPUPWINDOW_AREA = "popupwindow_area", TAG_POPUPWINDOW_ORDERBY = "popupwindow_orderby";
	
	/*
	 * ====================搜索条件===========================
	 * */
	private int merchant_type=-1, chooseOrderById = 1;
	/**
	 * Start values sent with every request until the user picks a category or district in a popup.
	 */
	private long chooseCategoryId=-1, chooseDistrictId=0;
	/**
	 * The tab clicks set these three together: all true on the deals tab, all false on the
	 * all-shops tab.
	 */
	private boolean isVoucher, isFullReduce, isDiscount;
	
	/*
	 * ===================service
	 */
	private CategoryList categoryList;
	/**
	 * Shared with adapter_category; updateCategory refills this same list in place, and the
	 * category button treats an empty list as a failed load.
	 */
	private ArrayList<Category> categoies = new ArrayList<Category>();
	private ArrayList<Area> areas = new ArrayList<Area>();
	private ArrayList<OrderBy> orderbys = new ArrayList<OrderBy>();
	
	/*
	 * ===================listview数据管理
	 */
	private ShopAdapter adapter;
	/**
	 * moreDataList holds only the newest page, while myDatapList holds every shown row and backs
	 * the adapter, so list positions in onItemClick index it.
	 */
	private ArrayList<Shop> moreDataList = new ArrayList<Shop>();
	private ArrayList<Shop> myDatapList = new ArrayList<Shop>();
	/**
	 * Set to 1 by any refresh or failure and incremented by each footer pull.
	 */
	private int currentPageIndex = 1;// 当前加载的页数,默认加载第一页
	/**
	 * isRefresh makes the next result clear the list first and is sent negated with the request;
	 * isLoadingMore tells updateViews to end the footer spinner, and it starts true so the first
	 * result ends it.
	 */
	private boolean isRefresh = false, isLoadingMore = true;
	
	/**
	 * Checked before each shop request and each handler message so nothing runs against views
	 * after onDestroy.
	 */
	boolean isDestoyed =false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationHelper = new LocationHelper(getActivity());
		mToast = new MyToast(getActivity());
		// Display width in pixels; it is read once and reused for every request.
		Display wm = getActivity().getWindowManager().getDefaultDisplay();
		width = wm.getWidth();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params are not applied against the
		// container.
		View view = View.inflate(getActivity(), R.layout.frag_search, null);
		locationHelper = new LocationHelper(getActivity());
		initView(view);
		return view;
	}

	private void initView(View view) {
		layout_title = (LinearLayout) view.findViewById(R.id.search_page_layout_title);
		layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) view.findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) view.findViewById(R.id.loading_progress_loading);
		view.findViewById(R.id.shop_list_img_map).setOnClickListener(this);
		view.findViewById(R.id.shop_search_img_scan).setOnClickListener(this);
		tv_allShop = (TextView) view.findViewById(R.id.serchPage_tv_allShop);
		tv_serviceShop = (TextView) view.findViewById(R.id.serchPage_tv_serviceShop);
		tv_allShop.setSelected(true);
		/*
		 * ================设置监听器=======================
		 */
		tv_allShop.setOnClickListener(this);
		tv_serviceShop.setOnClickListener(this);
		view.findViewById(R.id.search_page_layout_search).setOnClickListener(this);
		tv_category = (TextView) view.findViewById(R.id.searchPage_title_btn_category);
		tv_area = (TextView) view.findViewById(R.id.searchPage_title_btn_area);
		tv_orderby = (TextView) view.findViewById(R.id.searchPage_title_btn_orderby);
		view.findViewById(R.id.searchPage_title_layout_category).setOnClickListener(this);
		view.findViewById(R.id.searchPage_title_layout_area).setOnClickListener(this);
		view.findViewById(R.id.searchPage_title_layout_orderby).setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.searchPage_pull_refresh_view);
		listView = (ListView) view.findViewById(R.id.searchPage_listview);
		adapter = new ShopAdapter(getActivity(), myDatapList, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this);
		// The loading layout starts visible and is clickable, so a tap on a failure message
		// retries through onClick.
		layout_loading.setVisibility(View.VISIBLE);
		layout_loading.setOnClickListener(this);
		mPullToRefreshView.setVisibility(View.VISIBLE);
		// orderbys is filled before initPopupWindow builds the sort adapter around it; the shop
		// list is not requested here directly but only once startLocation reports back.
		initOrderBys();
		initPopupWindow();
		getServiceData();
		getAreaData();
		startLocation();
	}


	private void initOrderBys() {
		OrderBy zh = new OrderBy();
		zh.setId(1);
		zh.setName("综合排序");
		orderbys.add(zh);
		OrderBy hot = new OrderBy();
		hot.setId(2);
		hot.setName("热门排序");
		orderbys.add(hot);
		OrderBy hp = new OrderBy();
		hp.setId(3);
		hp.setName("好评优先");
		orderbys.add(hp);
		OrderBy discount = new OrderBy();
		discount.setId(4);
		discount.setName("折扣最低");
		orderbys.add(discount);
	}

	/**
	 * On an error_code other than the string "0", swaps the list for the loading layout with the
	 * server's message and no spinner. Otherwise it ends any pending header or footer animation
	 * and appends the page. For example, a refresh that returns 10 shops with next_cursor 2 clears
	 * the old rows, appends the 10 and keeps footer loading on.
	 */
	protected void updateViews() {
		if (!listInfo.getError_code().equals("0")) {
			layout_loading.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
			progressbar_loading.setVisibility(View.GONE);
			tv_loading_info.setText(listInfo.getError_description());
			tv_loading_fail.setVisibility(View.VISIBLE);
		} else {
			layout_loading.setVisibility(View.GONE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
			// Old rows are cleared only here, when new data has arrived, so a pull-to-refresh
			// keeps showing them until then.
			if (isRefresh) {
				mPullToRefreshView.onHeaderRefreshComplete();
				myDatapList.clear();
				isRefresh = false;
			}
			if (isLoadingMore) {
				mPullToRefreshView.onFooterRefreshComplete();
				isLoadingMore = false;
			}
			// An empty page shows a toast and clears the list even when this was a load-more.
			if (listInfo.getShops().size() == 0) {
				mToast.showToast("暂无数据");
				myDatapList.clear();
				adapter.notifyDataSetChanged();
			}
			moreDataList.clear();
			moreDataList.addAll(listInfo.getShops());
			// A next_cursor of 0 removes the footer listener, so pulling up at the end fetches
			// nothing more; the header listener is set again on each success.
			if (listInfo.getNext_cursor() != 0) {// 还有更多数据
				mPullToRefreshView.setOnFooterRefreshListener(this);
			} else {
				mPullToRefreshView.setOnFooterRefreshListener(null);
			}
			mPullToRefreshView.setOnHeaderRefreshListener(this);
			myDatapList.addAll(moreDataList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null result or null category list leaves the previous categories in place.
	 */
	private void updateCategory() {
		if (categoryList != null && categoryList.getCategories() != null) {
			categoies.clear();
			categoies.addAll(categoryList.getCategories());
		}
	}

	@Override
	public void onClick(View v) {
		// Taps that come too quickly after the last one are ignored for every button here.
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.search_page_layout_search://搜索
			startActivity(new Intent(getActivity(),SearchCategoryAct.class));
			break;
		// Retry from the loading layout: with no known location it restarts location, which leads
		// to a fetch; otherwise it fetches right away. Either way isRefresh makes the result
		// replace the list.
		case R.id.loading_layout: {
			isRefresh = true;
			if (LocationHelper.currentLocation == null) {// 没有定位,开启线程定位
				startLocation();
			} else {
				serviceGetShopList();
			}
		}
			break;
		// The map opens only once a location is known; otherwise location is restarted and the
		// user must tap again.
		case R.id.shop_list_img_map:// 切换到地图页面
			if (LocationHelper.currentLocation != null) {
				startActivity(new Intent(getActivity(), NearbyMapAct.class));
			} else {
				startLocation();
				mToast.showToast("没有获取到当前的地址信息");
			}
			break;
		// With no categories loaded, the tap starts a new fetch and the user must tap again after
		// it arrives.
		case R.id.searchPage_title_layout_category://选择种类
			if (categoies.size() == 0) {
				mToast.showToast("获取分类列表失败...");
				getServiceData();
			} else {
				showPopupWindow(v, popupWindow_category);
			}
			break;
		case R.id.searchPage_title_layout_area:// 选择地区
			if (areas.size() == 0) {
				mToast.showToast("获取区域列表失败...");
				getAreaData();
			} else {
				showPopupWindow(v, popupWindow_area);
			}
			break;
		case R.id.searchPage_layout_address:
			/*
			 * 手动定位
			 */
			showLoadingView();
			refreshLocation();
			break;
		case R.id.serchPage_tv_serviceShop:// 优惠商户
			tv_allShop.setSelected(false);
			tv_serviceShop.setSelected(true);
			// merchant_type 0 with all three deal flags on selects the deals tab; the all-shops
			// branch below restores -1 and false.
			merchant_type = 0;
			isVoucher = true;
			isFullReduce = true;
			isDiscount = true;
			refreshListView();
			break;
		case R.id.serchPage_tv_allShop:// 全部商户
			tv_allShop.setSelected(true);
			tv_serviceShop.setSelected(false);
			merchant_type = -1;
			isVoucher = false;
			isFullReduce = false;
			isDiscount = false;
			refreshListView();
			break;
		case R.id.shop_search_img_scan: //扫描二维码
			Intent it_ca = new Intent(getActivity(), CaptureActivity.class);
			// Opens the scanner in pay mode through the "scanType" extra.
			it_ca.putExtra("scanType", CaptureActivity.SCAN_TYPE_PAY);
			startActivity(it_ca);
			break;
		case R.id.searchPage_title_layout_orderby://排序
			// The sort list is built locally in initOrderBys, so no empty check is needed here.
			showPopupWindow(v, popupWindow_orderby);
			break;
		default:
			break;
		}
	}

	/**
	 * If LocationHelper.startLocation returns false, the shop list is fetched at once without a
	 * location. Otherwise the callback only posts MSG_LOCATION, and handler then runs the fetch on
	 * its own thread; the AMapLocation argument itself is not used here.
	 */
	private void startLocation() {
		// 开启定位
		if (locationHelper==null) {
			locationHelper=new LocationHelper(getActivity());
		}
		if (!locationHelper.startLocation(new LocationHelper.LocationCallback() {
			@Override
			public void setLocation(AMapLocation location) {
				handler.sendEmptyMessage(MSG_LOCATION);
			}
		})) {
			serviceGetShopList();
		}
	}

	/**
	 * Sets isRefresh before locating so that the fetch after the fix replaces the list.
	 */
	private void refreshLocation() {// 主动定位
		isRefresh = true;
		startLocation();
	}

	/**
	 * Sends MSG_SERVICE_GETCATEGORY_OK even when the call returns null; updateCategory is the step
	 * that checks for null.
	 */
	private void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				Message msg = new Message();
				msg.what = MSG_SERVICE_GETCATEGORY_OK;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends no message when done: areas is refilled on the worker thread, and the area button only
	 * checks whether it is non-empty when tapped. A null result keeps the old districts.
	 */
	private void getAreaData() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				ArrayList<Area> areaList = ApiService.getInstance().getDistrictList(AreaHelper.getChooseCityId());
				if (areaList != null) {
					areas.clear();
					areas.addAll(areaList);
				}
			}
		});
	}

	/**
	 * The filter fields and the page index are read when the runnable runs, not when it is queued.
	 * Page size is 10, and a null result becomes MSG_SERVICEDATA_ERROR.
	 */
	private void serviceGetShopList() {
		if (isDestoyed) {
			return;
		}
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				ShopList result = ShopApiService.getInstance().getShopList("",
						isVoucher, isFullReduce, isDiscount, merchant_type, -1,
						chooseCategoryId, AreaHelper.getChooseCityId(),
						chooseDistrictId, chooseOrderById, currentPageIndex,
						!isRefresh, 10, width);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if (result != null) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isDestoyed) {
				return;
			}
			switch (msg.what) {
			// The first fix cancels further location updates and loads page 1 as a refresh.
			case MSG_LOCATION:// 开启定位服务成功
				currentPageIndex = 1;
				isRefresh = true;
				locationHelper.cancelLocation();
				serviceGetShopList();
				break;
			case MSG_SERVICEDATA_ERROR:// 网络连接会失败时,退出重新加载
				// Resetting to page 1 means a retry starts over, even after a failed load-more,
				// and the loading layout left visible becomes the retry button.
				currentPageIndex = 1;
				layout_loading.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE_GETCATEGORY_OK:
				updateCategory();
				break;
			case MSG_SERVICEDATA_OK:// 更新数据
				listInfo = (ShopList) msg.obj;
				updateViews();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * isLoadingMore is cleared so updateViews does not end a footer animation that never started.
	 */
	private void refreshListView() {
		showLoadingView();
		currentPageIndex = 1;
		isRefresh = true;
		isLoadingMore = false;
		serviceGetShopList();
	}

	private void showLoadingView() {
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
		// Sets the spinner and loading text; updateViews or the error branch of handler later
		// replaces them.
		tv_loading_info.setText("努力加载中...");
	}

	/*
	 * ============加载popupWindow===========
	 */
	private TextView tv_category, tv_area, tv_orderby;
	/**
	 * Builds three full-screen popups. Each content view is focusable in touch mode and tagged, so
	 * onKey receives the back key and knows which popup to dismiss. The child-category grid is
	 * filled only when a parent with children is clicked.
	 */
	@SuppressWarnings("deprecation")
	private void initPopupWindow() {
		// 初始化 分类
		View layout_category = View.inflate(getActivity(),
				R.layout.layout_category_popup2, null);
		layout_category.setFocusableInTouchMode(true);
		popupWindow_category = new PopupWindow(layout_category,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		layout_category.setOnKeyListener(this);
		layout_category.setTag(TAG_POPUPWINDOW_CATEGORY);
		ListView listView_category = (ListView) layout_category.findViewById(R.id.category_popup_lv);
		adapter_category = new PopupWindowListAdapter(getActivity(), categoies, 1);

		listView_category.setAdapter(adapter_category);
		listView_category.setOnItemClickListener(this);
		gv_childcategory = (GridView) layout_category.findViewById(R.id.category_popup_gv);
		gv_childcategory.setVisibility(View.VISIBLE);
		// 初始化 区域
		View layout_area = View.inflate(getActivity(),
				R.layout.layout_area_popup2, null);
		layout_area.setFocusableInTouchMode(true);
		popupWindow_area = new PopupWindow(layout_area,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		layout_area.setTag(TAG_POPUPWINDOW_AREA);

		layout_area.setOnKeyListener(this);
		ListView listview_area = (ListView) layout_area.findViewById(R.id.area_popup_lv);
		adapter_area = new PopupWindowListAdapter(getActivity(), areas, 4);
		listview_area.setAdapter(adapter_area);
		listview_area.setOnItemClickListener(this);

		// 初始化 排序
		View layout_orderby = View.inflate(getActivity(),
				R.layout.layout_orderby_popup, null);
		layout_orderby.setFocusableInTouchMode(true);
		popupWindow_orderby = new PopupWindow(layout_orderby,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		layout_orderby.setTag(TAG_POPUPWINDOW_ORDERBY);
		layout_orderby.setOnKeyListener(this);
		ListView listview_orderby = (ListView) layout_orderby.findViewById(R.id.orderby_popup_lv);
		adapter_orderby = new PopupWindowListAdapter(getActivity(), orderbys,0);
		listview_orderby.setAdapter(adapter_orderby);
		listview_orderby.setOnItemClickListener(this);
	}

	/**
	 * Toggles the popup, making it focusable each time it opens. Any touch that reaches the
	 * content view itself both unfocuses and dismisses it.
	 */
	public void showPopupWindow(View v, final PopupWindow popupWindow) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
			popupWindow.setFocusable(true);
			popupWindow.update();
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
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back is consumed (true) for all three popup views even when the tag matches none; other
		// keys return false and pass on.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (String.valueOf(v.getTag()).equals(TAG_POPUPWINDOW_CATEGORY)) {
				popupWindow_category.dismiss();
			} else if (String.valueOf(v.getTag()).equals(TAG_POPUPWINDOW_AREA)) {
				popupWindow_area.dismiss();
			} else if (String.valueOf(v.getTag()).equals(TAG_POPUPWINDOW_ORDERBY)) {
				popupWindow_orderby.dismiss();
			}
			return true;
		}
		return false;
	}

	/**
	 * One handler for the shop list and the three popup lists, chosen by the AdapterView's id.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position,
			long rowId) {
		int id = adapterView.getId();
		switch (id) {
		case R.id.searchPage_listview:
			Intent intent = new Intent(getActivity(), ShopDetailAct2.class);
			// position indexes myDatapList, the list the adapter shows.
			intent.putExtra("shop_id", myDatapList.get(position).getId());
			startActivity(intent);
			break;
		case R.id.area_popup_lv://区域
			adapter_area.setCurrentSelect(position);
			adapter_area.notifyDataSetChanged();
			chooseDistrictId = areas.get(position).getId();
			tv_area.setText(areas.get(position).getLabel());
			popupWindow_area.dismiss();
			refreshListView();
			break;
		case R.id.category_popup_lv://分类
			adapter_category.setCurrentSelect(position);
			adapter_category.notifyDataSetChanged();
			// A category with no children is applied at once, and an id of 0 or less shows "全部分类".
			// Otherwise its children fill the grid and the listener below applies the choice,
			// using the final position to find the parent.
			if (categoies.get(position).getChild_categories() == null) {
				chooseCategoryId = categoies.get(position).getId();
				tv_category.setText(chooseCategoryId > 0 ? categoies.get(position).getLabel() : "全部分类");
				gv_childcategory.setVisibility(View.INVISIBLE);
				
				refreshListView();
				popupWindow_category.dismiss();
			} else {
				gv_childcategory.setVisibility(View.VISIBLE);
				adapter_category_child = new PopupWindowListAdapter(getActivity(), categoies.get(position).getChild_categories(), 3);
				gv_childcategory.setAdapter(adapter_category_child);
				adapter_category_child.notifyDataSetChanged();
				// 设置监听器
				gv_childcategory
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View itemView, int pos, long itemId) {
								adapter_category_child.setCurrentSelect(pos);
								adapter_category_child.notifyDataSetChanged();
								chooseCategoryId = categoies.get(position).getChild_categories().get(pos).getId();
								tv_category.setText(categoies.get(position).getChild_categories().get(pos).getLabel());
								// a child id of 0 stands for the whole parent category
								if (chooseCategoryId == 0) {
									chooseCategoryId = categoies.get(position).getId();
									tv_category.setText(categoies.get(position).getLabel());
								}
								refreshListView();
								popupWindow_category.dismiss();
							}
						});
			}
			break;
		case R.id.orderby_popup_lv://排序
			adapter_orderby.setCurrentSelect(position);
			adapter_orderby.notifyDataSetChanged();
			// The chosen entry's id, from 1 to 4 in initOrderBys, becomes the sort key for the
			// next request.
			chooseOrderById = orderbys.get(position).getId();
			tv_orderby.setText(orderbys.get(position).getName());
			popupWindow_orderby.dismiss();
			refreshListView();
			break;
		default:
			break;
		}
	
	}

	/**
	 * Asks for the next page; if it fails, the error branch of handler sets the page back to 1.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isLoadingMore = true;
		currentPageIndex++;
		serviceGetShopList();
	}
	
	@Override
	public void onDestroy() {
		// Set first so that handler messages and shop requests still queued see it and stop.
		isDestoyed = true;
		if (locationHelper!=null) {
			locationHelper.destory();
		}
		super.onDestroy();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshListView();
	}
	/**
	 * Public and null-checked, since it can run before onCreateView has set layout_title.
	 */
	public void showTitleBar(){
		if (layout_title != null && layout_title.getVisibility() == View.GONE) {
			layout_title.setVisibility(View.VISIBLE);
		}
	}

	private void hideTitleBar() {
		if (layout_title != null && layout_title.getVisibility() == View.VISIBLE) {
			layout_title.setVisibility(View.GONE);
		}
	}

	/**
	 * The distance is measured from the ACTION_DOWN point on each MOVE and UP. A downward drag
	 * with the first row visible shows the bar. Otherwise a drag beyond MOVE_DISTANCE decides: a
	 * delta of -250 hides it and +250 shows it, while ±150 changes nothing. Returning false lets
	 * the list still scroll.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float y = event.getY();
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			mDeltaY = (int) (y - mMotionY);
			if (mDeltaY > 0 && listView.getFirstVisiblePosition() == 0) {
				showTitleBar();
			} else if (mDeltaY < -MOVE_DISTANCE) {
				hideTitleBar();
			} else if (mDeltaY > MOVE_DISTANCE) {
				showTitleBar();
			}
			break;
		case MotionEvent.ACTION_UP:
			mDeltaY = (int) (y - mMotionY);
			if (mDeltaY > 0 && listView.getFirstVisiblePosition() == 0) {
				showTitleBar();
			} else if (mDeltaY < -MOVE_DISTANCE) {
				hideTitleBar();
			} else if (mDeltaY > MOVE_DISTANCE) {
				showTitleBar();
			}
			break;
		}
		return false;
	}
}
