/*
 * Lets the user enter an amount to spend from a coin balance and forwards it to HuiCoinPayAct. On
 * start, getServiceData fetches the balance on a background executor into result and posts 1 or
 * -1. handler then shows the body through updateViews, shows an error toast, or shows a
 * tap-to-retry loading panel. updateViews attaches a watcher that previews the amount times 12 and
 * clears bad leading zeros. onClick checks the amount against the balance before it opens the
 * payment screen, while getServiceCode fills a code dialog when one is showing.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.HuiCoinCountBean;
import com.bratetra.sellerix.mUI.MyCodeDialog;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class HuiCoinUseAct extends BaseAct implements View.OnClickListener {
	private HuiCoinCountBean result;
	private LinearLayout layout_loading;
	private TextView tv_loading_fail, tv_loading_info, tv_use;
	private LinearLayout layout_body;
	private ProgressBar progressbar_loading;
	private EditText edt_use;
	private MyToast mToast;
	private MyCodeDialog myDialog;
	/**
	 * These message codes belong to getServiceCode. -2 is handled by the literal case -2 in
	 * handler, and 1 and -1 belong to the balance request.
	 */
	private final static int MSG_GETCODE_OK = 2;
	private final static int MSG_GETCODE_ERROR = -2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_huicoin_use);
		Manager.getInstance(this);
		mToast = new MyToast(this);
		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		layout_body = (LinearLayout) findViewById(R.id.huibi_pay_layout_body);

		edt_use = (EditText) findViewById(R.id.huibi_pay_edt_pay);
		tv_use = (TextView) findViewById(R.id.huibi_pay_tv_use);

		findViewById(R.id.huibi_pay_btn_back).setOnClickListener(this);
		findViewById(R.id.huibi_pay_btn_pay).setOnClickListener(this);

		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();

	}

	@Override
	protected void updateViews() {
		layout_body.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.huibi_pay_tv_extra)).setText("账户余额："
				+ result.getCount());
		edt_use.requestFocus();
		edt_use.addTextChangedListener(new TextWatcher() {
			// Holds the latest text from onTextChanged; afterTextChanged reads this field rather
			// than its Editable argument.
			CharSequence data;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				data = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String str_result = data.toString().trim();
				if (data.toString().trim().equals("")) {
					tv_use.setText("使用：0汇币");
				} else {
					// A leading zero followed by anything but a dot clears the field: "05" is
					// wiped, while "0.5" is kept.
					if (str_result.startsWith("0") && str_result.length() >= 2
							&& !str_result.subSequence(1, 2).equals(".")) {
						edt_use.setText("");
						return;
					}
					if (!str_result.equals("")) {
						// A lone dot becomes "0." with the cursor after it, so typing "." and then
						// "5" gives 0.5.
						if (str_result.equals(".")) {
							edt_use.setText("0.");
							edt_use.setSelection(2);
						} else if (data.toString().trim().equals("0")) {
							edt_use.setText("");
						} else {
							// For example, an input of 2.5 previews 30 coins (2.5 × 12), formatted
							// by MyUtil.getNumberFormat.
							double num = Double.parseDouble(str_result);
							tv_use.setText("使用："
									+ MyUtil.getNumberFormat(num * 12) + "汇币");
						}
					}
				}
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -2:
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.setMessage("获取验证码失败");
				}
				break;
			case -1:
				MyUtil.netIsConnect(HuiCoinUseAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				// The whole loading panel becomes a retry button. The loading_layout branch of
				// onClick removes this listener before reloading, so the panel cannot be tapped
				// again while the reload runs.
				layout_loading.setOnClickListener(HuiCoinUseAct.this);
				break;
			case 1:
				layout_loading.setVisibility(View.GONE);
				if (result.getError_code().equals("0")) {
					updateViews();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(HuiCoinUseAct.this,
							result.getError_code());
				}
				break;
			case MSG_GETCODE_OK:
				// A code reply is ignored unless the dialog is showing at that moment.
				if (myDialog != null && myDialog.isShowing()) {
					Code result = (Code) msg.obj;
					if (result.getError_code().equals("0")) {
						myDialog.setMessage(result.getCode());
					} else {
						myDialog.setMessage("获取验证码失败");
						myDialog.setMessage(result.getError_description());
						MyUtil.dealRequestResult(HuiCoinUseAct.this,
								result.getError_code());
					}
				}
				break;
			default:
				break;
			}
		};
	};

	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				result = ApiService.getInstance().getHuicoinExtra();
				Message msg = new Message();
				msg.what = -1;
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * 获取验证码
	 */
	private void getServiceCode() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The entered amount is parsed as a long on the worker thread and sent as the
				// requested count.
				long count = Long.parseLong(edt_use.getText().toString().trim());
				Code result = ApiService.getInstance().getHuicoinCode(count);
				Message msg = new Message();
				msg.what = MSG_GETCODE_ERROR;
				if (result != null) {
					msg.what = MSG_GETCODE_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});
	}

	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		// Puts the panel back into its loading state before fetching again, undoing the failure
		// layout set by handler case -1.
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	public void onClick(View v) {
		Intent it;
		double num;
		switch (v.getId()) {
		case R.id.huibi_pay_btn_pay:
			if (edt_use.getText().toString().trim().equals("")) {
				mToast.showToast("请输入付款金额");
			} else {
				num = Double.parseDouble(edt_use.getText().toString().trim());
				// The checks run in order: zero, then a leading "0" such as "0.5", then whether
				// num × 12 is more than the balance. For example, an amount of 10 needs 120 coins.
				if (num == 0) {
					mToast.showToast("使用金额不能为0");
				} else if (edt_use.getText().toString().trim().substring(0, 1)
						.equals("0")) {
					mToast.showToast("请输入正确金额");
				} else if(num * 12 > result.getCount()){
					mToast.showToast("您的汇币余额不足");
				} else {
					// Only the amount is passed on, and this screen then finishes.
					it = new Intent(this, HuiCoinPayAct.class);
					it.putExtra("pay_value", num);
					startActivity(it);
					finish();
				}
			}
			break;
		case R.id.loading_layout:
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.huibi_pay_btn_back:
			finish();
			break;
		default:
			break;
		}
	}

}
