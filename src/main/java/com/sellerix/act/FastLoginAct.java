/*
 * Logs in with a phone number and SMS code. Sending a code checks for an 11-character number,
 * locks the phone field and calls serviceGetCode; the handler unlocks the field and, on success,
 * showCode starts a Timer that posts MSG_TIMER_DATA every second for a 60-second countdown on
 * bt_send. Logging in calls serviceLogin, which posts 1 or -1; on success the tokens are saved and
 * serviceGetUserInfo fetches the user, posting MSG_USERDATA_OK or MSG_USERDATA_ERROR. The fields
 * code, loginInfo and user are written on the worker thread and read by the handler on the UI
 * thread.
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CheckCode;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FastLoginAct extends BaseAct implements View.OnClickListener{
	
	private EditText et_phone,et_code;
	private Button bt_send,bt_login;
	private ImageView img_back;
	private LinearLayout ll_toLogin;
	/**
	 * Captured when a code is requested and reused by serviceLogin as the login number.
	 */
	private String phoneNumber;
	/**
	 * When true, the "go to login" link just closes this screen; otherwise it opens LoginAct for a
	 * result.
	 */
	private boolean fromLoginAct;
	
	/**
	 * Seconds left in the resend countdown; decremented on the Timer thread and displayed by the
	 * handler.
	 */
	private int time_remain = 0;
	private Timer timer;
	
	protected CheckCode code;
	protected static final int  MSG_SERVICE_CODE_ERROR = 8;
	protected static final int  MSG_SERVICE_CODE_OK =9;
	protected static final int MSG_TIMER_DATA = 10;
	private static final int MSG_USERDATA_OK = 11;
	private static final int MSG_USERDATA_ERROR = 12;
	
	/**
	 * Written by serviceLogin's worker; case 1 of the handler reads the same object through
	 * msg.obj instead.
	 */
	private LoginInfo loginInfo;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fast_login);
		
		fromLoginAct = getIntent().getBooleanExtra("fromLoginAct", false);
		
		initViews();
	}

	@Override
	protected void initViews() {
		et_phone = (EditText) findViewById(R.id.fast_login_et_phone);
		et_code = (EditText) findViewById(R.id.fast_login_et_code);
		bt_send = (Button) findViewById(R.id.fast_login_bt_send);
		bt_login = (Button) findViewById(R.id.fast_login_bt_login);
		img_back = (ImageView) findViewById(R.id.fast_login_img_back);
		ll_toLogin = (LinearLayout) findViewById(R.id.fast_login_ll_toLogin);
		
		ll_toLogin.setOnClickListener(this);
		img_back.setOnClickListener(this);
		bt_send.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		
		
		
	}

	@Override
	protected void updateViews() {
		
		
		
		
	}

	@Override
	protected void getServiceData() {
		

	
	}
	
	@SuppressLint("HandlerLeak") 
	protected Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVICE_CODE_ERROR:
				MyUtil.dismisProgressDialog();
				// Re-enabled on both outcomes so the number can be corrected and resent.
				et_phone.setEnabled(true);
				if (MyUtil.netIsConnect(FastLoginAct.this)){
					mToast.showToast("请求服务器失败...");
					
				}				
				break;
			case MSG_SERVICE_CODE_OK:
				et_phone.setEnabled(true);
				MyUtil.dismisProgressDialog();
			
				if(!code.getError_code().equals("0")){
					mToast.showToast(code.getError_description());
				}else{
					showCode();
				}
				
				break;
				
			case MSG_TIMER_DATA:
				// e.g. starting from 60, the first tick leaves 59 and the button reads "(59)重新获取";
				// at 0 the timer is cancelled and the plain label returns.
				if(time_remain > 0){
					bt_send.setText("(" + time_remain + ")" + "重新获取");
				}else{
					if(timer != null){
						timer.cancel();
					}
					timer = null;
					bt_send.setText("重新获取");
					bt_send.setSelected(true);
				}
				break;
				
			case -1:
				MyUtil.dismisProgressDialog();
				
				if (MyUtil.netIsConnect(FastLoginAct.this)) {
					mToast.showToast("请求服务器失败...");
				}

				break;

			case 1:
				MyUtil.dismisProgressDialog();
				LoginInfo loginInfo = (LoginInfo) msg.obj;
				// loginInfo返回成功之后，保存Token，Signatrue,登录状态改变
				if (loginInfo.getError_code().equals("0")) {
					// Tokens are saved before fetching the user because serviceGetUserInfo reads
					// the access token back through MyUtil.getAccess_Token().
					MyUtil.saveAccessTokenAndSignature(
							loginInfo.getAccess_token(),
							loginInfo.getAccess_token_secret());
					MyUtil.setLoginStatusChange(true);
					serviceGetUserInfo();
				} else {
					MyUtil.dismisProgressDialog();

					mToast.showToast(loginInfo.getError_description());
				}
				break;

			case MSG_USERDATA_OK:
				MyUtil.dismisProgressDialog();
				// The toast, setResult(1) and finish run whatever the error code; only a "0" code
				// saves the user and registers push tags.
				mToast.showToast("登录成功");
				if (user.getError_code().equals("0")) {
	
					MyUtil.saveLoginUser(user);
					// Push tags are the fixed "login_user" plus the currently chosen city code.
					Set<String> tags = new HashSet<String>();
					tags.add("login_user");
					tags.add(AreaHelper.getChooseCityCode());
					// 推送别名取登录 key 去掉 "-"
					JPushInterface.setAliasAndTags(FastLoginAct.this, MyUtil
							.getLoginMd5Key().replaceAll("-", ""), tags);

				}

				// Result 1 tells the caller the login completed; the same value is checked in
				// onActivityResult when LoginAct returns.
				setResult(1);
				finish();

				break;

			// A null user ends the screen without setting a result.
			case MSG_USERDATA_ERROR:
				MyUtil.dismisProgressDialog();

				finish();
				break;
			}
		};
	};

	private void showCode() {
		mToast.showToast("验证码已发送到您的手机，请注意查收");
		time_remain = 60;
		// Cancelling any running timer keeps two countdowns from decrementing time_remain at once
		// after a resend.
		if(timer != null){
			timer.cancel();
		}
		timer = new Timer();
		// First tick after one second, then every second; the task stops posting once time_remain
		// hits 0 and the handler cancels the timer.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(time_remain > 0){
					time_remain--;
					Message msg = new Message();
					msg.what = MSG_TIMER_DATA;
					handler.sendMessage(msg);
				}
			}
		},1000,1000);
		
		
	}
	
	/**
	 * @Description: 请求用户信息
	 */
	protected void serviceGetUserInfo() {

		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				user = UserApiService.getInstance().getUserSingleInfo(
						MyUtil.getAccess_Token());
				Message msg = new Message();
				msg.what = MSG_USERDATA_ERROR;

				if (user != null) {
					msg.what = MSG_USERDATA_OK;
				}
				handler.sendMessage(msg);

			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 88 is the request code used for LoginAct; its result 1 is passed on so this screen's
		// caller also sees a completed login.
		if (requestCode == 88 && resultCode == 1) {
			setResult(1);
			finish();
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fast_login_img_back:
			finish();
			break;
			
		case R.id.fast_login_bt_send:
			phoneNumber = et_phone.getText().toString();
			// Only emptiness and a length of exactly 11 are checked.
			if(!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() ==11){
				et_phone.setEnabled(false);
				serviceGetCode(phoneNumber);
			}else{
				mToast.showToast("请输入正确的电话号码");
			}
			
			break;
			
		case R.id.fast_login_bt_login:
			String inputCode = et_code.getText().toString();
			// Only checked for emptiness; serviceLogin sends the phoneNumber captured when the
			// code was requested, not this text.
			String mobile = et_phone.getText().toString();
			if (TextUtils.isEmpty(mobile)) {
				mToast.showToast("请输入手机号码");
			} else if (TextUtils.isEmpty(inputCode)) {
				mToast.showToast("请输入验证码");
			}
			else {
				serviceLogin(inputCode);
			}
			break;
			
			
		case R.id.fast_login_ll_toLogin:
			
			if (fromLoginAct) {
				finish();
			} else {
				Intent intent = new Intent(this, LoginAct.class);
				intent.putExtra("fromFastLoginAct", true);
				startActivityForResult(intent,88);
			}
			break;
		}
		
	}

	private void serviceLogin(final String inputCode) {
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				loginInfo = UserApiService.getInstance().userFastLogin(phoneNumber, inputCode);
				Message msg = new Message();
				msg.what = -1;// 请求服务器失败

				// msg.obj is only set on success, so case 1 of the handler always receives a
				// non-null LoginInfo.
				if (loginInfo != null) {
					msg.what = 1;// 请求服务器成功
					msg.obj = loginInfo;

				}

				handler.sendMessage(msg);

			}
		});

		
	}

	private void serviceGetCode(final String phoneNumber) {
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				code = ApiService.getInstance().sendMsgALL(phoneNumber, 25);
				Message msg = new Message();
				msg.what = MSG_SERVICE_CODE_ERROR;
			
				// The handler reads the code field rather than msg.obj in the success case.
				if (code != null) {
					msg.what = MSG_SERVICE_CODE_OK;
					msg.obj = code;
				}

				handler.sendMessage(msg);

			}
		});

		
	}
	
	


	

}
