/*
 * Runs a keypad screen that sets a payment password in two entries or changes it in three, then
 * sends it to the server. Each finished entry goes to finishListener, which moves a 1-based step
 * counter forward, and setTitleView stores that entry in old_password or new_password and updates
 * the labels. The last entry must match new_password before a request runs. The request runs on
 * Manager.singleThread, stores its reply in the shared result field and posts a message to
 * handler, which shows the outcome.
 */
package com.sellerix.act;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.KeyboardUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

/**
 * 设置支付密码，修改支付密码
 *
 */
public class PayPsdSetAct extends BaseAct implements View.OnClickListener {

	private static final int PAYPSD_TYPE_SET = 1;
	private static final int PAYPSD_TYPE_MODIFY = 2;

	private TextView tv_title, tv_desc;
	private LinearLayout layout_psd;
	private KeyboardUtil keyboardUtil;
	/**
	 * Entries are collected here step by step; new_password_agin holds the final confirmation
	 * entry.
	 */
	private String old_password = "", new_password = "", str_input = "", new_password_agin = "";
	private BaseBean result;
	/**
	 * inputNum is the current step, starting at 1; totalNums is how many entries the mode needs.
	 */
	private int inputNum = 1, totalNums = 0, psd_type;
	// 重设密码的验证码，为空时调用设置/修改接口
	private String str_code = "", md5_key = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_paypsd_set);

		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("pay_md5_key")) {
			md5_key = bundle.getString("pay_md5_key");
		}
		if (bundle.containsKey("check_code")) {
			str_code = bundle.getString("check_code");
		}
		// getInt returns 0 when the key is absent, which leaves totalNums at 0.
		psd_type = bundle.getInt("psd_type");
		
		if (psd_type == PAYPSD_TYPE_SET) {
			totalNums = 2;
		} else if (psd_type == PAYPSD_TYPE_MODIFY) {
			totalNums = 3;
		}

		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.paypsd_set_img_back).setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.paypsd_set_tv_title);
		tv_desc = (TextView) findViewById(R.id.paypsd_set_tv_desc);

		layout_psd = (LinearLayout) findViewById(R.id.paypsd_set_layout_inputPwd);
		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboard_view);
		keyboardUtil = new KeyboardUtil(this, keyboardView, layout_psd, finishListener);
		keyboardUtil.showKeyboard();
		
		setTitle();
	}
	
	private void setTitle() {
		if (psd_type == PAYPSD_TYPE_MODIFY) {
			tv_title.setText("修改支付密码");
			tv_desc.setText("请输入当前6位数字密码");
		}
	}
	
	KeyboardUtil.InputFinishListener finishListener = new KeyboardUtil.InputFinishListener() {
		@Override
		public void inputFinish(String str) {
			str_input = str;

			// Modify example: the first entry moves step 1 to 2 and becomes old_password, the
			// second moves 2 to 3 and becomes new_password, and the third fails 3 < 3 and is
			// checked as the confirmation.
			if (inputNum < totalNums) {
				inputNum++;
				setTitleView();
				keyboardUtil.clear();
			} else {
				new_password_agin = str;
				// On a mismatch inputNum stays at the last step, so only the confirmation has to
				// be typed again.
				if (new_password.equals(new_password_agin)) {
					// A check code passed in by the caller sends the request through the reset
					// call instead of the update call.
					if (str_code.equals("")) {
						getServiceData();
					} else {
						serviceReset();
					}
				} else {
					mToast.showToast("两次密码不一致！");
					keyboardUtil.clear();
				}
			}
		}
	};

	private void setTitleView() {
		// Step 0 is reached only by pressing back on step 1, so it closes the screen.
		if (inputNum == 0) {
			finish();
		} else if (psd_type == PAYPSD_TYPE_SET) {
			if (inputNum == 2) {
				// Each entry is saved when the step after it begins, because str_input still holds
				// what was just typed.
				new_password = str_input;
				tv_title.setText("确认支付密码");
			} else if (inputNum == 1) {
				inputNum = 1;
				tv_title.setText("设置支付密码");
			}
		} else if (psd_type == PAYPSD_TYPE_MODIFY) {
			if (inputNum == 2) {
				old_password = str_input;
				tv_title.setText("设置新支付密码");
				tv_desc.setText("该6位数字密码将用于手机支付");
			} else if (inputNum == 3) {
				new_password = str_input;
				tv_title.setText("确认新支付密码");
				tv_desc.setText("该6位数字密码将用于手机支付");
			} else if (inputNum == 1) {
				tv_title.setText("修改支付密码");
				tv_desc.setText("请输入当前6位数字密码");
			}
		}
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The session id fallback is written into the field, so a retry reuses it.
				if (md5_key.equals("")) {
					md5_key = MyUtil.getSessionId();
				}
				result = UserApiService.getInstance().UpdateHuicoinPsd(str_code, psd_type, md5_key, old_password,
						new_password);
				Message msg = new Message();
				// -1 marks a null reply; handler only reads result when what is 1.
				msg.what = -1;
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * The no-argument Handler is created with the activity, so handleMessage runs on the UI thread
	 * and can touch views after the background call.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (result.isResult()) {
					if (psd_type == PAYPSD_TYPE_SET) {
						mToast.showToast("设置成功");
					} else {
						mToast.showToast("修改成功");
					}
					MyUtil.setLoginStatusChange(true);
					finish();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(PayPsdSetAct.this, result.getError_code());
				}
				break;
				
			case -1:
				// A failed request shows its message only while the network is connected.
				if (MyUtil.netIsConnect(PayPsdSetAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			}
		};
	};

	private void serviceReset() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// Reset uses the stored user phone number and the check code, and does not send
				// old_password.
				result = UserApiService.getInstance().resetpwd(str_code, MyUtil.getUserPhoneNum(), new_password, 16);
				Message msg = new Message();
				msg.what = -1;
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paypsd_set_img_back:
			// Back moves one step earlier without clearing the keypad.
			inputNum--;
			// Returning to step 2 in modify mode files str_input as the current password again,
			// so it carries the stored current password rather than the last entry.
			str_input = old_password;
			setTitleView();
			break;

		default:
			break;
		}
	}
}
