/*
 * Shows the signed-in user's vouchers, split into a main list of unexpired ones and a footer list
 * of expired ones. onCreate either sends the user to login or calls initViews, which builds both
 * lists and starts getServiceData. That fetch runs on Manager.singleThread, stores its reply in
 * the shared listInfo field and posts a message to handler on the main thread. handler then either
 * calls updateViews or turns the loading panel into a tap-to-retry state. Returning from the
 * detail or get-voucher screens, or tapping the failed panel, reloads through showRefreshView.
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
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

public class VoucherAct1 extends BaseAct implements View.OnClickListener
{

	private LinearLayout layout_loading;
	private TextView tv_loading_info, tv_loading_fail;
	private ProgressBar progressbar_loading;

	/**
	 * Request codes are told apart in onActivityResult; REQUEST_INTENT_TO_LIST is shared by the
	 * detail and get-voucher screens, so returning from either reloads the list.
	 */
	private final int REQUEST_INTENT_TO_LOGIN = 1;
	private final int REQUEST_INTENT_TO_LIST = 2;

	/**
	 * Both lists are refilled in place by updateViews and are held by reference by the two
	 * adapters, so they must be cleared and refilled, never replaced.
	 */
	private ArrayList<VoucherItemInfo> voucherList = new ArrayList<VoucherItemInfo>();
	private ArrayList<VoucherItemInfo> voucherExpireList = new ArrayList<VoucherItemInfo>();
	private ListView listView;
	private ListView footerListView;
	View footer;
	private MyAdapter adapter;
	private MyAdapter footerAdapter;
	/**
	 * Stays true when the launching intent has no isFromWallet extra; false makes the back button
	 * also open MainAct.
	 */
	private boolean isFromWallet = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher1);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("isFromWallet"))
			isFromWallet = bundle.getBoolean("isFromWallet");
		Manager.getInstance(this);
		// Views are not built until login succeeds: onActivityResult calls initViews on result
		// code 1 and finishes otherwise.
		if (!MyUtil.isLogined())
		{
			startActivityForResult(new Intent(this, LoginAct.class), REQUEST_INTENT_TO_LOGIN);

		} else
		{
			initViews();
		}

	}

	@Override
	protected void initViews()
	{

		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		findViewById(R.id.myvoucher_btn_back).setOnClickListener(this);
		findViewById(R.id.myvoucher_btn_get).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.myvoucher_listview);

		// Expired vouchers sit in a nested ListView inside the main list's footer; the footer
		// starts hidden and is shown only when updateViews finds expired items.
		footer = View.inflate(VoucherAct1.this, R.layout.voucher_list_footer, null);
		footerListView = (ListView) footer.findViewById(R.id.myvoucher_unvalid__listview);

		footerAdapter = new MyAdapter(2, voucherExpireList);
		footerListView.setAdapter(footerAdapter);
		// Passing false makes the footer unselectable, so item clicks come only from main rows and
		// position indexes voucherList directly.
		listView.addFooterView(footer, null, false);
		adapter = new MyAdapter(1, voucherList);
		listView.setAdapter(adapter);
		footer.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				Intent intent = new Intent(VoucherAct1.this, VoucherDetailAct.class);
				intent.putExtra("voucher_id", String.valueOf(voucherList.get(position).getId()));
				startActivityForResult(intent, REQUEST_INTENT_TO_LIST);
			}
		});
		listView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		// The loading panel covers the hidden list until handler reacts to the fetch.
		getServiceData();

	}

	@Override
	protected void updateViews()
	{
		// An empty reply still falls through to clear both lists and hide the footer; the toast
		// only explains why nothing shows.
		if (listInfo.getVouchers().size() == 0)
		{
			if (listInfo.getError_code().equals("0"))
				mToast.showToast("暂无代金券");
			else
				mToast.showToast(listInfo.getError_description()); // 错误描述
		}
		listView.setVisibility(View.VISIBLE);
		// The trade-bill button gets its listener only after a successful load.
		findViewById(R.id.myvoucher_btn_tradebill).setOnClickListener(this);
		voucherExpireList.clear();
		voucherList.clear();
		// Each voucher goes into exactly one of the two lists, chosen by its expired flag.
		for (VoucherItemInfo item : listInfo.getVouchers())
		{
			if (item.isIs_expired())
				voucherExpireList.add(item);
			else voucherList.add(item);
		}
		if (voucherExpireList.size() > 0)
		{
			footer.setVisibility(View.VISIBLE);
			footerAdapter.notifyDataSetChanged();

		} else footer.setVisibility(View.GONE);

		adapter.notifyDataSetChanged();
		// Height of the nested list is recomputed after the data change so all expired rows show
		// inside the outer list.
		MyUtil.setListViewHeightBasedOnChildren(footerListView);
	}

	/**
	 * Written by the worker thread in getServiceData and read on the main thread by handler and
	 * updateViews after the message arrives.
	 */
	private VoucherListInfo listInfo;

	@Override
	protected void getServiceData()
	{
		Manager.singleThread.execute(new Runnable()
		{
			@Override
			public void run()
			{
				listInfo = ApiService.getInstance().getVoucherList();
				Message msg = new Message();
				// -1 marks a null reply; any non-null reply becomes 1 even if its error code
				// reports a failure, which handler checks separately.
				msg.what = -1;
				if (listInfo != null)
				{
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_INTENT_TO_LIST)
		{
			showRefreshView();
		} else if (requestCode == REQUEST_INTENT_TO_LOGIN)
		{
			// Result code 1 counts as a successful login.
			if (resultCode == 1)
			{
				initViews();
			} else
			{
				finish();
			}
		}
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
			// Error code "0" refreshes the lists; any other code shows its description and passes
			// the code to MyUtil.dealRequestResult.
			case 1:
				layout_loading.setVisibility(View.GONE);
				if (listInfo.getError_code().equals("0"))
				{ // 请求成功返回
					updateViews();

				} else
				{
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(listInfo.getError_description());
					MyUtil.dealRequestResult(VoucherAct1.this, listInfo.getError_code());
				}
				break;
			// The server-failure toast appears only when the device is online; offline, only the
			// retry panel shows.
			case -1:
				// 联网不成功
				if (MyUtil.netIsConnect(VoucherAct1.this))
				{
					mToast.showToast("请求服务器失败...");
				}
				// Making the panel clickable turns it into a retry button; onClick removes the
				// listener before reloading so repeated taps don't start extra fetches.
				layout_loading.setOnClickListener(VoucherAct1.this);
				listView.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);

				break;
			}
		};
	};

	private void showRefreshView()
	{
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		// Only the unexpired list is cleared here, and the adapters are not notified until
		// updateViews runs.
		voucherList.clear();
		getServiceData(); // 重新加载列表
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.loading_layout:
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		// When not opened from the wallet, back also opens MainAct with showIndex 1 and sets
		// RESULT_OK before finishing.
		case R.id.myvoucher_btn_back:

			if (!isFromWallet)
			{
				Intent it = new Intent(this, MainAct.class);
				it.putExtra("showIndex", 1);
				startActivity(it);
				setResult(RESULT_OK);
			}
			finish();

			break;
		case R.id.myvoucher_btn_get:
			startActivityForResult(new Intent(this, VoucherGetAct.class), REQUEST_INTENT_TO_LIST);

			break;
		case R.id.myvoucher_btn_tradebill:
			Intent it = new Intent(this, TradeBillAct.class);
			it.putExtra("serviceType", 7);
			startActivity(it);

			break;
		default:
			break;
		}
	}

	/**
	 * One class serves both lists: type 1 inflates the normal row layout and any other type the
	 * expired-row layout, both read through the same view ids.
	 */
	private class MyAdapter extends BaseAdapter
	{
		private ArrayList<VoucherItemInfo> voucherList;
		private int type;

		MyAdapter(int type, ArrayList<VoucherItemInfo> voucherList)
		{
			this.type = type;
			this.voucherList = voucherList;
		}

		@Override
		public int getCount()
		{
			return voucherList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return voucherList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Holder holder;
			// Rows are recycled through the Holder tag; each adapter feeds its own ListView, so a
			// recycled view always has that adapter's layout.
			if (convertView == null)
			{
				holder = new Holder();
				if (type == 1)
				{
					convertView = View.inflate(VoucherAct1.this, R.layout.item_voucher_list, null);
				} else
				{
					convertView = View.inflate(VoucherAct1.this,
							R.layout.item_voucher_unvalid_list, null);
				}
				holder.img_icon = (ImageView) convertView.findViewById(R.id.market_item_img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.market_item_tv_name);
				holder.tv_value = (TextView) convertView.findViewById(R.id.market_item_tv_value);
				holder.tv_date = (TextView) convertView.findViewById(R.id.market_item_tv_date);
				holder.tv_count = (TextView) convertView.findViewById(R.id.market_item_tv_count);
				convertView.setTag(holder);

			} else
			{
				holder = (Holder) convertView.getTag();
			}
			// 有效期
			String time = voucherList.get(position).getEnd_time();
			// Because rows are recycled, the non-empty case must set the date visible again after
			// an earlier empty row hid it.
			if (time.equals(""))
			{
				holder.tv_date.setVisibility(View.GONE);
			} else
			{
				holder.tv_date.setVisibility(View.VISIBLE);
				holder.tv_date.setText("有效期至：" + time);
			}

			// 名称控制长度
			int name_length = getResources().getInteger(R.integer.homePage_name_length);
			holder.tv_name.setText(StringUtil.getLengthString(voucherList.get(position).getSegment()
					.getName(), name_length));

			// Integer division drops the remainder, so a value of 1550 shows as 15.
			int value = voucherList.get(position).getValue() / 100;
			holder.tv_value.setText(value + "");
			holder.tv_count.setText(voucherList.get(position).getCount() + "张");
			return convertView;
		}

		class Holder
		{
			ImageView img_icon;
			TextView tv_name;
			TextView tv_value;
			TextView tv_date;
			TextView tv_count;
		}

	}
}
