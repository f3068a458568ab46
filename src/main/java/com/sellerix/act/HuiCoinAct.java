/*
 * Shows the signed-in user's coin balance, with links to recharge, spending, the trade bill and an
 * expandable description. A user who is not signed in is sent to LoginAct first, and the views are
 * set up only when that screen returns RESULT_FIRST_USER. getServiceData fetches the balance on
 * Manager.singleThread, stores it in result and posts a message to handler. The handler then calls
 * updateViews on success or turns the loading panel into a retry button on failure. Returning from
 * recharge, or tapping the retry panel, runs showRefreshView to fetch again.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.HuiCoinCountBean;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

/**
 * 汇币
 * 
 */
public class HuiCoinAct extends BaseAct implements View.OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell the login return from the recharge return.
	 */
	private final int REQUEST_INTENT_TO_LOGIN = 1;
	private final int REQUEST_INTENT_TO_RECHARGE = 2;

	private LinearLayout layout_loading;
	private LinearLayout layout_desc;
	private LinearLayout layout_body;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	private ProgressBar progressbar_loading;

	/**
	 * Written on the background thread in getServiceData and read by updateViews only after
	 * handler receives message 1, so it is non-null whenever updateViews runs.
	 */
	private HuiCoinCountBean result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_huicoin);

		if (!MyUtil.isLogined()) { // 未登录，转登录
			// No view is looked up yet; onActivityResult calls initViews only if login ends with
			// RESULT_FIRST_USER, and otherwise closes this screen.
			Intent it = new Intent(this, LoginAct.class);
			startActivityForResult(it, REQUEST_INTENT_TO_LOGIN);
		} else {
			initViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		layout_desc = (LinearLayout) findViewById(R.id.huibi_layout_desc);
		layout_body = (LinearLayout) findViewById(R.id.huibi_layout_body);

		findViewById(R.id.huibi_btn_back).setOnClickListener(this);
		findViewById(R.id.huibi_tv_recharge).setOnClickListener(this);
		findViewById(R.id.huibi_tv_pay).setOnClickListener(this);
		findViewById(R.id.huibi_tv_tradebill).setOnClickListener(this);
		findViewById(R.id.huibi_tv_about).setOnClickListener(this);
		findViewById(R.id.huibi_layout_exchange).setOnClickListener(this);

		// The body stays hidden until updateViews sees error_code "0".
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes whatever resultCode the recharge screen returns.
		if (requestCode == REQUEST_INTENT_TO_RECHARGE) { // 充值返回后刷新
			showRefreshView();
		} else if (requestCode == REQUEST_INTENT_TO_LOGIN) {
			// RESULT_FIRST_USER
			if (resultCode == RESULT_FIRST_USER) {
				initViews();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		// An error_code of "0" marks success; any other code leaves the body hidden, shows the
		// server's description and passes the code to MyUtil.dealRequestResult.
		if (result.getError_code().equals("0")) {
			layout_body.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.huibi_tv_extra)).setText(MyUtil.getNumberFormat(result.getCount()));
		} else {
			mToast.showToast(result.getError_description());
			MyUtil.dealRequestResult(this, result.getError_code());
		}
	}

	@Override
	protected void getServiceData() {
		// The service call runs off the main thread; handler, created along with the activity,
		// brings the outcome back to the main thread where the views can be touched.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				result = ApiService.getInstance().getHuicoinExtra();
				Message msg = new Message();
				// -1 means no response came back; 1 means a response exists, though it may still
				// carry a nonzero error code.
				msg.what = -1;
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				updateViews();
				break;
			case -1:
				// 加载失败，显示点击重试
				MyUtil.netIsConnect(HuiCoinAct.this);
				layout_loading.setOnClickListener(HuiCoinAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Puts the loading panel back into its spinner state and fetches again; the body stays hidden
	 * until the new result arrives.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		tv_loading_fail.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		// Every tap, including back and retry, is dropped when it follows the previous one too
		// quickly.
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.huibi_btn_back:
			finish();
			break;
		case R.id.huibi_tv_recharge: // 充值
			Intent it = new Intent(this, HuicoinChargeAct.class);
			// Started for a result so that coming back triggers a balance refresh in
			// onActivityResult.
			startActivityForResult(it, REQUEST_INTENT_TO_RECHARGE);
			break;
		case R.id.huibi_tv_pay:
			startActivity(new Intent(this, HuiCoinUseAct.class));
			break;
		case R.id.huibi_layout_exchange: // 汇币兑换
			mToast.showToast("敬请期待");
			break;
		case R.id.huibi_tv_tradebill:
			Intent it2 = new Intent(this, TradeBillAct.class);
			it2.putExtra("serviceType", 4);
			startActivity(it2);
			break;
		case R.id.huibi_tv_about: // 关于汇币
			// Toggles the description, showing a down arrow when it is collapsed and an up arrow
			// when it is expanded.
			if (layout_desc.getVisibility() == View.VISIBLE) {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
				// setCompoundDrawables draws nothing for a drawable without bounds, so its minimum
				// size is set first.
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(),
						right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null,
						right_drawable, null);
				layout_desc.setVisibility(View.GONE);
			} else {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(),
						right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null,
						right_drawable, null);
				layout_desc.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.loading_layout:
			// The listener is removed during the reload so further taps cannot start overlapping
			// fetches; the failure branch of handler sets it again.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		default:
			break;
		}
	}

}
