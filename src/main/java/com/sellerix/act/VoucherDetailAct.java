/*
 * Fetches one voucher by the id passed in the intent and shows its name, value, expiry, count and
 * usage rules. onCreate reads the extras and calls initViews, which binds the views and starts
 * getServiceData. getServiceData runs ApiService.getVoucherDetail off the UI thread, stores the
 * result in the voucher field and posts what=1 or what=-1 to handler. On the main thread, handler
 * then either fills the page through updateViews, shows the server's error, or turns the loading
 * layout into a tap-to-retry panel. A retry tap, or a return from any activity started here, goes
 * through showRefreshView, which resets the loading layout and fetches again.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

/**
 * 返券详细页面
 *
 */
public class VoucherDetailAct extends BaseAct implements OnClickListener {

	// 加载页面
	private LinearLayout layout_loading, layout_body;
	private TextView tv_loading_info, tv_loading_fail,tv_use_desc,tv_summary;
	private ProgressBar progressbar_loading;

	//本页bean
	private VoucherItemInfo voucher;
	private String voucher_id;
	
	/**
	 * When the caller passes bottomNotUse=true, initViews hides the bottom use bar and the share
	 * button; it defaults to false.
	 */
	boolean bottomNotUse = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher_detail);
		// getExtras() returns null for an intent started with no extras, so callers must always
		// supply at least voucher_id.
		voucher_id = getIntent().getExtras().getString("voucher_id");
		bottomNotUse = getIntent().getExtras().getBoolean("bottomNotUse", false);
		// initViews also starts the first request, so onCreate needs no separate fetch.
		initViews();
	}

	@Override
	protected void initViews() {
		// Hiding happens before the listeners are bound; the hidden share button still gets a
		// listener but cannot be tapped while GONE.
		if(bottomNotUse)
		{
			findViewById(R.id.ll_bottom_use).setVisibility(View.GONE);
			findViewById(R.id.voucher_detail_tv_share).setVisibility(View.GONE);
		}
		/* 加载页面 */
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		layout_body = (LinearLayout) findViewById(R.id.voucher_detail_layout_body);

		findViewById(R.id.voucher_detail_btn_back).setOnClickListener(this);// 返回按钮
		findViewById(R.id.voucher_detail_tv_use).setOnClickListener(this);// 使用返券
		findViewById(R.id.voucher_detail_tv_branch).setOnClickListener(this);// 查看商家分店
		findViewById(R.id.voucher_detail_tv_introduction).setOnClickListener(this);// 详细介绍
		findViewById(R.id.voucher_detail_tv_share).setOnClickListener(this);// 赠送朋友
		
		tv_use_desc = (TextView) findViewById(R.id.voucher_detail_tv_use_desc);
		tv_summary = (TextView) findViewById(R.id.market_item_tv_des);
		
		getServiceData();
	}

	@Override
	protected void updateViews() {
		
		// The body is made visible only here, once data has arrived; showRefreshView and the
		// failure case hide it again.
		layout_body.setVisibility(View.VISIBLE);
		
		String display_name = voucher.getSegment().getName();
		// Long names are cut for the title bar, e.g. a 10-character name becomes its first 8
		// characters plus "..."; the full name goes to market_item_tv_name.
		if(display_name.length() > 8)
			display_name = display_name.substring(0, 8) + "...";
		((TextView) findViewById(R.id.voucher_detail_title_tv)).setText(display_name);
		
		((TextView) findViewById(R.id.market_item_tv_name)).setText(voucher.getSegment().getName());
		
		// Integer division drops the remainder, e.g. a value of 1999 is shown as 19.
		int value = voucher.getValue()/100;
		((TextView) findViewById(R.id.market_item_tv_value)).setText(value+"");
		((TextView) findViewById(R.id.market_item_tv_date)).setText("有效期至："+voucher.getEnd_time());
		((TextView) findViewById(R.id.market_item_tv_count)).setText("（"+voucher.getCount()+"张）");

		MerchentService service = voucher.getService();
		// Both texts keep this fallback when service is null, and each keeps it when its own field
		// is empty or zero.
		String strServiceDetail = "暂无相关信息",strServiceRecover="暂无相关信息";
		if(service != null)
		{
			int recover_consume = service.getRecover_consume();
			// Dividing by 100.0 keeps the decimal, e.g. 5000 gives "50.0"; no rule text is built
			// unless recover_consume is positive.
			if(recover_consume>0)
				strServiceRecover = "每满"+recover_consume/100.0+"元可用"+service.getRecover_count()+"张";
			
			String strService = service.getDetail();
			if(strService!=null&&!strService.equals(""))
			{
				strService = "●   " + strService;
				// replaceAll takes a regex, so the pipe is escaped; "a|b" becomes "●   a" and "●
				// b" on separate lines.
				strService = strService.replaceAll("\\|", "\n●   ");
				strServiceDetail =strService;
			}
		}
		tv_use_desc.setText(strServiceDetail);
		tv_summary.setText(strServiceRecover);
	}

	// 返券详细信息
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				
					// The field is written on the worker thread; handler reads it only after the
					// message below is delivered.
					voucher = ApiService.getInstance().getVoucherDetail(voucher_id);
				

				Message msg = new Message();
				// A null result from getVoucherDetail is treated as a connection failure (-1).
				msg.what = -1;
				if (voucher != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * A no-argument Handler binds to the looper of the thread constructing the activity, so
	 * handleMessage runs on the main thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:// 获取返券详情成功
				layout_loading.setVisibility(View.GONE);
				// Case 1 is sent only when voucher was non-null; an error_code of "0" is the only
				// success value, anything else shows the description and is handed to
				// dealRequestResult.
				if (voucher.getError_code().equals("0")) // 如果error=0，说明没有错误。
					updateViews();
				else {
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(voucher.getError_description());
					MyUtil.dealRequestResult(VoucherDetailAct.this,
							voucher.getError_code());
				}

				break;

			case -1:// 服务器链接失败
				// The toast appears only while the device reports a connection; offline, only the
				// retry panel is shown.
				if (MyUtil.netIsConnect(VoucherDetailAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				// The loading layout becomes tappable; onClick's loading_layout case removes this
				// listener before refetching, so one tap starts one request.
				layout_loading.setOnClickListener(VoucherDetailAct.this);
				layout_body.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;
			}
		};
	};

	/**
	 * 显示刷新布局
	 */
	private void showRefreshView() {

		layout_body.setVisibility(View.GONE);

		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refetches after every return, whatever the request or result code, e.g. after
		// VoucherUseAct so the count shown is current.
		showRefreshView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.voucher_detail_btn_back:// 返回按钮
			finish();
			break;
			
		case R.id.voucher_detail_tv_use:// 使用返券
			// Tapping use before data has loaded retries the fetch instead of opening the use
			// screen.
			if(voucher == null)
			{
				getServiceData();
				break;
			}
			Intent intent = new Intent(this, VoucherUseAct.class);
			intent.putExtra("voucher", voucher);
			startActivityForResult(intent, 0);
			break;
			
		case R.id.voucher_detail_tv_branch:// 查看商家分店
			// The branch list needs the service id, so the tap is ignored without a loaded
			// service.
			if(voucher == null || voucher.getService() == null)
				break;
			Intent branchIt = new Intent(this, BranchListAct.class);
			branchIt.putExtra("service_id", voucher.getService().getId());
			branchIt.putExtra("url", "http://www.shop-api.example/api/4/mobile/voucher/shops.json");
			startActivity(branchIt);
			break;
			
		case R.id.voucher_detail_tv_introduction:// 详细介绍
			if(tv_use_desc.getVisibility() == View.VISIBLE)
			{
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
				// setCompoundDrawables draws using the drawable's own bounds, so they must be set
				// first or the arrow would not appear.
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());  
				((TextView)v).setCompoundDrawables(null, null, right_drawable, null);
				tv_use_desc.setVisibility(View.GONE);
			}
			else {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());  
				((TextView)v).setCompoundDrawables(null, null, right_drawable, null);
				// The same text view acts as a toggle: visible description gets a down arrow and
				// is hidden, hidden gets an up arrow and is shown.
				tv_use_desc.setVisibility(View.VISIBLE);
			}
			
			break;
		

		case R.id.voucher_detail_tv_share:
			Intent shareIntent = new Intent(this, GiveFriendAct.class);
			shareIntent.putExtra("voucher", voucher);
			startActivity(shareIntent);
			break;

		// Reached only after a failure has attached this listener in handler case -1.
		case R.id.loading_layout:
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		}
	}
}
