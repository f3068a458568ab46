/*
 * Shows a paged list of shops in a pull-to-refresh list. Each load runs ShopApiService.getShopList
 * on a background executor with the current filter fields and page index. The result is posted to
 * a Handler, which calls updateViews on the main thread. A refresh restarts at page 1 and replaces
 * the rows once its data arrives, while a pull-up asks for the next page and appends it. The
 * isRefresh and isLoadingMore flags carry the kind of pending load from the request to
 * updateViews, which closes the matching header or footer animation.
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

public class Recommend_shop_fragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,PullToRefreshView.OnFooterRefreshListener,
                                                                                        PullToRefreshView.OnHeaderRefreshListener{

	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;
	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	private MyToast mToast;
	private int width;
	/**
	 * Values of Message.what sent from the worker to the handler; a null service result maps to
	 * the error code.
	 */
	private final int MSG_SERVICEDATA_OK = 2;
	private final int MSG_SERVICEDATA_ERROR = -2;
	/**
	 * Holds only the most recently received page before it is appended to myDatapList.
	 */
	private ArrayList<Shop> moreDataList = new ArrayList<Shop>();
	/**
	 * The list the adapter was built on, so changes here show after notifyDataSetChanged; it
	 * accumulates every page loaded since the last refresh.
	 */
	private ArrayList<Shop> myDatapList = new ArrayList<Shop>();
	private ShopAdapter adapter;
	private LinearLayout layout_loading;
	private ShopList listInfo;

	/**
	 * Filter and sort values passed unchanged into each request; nothing in this class changes
	 * them.
	 */
	private int merchant_type = -1;// 商家类型
	private long chooseCategoryId = -1;// 类别id
	private long chooseDistrictId = 0;// 选取的地区id
	private int chooseOrderById = 1;// 排序方式
	private boolean isRefresh= false;//刷新标识
    private boolean isLoadingMore = true; //加载更多;
	/**
	 * Page asked for by the next request: refreshes and failed requests set it back to 1, and each
	 * pull-up adds 1.
	 */
	private int currentPageIndex = 1;// 当前显示页数位置
	
	private TextView tv_first_fragment_more;
	
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  	mToast = new MyToast(getActivity());
	  	Display wm = getActivity().getWindowManager().getDefaultDisplay();
	  	// Read here because it is sent as the last request argument, and onCreateView, which
	  	// starts the first request, runs after onCreate.
	  	width = wm.getWidth();
	}

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   Bundle savedInstanceState) {
	  View view = inflater.inflate(R.layout.home_page_list_fragment, null);
	  initView(view);
	  return view;
	 }
	 
	 private void initView(View view){
			layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
		  tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
		  tv_loading_info = (TextView) view.findViewById(R.id.loading_tv_info);
		  progressbar_loading = (ProgressBar) view.findViewById(R.id.loading_progress_loading);
		  listView = (ListView) view.findViewById(R.id.searchPage_listview);
		  mPullToRefreshView = (PullToRefreshView)view.findViewById(R.id.searchPage_pull_refresh_view);
		  listView = (ListView) view.findViewById(R.id.searchPage_listview);
		  adapter =  new ShopAdapter(getActivity(), myDatapList,listView);
		  listView.setAdapter(adapter);
		  listView.setOnItemClickListener(this);
		  
		  layout_loading.setVisibility(View.VISIBLE);
		  layout_loading.setOnClickListener(this);
		  mPullToRefreshView.setVisibility(View.VISIBLE);
		  mPullToRefreshView.setOnHeaderRefreshListener(this);
		  mPullToRefreshView.setOnFooterRefreshListener(this);
		  
		  
		  tv_first_fragment_more = (TextView) view.findViewById(R.id.tv_first_fragment_more);
		  tv_first_fragment_more.setOnClickListener(this);
		  // Starts loading page 1 as soon as the view exists; it must follow the lookups above
		  // because showLoadingView and the handler use those views.
		  refreshListView();
	 }
	 
	 
	/**
	 * 获取商家列表线程
	 */

	private void serviceGetShopList() {
		Runnable runnable= new Runnable() {
			public void run()
			{
				// Runs off the main thread; the result travels in the message, and the handler
				// stores it in listInfo for updateViews. On refresh isRefresh is true, so false is
				// passed for the flag after the page index.
				ShopList result = ShopApiService.getInstance().getShopList("", false, false,
						false,merchant_type, -1, chooseCategoryId, AreaHelper.getChooseCityId(),chooseDistrictId,
						chooseOrderById,currentPageIndex,!isRefresh,10,width);
				Message msg = new Message();
				// Defaults to the error code so that only a non-null result is reported as
				// success.
				msg.what = MSG_SERVICEDATA_ERROR;
				if(result != null) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		};
		Manager.singleThread.execute(runnable);
	}
	
	/**
	 * Created without a Looper, so it delivers on the thread that builds the fragment, which lets
	 * handleMessage touch views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				listInfo = (ShopList) msg.obj;
				updateViews();
				break;
				
			case MSG_SERVICEDATA_ERROR:
				// Any failed request drops back to page 1 and swaps the list for the retry view,
				// whose tap reloads through onClick.
				currentPageIndex = 1;
				// Only a pending pull-up needs its footer animation closed here.
				if(isLoadingMore){
					mPullToRefreshView.onFooterRefreshComplete();
					isLoadingMore = false;
				}
				layout_loading.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		};
	};
	
	protected void updateViews(){
		//服务器返回错误
		if(!listInfo.getError_code().equals("0")){
			layout_loading.setVisibility(View.VISIBLE);
			mPullToRefreshView.setVisibility(View.GONE);
			progressbar_loading.setVisibility(View.GONE);
			tv_loading_info.setText(listInfo.getError_description());
			tv_loading_fail.setVisibility(View.VISIBLE);
			
		}else{
			tv_first_fragment_more.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.GONE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
			// A refresh drops the old rows just before page 1 is appended below, while a pull-up
			// skips this and appends.
			if(isRefresh){
				mPullToRefreshView.onHeaderRefreshComplete();
				myDatapList.clear();
				isRefresh= false;
			}
		    if(isLoadingMore){
		    	mPullToRefreshView.onFooterRefreshComplete();
		    	isLoadingMore = false;
		    }
			// An empty page clears every row shown. Pull-up stops after the last page, so only a
			// refresh can bring one.
			if(listInfo.getShops().size() == 0){
				mToast.showToast("暂无数据");
				myDatapList.clear();
				adapter.notifyDataSetChanged();
			} 
			moreDataList.clear();
			moreDataList.addAll(listInfo.getShops());
			// A next_cursor of 0 marks the last page, and removing the footer listener stops
			// onFooterRefresh from firing; a nonzero cursor attaches it again. For example, page 1
			// with 10 shops and a nonzero cursor shows 10 rows, and a pull-up appends page 2 for
			// 20.
			if(listInfo.getNext_cursor() != 0){
				mPullToRefreshView.setOnFooterRefreshListener(this);
			}else{
				mPullToRefreshView.setOnFooterRefreshListener(null);
			}
			myDatapList.addAll(moreDataList);
			MyUtil.setListViewHeightBasedOnChildren(listView);
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes myDatapList directly, the list the adapter shows.
		Shop shop = myDatapList.get(position);
		Intent intent = new Intent(getActivity(), ShopDetailAct2.class);
		intent.putExtra("shop_id", shop.getId());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			isRefresh = true;
			refreshListView();
			break;
			
	     case R.id.tv_first_fragment_more:
	    	 // Switches the main activity's static tabHost to tab index 1.
	    	 MainAct.tabHost.setCurrentTab(1);
            break;

		default:
			break;
		}
	}
	/**
	 * 重新刷新ListView
	 *
	 */
	public void refreshListView(){
		// State is reset before the request starts because the worker reads currentPageIndex and
		// isRefresh when it runs; clearing isLoadingMore keeps updateViews from closing the footer
		// on a reload.
		showLoadingView();
		currentPageIndex = 1;
		isRefresh = true ;
		isLoadingMore = false;
		serviceGetShopList();
	}

	private void showLoadingView(){
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
	}


	 /**
		 * 刷新
		 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The header animation is closed in updateViews once page 1 arrives.
		refreshListView();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Set before the request so that updateViews or the error path closes the footer; with
		// page 3 shown, page 4 is requested.
		isLoadingMore = true;
		currentPageIndex +=1;
		serviceGetShopList();
	}
	
}
