/*
 * Shows the signed-in user's coupons as a paged list and supports pull-down to reload and pull-up
 * to load the next page. getServiceData fetches the page in current_page on Manager.singleThread
 * and posts what=1 for a non-null result or -1 for null to handler. On the main thread, handler
 * then shows a tap-to-retry area or hands the page to updateViews. The flags isRefresh and
 * isLoadingmore, together with current_page, record which gesture started the request, so the
 * response either replaces or extends mydataList and closes the matching refresh indicator. If no
 * one is logged in, LoginAct opens first, and loading starts on return only if login succeeded.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CashcouponsItemInfo;
import com.bratetra.sellerix.bean.CashcouponslistInfo;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

public class CashCouponsAct extends BaseAct implements View.OnClickListener, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * 容器区域
	 */
	private PullToRefreshView mPullToRefreshView;
	/**
	 * 列表
	 */
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * 提示加载和重新加载区域
	 */
	private LinearLayout layout_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;
	/**
	 * 向service请求返回结果
	 */
	private CashcouponslistInfo listInfo;
	/**
	 * Holds the page list from the most recent response, while mydataList collects every page
	 * shown so far in arrival order and backs the adapter.
	 */
	private ArrayList<CashcouponsItemInfo> moredataList;
	private ArrayList<CashcouponsItemInfo> mydataList=new ArrayList<CashcouponsItemInfo>();
	/**
	 * These flags are set by the gesture callbacks and reset when the response is handled; with
	 * neither set, the response is simply appended, as on the first load.
	 */
	private boolean isRefresh=false;
	private boolean isLoadingmore=false;
	/**
	 * The page index starts at 1. Header refresh and retry reset it to 1, and footer refresh
	 * raises it before the request and lowers it again if that page comes back empty.
	 */
	private int current_page=1;
	
	

	/**
	 * This Handler is created while the activity is constructed, so it runs on the main thread and
	 * may touch views that the worker thread must not.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// -1 means the service returned null. The toast appears only while the network is
			// connected, and the loading area becomes clickable so a tap reaches onClick and
			// retries.
			case -1:// 请求服务网络错误
				if (MyUtil.netIsConnect(CashCouponsAct.this))
					mToast.showToast("请求服务器失败...");
				layout_loading.setOnClickListener(CashCouponsAct.this);
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case 1:// 请求服务成功
				layout_loading.setVisibility(View.GONE);
				// For an empty or missing page, for example a pull-up from page 2 to 3 that finds
				// nothing, current_page drops back to 2 so the next pull asks for page 3 again.
				if(listInfo.getCashcoupons()==null||listInfo.getCashcoupons().size()==0){
					if (isRefresh) {//如果是加载更多或者是下拉刷新要用到这两句
						isRefresh = false;
						mydataList.clear();
						adapter.notifyDataSetChanged();
						mPullToRefreshView.onHeaderRefreshComplete();
						mPullToRefreshView.setOnHeaderRefreshListener(CashCouponsAct.this);
					}
					if (isLoadingmore) {
						isLoadingmore = false;
						current_page--;
						mPullToRefreshView.onFooterRefreshComplete();
					}
					// Error code "0" means the request succeeded with no items. Any other code is
					// passed to MyUtil.dealRequestResult, and its description is shown.
					if(!listInfo.getError_code().equals("0")){
						MyUtil.dealRequestResult(CashCouponsAct.this, listInfo.getError_code());
						mToast.showToast(listInfo.getError_description());
					}else{
						mToast.showToast("暂无信息");
					}
				}
				else{
					updateViews();
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cashcoupons);
		Manager.getInstance(this);
		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout)findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView)findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView)findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar)findViewById(R.id.loading_progress_loading);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.cashcoupons_pull_refresh_view);
		// 让第一次加载更多在滑动才加载更多数据
		mPullToRefreshView.onFooterRefreshComplete();
		findViewById(R.id.cashcoupons_btn_back).setOnClickListener(this);
		findViewById(R.id.cashcoupons_btn_tradebill).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.cashcoupons_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent(CashCouponsAct.this,CashCouponsDetailAct.class);
				// The position indexes mydataList directly because the adapter's count is exactly
				// its size.
				intent.putExtra("cashcoupons_id", mydataList.get(position).getId());
				startActivity(intent);
			}
		});
		mPullToRefreshView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		// Request code 2 is matched in onActivityResult, which loads data only if the login took
		// effect.
		if(!MyUtil.isLogined())
			startActivityForResult(new Intent(this, LoginAct.class), 2);
		else{
			getServiceData();
		}
	}
	
	@Override
	protected void updateViews() {
		mPullToRefreshView.setVisibility(View.VISIBLE);
		// On a header refresh the old rows are cleared only now, after the new page has arrived,
		// so they stay visible while it loads.
		if (isRefresh) {//如果是加载更多或者是下拉刷新要用到这两句
			mydataList.clear();
			mPullToRefreshView.onHeaderRefreshComplete();
			isRefresh = false;
		}
		if (isLoadingmore) {//如果是加载更多或者是下拉刷新要用到这两句
			isLoadingmore = false;
			mPullToRefreshView.onFooterRefreshComplete();
		}
		moredataList = listInfo.getCashcoupons();
		mydataList.addAll(moredataList);
		adapter.notifyDataSetChanged();
		// Pull-up stays enabled only while the server reports a further page. Removing the
		// listener stops requests past the last page.
		if(listInfo.getNext_course())
			mPullToRefreshView.setOnFooterRefreshListener(this);
		else
			mPullToRefreshView.setOnFooterRefreshListener(null);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
					// listInfo is assigned on the worker thread before the message is sent, so
					// handler reads the new value when it processes the message.
					listInfo = ApiService.getInstance().getCashcouponsList(current_page);
					Message msg = new Message();
					msg.what = -1;
					if(listInfo != null)
						msg.what = 1;
					handler.sendMessage(msg);
			}
		});
	}
	
	private void showRefreshView() {
		// The retry path starts again from page 1 with the loading area shown. No flag is set, so
		// the response is appended to the list just cleared.
		current_page = 1;
		mPullToRefreshView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		mydataList.clear();
		if(moredataList!=null)
			moredataList.clear();
		getServiceData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 2:
			if(MyUtil.isLogined()){
				getServiceData();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			// The listener is removed before retrying so repeated taps cannot start several
			// requests; handler attaches it again on the next failure.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.cashcoupons_btn_back:
			finish();
			break;
		case R.id.cashcoupons_btn_tradebill://交易账单
			Intent it =new Intent(this, TradeBillAct.class);
			it.putExtra("serviceType", 3);
			startActivity(it);
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		current_page ++;
		isLoadingmore = true;
		getServiceData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		current_page = 1;
		isRefresh = true;
		getServiceData();
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mydataList.size();// 返回服务器请求的个数
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Each row's views are looked up once and cached in a Holder tag, and recycled rows
			// reuse them.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(CashCouponsAct.this, R.layout.item_cashcoupons_listitem, null);
				holder.img_value = (ImageView)convertView.findViewById(R.id.cashsoupons_item_img_value);
				holder.tv_name = (TextView)convertView.findViewById(R.id.cashsoupons_item_tv_name);
				holder.tv_num = (TextView)convertView.findViewById(R.id.cashsoupons_item_tv_num);
				convertView.setTag(holder);
			}  else {
				holder = (Holder) convertView.getTag();
			}
			// Only values 100, 50, 20 and 10 set an image; any other value leaves the background
			// as it was inflated or last set on a recycled row.
			if(mydataList.get(position).getValue()==100)
				holder.img_value.setBackgroundResource(R.drawable.cash_coupons_vaule100);
			else if(mydataList.get(position).getValue()==50)
				holder.img_value.setBackgroundResource(R.drawable.cash_coupons_vaule50);
			else if(mydataList.get(position).getValue()==20)
				holder.img_value.setBackgroundResource(R.drawable.cash_coupons_vaule20);
			else if(mydataList.get(position).getValue()==10)
				holder.img_value.setBackgroundResource(R.drawable.cash_coupons_vaule10);
			holder.tv_name.setText(mydataList.get(position).getSegment().getName()); 
			holder.tv_num.setText(mydataList.get(position).getCount()+"张"); 
			return convertView;
		}

		class Holder {
			ImageView img_value;
			TextView tv_name;
			TextView tv_num;
		}

	}
	
}
