/*
 * Collects a payment password on a custom keyboard and submits a coin payment for the order passed
 * in the launching intent. The keyboard's finish callback stores the password and calls
 * getServiceData. That method hashes the password with md5_key on a background executor, stores
 * the reply in code and posts 1 or -1 to handler. On the main thread, handler closes the progress
 * dialog and, when error_code is "0", calls updateViews, which either closes the screen or shows
 * the returned code.
 */
package com.sellerix.act;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.util.KeyboardUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.PayApiService;

public class HuiCoinPsdAct extends BaseAct implements View.OnClickListener {
	private Code code;
	private LinearLayout layout_input, layout_code, layout_password;
	private KeyboardUtil keyboardUtil;
	private TextView tv_title, tv_code;
	private String orderId = "", md5_key,promotions;
	private String str_input;
	private double pay_num;

	/**
	 * KeyboardUtil calls this once the password is complete. str_input must be set before
	 * getServiceData runs, because the worker thread reads it.
	 */
	KeyboardUtil.InputFinishListener finishListener = new KeyboardUtil.InputFinishListener() {
		public void inputFinish(String pwd) {
			str_input = pwd;
			getServiceData();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_huicoin_password);
		// getExtras() must not be null here, since all four values come from the caller's intent
		// extras.
		orderId = getIntent().getExtras().getString("order_id");
		pay_num = getIntent().getExtras().getDouble("pay_value");
		md5_key = getIntent().getExtras().getString("md5_key");
		promotions = getIntent().getExtras().getString("promotions");
		initViews();
	}

	@Override
	protected void initViews() {
		// Besides the back button, the next statement shows pay_num times 12, rounded to two
		// decimals and parsed back to a double, so a pay_num of 1.5 shows as "18.0" followed by
		// the coin label.
		findViewById(R.id.huicoin_psd_img_back).setOnClickListener(this);
		((TextView) findViewById(R.id.huicoin_psd_tv_price)).setText(Double
				.parseDouble(String.format(Locale.US, "%.2f", pay_num * 12))
				+ "汇币");
		tv_title = (TextView) findViewById(R.id.huicoin_psd_tv_title);
		layout_input = (LinearLayout) findViewById(R.id.huicoin_psd_set_layout_inputPwd);

		layout_code = (LinearLayout) findViewById(R.id.huicoin_psd_layout_code);
		layout_password = (LinearLayout) findViewById(R.id.huicoin_psd_layout_psd);
		tv_code = (TextView) findViewById(R.id.huicoin_psd_tv_code);

		// The screen starts in password mode; updateViews swaps these two panels when the server
		// returns a code other than "success".
		layout_password.setVisibility(View.VISIBLE);
		layout_code.setVisibility(View.GONE);
		tv_title.setText("请输入支付密码");

		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		keyboardUtil = new KeyboardUtil(this, keyboardView, layout_input,
				finishListener);
		keyboardUtil.showKeyboard();
	}

	@Override
	protected void updateViews() {
		MyUtil.setLoginStatusChange(true);
		// Only handler calls this, and only with error_code "0". The literal "success" closes the
		// screen; any other value is shown in tv_code.
		if (code.getCode().equals("success")) {
			mToast.showToast("支付成功");
			finish();
		} else {
			tv_title.setText("汇币支付");
			layout_code.setVisibility(View.VISIBLE);
			layout_password.setVisibility(View.GONE);
			tv_code.setText(code.getCode());
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is closed first, so the one opened in getServiceData goes away for both
			// outcomes.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case -1:
				if (MyUtil.netIsConnect(HuiCoinPsdAct.this))
					mToast.showToast("请求服务器失败...");
				break;
			case 1:
				if (code.getError_code().equals("0")) {
					updateViews();
				} else {
					mToast.showToast(code.getError_description());
					MyUtil.dealRequestResult(HuiCoinPsdAct.this,
							code.getError_code());
				}
				break;
			}
		};
	};

	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The server gets the MD5 of the password followed by md5_key, upper-cased, not
				// the typed password.
				code = PayApiService.getInstance().getHuiCoinPayCode(pay_num,
						orderId, StringUtil.MD5(str_input + md5_key).toUpperCase(),promotions);

				Message msg = new Message();
				// -1 marks a null reply; 1 means code holds a reply whose error_code handler still
				// has to check.
				msg.what = -1;
				if (code != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.huicoin_psd_img_back:
			finish();
			break;
		default:
			break;
		}
	}

}
