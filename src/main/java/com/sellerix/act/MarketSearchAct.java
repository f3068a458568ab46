/*
 * Searches the chosen city's vouchers by keyword and shows them page by page in a pull-to-refresh
 * list. Submitting a keyword, pulling down, pulling up, tapping retry and returning from
 * VoucherBuyAct each set currentPageIndex and the isRefresh or isLoadingMore flag, then call
 * getServiceData. getServiceData fetches on Manager.singleThread and posts the result to handler.
 * The handler shows the retry screen, handles an empty page, or calls updateViews. The flags must
 * be set before getServiceData runs, because the handler and updateViews read them to choose
 * between replacing and appending, and then reset them.
 */
package com.sellerix.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.MarketVoucherAdapter;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class MarketSearchAct extends BaseAct implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener, AdapterView.OnItemClickListener, View.OnClickListener{
	
	
	private EditText edt_search ;
	private ListView listView ;
	
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout layout_loading;
	private TextView tv_loading_info ,tv_title;
	private ProgressBar progressbar_loading;
	
	/**
	 * Request code for opening VoucherBuyAct; onActivityResult reloads page 1 whenever it sees
	 * this code, whatever the result code is.
	 */
	private final int STARTACTIVITY_RESULT_CODE = 3 ;
	
	/**
	 * moreProductList holds only the latest page, while myProductList is the list handed to the
	 * adapter and is only ever cleared or appended to, never reassigned.
	 */
	private ArrayList<VoucherItemInfo> moreProductList = new ArrayList<VoucherItemInfo>();
	private ArrayList<VoucherItemInfo> myProductList = new ArrayList<VoucherItemInfo>();
	
	private MarketVoucherAdapter adapter;  
	
	private VoucherListInfo voucherInfo;
	/**
	 * Stays empty until a keyword is submitted, so the first load in initViews searches with no
	 * keyword; the handler also uses the empty value to pick its "no vouchers" toast.
	 */
	private String str_search = "";
	/**
	 * Never changed here, so every request sends district 0.
	 */
	private int chooseDistrictId = 0 ;

	/**
	 * Page number sent with each request, starting at 1; a footer pull increments it and an empty
	 * footer result steps it back.
	 */
	int currentPageIndex = 1;
	boolean isLoadingMore = false;
	boolean isRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_market_search);
		Manager.getInstance(this);
		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		tv_title = (TextView) findViewById(R.id.market_search_tv_title);
		findViewById(R.id.market_search_btn_back).setOnClickListener(this);
		
		edt_search = (EditText) findViewById(R.id.market_search_edt_search);
		edt_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is handled and consumed; the Enter release and other
				// keys return false.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// Checks run on trimmed text, so input of only spaces counts as empty and the
					// 50-character limit ignores surrounding spaces.
					if (edt_search.getText().toString().trim().equals("")) {
						mToast.showToast("请输入关键字");
					} else if (edt_search.getText().toString().trim().length() > 50) {
						mToast.showToast("最多可输入50字");
					} else {
						str_search = edt_search.getText().toString().trim();
						// The title shows at most six characters of the keyword: "abcdefgh"
						// becomes "搜索-abcdef...", while "abcdef" is shown whole.
						if(str_search.length() > 6){
							tv_title.setText("搜索-" + str_search.substring(0, 6) + "...");
						}else{
							tv_title.setText("搜索-" + str_search);
						}
						// A new search restarts at page 1 and sets isRefresh, so updateViews
						// clears the old results before adding the new ones.
						currentPageIndex = 1;
						isRefresh = true;
						getServiceData();
					}
					return true;
				} else {
					return false;
				}
			}
		});

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.market_search_pull_refresh_view);
		mPullToRefreshView.onFooterRefreshComplete();
		
		listView = (ListView) findViewById(R.id.market_search_listview);
		adapter = new MarketVoucherAdapter(this, myProductList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

		// The first load runs on page 1 with no keyword and isRefresh false; the list is still
		// empty, so appending is enough.
		getServiceData();
	}

	@Override
	protected void updateViews() {
		// Reached only from the handler when the response holds at least one voucher.
		mPullToRefreshView.setVisibility(View.VISIBLE);
		if(isRefresh){
			isRefresh = false;
			mPullToRefreshView.onHeaderRefreshComplete();
			myProductList.clear();
		}
		if(isLoadingMore){
			isLoadingMore = false;
			mPullToRefreshView.onFooterRefreshComplete();
		}
		moreProductList = voucherInfo.getVouchers();
		myProductList.addAll(moreProductList);
		adapter.notifyDataSetChanged();
		
		// Pull-up loading is wired only once the server reports a non-zero next_cursor; the header
		// listener is set after every non-empty page.
		if(voucherInfo.getNext_cursor()!= 0){
			mPullToRefreshView.setOnFooterRefreshListener(this);
		}
		
		mPullToRefreshView.setOnHeaderRefreshListener(this);
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				long city_id = AreaHelper.getChooseCityId();
				// All requests go through one shared thread, so they run one at a time in order.
				// The response travels to handler inside the message, so a later request cannot replace it.
				VoucherListInfo info = ShopApiService.getInstance().getMarketVoucherList(str_search, 0L, city_id, chooseDistrictId, 0, currentPageIndex, "", "");
				Message msg = new Message();
				// A null response from the service leaves what at -1, which leads to the retry
				// screen.
				msg.what = -1;
				if (info != null) {
					msg.what = 1;
					msg.obj = info;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				// The toast appears only while the network is connected; offline, only the retry
				// screen is shown.
				if (MyUtil.netIsConnect(MarketSearchAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				// 点击刷新数据
				layout_loading.setOnClickListener(MarketSearchAct.this);
				// The list is hidden, and the loading layout becomes a tap-to-retry screen with
				// its spinner hidden.
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;
			case 1:
				voucherInfo = (VoucherListInfo) msg.obj;
				layout_loading.setVisibility(View.GONE);

				// For an empty page, error code "0" means the search found nothing, so the list is
				// cleared and shown empty, except after a footer pull, which keeps the loaded
				// results. Any other code shows the server's description on the
				// retry screen.
				if (voucherInfo.getVouchers() == null || voucherInfo.getVouchers().size() == 0) {
					if (isRefresh) {
						isRefresh = false;
						mPullToRefreshView.onHeaderRefreshComplete();
					}
					if (voucherInfo.getError_code().equals("0")) {
						if (isLoadingMore) {
							isLoadingMore = false;
							// The footer pull had already advanced the page, so it is stepped
							// back: if page 3 comes back empty the index returns to 2, and the
							// next pull asks for 3 again.
							currentPageIndex--;
							mPullToRefreshView.onFooterRefreshComplete();
							break;
						}
						if(str_search.equals("")){
							mToast.showToast("暂无返券");
						}else{
							mToast.showToast("抱歉，没有找与“" + str_search + "”相关的返券");	
						}
						
						layout_loading.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
						// The header listener is attached so the user can pull to search again
						// even when nothing was found.
						mPullToRefreshView.setOnHeaderRefreshListener(MarketSearchAct.this);
						myProductList.clear();
						adapter.notifyDataSetChanged();
					} else {
						mToast.showToast(voucherInfo.getError_description());
						mPullToRefreshView.setVisibility(View.GONE);
						progressbar_loading.setVisibility(View.GONE);
						tv_loading_info.setText(voucherInfo.getError_description() + "，点击屏幕重新加载！");

						layout_loading.setVisibility(View.VISIBLE);
					}
				} else {
					updateViews();
				}

				break;
			}
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from VoucherBuyAct reloads page 1 behind the loading screen.
		if (requestCode == STARTACTIVITY_RESULT_CODE) {
			isRefresh = true;
			currentPageIndex = 1;
			showRefreshView();
		}
	}

	private void showRefreshView() {
		// Resets to page 1 with isRefresh set, hides the list behind the spinner, then fetches.
		currentPageIndex = 1;
		isRefresh = true;
		mPullToRefreshView.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
		progressbar_loading.setVisibility(View.VISIBLE);
		layout_loading.setVisibility(View.VISIBLE);

		getServiceData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout: {
			// The retry listener is removed before reloading; the handler attaches it again only
			// if the request fails.
			layout_loading.setOnClickListener(null);
			showRefreshView();
		}
			break;
		case R.id.market_search_btn_back:
			finish();
			break;
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
    public void onHeaderRefresh(PullToRefreshView view) {
		// A pull-down reloads page 1 and sets isRefresh, so the current results are replaced, not
		// extended.
		currentPageIndex = 1;
		isRefresh = true;
		getServiceData();
    }
 
	/**
	 * 上拉加载更多
	 */
	@Override
    public void onFooterRefresh(PullToRefreshView view) {
		// The page is advanced before the request; the handler undoes this if the page comes back
		// empty.
		currentPageIndex ++;
		isLoadingMore = true;
		getServiceData();
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		switch (adapterView.getId()) {
		case R.id.market_search_listview: {
			Intent intent = new Intent(this, VoucherBuyAct.class);
			// The position indexes myProductList directly, the same list the adapter shows.
			intent.putExtra("product_id", myProductList.get(position).getId());
			// Sends a value from 0 to 3; position 6 sends 2.
			intent.putExtra("position", position % 4);
			this.startActivityForResult(intent, STARTACTIVITY_RESULT_CODE);
		}
			break;
		}
	}
}
