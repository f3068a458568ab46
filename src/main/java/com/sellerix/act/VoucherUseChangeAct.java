/*
 * Lists the vouchers a shop holds, lets the user pick one and a count, and returns them to the
 * calling screen as an activity result. onCreate reads pay_num, amount and shop_id from the Intent
 * and calls getServiceData. getServiceData fetches the list on Manager.singleThread, stores it in
 * the shared listInfo field and posts a message to handler: 1 when a response arrived, -1 when
 * none did. The handler then either shows a retry view or calls updateViews, which copies the
 * vouchers into voucherList and selects the first one. VoucherAdapter draws voucherList and marks
 * the selected row, and the count controls and confirm button sit in a list footer.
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
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;
import java.util.Locale;

public class VoucherUseChangeAct extends BaseAct implements View.OnClickListener,AdapterView.OnItemClickListener{
	private ArrayList<VoucherItemInfo> voucherList=new ArrayList<VoucherItemInfo>();
	private ListView voucherLv;
	private VoucherAdapter voucherAdapter;
	private VoucherItemInfo voucher;
	private VoucherListInfo listInfo;
	private TextView tv_num,tv_loading_info,tv_loading_fail;
	private double pay_num;
	private long amount = 1;
	private double voucherNum;
	private String shop_id="";
	private LinearLayout layout_loading;
	private ProgressBar progressbar_loading;
	/**
	 * Created as an instance field on the UI thread, so handleMessage runs there and may touch
	 * views, which the worker thread in getServiceData must not do.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1: // request failed
				// The server-failure toast appears only when the network is up; when offline, only
				// the retry view below is shown.
				if (MyUtil.netIsConnect(VoucherUseChangeAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				// Makes the whole loading area a retry button. onClick removes this listener
				// before reloading, so one tap starts one request.
				layout_loading.setOnClickListener(VoucherUseChangeAct.this);
				voucherLv.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;
			case 1: // request succeeded
				layout_loading.setVisibility(View.GONE);
				// An error_code of "0" means success; any other code is shown and passed to
				// MyUtil.dealRequestResult.
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(listInfo.getError_description());
					MyUtil.dealRequestResult(VoucherUseChangeAct.this,
							listInfo.getError_code());
				}
				break;
			}

		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher_pay);
		initViews();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// pay_num is in currency units and amount is the count preselected by the caller. Both
			// default to 0 when missing.
			pay_num=bundle.getDouble("pay_num");
			amount=bundle.getLong("amount");
			voucherLv.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
			// shop_id arrives as a String extra and is sent unchanged to getShopVouchers.
			shop_id=bundle.getString("shop_id");
			getServiceData();
			}
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		findViewById(R.id.voucheruse_btn_back).setOnClickListener(this);
		voucherLv=(ListView) findViewById(R.id.voucheruse_listview);
		voucherLv.setOnItemClickListener(this);
		View foot = View.inflate(this, R.layout.voucher_count_confirm_view, null);
		foot.findViewById(R.id.voucheruse_btn_pay).setOnClickListener(this);
		foot.findViewById(R.id.voucher_use_img_minus).setOnClickListener(this);
		foot.findViewById(R.id.voucher_use_img_plus).setOnClickListener(this);
		tv_num = (TextView) foot.findViewById(R.id.voucher_use_tv_num);
		// Added as a non-selectable footer, so the positions passed to onItemClick index
		// voucherList directly.
		voucherLv.addFooterView(foot, null, false);
		voucherAdapter = new VoucherAdapter();
		voucherLv.setAdapter(voucherAdapter);
	}

	@Override
	protected void updateViews() {
		// With no vouchers the list stays hidden and only a toast explains why.
		if(listInfo.getVouchers().size()==0){
			if (listInfo.getError_code().equals("0")) {
				mToast.showToast("暂无代金券");
			} else {
				mToast.showToast(listInfo.getError_description());
			}
		}
		else{
			voucherLv.setVisibility(View.VISIBLE);
			voucherList.clear();
			voucherList.addAll(listInfo.getVouchers());
			voucherAdapter.notifyDataSetChanged();
			tv_num.setText(amount+"");
			// Preselects the first voucher, matching the adapter's default select index of 0.
			voucher=voucherList.get(0);
		}
		
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {	
					// Runs off the UI thread. listInfo is written here and read later by handler,
					// so it is only valid once the message arrives.
					listInfo = ApiService.getInstance().getShopVouchers(shop_id);
					Message msg = new Message();
					msg.what = -1;
					if (listInfo != null) {
						msg.what = 1;
					}
					handler.sendMessage(msg);
				}

		});

	}
	/**
	 * Switches back to the loading state, empties voucherList and fetches the list again.
	 */
	private void showRefreshView() {
		voucherLv.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		voucherList.clear();
		getServiceData();

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.voucheruse_btn_back:
			finish();
			break;
		case R.id.voucheruse_btn_pay:
			if(voucher==null){
				mToast.showToast("请选择要使用代金券");
				break;
			}
			// amount is 0 only if the caller passed 0, because the minus button stops at 1.
			if(amount==0){
				mToast.showToast("请选择使用代金券的数量");
				break;
			}
			if(voucher.getService()!=null && voucher.getService().getRecover_consume()>0){
				// pay_num is converted to whole cents first, and the division is done in ints
				// before multiplying by count. Paying 120.75 with consume 5000 and count 1 gives
				// 12075 / 5000 = 2. Paying 49.99 gives 4999 / 5000 = 0. The recover_consume > 0
				// check keeps this from dividing by zero.
				int validUseCount=(int)Math.round(pay_num*100)/voucher.getService().getRecover_consume() * voucher.getService().getRecover_count();
				
				if(amount>validUseCount){
					mToast.showToast("您最多能够使用的代金券的数量为"+validUseCount+"张");
					return;
				}
			}
			// Total in currency units: 3 vouchers with a value of 1000 cents give 30.0.
			voucherNum=amount*voucher.getValue()/100.0;
			Intent data=new Intent();
			// Rounded to two decimals through a US-locale string, so the dot separator parses
			// back.
			data.putExtra("voucherNum", Double.valueOf(String.format(Locale.US,"%.2f",voucherNum)));
			data.putExtra("amount", amount);
			data.putExtra("promotion_id", voucher.getId());
			data.putExtra("service_type",7);
			data.putExtra("value", voucher.getValue()/100.0);
			// Returns with result code 0, and the caller reads the extras from data.
			setResult(0,data);
			finish();
			break;
		case R.id.voucher_use_img_plus:
			if(voucher == null){
				mToast.showToast("请选择要使用代金券种类");
				break;
			}
			// Plus stops at the selected voucher's count. Switching to a voucher with a smaller
			// count does not lower an amount already set.
			if(amount>=voucher.getCount()){
				mToast.showToast("您没有那么多代金券");
				break;
			}
			amount++;
			tv_num.setText(amount+"");
			break;
		case R.id.voucher_use_img_minus:
			// Keeps amount at 1 or more.
			if(amount>1){
				amount--;
				tv_num.setText(amount+"");
			}
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Changes the selected voucher but leaves amount as it was.
		voucher=voucherList.get(pos);
		voucherAdapter.setSelectItem(pos);
		voucherAdapter.notifyDataSetChanged();
		
		
	}
	
	private class VoucherAdapter extends BaseAdapter{
		/**
		 * Index of the row that shows the check mark; 0 matches the voucher preselected in
		 * updateViews.
		 */
		private int select=0;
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
			// Every id is 0, so onItemClick relies on pos rather than id.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder=null;
			// Inflates a row and its Holder only when no recycled view is offered; a recycled view
			// brings its Holder back through the tag.
			if(convertView==null){
				holder=new Holder();
				convertView=View.inflate(VoucherUseChangeAct.this, R.layout.voucher_detail_item, null);
				holder.tv_name=(TextView) convertView.findViewById(R.id.market_item_tv_name);
				holder.tv_value=(TextView) convertView.findViewById(R.id.market_item_tv_value);
				holder.tv_date=(TextView) convertView.findViewById(R.id.market_item_tv_date);
				holder.tv_count=(TextView) convertView.findViewById(R.id.market_item_tv_count);
				holder.tv_des=(TextView) convertView.findViewById(R.id.market_item_tv_des);
				holder.img_choose=(ImageView) convertView.findViewById(R.id.market_item_checkbtn);
				convertView.setTag(holder);
			}
			else{
				holder=(Holder) convertView.getTag();
			}
			String time=voucherList.get(position).getEnd_time();
			// An empty end_time hides the date. Visibility is set in both branches because rows
			// are reused.
			if(time.equals("")){
				holder.tv_date.setVisibility(View.GONE);
			}
			else{
				holder.tv_date.setVisibility(View.VISIBLE);
				holder.tv_date.setText("有效期至："+time);
			}
			// Only the selected row shows the check mark, set in both branches for the same reuse
			// reason.
			if(select==position){
				holder.img_choose.setVisibility(View.VISIBLE);
			}
			else{
				holder.img_choose.setVisibility(View.GONE);
			}
			
			// Builds the threshold text from cents: recover_consume 5000 with recover_count 2
			// shows 50.0 and 2.
			String strServiceRecover="暂无相关信息";
			MerchentService service=voucherList.get(position).getService();									
			if(service!=null){
				int recover_consume=service.getRecover_consume();  //金额
				if(recover_consume>0){
					strServiceRecover="每满"+(recover_consume/100.0)+"元可用"+service.getRecover_count()+"张";
				}
			}
			holder.tv_des.setText(strServiceRecover);
			holder.tv_name.setText(voucherList.get(position).getSegment().getName());
			// Integer division of cents, so 999 shows as 9.
			int value=voucherList.get(position).getValue()/100;
			holder.tv_value.setText(value+"");
			holder.tv_count.setText("（"+voucherList.get(position).getCount()+"张）");
			return convertView;
		}
		class Holder{
			TextView tv_name,tv_value,tv_count,tv_des,tv_date;
			ImageView img_choose;
		}
		
		public void setSelectItem(int pos) {
			this.select = pos;
		}
	}
	

}
