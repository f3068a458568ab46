/*
 * Shows a paged list of shops from ShopApiService, with pull-down refresh and pull-up loading of
 * more pages. refreshListView resets to page 1 and sets isRefresh, while onFooterRefresh advances
 * the page and sets isLoadingMore. Requests run on Manager.singleThread, and the handler passes
 * results to updateViews. updateViews clears the rows only on a refresh, appends the page, and
 * enables or disables pull-up based on next_cursor. The two flags tell both the handler and
 * updateViews which pull indicator to finish. On any error, the list is replaced by the loading
 * layout showing a message, and tapping that layout reloads.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerix.act.MainAct;
import com.sellerix.act.ShopDetailAct2;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.ShopAdapter;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class Hot_Discount_Fragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {
	private LinearLayout layout_loading;// LOADING
	private TextView tv_loading_fail;// 加载失败
	private TextView tv_loading_info;// 加载程度
	private ProgressBar progressbar_loading;// 圆圈加载
	private TextView tv_first_fragment_more;// 更多
	private PullToRefreshView mPullToRefreshView;

	private ListView listView;
	private ShopAdapter adapter;

	private MyToast mToast;
	/**
	 * Screen width in pixels, read once in onCreate and sent with every shop-list request.
	 */
	private int width;

	private final int MSG_SERVICEDATA_OK = 2;
	private final int MSG_SERVICEDATA_ERROR = -2;
	private ShopList listInfo;
	/**
	 * Holds only the page just received; it is copied into myDatapList, which backs the adapter.
	 */
	private ArrayList<Shop> moreDataList = new ArrayList<Shop>();
	private ArrayList<Shop> myDatapList = new ArrayList<Shop>();

	/**
	 * These filters are fixed in this class and sent unchanged with every request.
	 */
	private int merchant_type = 0;// 商户类型
	private long chooseCategoryId = -1;// 商户分类ID
	private long chooseDistrictId = 0;// 商圈ID
	private int chooseOrderById = 1;// 排序方式
	private boolean isRefresh = false;// 刷新数据
	private boolean isLoadingMore = true;// 加载更多内容
	/**
	 * Pages start at 1, and every refresh resets the page to 1.
	 */
	private int currentPageIndex = 1;// 页码标识

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = new MyToast(getActivity());
		Display wm = getActivity().getWindowManager().getDefaultDisplay();
		width = wm.getWidth();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_page_list_fragment, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) view.findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) view.findViewById(R.id.loading_progress_loading);
		listView = (ListView) view.findViewById(R.id.searchPage_listview);
		mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.searchPage_pull_refresh_view);
		listView = (ListView) view.findViewById(R.id.searchPage_listview);

		adapter = new ShopAdapter(getActivity(), myDatapList, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		layout_loading.setVisibility(View.VISIBLE);
		layout_loading.setOnClickListener(this);

		mPullToRefreshView.setVisibility(View.VISIBLE);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		tv_first_fragment_more = (TextView) view.findViewById(R.id.tv_first_fragment_more);
		tv_first_fragment_more.setOnClickListener(this);

		// The first load starts as soon as the views exist, so page 1 is requested without user
		// action.
		refreshListView();
	}

	/** 获取商家列表 */
	private void serviceGetShopList() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The fields used here are read when the task runs on the worker thread, not when
				// it is queued; !isRefresh is false for a refresh and true for a pull-up.
				ShopList result = ShopApiService.getInstance().getShopList("", true, true, true, merchant_type, -1, chooseCategoryId,
						AreaHelper.getChooseCityId(), chooseDistrictId, chooseOrderById, currentPageIndex, !isRefresh, 10, width);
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

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				listInfo = (ShopList) msg.obj;
				updateViews();
				break;

			case MSG_SERVICEDATA_ERROR:
				// A failed load resets the page, so after a failure on page 3 the next pull-up
				// requests page 2.
				currentPageIndex = 1;
				if (isRefresh) {
					mPullToRefreshView.onHeaderRefreshComplete();
				}
				if (isLoadingMore) {
					mPullToRefreshView.onFooterRefreshComplete();
					isLoadingMore = false;
				}
				// The loading layout is shown in place of the list; tapping it triggers a full
				// refresh through onClick.
				layout_loading.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

	protected void updateViews() {
		// A response with a non-"0" error code shows the server's description in place of the
		// list.
		if (!listInfo.getError_code().equals("0")) {
			layout_loading.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
			progressbar_loading.setVisibility(View.GONE);
			tv_loading_info.setText(listInfo.getError_description());
			tv_loading_fail.setVisibility(View.VISIBLE);
		} else {
			tv_first_fragment_more.setVisibility(View.VISIBLE);

			layout_loading.setVisibility(View.GONE);
			mPullToRefreshView.setVisibility(View.VISIBLE);

			if (isRefresh) {
				mPullToRefreshView.onHeaderRefreshComplete();
				// Rows are cleared only on a refresh, so a refresh replaces the list while a
				// pull-up appends to it. For example, 10 rows become 20 after a pull-up and go
				// back to 10 after a refresh.
				myDatapList.clear();
				isRefresh = false;
			}

			if (isLoadingMore) {
				mPullToRefreshView.onFooterRefreshComplete();
				isLoadingMore = false;
			}

			// An empty page clears every row. Pull-up stops after the last page, so only a refresh
			// can bring one.
			if (listInfo.getShops().size() == 0) {
				mToast.showToast("暂无数据");
				myDatapList.clear();
				adapter.notifyDataSetChanged();
			}

			moreDataList.clear();
			moreDataList.addAll(listInfo.getShops());
			// A next_cursor of 0 marks the last page: the footer listener is removed, so pulling
			// up no longer calls onFooterRefresh until a later response has a non-zero cursor.
			if (listInfo.getNext_cursor() != 0) {// 下一个表示符
				mPullToRefreshView.setOnFooterRefreshListener(this);
			} else {
				mPullToRefreshView.setOnFooterRefreshListener(null);
			}
			myDatapList.addAll(moreDataList);

			MyUtil.setListViewHeightBasedOnChildren(listView);
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * listView的覆写单击监听事件 跳转到商户详情页
	 * 
	 * @param adapterView
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// 跳转到详情页
		Intent intent = new Intent(getActivity(), ShopDetailAct2.class);
		// The position indexes myDatapList directly, since that is the list the adapter was built
		// on.
		intent.putExtra("shop_id", myDatapList.get(position).getId());

		startActivity(intent);
	}

	/**
	 * 全部监听方法 更多 切换第二页
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			isRefresh = true;
			refreshListView();
			break;

		case R.id.tv_first_fragment_more:
			// Switches MainAct's static tab host to the tab at index 1.
			MainAct.tabHost.setCurrentTab(1);// 切換第二首頁
			break;
		}
	}

	// 刷新ListView
	public void refreshListView() {
		showLoadingView();
		currentPageIndex = 1;
		isRefresh = true;
		// Clearing isLoadingMore stops a refresh from finishing the footer indicator as well.
		isLoadingMore = false;
		serviceGetShopList();
	}

	private void showLoadingView() {
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
	}

	/**
	 * 下拉刷新监听事件
	 * 
	 * @param view
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshListView();
	}

	/**
	 * 上拉加载更多监听事件
	 * 
	 * @param view
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isLoadingMore = true;
		// The page is advanced before the request; if the request fails, the handler resets it to
		// 1.
		currentPageIndex++;
		serviceGetShopList();
	}

}
