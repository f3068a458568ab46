/*
 * Loads a trade bill list from ApiService and shows it in a ListView, with a loading panel that
 * also works as a retry button. getServiceData runs the request through Manager.singleThread,
 * keeps the result in tradebillList, and sends handler message 1 for a response or -1 for null. On
 * error code "0", updateViews copies the bills behind MyAdapter; other codes show the error
 * description. Each row formats its amount by service type and signs it by label.
 */
package com.sellerix.act;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.TradeBillBean;
import com.bratetra.sellerix.bean.TradebillList;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

public class TradeBillAct extends BaseAct implements View.OnClickListener {
	private MyAdapter adapter;
	private LinearLayout layout_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;
	private ListView listView;
	int serviceType;
	TradebillList tradebillList;
	String segment_id = "";
	String shop_id = "";
	ArrayList<TradeBillBean> bills = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tradebill);
		Bundle bundle = getIntent().getExtras();
		// Each extra is optional. A missing segment_id or shop_id leaves that field an empty
		// string, and a present long id is sent as its decimal text, so 42 becomes "42".
		if (bundle != null && bundle.containsKey("serviceType")) {
			serviceType = bundle.getInt("serviceType");
		}

		if (bundle != null && bundle.containsKey("segment_id")) {
			segment_id = String.valueOf(bundle.getLong("segment_id"));
		}
		if (bundle != null && bundle.containsKey("shop_id")) {
			shop_id = String.valueOf(bundle.getLong("shop_id"));
		}

		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		listView = (ListView) findViewById(R.id.tradebill_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		findViewById(R.id.tradebill_btn_back).setOnClickListener(this);
		listView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();

	}

	@Override
	protected void updateViews() {
		// Clears first, so a repeated load replaces rows instead of duplicating them; it is only
		// reached once tradebillList is non-null and holds at least one bill.
		bills.clear();
		for (int i = 0; i < tradebillList.getBills().size(); i++) {
			bills.add((TradeBillBean) tradebillList.getBills().get(i));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// No views are touched here; the result is handed to handler, whose messages run
				// on the thread that created it.
				tradebillList = ApiService.getInstance().getTradeBill(serviceType, segment_id, shop_id, 0);
				
				Message msg = new Message();
				msg.what = -1;
				if (tradebillList != null) {
					// Drops any success message from an earlier request that is still queued.
					handler.removeMessages(1);
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it uses that
	 * thread's looper and may update views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Null response: hides the spinner, shows the failure text and makes the loading panel
			// clickable for a retry. The toast appears only when MyUtil reports a connection, so
			// an offline device shows just the panel.
			case -1:
				progressbar_loading.setVisibility(View.GONE);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(TradeBillAct.this);
				listView.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);

				if (MyUtil.netIsConnect(getApplicationContext())) {
					mToast.showToast("请求服务器失败...");
				}
				break;

			case 1:
				listView.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.GONE);
				// An empty or null bill list only shows the 暂无信息 toast and leaves the list empty;
				// other error codes show the description and pass the code to
				// MyUtil.dealRequestResult.
				if (tradebillList.getError_code().equals("0")) {
					if (tradebillList.getBills() == null || tradebillList.getBills().size() == 0){
						mToast.showToast("暂无信息");
						layout_loading.setVisibility(View.GONE);
					}else{
						updateViews();
					}
				} else {
					mToast.showToast(tradebillList.getError_description());
					layout_loading.setVisibility(View.GONE);
					MyUtil.dealRequestResult(TradeBillAct.this, tradebillList
							.getError_code());
				}
				break;

			}
		};
	};

	/**
	 * Retry path for a tap on the loading panel: restores the spinner and the loading text, then
	 * sends the same request again.
	 */
	private void showRefreshView() {
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			showRefreshView();
			break;
		case R.id.tradebill_btn_back:
			finish();
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return bills.size();
		}

		@Override
		public Object getItem(int position) {
			return bills.get(position);
		}

		@Override
		public long getItemId(int position) {

			return bills.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Inflates the row and caches its four text views only for a fresh row; recycled rows
			// reuse the Holder stored in the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(TradeBillAct.this,
						R.layout.item_tradebill_listitem, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tradebill_item_tv_name);
				holder.tv_extra = (TextView) convertView
						.findViewById(R.id.tradebill_item_tv_extra);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tradebill_item_tv_date);
				holder.tv_use = (TextView) convertView
						.findViewById(R.id.tradebill_item_tv_use);

				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();

			// With a shop name, the name goes on top and the description below; without one, the
			// description takes the name line and the extra line is hidden.
			if (bills.get(position).getShop_name() != null
					&& !bills.get(position).getShop_name().equals("")) {
				holder.tv_name.setText(bills.get(position).getShop_name());
				String data = bills.get(position).getDescription();
				holder.tv_extra.setText(data);
				holder.tv_name.setVisibility(View.VISIBLE);
				holder.tv_extra.setVisibility(View.VISIBLE);
			} else {
				holder.tv_name.setText(bills.get(position).getDescription());
				holder.tv_extra.setVisibility(View.GONE);
			}

			holder.tv_date.setText(bills.get(position).getCreate_time());

			String str_service = "";

			// Service types other than 2, 3, 4, 5 and 7 leave the amount text empty. Types 5 and 7
			// treat count as hundredths, so a count of 1250 gives "12.5元储值卡" for type 5 and
			// "12.5元" for type 7. Type 3 truncates the count to an int.
			switch (bills.get(position).getServie_type()) {
			case 2:
				str_service = bills.get(position).getCount() + "积分";
				break;
			case 3:
				str_service = (int) bills.get(position).getCount() + "张代金券";
				break;
			case 4:
				str_service = bills.get(position).getCount() + "汇币";
				break;
			case 5:
				str_service = bills.get(position).getCount() / 100.0 + "元储值卡";
				break;
			case 7:
				str_service = bills.get(position).getCount() / 100.0 + "元";
				break;
			}

			// recycled rows may have hidden the amount before
			holder.tv_use.setVisibility(View.VISIBLE);
			// Label 0 shows the amount with a minus sign in orange and hides it when the count is
			// 0.0; any other label shows it with a plus sign in green.
			if (bills.get(position).getLabel() == 0) {
				holder.tv_use.setText("-" + str_service);// 支出
				holder.tv_use.setTextColor(Color.parseColor("#f5b354"));
				if (bills.get(position).getCount() == 0.0) {
					holder.tv_use.setVisibility(View.GONE);
				}
			} else {
				holder.tv_use.setText("+" + str_service);
				holder.tv_use.setTextColor(Color.parseColor("#68a836"));
			}
			return convertView;
		}

		class Holder {
			TextView tv_name;
			TextView tv_extra;
			TextView tv_date;
			TextView tv_use;
		}
	}
}
