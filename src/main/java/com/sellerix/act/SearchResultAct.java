/*
 * Shows a paged shop search in one of two modes chosen by the chooseServiceType extra: 0 lists
 * ordinary shops through ShopAdapter and ShopApiService.getShopList, while a positive value uses
 * SpecialShopAdapter and getShopCardList with the optional searchCategory. getServiceData runs the
 * request on Manager.singleThread, stores the answer in listInfo and posts a message to handler,
 * which calls updateViews to clear or append merchentItems and notify the adapter. A footer pull
 * advances currentPageIndex and fetches the next page, and a failed request turns the loading
 * panel into a tap-to-retry button. showPopupWindow is a separate helper that shows or hides a
 * PopupWindow.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.adapter.ShopAdapter;
import com.bratetra.sellerix.adapter.SpecialShopAdapter;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class SearchResultAct extends BaseAct implements View.OnClickListener,PullToRefreshView.OnFooterRefreshListener{
	//view
	PullToRefreshView mpPullToRefreshView ; 
	ListView listView ;
	LinearLayout layout_loading;
	ProgressBar progressbar_loading;
	ImageView  img_loading_fail;
	TextView   tv_loading_info;
	TextView   tv_searchText;
	//data
	String  str_searchText;
	/**
	 * Page number sent with each request, starting at 1; only onFooterRefresh raises it, so a
	 * retry resends the current page.
	 */
	int currentPageIndex = 1;
	/**
	 * Set by a footer pull and cleared by updateViews, which then appends instead of replacing.
	 */
	boolean isLoadingMore = false;
	/**
	 * Filled on the worker thread and read on the main thread by handler and updateViews; msg.obj
	 * is not read.
	 */
	ShopList listInfo;
	Object adapter;
	/**
	 * The adapter keeps this exact list, so it is only cleared and added to, never reassigned.
	 */
	ArrayList<Shop> merchentItems = new ArrayList<Shop>();
	ArrayList<Shop> moreItems =  new ArrayList<Shop>();
	/**
	 * -1 means no category; any value of 0 or more makes getServiceData send an empty search text.
	 */
	long   searchCategory = -1;
	int chooseServiceType = 0;//列表类型，数字默认为0：普通商家列表，非0：其他行业
    Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Null response or non-"0" error code: a toast only when the network is up, then the
			// list is hidden and the failure panel becomes clickable for a retry.
			case -1:
				if(MyUtil.netIsConnect(SearchResultAct.this)) 
					mToast.showToast("请求服务器失败...");
				layout_loading.setOnClickListener(SearchResultAct.this);
				mpPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				img_loading_fail.setVisibility(View.VISIBLE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE); 
				break;
			case 1:
				if(!listInfo.getError_code().equals("0")){
					mToast.showToast(listInfo.getError_description());
				}else{
					//更新显示内容
					updateViews();
				}
				break;
			default:
				break;
			}
		}
    };
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_result);  
		// Extras may be absent here, so each read below checks bundle for null, and a missing
		// searchText becomes an empty string.
		Bundle  bundle = getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey("chooseServiceType")){
				//列表分类选择
				chooseServiceType = bundle.getInt("chooseServiceType");
			}
		}
		
		if(bundle!=null && bundle.containsKey("searchCategory")){
			//标签选择
			searchCategory =  bundle.getLong("searchCategory");
		}
		Manager.getInstance(this);
		//默认搜索信息
		str_searchText =  bundle != null ? bundle.getString("searchText") : null;
		if(str_searchText == null) str_searchText = "";
		initViews();
	}


	@Override  
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		img_loading_fail = (ImageView) findViewById(R.id.loading_img_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_searchText = (TextView) findViewById(R.id.search_result_title_tv_text);
		int length = getResources().getInteger(R.integer.searchResult_length);
		tv_searchText.setText("搜索-"+ StringUtil.getLengthString(str_searchText,length));
		
		//返回
		findViewById(R.id.search_result_title_btn_back).setOnClickListener(this);
		mpPullToRefreshView = (PullToRefreshView) this.findViewById(R.id.search_result_pull_refresh_view);
		mpPullToRefreshView.onFooterRefreshComplete();
		listView = (ListView) this.findViewById(R.id.search_result_lv);
		// The adapter is picked once: type 0 gets ShopAdapter, any other value gets
		// SpecialShopAdapter, which also receives the type.
		if(chooseServiceType == 0){
			adapter  = new ShopAdapter(this, merchentItems, listView);
		}else{
			adapter  = new SpecialShopAdapter(this, merchentItems,chooseServiceType, listView);
		}
		listView.setAdapter((ListAdapter)adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
 				// Only ids above 0 open ShopDetailAct2, which gets both the shop id and the list
 				// type; otherwise a toast is shown.
 				if(merchentItems.get(position).getId()>0){
 					Intent it = new Intent(SearchResultAct.this,ShopDetailAct2.class);
 					it.putExtra("shop_id", merchentItems.get(position).getId()); 
 					it.putExtra("serviceType", chooseServiceType); 
 					startActivity(it);
 				}else{
 					mToast.showToast("暂无详情");
 				}
			}
		});
		//获取数据
		mpPullToRefreshView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	protected void updateViews() {
	    layout_loading.setVisibility(View.GONE);
		mpPullToRefreshView.setVisibility(View.VISIBLE);

		// Missing or empty page: a first load clears the list, a footer load keeps the shown items
		// and ends the spinner, and a toast follows in both cases.
		if (listInfo.getShops() == null || listInfo.getShops().size() == 0) {
			if (isLoadingMore) {
				mpPullToRefreshView.onFooterRefreshComplete();
				isLoadingMore = false;
			} else {
				merchentItems.clear();
			}
			if (listInfo.getError_code().equals("0")){
				mToast.showToast("暂无信息");
			}else{
				mToast.showToast(listInfo.getError_description());
			}
			layout_loading.setVisibility(View.GONE);
			((BaseAdapter)adapter).notifyDataSetChanged();
		} else {
			moreItems = listInfo.getShops();
                    if (listInfo.getNext_cursor() != 0) {
                    	mpPullToRefreshView.setOnFooterRefreshListener(this); 
                    } 
                    if (isLoadingMore) {
                    	mpPullToRefreshView.onFooterRefreshComplete();
                    	isLoadingMore = false;
                    } else {
                    	merchentItems.clear();
                    }
        			//footer
        			if (listInfo.getNext_cursor() != 0) {
        				mpPullToRefreshView.setOnFooterRefreshListener(this);
        			} else { 
        				mpPullToRefreshView.setOnFooterRefreshListener(null);
        			}
                    // After the clear above, a first load shows only this page, while a footer
                    // load adds items 11 to 20 after the first ten.
                    merchentItems.addAll(moreItems); 
                    ((BaseAdapter)adapter).notifyDataSetChanged();
        }
	}

	protected void getServiceData(){
		// With a category chosen, the text query is dropped on every fetch, footer loads included,
		// so searchCategory 5 sends an empty text with category 5.
		if(searchCategory>=0) str_searchText="";
		//service  
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Positive list type: the card list request gets the text, type, category, chosen
				// city id, page and a size of 10.
				if(chooseServiceType > 0){
					listInfo = ShopApiService.getInstance().getShopCardList(str_searchText, 
							chooseServiceType,searchCategory, AreaHelper.getChooseCityId(),
							0, currentPageIndex,true, 10);
				}else{
					
			        // Plain mode sends fixed filter values (distanceType 2, userType -1, cate_id
			        // 0) with the screen width in pixels and a page size of 10.
			        WindowManager wm = getWindowManager();
					int width = wm.getDefaultDisplay().getWidth();
					int distanceType = 2;
					long cate_id = 0;
					int userType = -1;
					listInfo = ShopApiService.getInstance().getShopList(str_searchText, false, false, false,
							distanceType, userType, cate_id, AreaHelper.getChooseCityId(), 0, 0, currentPageIndex, true, 10, width);  
				}
				
				// what stays -1 unless listInfo is non-null and reports error code "0".
				Message msg = new Message();
				msg.what = -1;
				if(listInfo!=null ){
					if(listInfo.getError_code().equals("0")){
						msg.what = 1;
						msg.obj  = listInfo;
					}
				}
				handler.sendMessage(msg); 
			}
		});	
	}

	// method to show the PopupWindow  
	public void showPopupWindow(View v,final PopupWindow popupWindow) {  
		// toggle: dismiss if already showing  
		if (popupWindow.isShowing()) {    
			// A popup that is already showing is dismissed, so repeated calls switch it on and
			// off.
			popupWindow.dismiss();
		} else {
			// Centers the popup in the window that holds v; update applies the focusable change
			// made just after.
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);  
			popupWindow.setFocusable(true);  
			popupWindow.update();  
			// Close the window when touched  
			popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {  
				@Override 
				public boolean onTouch(View v, MotionEvent event) {  
					// Any touch on the popup's content clears focus and dismisses it, and
					// returning true consumes the touch.
					popupWindow.setFocusable(false);//用于界面对话框外获取焦点
					popupWindow.dismiss();    
					return true;  
				}  
			});  
		}  
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_result_title_btn_back:
			finish();
			break;
		case R.id.loading_layout:
			// Removing the listener makes the panel take one tap per failure until handler's -1
			// branch attaches it again.
			layout_loading.setOnClickListener(null); 
			refreshListview();
			break;
		}
	}

		/**
		 * Shows the spinner and loading text over the hidden list, then requests the same page
		 * again.
		 */
		private void refreshListview() {
		mpPullToRefreshView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mToast.CancleToast();
	}

	/**
	 * Marks the coming result as an append and asks for the next page, for example 2 after 1.
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		isLoadingMore = true;  
		currentPageIndex++;
		getServiceData();
	}

}
