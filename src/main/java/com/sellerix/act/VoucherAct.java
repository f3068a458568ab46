/*
 * Shows the logged-in user's vouchers in a pull-to-refresh list. onCreate sends a logged-out user
 * to LoginAct first and continues in onActivityResult. initViews shows the loading panel and calls
 * getServiceData, which fetches on Manager.singleThread into the shared listInfo field and posts 1
 * or -1 to handler on the main thread. On success, updateViews copies listInfo's vouchers into
 * voucherList, the list MyAdapter renders. Coming back from VoucherListAct, tapping the retry
 * panel or pulling the header each fetch the list again.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnHeaderRefreshListener;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

public class VoucherAct extends BaseAct implements OnClickListener,
		OnHeaderRefreshListener {

	/**
	 * Request codes that let onActivityResult tell the login screen apart from the voucher detail
	 * list.
	 */
	private final int REQUEST_INTENT_TO_LOGIN = 1;
	private final int REQUEST_INTENT_TO_LIST = 2;
	/**
	 * Backing list for MyAdapter; it is changed only on the main thread, and the adapter must be
	 * notified after each change.
	 */
	private ArrayList<VoucherItemInfo> voucherList = new ArrayList<VoucherItemInfo>();
	private MyAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	/**
	 * Written by the worker thread in getServiceData and read by handler and updateViews after the
	 * message arrives.
	 */
	private VoucherListInfo listInfo;
	private LinearLayout layout_loading;
	private TextView tv_loading_info, tv_loading_fail;
	private ProgressBar progressbar_loading;

	/**
	 * Set by onHeaderRefresh so that a later successful load also closes the pull header.
	 */
	private boolean isRefresh = false;
	/**
	 * Defaults to true; when the intent sets it to false, the back button also opens MainAct at
	 * index 1 before closing.
	 */
	private boolean isFromWallet = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("isFromWallet"))
				isFromWallet = bundle.getBoolean("isFromWallet");
		}
		Manager.getInstance(this);
		// A logged-out user goes to LoginAct first, and the views are set up only after the login
		// result arrives in onActivityResult.
		if (!MyUtil.isLogined()) {
			Intent it = new Intent(this, LoginAct.class);
			startActivityForResult(it, REQUEST_INTENT_TO_LOGIN);
		} else {
			initViews();
		}
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.myvoucher_pull_refresh_view);
		listView = (ListView) findViewById(R.id.myvoucher_listview);
		mPullToRefreshView.onFooterRefreshComplete();
		findViewById(R.id.myvoucher_btn_back).setOnClickListener(this);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent it = new Intent(VoucherAct.this, VoucherListAct.class);
				it.putExtra("segment_id", voucherList.get(position).getSegment().getId());

				startActivityForResult(it, REQUEST_INTENT_TO_LIST);
			}
		});

		// The list stays hidden behind the loading panel until the first response arrives.
		mPullToRefreshView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	protected void updateViews() {
		// An empty list shows either a no-vouchers toast or the server's error text, yet the list
		// below is still shown and refilled.
		if (listInfo.getVouchers().size() == 0) {
			if (listInfo.getError_code().equals("0")) {
				mToast.showToast("暂无返券");
			} else {
				mToast.showToast(listInfo.getError_description());
			}
		}
		mPullToRefreshView.setVisibility(View.VISIBLE);

		// The trade-bill button and pull-to-refresh are wired only here, so neither responds
		// before the first successful load.
		findViewById(R.id.myvoucher_btn_tradebill).setOnClickListener(this);

		voucherList.clear();
		voucherList.addAll(listInfo.getVouchers());
		adapter.notifyDataSetChanged();

		mPullToRefreshView.setOnHeaderRefreshListener(this);
	}

	/**
	 * 服务器获取数据
	 */
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				listInfo = ApiService.getInstance().getVoucherList();
				Message msg = new Message();
				// -1 means the request returned nothing; 1 means listInfo holds a response whose
				// error code handler still checks.
				msg.what = -1;
				if (listInfo != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the voucher detail list reloads whatever its result. The login screen
		// must answer RESULT_FIRST_USER for this screen to continue; any other result closes it.
		if (requestCode == REQUEST_INTENT_TO_LIST) {
			showRefreshView();
		} else if (requestCode == REQUEST_INTENT_TO_LOGIN) {
			if (resultCode == RESULT_FIRST_USER) {
				initViews();
			} else {
				finish();
			}
		}
	}

	private void showRefreshView() {
		mPullToRefreshView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		voucherList.clear();
		getServiceData();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Success hides the loading panel and ends a pull refresh before the server's
				// error code is checked.
				layout_loading.setVisibility(View.GONE);
				if (isRefresh)
					mPullToRefreshView.onHeaderRefreshComplete();
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(listInfo.getError_description());
					MyUtil.dealRequestResult(VoucherAct.this, listInfo.getError_code());
				}
				break;

			case -1:
				// The failure toast appears only when a network is connected; either way the panel
				// becomes a tap-to-retry view.
				if (MyUtil.netIsConnect(VoucherAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				layout_loading.setOnClickListener(VoucherAct.this);
				mPullToRefreshView.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return voucherList.size();
		}

		@Override
		public Object getItem(int position) {
			return voucherList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a new row inflates the shared layout and stores its views in a
			// Holder tag, and a recycled row reuses that Holder.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(VoucherAct.this, R.layout.item_market_list, null);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.market_item_img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.market_item_tv_name);
				holder.tv_value = (TextView) convertView.findViewById(R.id.market_item_tv_value);
				holder.tv_date = (TextView) convertView.findViewById(R.id.market_item_tv_date);
				holder.tv_price = (TextView) convertView.findViewById(R.id.market_item_tv_price);
				holder.img_bg = (ImageView) convertView.findViewById(R.id.market_item_img_bg);
				holder.tv_sellerix = (TextView) convertView.findViewById(R.id.market_item_tv_selleRix);
				holder.tv_sell = (TextView) convertView.findViewById(R.id.market_item_tv_sell);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String time = voucherList.get(position).getEnd_time();
			// An empty end time hides the date; visibility is set in both branches because a
			// recycled row may carry the other state.
			if (time.equals("")) {
				holder.tv_date.setVisibility(View.GONE);
			} else {
				holder.tv_date.setVisibility(View.VISIBLE);
				holder.tv_date.setText("最近到期日：" + time);
			}
			holder.tv_name.setText(voucherList.get(position).getSegment().getName());

			// The count is divided by 100 in integer arithmetic, so 1999 shows as 19.
			int price = voucherList.get(position).getCount() / 100;
			holder.tv_value.setText(price + "");
			Category category = voucherList.get(position).getCategory();
			holder.img_icon.setBackgroundResource(MyUtil.getImageIconBackground(category.getLabel()));
			// The row background is chosen from the row position by MyUtil.
			holder.img_bg.setBackgroundResource(MyUtil.getRelativeLayoutBackground(position));

			// The row layout is shared with the market list; price, sellerix and sell fields are not
			// used for vouchers.
			holder.tv_price.setVisibility(View.GONE);
			holder.tv_sellerix.setVisibility(View.GONE);
			holder.tv_sell.setVisibility(View.GONE);
			return convertView;
		}

		/**
		 * 列表项视图缓存
		 */
		class Holder {
			ImageView img_icon;
			TextView tv_name;
			TextView tv_value;
			TextView tv_date;
			TextView tv_price;
			TextView tv_sellerix;
			TextView tv_sell;
			ImageView img_bg;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			// Removing the listener first stops repeated taps from starting parallel requests
			// until the next failure turns it back on.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.myvoucher_btn_back:
			if (!isFromWallet) {
				Intent it = new Intent(VoucherAct.this, MainAct.class);
				it.putExtra("showIndex", 1);
				startActivity(it);
				setResult(RESULT_OK);
			}
			finish();
			break;
		case R.id.myvoucher_btn_tradebill:
			Intent it = new Intent(VoucherAct.this, TradeBillAct.class);
			// The trade-bill screen is opened with serviceType 7.
			it.putExtra("serviceType", 7);
			startActivity(it);
			break;
		}

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Reuses the normal fetch; the flag makes handler close the header when the data arrives.
		isRefresh = true;
		getServiceData();
	}

}
