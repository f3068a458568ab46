/*
 * Runs a three-step password reset: enter a phone number, enter the SMS code (with a 60-second
 * resend countdown), then enter the new password twice. Only the current step's inputs are
 * visible, and onClick and backEvent check that visibility to decide which step they act on.
 * Network calls run on Manager.singleThread and store their response in a field before posting a
 * message. The handler then updates the UI on the main thread. A successful reset saves the
 * returned token pair, marks the login status as changed and finishes with result 1.
 */
package com.sellerix.act;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CheckCode;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 找回登录密码
 * 
 */
public class FindLoginPwdAct extends BaseAct implements View.OnClickListener {

	/**
	 * 消息定义
	 */
	private static final int MSG_GET_RESULT_OK = 2; // 获取服务器数据成功
	/**
	 * Posted once a second by the countdown timer; the handler also uses the literal 1 for a
	 * code-send reply and -1 for a request that returned nothing.
	 */
	private static final int MSG_TIMER_DATA = 6; // 倒数秒数

	private TextView tv_step1;
	private TextView tv_step2;
	private TextView tv_step3;
	private TextView tv_time;

	private EditText edt_name;
	private EditText edt_code;
	private EditText edt_mm;
	private EditText edt_mmagin;
	private Button btn_next;

	/**
	 * Starts at 60 after a code is sent and counts down to 0; while it is above zero, no new code
	 * can be requested.
	 */
	private int time_remain = 0; // 剩余的倒数秒数
	/**
	 * Passed unchanged as the message type on every code request.
	 */
	private int msgType = 4; // 消息类型

	private Timer timer;

	/**
	 * Written by the worker thread before the message is posted, so the handler always reads the
	 * reply that triggered it.
	 */
	private CheckCode checkCode; // 获取验证码的结果
	private LoginInfo result; // 服务器返回结果

	private String username; // 用户名
	private String password; // 密码
	private String str_code; // 验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_find_loginpwd);
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Drops countdown ticks already queued so they are not handled after the activity is gone.
		handler.removeMessages(MSG_TIMER_DATA);
		super.onDestroy();
	}

	@Override
	protected void initViews() {

		findViewById(R.id.find_loginpwd_title_btn_back).setOnClickListener(this);
		findViewById(R.id.find_loginpwd_btn_next).setOnClickListener(this);
		tv_step1 = (TextView) findViewById(R.id.find_loginpwd_tv_step1);
		tv_step2 = (TextView) findViewById(R.id.find_loginpwd_tv_step2);
		tv_step3 = (TextView) findViewById(R.id.find_loginpwd_tv_step3);
		tv_time = (TextView) findViewById(R.id.find_loginpwd_tv_time);
		tv_time.setOnClickListener(this);
		edt_name = (EditText) findViewById(R.id.find_loginpwd_edt_name);
		edt_code = (EditText) findViewById(R.id.find_loginpwd_edt_code);
		edt_mm = (EditText) findViewById(R.id.find_loginpwd_edt_mm);
		edt_mmagin = (EditText) findViewById(R.id.find_loginpwd_edt_mmagin);
		btn_next = (Button) findViewById(R.id.find_loginpwd_btn_next);

		// Only the name field stays visible, which puts the screen in step 1.
		edt_code.setVisibility(View.GONE);
		tv_time.setVisibility(View.GONE);
		edt_mm.setVisibility(View.GONE);
		edt_mmagin.setVisibility(View.GONE);

	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {

				// The trailing 4 is passed as given to the reset call; the code and password were
				// collected in steps 2 and 3.
				result = UserApiService.getInstance().resetpwd(str_code, username, password, 4);

				Message msg = new Message();
				// Stays -1 unless the service returned a response, so a null reply reaches the
				// failure branch.
				msg.what = -1;
				if (result != null) {

					msg.what = MSG_GET_RESULT_OK;
				}

				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * 获取验证码
	 */
	private void getCode() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {

				checkCode = ApiService.getInstance().sendMsgALL(username, msgType);

				Message msg = new Message();
				msg.what = -1;
				if (checkCode != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs for every message, countdown ticks included, so a dialog from a code or reset
			// request closes on the first reply.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case 1:
				// An error code of "0" means the code was sent: the screen moves to step 2 and the
				// countdown starts.
				if (checkCode.getError_code().equals("0")) {
					edt_name.setVisibility(View.GONE);
					tv_step1.setTextColor(Color.parseColor("#ffffff"));
					tv_step2.setTextColor(Color.parseColor("#fff25d"));
					edt_code.setVisibility(View.VISIBLE);
					tv_time.setVisibility(View.VISIBLE);
					// The first tick fires after one second and sets 59; after 60 ticks the value
					// reaches 0 and the handler cancels the timer.
					time_remain = 60;
					timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							time_remain--;
							Message msg = new Message();
							msg.what = MSG_TIMER_DATA;
							handler.sendMessage(msg);
						}
					}, 1000, 1000);
					mToast.showToast("验证码已发送");
				} else {
					mToast.showToast(checkCode.getError_description());
					MyUtil.dealRequestResult(FindLoginPwdAct.this, checkCode.getError_code());
				}
				break;
			case MSG_GET_RESULT_OK:
				if (result.isResult()) {
					mToast.showToast("密码修改成功！");
					// Keeps the returned token and secret and flags the login change before
					// returning result 1 to the caller.
					MyUtil.saveAccessTokenAndSignature(result.getAccess_token(), result.getAccess_token_secret());
					MyUtil.setLoginStatusChange(true);
					setResult(1);
					finish();
				} else {
					if (result.getError_code() != null) {
						mToast.showToast(result.getError_description());
						MyUtil.dealRequestResult(FindLoginPwdAct.this, result.getError_code());
					} else {
						mToast.showToast("请求服务器失败...");
					}
				}
				break;
			case -1:
				// A failure toast is shown only while the network is up.
				if (MyUtil.netIsConnect(FindLoginPwdAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_TIMER_DATA:
				// For example, 42 shows an underlined "42秒后重新获取验证码"; at 0 the timer stops and the
				// label offers a new code.
				if (time_remain > 0) {
					tv_time.setText(Html.fromHtml("<u>" + time_remain + "秒后重新获取验证码</u>"));
				} else {
					timer.cancel();
					timer = null;
					tv_time.setText(Html.fromHtml("<u>重新获取验证码</u>"));
				}
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.find_loginpwd_title_btn_back:
			backEvent();
			break;
		case R.id.find_loginpwd_tv_time:
			// The countdown label works as a resend button only once the countdown has ended.
			if (time_remain <= 0) {
				getCode();
			}
			break;
		case R.id.find_loginpwd_btn_next:
			// The visible field tells which step the button belongs to: name means step 1, code
			// means step 2, otherwise step 3.
			if (edt_name.getVisibility() == View.VISIBLE) {
				// Surrounding whitespace and every dash are removed, so "138-0013-8000" becomes
				// "13800138000" before validation.
				username = edt_name.getText().toString().trim().replaceAll("-", "");
				if (username.equals("") || !MyUtil.isPhoneNumberValid(username)) {
					mToast.showToast("输入错误");

				} else {
					if (time_remain > 0) {
						mToast.showToast("请在" + time_remain + "秒后重新获验证码");
					} else {
						MyUtil.showProgressDialog(FindLoginPwdAct.this, "", true);
						getCode();
					}
				}

			} else if (edt_code.getVisibility() == View.VISIBLE) {
				str_code = edt_code.getText().toString().trim();
				if (str_code.equals("")) {
					mToast.showToast("请输入验证码");
				} else {
					// checkCode is null when the last code request got no response.
					if (checkCode == null) {
						mToast.showToast("验证码获取失败，请重新获取");
					} else {// 验证码由服务器在重设密码时核对
						// Moves to step 3 without a network call; the entered code is only sent
						// with the reset request.
						edt_code.setVisibility(View.GONE);
						tv_time.setVisibility(View.GONE);
						tv_step1.setTextColor(Color.parseColor("#ffffff"));
						tv_step2.setTextColor(Color.parseColor("#ffffff"));
						tv_step3.setTextColor(Color.parseColor("#fff25d"));
						edt_mm.setVisibility(View.VISIBLE);
						edt_mmagin.setVisibility(View.VISIBLE);
						btn_next.setText("完成");
					}
				}
			} else {

				password = edt_mm.getText().toString().trim();
				String str_mmagin = edt_mmagin.getText().toString().trim();

				if (password.equals("")) {
					mToast.showToast("请输入密码");
				} else {
					// The bounds are inclusive: 6 and 12 characters pass, while 5 and 13 are
					// rejected.
					if (password.length() < 6 || password.length() > 12) {
						mToast.showToast("请输入6-12位数字或字母");
					} else {
						if (str_mmagin.equals("")) {
							mToast.showToast("请再次输入密码");
						} else {
							if (!password.equals(str_mmagin)) {
								mToast.showToast("输入密码不一致");
							} else {
								MyUtil.showProgressDialog(FindLoginPwdAct.this, "", true);
								getServiceData();
							}
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * 返回方法
	 */
	private void backEvent() {

		// getCurrentFocus can return null. The exception is caught so that going back still works
		// when no view has focus.
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(FindLoginPwdAct.this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		} catch (NullPointerException e) {
		}

		// Goes back one step: step 3 returns to step 2 with the countdown left running, step 2
		// returns to step 1, and step 1 closes the screen.
		if (edt_mm.getVisibility() == View.VISIBLE) {
			edt_code.setVisibility(View.VISIBLE);
			tv_time.setVisibility(View.VISIBLE);
			tv_step1.setTextColor(Color.parseColor("#ffffff"));
			tv_step2.setTextColor(Color.parseColor("#fff25d"));
			tv_step3.setTextColor(Color.parseColor("#ffffff"));
			edt_mm.setVisibility(View.GONE);
			edt_mmagin.setVisibility(View.GONE);
		} else {
			if (edt_code.getVisibility() == View.VISIBLE) {
				edt_code.setVisibility(View.GONE);
				tv_time.setVisibility(View.GONE);
				edt_name.setVisibility(View.VISIBLE);
				tv_step1.setTextColor(Color.parseColor("#fff25d"));
				tv_step2.setTextColor(Color.parseColor("#ffffff"));
			} else {
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Routes the hardware back key through backEvent so that it steps back instead of closing
		// the screen at once.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			backEvent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
