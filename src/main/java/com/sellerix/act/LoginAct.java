/*
 * Drives a login screen and a three-step phone registration inside one activity by toggling the
 * visibility of two layouts and their child views. Network calls run as Runnables on
 * Manager.singleThread and report back through Message codes to the handler field, which updates
 * the views on the thread that created it. Login and registration both end the same way: a valid
 * token is saved, serviceGetUserInfo fetches the user, and MSG_USERDATA_OK stores the user,
 * registers JPush alias and tags, and finishes with result 1. The fields username, password,
 * str_code, code, user and time_remain are shared between the click handlers, the worker
 * Runnables, the countdown timer and the handler.
 */
package com.sellerix.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CheckCode;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.MyRegisterDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class LoginAct extends BaseAct implements OnClickListener {
	private TextView tv_fast_login;
	private TextView tv_title, tv_register;
	private TextView tv_error, tv_code, tv_time;
	private TextView tv_rule;
	private Button btn_findmm, btn_clear_name, btn_clear_mm, btn_next;
	private LinearLayout layout_login, layout_register, layout_code;
	private EditText login_edt_name, login_edt_mm;
	private EditText edt_name, edt_register_mm, edt_register_mm_confirm, edt_code;
	private String username = "";// 用户账号
	private String password;// 用户密码
	private String str_code;// 验证码
	/**
	 * Written by the getCode worker and read later in the handler and in the code-entry step; null
	 * means no code request has succeeded yet.
	 */
	CheckCode code;
	private boolean fromFastLoginAct;

	/**
	 * Each request has a positive success code and a negative failure code of the same size, which
	 * the handler switches on.
	 */
	private static final int MSG_LOGIN_OK = 2;
	private static final int MSG_LOGIN_ERROR = -2;

	private static final int MSG_SERVICEDATA_OK = 3;
	private static final int MSG_SERVICEDATA_ERROR = -3;

	private static final int MSG_REGISTER_OK = 4;
	private static final int MSG_REGISTER_ERROR = -4;

	private static final int MSG_USERDATA_OK = 5;
	private static final int MSG_USERDATA_ERROR = -5;

	private static final int MSG_TIMER_DATA = 6;

	private Timer timer;
	/**
	 * Seconds left before another code may be requested; 0 means a request is allowed, and
	 * showCode sets it to 60.
	 */
	private int time_remain = 0;

	boolean isRegister = false;
	boolean isClickRegister = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		Manager.getInstance(this);

		// When true, the fast-login link just finishes this screen instead of opening FastLoginAct
		// again.
		fromFastLoginAct = getIntent().getBooleanExtra("fromFastLoginAct", false);
		initViews();
	}

	@Override
	protected void initViews() {
		tv_fast_login = (TextView) findViewById(R.id.user_login_tv_fast_login);
		tv_fast_login.setText(Html.fromHtml("<u>快捷登录</u>"));
		tv_fast_login.setOnClickListener(this);
		btn_clear_name = (Button) findViewById(R.id.user_login_btn_clear_name);
		btn_clear_mm = (Button) findViewById(R.id.user_login_btn_clear_mm);

		btn_clear_mm.setVisibility(View.GONE);
		btn_clear_name.setVisibility(View.GONE);

		btn_clear_name.setOnClickListener(this);
		btn_clear_mm.setOnClickListener(this);
		tv_register = (TextView) findViewById(R.id.user_login_tv_register);
		tv_register.setText(Html.fromHtml("<u>免费注册</u>"));
		layout_login = (LinearLayout) findViewById(R.id.user_layout_login);
		layout_register = (LinearLayout) findViewById(R.id.user_layout_register);
		findViewById(R.id.user_btn_back).setOnClickListener(this);
		btn_findmm = (Button) findViewById(R.id.user_btn_findmm);
		btn_findmm.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.user_tv_title);
		tv_rule = (TextView) findViewById(R.id.user_register_tv_rule);
		String str_text = "轻触上面的“注册”按钮,即表示您同意汇贝生活协议";
		SpannableStringBuilder style = new SpannableStringBuilder(str_text);
		// Offsets count characters of str_text: the first 18 characters, up to the word for
		// "agree", are grey, and characters 18 to 23, the agreement name, are underlined.
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#444444")), 0, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		CharacterStyle span = new UnderlineSpan();
		style.setSpan(span, 18, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_rule.setText(style);
		findViewById(R.id.user_register_tv_rule).setOnClickListener(this);

		tv_error = (TextView) findViewById(R.id.user_login_tv_error);
		tv_error.setVisibility(View.INVISIBLE);

		layout_code = (LinearLayout) findViewById(R.id.user_register_layout_code);
		tv_code = (TextView) findViewById(R.id.user_register_tv_code);

		// Runs before the register views below are looked up; showLoginView only touches views
		// assigned above or fetched inside it.
		showLoginView();

		tv_time = (TextView) findViewById(R.id.user_register_tv_time);

		edt_name = (EditText) findViewById(R.id.user_register_edt_name);
		edt_code = (EditText) findViewById(R.id.user_register_edt_code);
		edt_register_mm = (EditText) findViewById(R.id.user_register_edt_mm);
		edt_register_mm_confirm = (EditText) findViewById(R.id.user_register_edt_mm_confirm);
		btn_next = (Button) findViewById(R.id.user_register_btn_next);
		btn_next.setOnClickListener(this);

		tv_time.setOnClickListener(this);
	}

	@Override
	protected void updateViews() {

	}

	/**
	 * Shows the login layout and wires its inputs; backEvent calls it again to return from the
	 * first registration step.
	 */
	private void showLoginView() {
		/**
		 * 登录界面
		 */
		layout_login.setVisibility(View.VISIBLE);
		layout_register.setVisibility(View.GONE);
		tv_title.setText("汇贝生活");
		btn_findmm.setVisibility(View.VISIBLE);
		layout_login.findViewById(R.id.user_login_tv_register).setOnClickListener(this);
		login_edt_mm = (EditText) layout_login.findViewById(R.id.user_login_edt_mm);
		login_edt_name = (EditText) layout_login.findViewById(R.id.user_login_edt_name);

		// Shows the clear button only while the name field has text, and hides any error once
		// something is typed.
		login_edt_name.addTextChangedListener(new TextWatcher() {
			CharSequence str_edt;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Kept for afterTextChanged, which TextWatcher calls after onTextChanged for the
				// same edit.
				str_edt = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (str_edt.toString().equals("")) {
					btn_clear_name.setVisibility(View.GONE);
				} else {
					btn_clear_name.setVisibility(View.VISIBLE);
					tv_error.setVisibility(View.INVISIBLE);
				}
			}
		});

		login_edt_mm.addTextChangedListener(new TextWatcher() {
			CharSequence str_edt;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				str_edt = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (str_edt.toString().equals("")) {
					btn_clear_mm.setVisibility(View.GONE);
				} else {
					btn_clear_mm.setVisibility(View.VISIBLE);
				}
			}
		});

		// Prefills the account from the saved phone number only when the field is empty, and moves
		// focus to the password when a number was found.
		if (login_edt_name.getText().toString().equals("")) {
			String loginname = MyUtil.getUserPhoneNum();
			login_edt_name.setText(loginname);
			if (!loginname.equals("")) {
				login_edt_name.setText(loginname);
				login_edt_mm.requestFocus();
			}
		}

		(layout_login.findViewById(R.id.user_login_btn_login)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hyphens are removed before checking, so "138-0000-0000" becomes "13800000000",
				// which passes the 11-character test.
				String str_name = login_edt_name.getText().toString().trim().replaceAll("-", "");
				String str_mm = login_edt_mm.getText().toString().trim().replaceAll("-", "");
				if (str_name.equals("")) {
					tv_error.setText("手机号不能为空");
					tv_error.setVisibility(View.VISIBLE);
				} else if (str_name.length() != 11) {
					tv_error.setText("输入错误");
					tv_error.setVisibility(View.VISIBLE);
				} else if (str_mm.equals("")) {
					tv_error.setText("密码不能为空！");
					tv_error.setVisibility(View.VISIBLE);
				} else {
					username = str_name;
					password = str_mm;
					// The progress dialog shown here stays up through the user-info fetch on
					// success, because only the failure branches and MSG_USERDATA_OK dismiss it.
					getServiceData();// 登录汇贝
				}
			}
		});
	}

	/**
	 * Enters the first registration step: only the phone field, the rule text and the button
	 * remain, and the button reads "register".
	 */
	private void showRegisterView() {
		/**
		 * 注册界面
		 */
		isRegister = true;
		layout_login.setVisibility(View.GONE);
		btn_findmm.setVisibility(View.GONE);
		layout_register.setVisibility(View.VISIBLE);
		btn_next.setText("注册");
		tv_title.setText("注册");
		layout_code.setVisibility(View.GONE);
		tv_code.setVisibility(View.GONE);
		edt_register_mm.setVisibility(View.GONE);
		edt_register_mm_confirm.setVisibility(View.GONE);
		tv_time.setVisibility(View.GONE);
	}

	/**
	 * Sends the register request with the code from str_code, which the code-entry step sets
	 * before this can be reached.
	 */
	private void service_register(final String name, final String cnName, final String password1) {
		MyUtil.showProgressDialog(this, "验证中...", false);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {

				// Stored on the worker thread so the same credentials are kept in username and
				// password as on login.
				username = name;
				password = password1;

				// The saved token and signature are cleared before registering, so a later
				// user-info call uses only the token from this registration.
				MyUtil.saveAccessTokenAndSignature("", "");

				LoginInfo result = UserApiService.getInstance().userRegister(name, cnName, password1, str_code);
				Message msg = new Message();
				msg.what = MSG_REGISTER_ERROR;
				// A null result means the request itself failed; a server-side refusal still
				// arrives as MSG_REGISTER_OK and is checked by result.isResult().
				if (result != null) {
					msg.what = MSG_REGISTER_OK;
					msg.obj = result;
				}

				handler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, getString(R.string.loading), false);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Uses username and password set by the login button just before this is called.
				LoginInfo loginInfo = UserApiService.getInstance().userLogin(username, password);
				Message msg = new Message();
				msg.what = MSG_LOGIN_ERROR;
				if (loginInfo != null) {
					msg.what = MSG_LOGIN_OK;
					msg.obj = loginInfo;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Requests an SMS code for username; the handler reads the stored code field, not msg.obj, to
	 * decide whether it was sent.
	 */
	private void getCode() {
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				code = ApiService.getInstance().sendMsgALL(username, 1);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if (code != null) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = code;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_btn_back:// 返回按钮
			backEvent();
			break;
		case R.id.user_btn_findmm:// 忘记登录密码
			// Request code 1 lets onActivityResult tell a finished password recovery apart from
			// other results.
			startActivityForResult(new Intent(this, FindLoginPwdAct.class), 1);
			break;
		case R.id.user_login_btn_clear_name:
			login_edt_name.setText("");
			break;
		case R.id.user_login_btn_clear_mm:
			login_edt_mm.setText("");
			break;
		case R.id.user_login_tv_register:// 注册
			// getCurrentFocus() may be null here; the exception is swallowed so the register view
			// still opens.
			try {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this).getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {

			}
			showRegisterView();
			break;
		case R.id.user_login_tv_fast_login:// 快捷登陆
			// Opened from FastLoginAct, finishing returns to it instead of stacking another copy;
			// otherwise request code 100 is used and a result of 1 closes this screen too.
			if (fromFastLoginAct) {
				finish();
			} else {
				Intent intent = new Intent(this, FastLoginAct.class);
				intent.putExtra("fromLoginAct", true);
				startActivityForResult(intent, 100);
			}
			break;
		case R.id.user_register_tv_time:
			// Clicks on the countdown text are ignored until time_remain has reached 0.
			if (time_remain == 0)
				getCode();
			break;
		case R.id.user_register_btn_next:// 注册→获取验证码→设置密码→注册
			// The step is chosen by which view is visible: phone field first, then the code
			// prompt, otherwise the password fields.
			if (edt_name.getVisibility() == View.VISIBLE) {// 第一个界面，输入手机号获取验证码
				username = edt_name.getText().toString().trim().replaceAll("-", "");
				if (username.equals("") || !MyUtil.isPhoneNumberValid(username)) {
					mToast.showToast("输入错误");
				} else {
					// A phone number that passes the check still cannot request a new code while
					// the previous countdown runs.
					if (time_remain > 0) {
						mToast.showToast("请在" + time_remain + "秒后重新获验证码");
					} else {
						showDialog();// 获取验证码
					}
				}
			} else if (tv_code.getVisibility() == View.VISIBLE) {// 输入验证码界面
				str_code = edt_code.getText().toString().trim();
				if (str_code.equals("")) {
					mToast.showToast("请输入验证码");
				} else if (code == null) {
					mToast.showToast("验证码获取失败，请重新获取");
				} else {// 注册下一步，验证码由服务器在注册时核对
					tv_title.setText("设置密码");
					tv_code.setVisibility(View.GONE);
					layout_code.setVisibility(View.GONE);
					tv_time.setVisibility(View.GONE);
					edt_register_mm.setVisibility(View.VISIBLE);
					edt_register_mm_confirm.setVisibility(View.VISIBLE);
					btn_next.setText("确定");
				}
			} else {// 设置新密码，确认后注册
				String str_mm = edt_register_mm.getText().toString().trim();
				if (str_mm.equals("")) {
					mToast.showToast("请输入密码");
				} else if (str_mm.length() < 6 || str_mm.length() > 12) {
					mToast.showToast("请输入6-12位数字或字母");
				} else {
					String str_mm_confirm = edt_register_mm_confirm.getText().toString().trim();
					if (str_mm_confirm.equals("")) {
						mToast.showToast("请确认密码");
					} else if (!str_mm_confirm.equals(str_mm)) {
						mToast.showToast("您输入的密码不一致");
					} else {
						// An empty string is passed as cnName.
						service_register(username, "", str_mm);
					}
				}
			}
			break;
		case R.id.user_register_tv_rule:
			Intent protocolIntent = new Intent(this, SellerixCommonWebAct.class);
			protocolIntent.putExtra("title", "汇贝生活协议");
			protocolIntent.putExtra("url", "http://www.lifeapp.example/wap/static/page/eula.html");
			this.startActivity(protocolIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Created as a field while the activity is built, so messages from workers and the Timer are
	 * handled on that thread, where views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOGIN_OK:
				LoginInfo loginInfo = (LoginInfo) msg.obj;
				// Error code "0" means success; the token pair is saved before serviceGetUserInfo,
				// which reads the access token back through MyUtil.
				if (loginInfo.getError_code().equals("0")) {
					MyUtil.saveAccessTokenAndSignature(loginInfo.getAccess_token(), loginInfo.getAccess_token_secret());
					MyUtil.setLoginStatusChange(true);// 登录状态已改变
					serviceGetUserInfo();
				} else {
					MyUtil.dismisProgressDialog();
					tv_error.setText(loginInfo.getError_description());
					tv_error.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_LOGIN_ERROR:
				MyUtil.dismisProgressDialog();
				tv_error.setText("请求服务器失败");
				tv_error.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICEDATA_OK:
				MyUtil.dismisProgressDialog();
				// The error code is read from the shared code field that the worker set before
				// sending this message.
				if (!code.getError_code().equals("0")) {
					mToast.showToast(code.getError_description());
				} else {
					showCode();// 发送成功后更改界面
				}
				break;
			case MSG_SERVICEDATA_ERROR:
				MyUtil.dismisProgressDialog();
				// The failure toast is shown only when a network connection exists.
				if(MyUtil.netIsConnect(LoginAct.this)){
				mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_REGISTER_OK:
				MyUtil.dismisProgressDialog();
				LoginInfo result = (LoginInfo) msg.obj;
				if (result.isResult()) {
					mToast.showToast("注册成功");
					MyUtil.saveAccessTokenAndSignature(result.getAccess_token(), result.getAccess_token_secret());
					MyUtil.setLoginStatusChange(true);
					serviceGetUserInfo();
				} else {
					mToast.showToast("注册失败:" + result.getError_description());
				}
				break;
			case MSG_REGISTER_ERROR:
				MyUtil.dismisProgressDialog();
				if(MyUtil.netIsConnect(LoginAct.this)){
				mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_USERDATA_OK://登录和注册都走这里成功的请求到了个人信息
				MyUtil.dismisProgressDialog();

				// Reads the user field set by the serviceGetUserInfo worker before it sent this
				// message.
				if (user.getError_code().equals("0")) {
					mToast.showToast("登录成功");
					MyUtil.saveLoginUser(user);
					
					//设置 JPush Alias 和 标签, tag 用于区分个城市的用户
					Set<String> tags = new HashSet<>();
					tags.add("login_user");
					tags.add(AreaHelper.getChooseCityCode());
					JPushInterface.setAliasAndTags(LoginAct.this,MyUtil.getLoginMd5Key().replaceAll("-", ""), tags);

					// Result 1 is the code this screen also accepts from its own children in
					// onActivityResult.
					setResult(1);
					finish();
				} else {
					mToast.showToast("获取用户信息失败");
				}
				break;
			case MSG_USERDATA_ERROR:
				MyUtil.dismisProgressDialog();
				// A failed user-info request closes the screen without setting a result, even
				// though a token may already be saved.
				finish();
				break;
			case MSG_TIMER_DATA:
				// Worked example: one second after showCode the task lowers 60 to 59 and the text
				// shows "(59)" before the retry label.
				if (time_remain > 0) {
					tv_time.setText("(" + time_remain + ")重新获");
				} else {
					// At 0 the timer stops and the text switches to a retry label that tv_time's
					// click handler then accepts.
					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					tv_time.setText("重新获取");
					tv_time.setSelected(true);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Written on the worker thread in serviceGetUserInfo and read in the MSG_USERDATA_OK branch.
	 */
	User user;

	/**
	 * 重新获取用户信息
	 */
	private void serviceGetUserInfo() {
		// Shared final step of login, registration and password recovery; a null user sends
		// MSG_USERDATA_ERROR, and otherwise the user itself is not put in the message.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				user = UserApiService.getInstance().getUserSingleInfo(MyUtil.getAccess_Token());// 获取用户账户信息
				Message msg = new Message();
				msg.what = MSG_USERDATA_ERROR;
				if (user != null) {
					msg.what = MSG_USERDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}

	private MyRegisterDialog dialog;

	/**
	 * The dialog is created once and reused, and its listeners and text are reset on each show.
	 */
	private void showDialog() {
		if (dialog == null) {
			dialog = new MyRegisterDialog(this);
		}
		dialog.show();
		dialog.setTitle("确认手机号码");
		dialog.setMessage("我们将发送短信验证码到这个号码：\n" + username);
		// The listener set through setOnBtnCancelClickListener carries the confirming label and
		// sends the code, while the one set through setOnBtnOkClickListener carries the cancel
		// label and only dismisses.
		dialog.setOnBtnCancelClickListener("好", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getCode();
			}
		});
		dialog.setOnBtnOkClickListener("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	private void showCode() {
		String str_text = "我们已发送验证码短信到这个号码\n" + username;
		tv_title.setText("填写验证码");
		SpannableStringBuilder style = new SpannableStringBuilder(str_text);
		// Characters 5 to 9 of the message, the words for verification code SMS, are coloured
		// green.
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#51c32b")), 5, 10, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv_code.setText(style);
		mToast.showToast("验证码已发送");
		btn_next.setText("提交");
		// Moves to the code-entry step; hiding edt_name makes the next click on btn_next take the
		// code branch.
		edt_name.setVisibility(View.GONE);
		tv_rule.setVisibility(View.GONE);
		tv_code.setVisibility(View.VISIBLE);
		layout_code.setVisibility(View.VISIBLE);
		tv_time.setVisibility(View.VISIBLE);

		// The countdown starts at 60 seconds, and the first tick runs one second after scheduling.
		time_remain = 60;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's thread, so it only decrements and posts; the
				// handler updates the view and cancels the timer once the count reaches 0.
				if (time_remain > 0) {
					time_remain--;
					Message msg = new Message();
					msg.what = MSG_TIMER_DATA;
					handler.sendMessage(msg);
				}
			}
		}, 1000, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result of 1 from password recovery goes through the same user-info fetch as a normal
		// login.
		if (resultCode == 1 && requestCode == 1) {// 找回密码后已登录：同登录一样取用户信息、设推送别名
			serviceGetUserInfo();
		} else if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through backEvent so registration steps go back one at a time instead of
		// closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backEvent();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try { // 无焦点时 getCurrentFocus() 为空
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this).getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (NullPointerException e) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		mToast.CancleToast();//点击back取消toast
		super.onBackPressed();
	}

	// 注册登录：返回事件处理
	private void backEvent() {
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this).getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (NullPointerException e) {
		}

		// Each branch undoes one registration step: passwords return to code entry, code entry
		// returns to phone entry, and phone entry returns to login.
		if (layout_register.getVisibility() == View.VISIBLE) {
			if (edt_register_mm.getVisibility() == View.VISIBLE) {
				// The countdown is not touched when going back, so a running timer keeps counting
				// on the code-entry view.
				layout_code.setVisibility(View.VISIBLE);
				tv_code.setVisibility(View.VISIBLE);
				tv_time.setVisibility(View.VISIBLE);
				edt_register_mm.setVisibility(View.GONE);
				edt_register_mm_confirm.setVisibility(View.GONE);
				btn_next.setText("提交");
				tv_title.setText("填写验证码");
			} else if (tv_code.getVisibility() == View.VISIBLE) {
				tv_code.setVisibility(View.GONE);
				layout_code.setVisibility(View.GONE);
				tv_time.setVisibility(View.GONE);
				tv_title.setText("注册");
				edt_name.setVisibility(View.VISIBLE);
				tv_rule.setVisibility(View.VISIBLE);
				btn_next.setText("注册");
			} else if (edt_name.getVisibility() == View.VISIBLE) {
				showLoginView();
			}
		} else {
			// On the login layout, back closes the activity without setting a result.
			finish();
		}
	}
}
