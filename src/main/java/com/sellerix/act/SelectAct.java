/*
 * Shows a filterable list of shops for a category passed in the launching intent. Startup runs as
 * a chain: getServiceData fetches categories on a background executor, and the handler, created
 * with the activity, runs on its thread and applies them before requesting districts and then the
 * first shop page; each step still runs when the one before it fails. The category and area popups
 * change chooseCategoryId or chooseAreaId and call refreshListView, which resets paging and bumps
 * shopRequestId so older responses are dropped. A footer pull loads the next page while the server
 * reports a nonzero next_cursor.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.PopupWindowListAdapter;
import com.bratetra.sellerix.adapter.ShopAdapter;
import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class SelectAct extends BaseAct implements View.OnClickListener,
		View.OnKeyListener, AdapterView.OnItemClickListener,
		PullToRefreshView.OnFooterRefreshListener {

	private ListView listView;
	private ShopAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout layout_loading;
	private TextView tv_loading_fail,tv_loading_info;
	private ProgressBar progressbar_loading;
	private PopupWindow popupWindow_category, popupWindow_area;
	private String str_category,str_category_level;
	/**
	 * Index into the child categories of the intent's category; 0 selects the parent category
	 * itself.
	 */
	private int child_category_position;
	private TextView tv_title, tv_category, tv_area;
	private PopupWindowListAdapter adapter_category_child, adapter_category,
			adapter_area;
	private GridView gv_childcategory;
	private int width;
	/**
	 * Set as tags on the popup content views so onKey can tell which popup received the back key.
	 */
	private final String TAG_POPUPWINDOW_CATEGORY = "popupwindow_categroy";
	private final String TAG_POPUPWINDOW_AREA = "popupwindow_area";

	/**
	 * Shared by reference with adapter_category, so it is filled in place and never reassigned.
	 */
	private ArrayList<Category> categoies = new ArrayList<Category>();
	private CategoryList categoryList;
	/**
	 * Shared by reference with adapter_area; areaList holds the raw fetch result that is copied
	 * into it.
	 */
	private ArrayList<Area> areas = new ArrayList<Area>();
	private ArrayList<Area> areaList;
	private ArrayList<Shop> moreDataList = new ArrayList<Shop>();// 以分页形式返回的数据
	/**
	 * Backing list of ShopAdapter and the source for list item clicks; it is cleared or appended
	 * in place and then the adapter is notified.
	 */
	private ArrayList<Shop> myDataList = new ArrayList<Shop>();

	private ShopList listInfo;
	/**
	 * Both start at 0 before any selection and are sent as-is with the shop request.
	 */
	private long chooseCategoryId = 0, chooseAreaId = 0;
	/**
	 * One-based page number: refreshListView resets it to 1 and onFooterRefresh adds 1.
	 */
	private int currentPageIndex = 1;;
	private boolean isLoadingMore = false;
	/**
	 * Generation counter for shop requests. Example: a request is queued with id 0, the user picks
	 * an area, and refreshListView raises the counter to 1; when the id-0 result arrives, its arg1
	 * no longer matches and the handler ignores it.
	 */
	private int shopRequestId = 0;

	private static final int MSG_GETARER_ERROR = -2;
	private static final int MSG_GETARER_OK = 2;

	/**
	 * Category results use the literal codes 1 and -1, which must stay distinct from these codes.
	 */
	private static final int MSG_GETSHOPLIST_ERROR = -3;
	private static final int MSG_GETSHOPLIST_OK = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_select);
		Window window=getWindow();
    	// Screen width in pixels, forwarded with every shop request.
    	width=window.getWindowManager().getDefaultDisplay().getWidth();
		// The extras bundle must be present, and str_category_level must be non-null because
		// initViews calls equals on it.
		str_category = this.getIntent().getExtras().getString("str_category");
		str_category_level = this.getIntent().getExtras().getString("str_category_level");
		child_category_position = this.getIntent().getExtras()
				.getInt("child_category_position");
		initViews();
		getServiceData();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView)findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		findViewById(R.id.select_img_back).setOnClickListener(this);
		findViewById(R.id.select_img_scan).setOnClickListener(this);
		findViewById(R.id.select_img_map).setOnClickListener(this);
		findViewById(R.id.select_title_layout_category).setOnClickListener(
				this);
		findViewById(R.id.select_title_layout_area).setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.select_title_tv);
		tv_category = (TextView) findViewById(R.id.select_title_btn_category);
		// The level label is used unless it is an empty string, in which case the top-level
		// category name becomes the title.
		String str_title = str_category_level;
		if(str_title.equals("")){
			str_title = str_category;
		}
		tv_title.setText(str_title);
		tv_category.setText(str_title);
		tv_area = (TextView) findViewById(R.id.select_title_btn_area);

		listView = (ListView) findViewById(R.id.select_listview);
		adapter = new ShopAdapter(this, myDataList, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.select_pull_refresh_view);

		initPopupWindow();

		// The loading panel stays up until the first shop response reaches the handler.
		layout_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
	}

	@Override
	protected void updateViews() {
		// Called only when the response's error code is "0".
		mPullToRefreshView.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.GONE);
		moreDataList = listInfo.getShops();
		if (moreDataList != null && moreDataList.size() != 0) {
			// A fresh load replaces the rows and a footer load appends them. Example: page 1 gave
			// 10 rows and footer page 2 gives 10 more, so the list shows 20.
			if (!isLoadingMore) {
				myDataList.clear();
			} else {// 如果是以加载更多的方式返回数据,那么完成刷新并重置标记
				mPullToRefreshView.onFooterRefreshComplete();
				isLoadingMore = false;
			}
			myDataList.addAll(moreDataList);
			// A next_cursor of 0 means there are no more pages, so the footer listener is removed
			// and further pulls no longer request data.
			if (listInfo.getNext_cursor() != 0) {
				mPullToRefreshView.setOnFooterRefreshListener(this);
			} else {
				mPullToRefreshView.setOnFooterRefreshListener(null);
			}
			adapter.notifyDataSetChanged();
		} else {
			// An empty fresh load clears the list. An empty footer page keeps the loaded rows.
			mToast.showToast("暂无数据");
			if (isLoadingMore) {
				mPullToRefreshView.onFooterRefreshComplete();
				isLoadingMore = false;
			} else {
				myDataList.clear();
			}
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Turns the category name and child index from the intent into chooseCategoryId, then marks
	 * the matching rows in the category popup.
	 */
	private void updateCategory() {
		if (categoies == null || categoies.size() == 0)
			return;

		int position = MyUtil.getCategoryPosition(categoies, str_category);

		// Child index 0 selects the parent id; a nonzero index selects that child's id, or the
		// parent id when the category has no children.
		if (child_category_position == 0) {
			chooseCategoryId = categoies.get(position).getId();
		} else {
			if (categoies.get(position).getChild_categories() != null) {
				chooseCategoryId = categoies.get(position)
						.getChild_categories().get(child_category_position)
						.getId();
			} else {
				chooseCategoryId = categoies.get(position).getId();
			}
		}

		if (categoies == null || categoies.size() <= 0)
			return;
		adapter_category.setCurrentSelect(position);
		adapter_category.notifyDataSetChanged();
		if (categoies.get(position).getChild_categories() == null)
			return;
		// Fills the popup grid with the chosen category's children so it opens already showing the
		// intent's selection.
		adapter_category_child = new PopupWindowListAdapter(this, categoies
				.get(position).getChild_categories(), 3);
		gv_childcategory.setAdapter(adapter_category_child);
		if (categoies.get(position).getChild_categories().size() > 0)
			adapter_category_child.setCurrentSelect(child_category_position);
		gv_childcategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				adapter_category_child.setCurrentSelect(arg2);
				adapter_category_child.notifyDataSetChanged();
				chooseCategoryId = categoies.get(position)
						.getChild_categories().get(arg2).getId();
				tv_category.setText(categoies.get(position)
						.getChild_categories().get(arg2).getLabel());
				tv_title.setText(categoies.get(position).getChild_categories()
						.get(arg2).getLabel());
				// A child whose id is 0 stands for the whole parent category, so the parent's id
				// and label are used instead.
				if (chooseCategoryId == 0) {
					chooseCategoryId = categoies.get(position).getId();
					tv_category.setText(categoies.get(position).getLabel());
					tv_title.setText(categoies.get(position).getLabel());
				}
				refreshListView();
				popupWindow_category.dismiss();
			}
		});
	}

	@Override
	protected void getServiceData() {
		// The result is kept in categoryList and read by the handler after message 1 arrives; a
		// null result posts -1 instead.
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				Message msg = new Message();
				msg.what = -1;
				if (categoryList != null)
					msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}

	private void getAreaData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// Districts are requested for whatever city AreaHelper currently reports as
				// chosen.
				areaList = ApiService.getInstance().getDistrictList(
						AreaHelper.getChooseCityId());
				Message msg = new Message();
				msg.what = MSG_GETARER_ERROR;
				if (areaList != null)
					msg.what = MSG_GETARER_OK;
				handler.sendMessage(msg);
			}
		});

	}

	private void serviceGetShopList() {
		// The request id is captured now and returned in arg1, so the handler can tell whether a
		// later refresh has replaced this request.
		final int requestId = shopRequestId;
		final long categoryId = chooseCategoryId, areaId = chooseAreaId;
		final int pageIndex = currentPageIndex;
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// Page size is 10. The page index and the chosen category and area ids are taken
				// when the request is queued.
				ShopList result = ShopApiService.getInstance().getShopList("", false,
						false, false, -1, -1, categoryId,
						AreaHelper.getChooseCityId(), areaId, 0,
						pageIndex, true, 10,width);

				Message msg = new Message();
				msg.what = MSG_GETSHOPLIST_ERROR;
				if (result != null)
					msg.what = MSG_GETSHOPLIST_OK;
				msg.obj = result;
				msg.arg1 = requestId;
				handler.sendMessage(msg);
				
			}
		});
	}

	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 1:
				// Appends into the list that the category popup adapter shares, then resolves the
				// intent's category before the area request begins.
				categoies.addAll(categoryList.getCategories());
				updateCategory();
				getAreaData();
				break;

			case -1:
				// 获取分类失败，仍然获取城区
				getAreaData();
				break;

			// Districts replace the contents of the list the area popup adapter already holds.
			case MSG_GETARER_OK:
				areas.clear();
				areas.addAll(areaList);
				serviceGetShopList();
				break;

			case MSG_GETARER_ERROR:
				// 获取城区失败，仍然获取店铺
				serviceGetShopList();
				break;

			case MSG_GETSHOPLIST_ERROR:
				if (msg.arg1 != shopRequestId)
					break;
				// A response for the current request that came back null replaces the list with an
				// error panel.
				mPullToRefreshView.setVisibility(View.GONE);
				layout_loading.setVisibility(View.VISIBLE);
				// Makes the loading panel tap-to-retry: onClick routes a tap on it to
				// refreshListView.
				layout_loading.setOnClickListener(SelectAct.this);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
				
			case MSG_GETSHOPLIST_OK:
				if (msg.arg1 != shopRequestId)
					break;
				listInfo = (ShopList) msg.obj;

				// Any code other than "0" is shown as raw text in the loading panel.
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					mPullToRefreshView.setVisibility(View.GONE);
					layout_loading.setVisibility(View.VISIBLE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(listInfo.getError_code());
					tv_loading_fail.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
			}

		};
	};

	// 重新刷新listView
	private void refreshListView() {
		// Shows the spinner, restarts at page 1 and closes any pending footer load. Raising
		// shopRequestId makes the handler discard any responses still in flight.
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
		currentPageIndex = 1;
		if (isLoadingMore) {
			mPullToRefreshView.onFooterRefreshComplete();
		}
		isLoadingMore = false;
		shopRequestId++;
		
		serviceGetShopList();
	}

	private void initPopupWindow() {
		// 一级分类
		View layout_category = View.inflate(this,
				R.layout.layout_category_popup, null);
		// Lets the inflated content take focus so back-key events reach onKey.
		layout_category.setFocusableInTouchMode(true);
		// The category popup is built focusable and the area popup is not; showPopupWindow sets
		// focus to true on each show either way.
		popupWindow_category = new PopupWindow(layout_category,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		layout_category.setOnKeyListener(this);
		layout_category.setTag(TAG_POPUPWINDOW_CATEGORY);
		ListView lv_category = (ListView) layout_category
				.findViewById(R.id.category_popup_lv);
		adapter_category = new PopupWindowListAdapter(this, categoies, 1);
		lv_category.setAdapter(adapter_category);
		lv_category.setOnItemClickListener(this);

		gv_childcategory = (GridView) layout_category
				.findViewById(R.id.category_popup_gv);
		gv_childcategory.setVisibility(View.VISIBLE);

		// 地理位置
		View layout_area = View.inflate(this, R.layout.layout_area_popup, null);
		layout_area.setFocusableInTouchMode(true);
		popupWindow_area = new PopupWindow(layout_area,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		layout_area.setTag(TAG_POPUPWINDOW_AREA);
		layout_area.setOnKeyListener(this);
		ListView lv_area = (ListView) layout_area
				.findViewById(R.id.area_popup_lv);
		adapter_area = new PopupWindowListAdapter(this, areas, 4);
		lv_area.setAdapter(adapter_area);
		lv_area.setOnItemClickListener(this);
	}

	/**
	 * Toggles the popup: a second tap on the same title closes it. While it is open, a touch
	 * handled by the content view itself closes it and consumes the event.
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
	public void onClick(View v) {
		switch (v.getId()) {
		
		// This click only arrives after a failed shop request has installed the listener.
		case R.id.loading_layout:
			refreshListView();
			break;
		case R.id.select_img_back:
			finish();
			break;

		case R.id.select_img_scan:
			Intent it_ca = new Intent(SelectAct.this,
					CaptureActivity.class);
			it_ca.putExtra("scanType", CaptureActivity.SCAN_TYPE_PAY);
			startActivity(it_ca);
			break;

		case R.id.select_img_map: {
			Intent it_map = new Intent(SelectAct.this, NearbyMapAct.class);
			startActivity(it_map);
		}
			break;
		case R.id.select_title_layout_category:
			// With no categories loaded, a tap retries the category fetch instead of opening an
			// empty popup; that fetch also re-fetches districts and reloads the shop list.
			if(categoies.size() == 0){
				getServiceData();
			}else{
				showPopupWindow(v, popupWindow_category);
			}
			break;

		case R.id.select_title_layout_area:
			showPopupWindow(v, popupWindow_area);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Every back key on either popup view is consumed, even when the tag matches neither
		// popup.
		boolean result = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (String.valueOf(view.getTag()).equals(TAG_POPUPWINDOW_CATEGORY)) {
				popupWindow_category.dismiss();
			} else if (String.valueOf(view.getTag()).equals(
					TAG_POPUPWINDOW_AREA)) {
				popupWindow_area.dismiss();
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			final int position, long arg3) {

		// One listener serves the shop list and both popup lists, and the source is told apart by
		// view id.
		switch (adapterView.getId()) {
		case R.id.select_listview:
			Intent intent = new Intent(this, ShopDetailAct2.class);
			// The row position indexes myDataList directly, matching the adapter's backing list.
			intent.putExtra("shop_id", myDataList.get(position).getId());
			startActivity(intent);
			break;

		case R.id.area_popup_lv:
			adapter_area.setCurrentSelect(position);
			adapter_area.notifyDataSetChanged();
			chooseAreaId = areas.get(position).getId();
			tv_area.setText(areas.get(position).getLabel());
			popupWindow_area.dismiss();
			refreshListView();
			break;

		case R.id.category_popup_lv:
			adapter_category.setCurrentSelect(position);
			adapter_category.notifyDataSetChanged();
			// A category without children is applied right away; an id of 0 shows a fixed label in
			// place of the category's own.
			if (categoies.get(position).getChild_categories() == null) {
				chooseCategoryId = categoies.get(position).getId();
				tv_category.setText(chooseCategoryId > 0 ? categoies
						.get(position).getLabel() : "全部");
				tv_title.setText(chooseCategoryId > 0 ? categoies
						.get(position).getLabel() : "全部");
				gv_childcategory.setVisibility(View.INVISIBLE);
				refreshListView();
				popupWindow_category.dismiss();
				return;
			}

			// A category with children keeps the popup open and shows them in the grid; only a tap
			// on a child refreshes the list and closes the popup.
			gv_childcategory.setVisibility(View.VISIBLE);
			adapter_category_child = new PopupWindowListAdapter(
					this,
					categoies
							.get(position)
							.getChild_categories(),
					3);
			gv_childcategory.setAdapter(adapter_category_child);
			adapter_category_child.notifyDataSetChanged();
			gv_childcategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					adapter_category_child.setCurrentSelect(arg2);
					adapter_category_child.notifyDataSetChanged();
					chooseCategoryId = categoies.get(position)
							.getChild_categories().get(arg2).getId();
					tv_category.setText(categoies.get(position)
							.getChild_categories().get(arg2).getLabel());
					tv_title.setText(categoies.get(position)
							.getChild_categories().get(arg2).getLabel());
					// As in updateCategory, a child with id 0 falls back to the parent's id and
					// label.
					if (chooseCategoryId == 0) {
						chooseCategoryId = categoies.get(position).getId();
						tv_category.setText(categoies.get(position).getLabel());
						tv_title.setText(categoies.get(position).getLabel());
					}
					refreshListView();
					popupWindow_category.dismiss();
				}
			});

			break;

		default:
			break;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Advances the page and keeps the current shopRequestId, so a refresh made before this
		// page returns causes it to be dropped.
		currentPageIndex++;
		isLoadingMore = true;
		serviceGetShopList();
	}

}
