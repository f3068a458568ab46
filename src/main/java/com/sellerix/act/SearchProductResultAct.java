/*
 * Shows a paged product search: the search text from the launching intent is sent with the chosen
 * city id to ProductApiService on Manager.singleThread, and the answer comes back to the main
 * thread through handler. Control runs getServiceData, then the background request, then handler,
 * then updateViews, which refills merchentItems, the list ProductAdapter was built on, and
 * notifies the adapter. The shared fields listInfo, currentPageIndex and isLoadingMore tie these
 * steps together: a footer pull sets isLoadingMore and advances the page, so the next result is
 * appended instead of replacing the list. A failed request turns the loading panel into a
 * tap-to-retry button.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.adapter.ProductAdapter;
import com.bratetra.sellerix.bean.Product;
import com.bratetra.sellerix.bean.ProductList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ProductApiService;

import java.util.ArrayList;

public class SearchProductResultAct extends BaseAct implements View.OnClickListener,PullToRefreshView.OnFooterRefreshListener{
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
	 * Page number sent with each request, starting at 1; only onFooterRefresh advances it, so a
	 * retry after a failure resends the same page.
	 */
	int currentPageIndex = 1;
	/**
	 * True between a footer pull and its result; tells updateViews to keep the shown items and
	 * stop the footer spinner instead of clearing the list first.
	 */
	boolean isLoadingMore = false;
	/**
	 * Written by the worker thread in getServiceData and read on the main thread by handler and
	 * updateViews, which use this field rather than msg.obj.
	 */
	ProductList listInfo;
	Object adapter;
	/**
	 * Backing list handed to ProductAdapter; it is cleared and refilled in place, never
	 * reassigned, so the adapter keeps showing it.
	 */
	ArrayList<Product> merchentItems = new ArrayList<Product>();
	ArrayList<Product> moreItems =  new ArrayList<Product>();
    Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent when the response is null or its error code is not "0": a toast only if the
			// network is up, then the list is hidden and the failure panel is shown and made
			// clickable so onClick can retry.
			case -1:
				if(MyUtil.netIsConnect(SearchProductResultAct.this)) 
					mToast.showToast("请求服务器失败...");
				layout_loading.setOnClickListener(SearchProductResultAct.this);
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
		setContentView(R.layout.act_product_search_result);  
		Manager.getInstance(this);
		//默认搜索信息
		str_searchText =  this.getIntent().getExtras().getString("searchText");
		if(str_searchText == null) str_searchText = "";
		initViews();
	}


	@Override  
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		img_loading_fail = (ImageView) findViewById(R.id.loading_img_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_searchText = (TextView) findViewById(R.id.search_product_result_tv_text);
		// The title text is cut by StringUtil.getLengthString to the length held in
		// R.integer.searchResult_length.
		int length = getResources().getInteger(R.integer.searchResult_length);
		tv_searchText.setText("搜索-"+ StringUtil.getLengthString(str_searchText,length));
		
		//返回
		findViewById(R.id.search_product_result_btn_back).setOnClickListener(this);
		mpPullToRefreshView = (PullToRefreshView) this.findViewById(R.id.search_result_pull_refresh_view);
		mpPullToRefreshView.onFooterRefreshComplete();
		listView = (ListView) this.findViewById(R.id.search_product_result_lv);
		adapter  = new ProductAdapter(this, merchentItems,listView);
		listView.setAdapter((ListAdapter)adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
 				// position indexes merchentItems directly, so that list must match what the
 				// adapter shows; only ids above 0 open the detail page, while an id of 0 just
 				// shows a toast.
 				long product_id = merchentItems.get(position).getId();
 				if(product_id >0){
 					Intent it = new Intent(SearchProductResultAct.this,Web_CommonAct.class);
 					it.putExtra("title", "商品详情");
 					it.putExtra("product_id", product_id);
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

		// Missing or empty page: a first load clears the list, while a footer load keeps what is
		// already shown and only ends the spinner.
		if (listInfo.getProducts() == null || listInfo.getProducts().size() == 0) {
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
			moreItems = listInfo.getProducts();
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
                    // Runs after the clear above, so a first load replaces the list with this
                    // page, while a footer load puts the second page's ten items after the first
                    // ten.
                    merchentItems.addAll(moreItems); 
                    ((BaseAdapter)adapter).notifyDataSetChanged();
        }
	}

	protected void getServiceData(){
		//service  
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
		        // The display width in pixels is read here and sent with the request, along with a
		        // page size of 10.
		        WindowManager wm = getWindowManager();
				int width = wm.getDefaultDisplay().getWidth();
				listInfo = ProductApiService.getInstance().getProductList(str_searchText,
						AreaHelper.getChooseCityId(), currentPageIndex, true, 10, width);  
				
				// what stays -1 unless listInfo is non-null and its error code is "0".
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


	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_product_result_btn_back:
			finish();
			break;
		case R.id.loading_layout:
			// Dropping the listener first lets the panel take one tap per failure; the -1 branch
			// of handler attaches it again.
			layout_loading.setOnClickListener(null); 
			refreshListview();
			break;
		}
	}

		private void refreshListview() {
		mpPullToRefreshView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		img_loading_fail.setVisibility(View.GONE);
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
	 * Each pull asks for the next page, for example 1 to 2, and updateViews appends it because
	 * isLoadingMore is now true.
	 */
	public void onFooterRefresh(PullToRefreshView view) {
		isLoadingMore = true;  
		currentPageIndex++;
		getServiceData();
	}

}
