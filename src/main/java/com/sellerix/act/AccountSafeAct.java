/*
 * Account security screen whose rows follow the has_pay_psd and has_login_psw extras, each opening
 * a password screen with the md5 keys from the same extras. Finding the pay password, or
 * resending, runs getServiceData, which requests an SMS code on Manager.singleThread and posts 1
 * or -1 to handler on the UI thread. Success starts a 60-second countdown and switches to code
 * entry. The timer thread lowers time_remain each second and posts MSG_TIMER_DATA, so only the
 * handler touches the button. Next passes the typed code on to PayPsdSetAct.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CheckCode;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.Timer;
import java.util.TimerTask;

/***
 * 账户安全管理：支付密码与登录密码
 */
public class AccountSafeAct extends BaseAct implements View.OnClickListener {
	/**
	 * psd_type values sent to PayPsdSetAct; MSG_TIMER_DATA must differ from the 1 and -1 request
	 * results that handler also receives.
	 */
	private final static int PAYPSD_TYPE_SET = 1;
	private final static int PAYPSD_TYPE_MODIFY = 2;
	private final static int MSG_TIMER_DATA = 4;

	private String pay_md5_key = "";
	private String login_md5_key = "";

	private boolean has_pay_psd;
	private boolean has_login_psw;

	private TextView tv_setpsd, tv_findpsd, tv_send;
	private RelativeLayout layout_modify, layout_login, layout_set_psw;
	private LinearLayout layout_code;
	private EditText edt_code;
	private Button btn_getcode;
	private CheckCode code;

	/**
	 * Written by the timer thread and read on the UI thread in handler.
	 */
	private int time_remain = 60;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_safe);
		// The launching intent must carry extras; a null bundle would throw here before any view
		// is set up.
		Bundle bundle = getIntent().getExtras();
		pay_md5_key = bundle.getString("pay_md5_key");
		login_md5_key = bundle.getString("login_md5_key");
		has_pay_psd = bundle.getBoolean("has_pay_psd");
		has_login_psw = bundle.getBoolean("has_login_psw");
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.safe_img_back).setOnClickListener(this);
		tv_setpsd = (TextView) findViewById(R.id.safe_tv_setpsd);
		tv_findpsd = (TextView) findViewById(R.id.safe_tv_findpsd);
		layout_modify = (RelativeLayout) findViewById(R.id.safe_layout_modify);
		layout_login = (RelativeLayout) findViewById(R.id.safe_layout_login);
		layout_set_psw = (RelativeLayout) findViewById(R.id.safe_layout_set_login_psw);
		layout_set_psw.setOnClickListener(this);
		layout_code = (LinearLayout) findViewById(R.id.safe_layout_code);
		tv_send = (TextView) findViewById(R.id.safe_tv_text);
		edt_code = (EditText) findViewById(R.id.safe_edt_code);
		btn_getcode = (Button) findViewById(R.id.safe_btn_getcode);
		btn_getcode.setOnClickListener(this);
		findViewById(R.id.safe_btn_next).setOnClickListener(this);
		tv_findpsd.setOnClickListener(this);
		tv_setpsd.setOnClickListener(this);
		layout_login.setOnClickListener(this);
		layout_modify.setOnClickListener(this);
		if (!has_pay_psd) {
			tv_setpsd.setVisibility(View.VISIBLE);
			tv_findpsd.setVisibility(View.GONE);
			layout_modify.setVisibility(View.GONE);
		} else {
			tv_setpsd.setVisibility(View.GONE);
			tv_findpsd.setVisibility(View.VISIBLE);
			layout_modify.setVisibility(View.VISIBLE);
		}
		// Overridden just below, where has_login_psw picks either the change row or the set row.
		layout_login.setVisibility(View.VISIBLE);
		// The code-entry block stays hidden until a send succeeds and updateViews shows it.
		layout_code.setVisibility(View.GONE);
		if (has_login_psw) {
			layout_login.setVisibility(View.VISIBLE);
			layout_set_psw.setVisibility(View.GONE);
		} else {
			layout_login.setVisibility(View.GONE);
			layout_set_psw.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void updateViews() {
		layout_code.setVisibility(View.VISIBLE);
		layout_login.setVisibility(View.GONE);
		layout_modify.setVisibility(View.GONE);
		tv_findpsd.setVisibility(View.GONE);

		// Masks the middle digits: 12345678901 becomes 123****8901; a number shorter than 7
		// characters makes substring throw.
		tv_send.setText("已向"
				+ MyUtil.getUserPhoneNum().substring(0, 3)
				+ "****"
				+ MyUtil.getUserPhoneNum().substring(7)
				+ "发送短信，请在输入框中填写短信验证码。");
	}

	// 从服务端获取数据
		@Override
		protected void getServiceData() {
			MyUtil.showProgressDialog(this, "", false);
			Manager.singleThread.execute(new Runnable() {
				@Override
				public void run() {
					// The reply is kept in code for handler and the Next button; a null reply
					// counts as failure.
					code = ApiService.getInstance().sendMsgALL(MyUtil.getUserPhoneNum() , 16);
					Message msg = new Message();
					msg.what = -1;
					if (code != null) {
						msg.what = 1;
					}
					handler.sendMessage(msg);
				}
			});
		}

	/**
	 * Created while the activity is constructed on the UI thread, so messages from the worker and
	 * timer threads run there. Every message, timer ticks included, dismisses the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case 1:
				// Error code "0" is treated as a sent SMS: the countdown starts and the code entry
				// appears. Otherwise the server's description is shown and MyUtil handles the
				// code.
				if (code.getError_code().equals("0")) {
					startCountDown();
					updateViews();
				} else {
					mToast.showToast(code.getError_description());
					MyUtil.dealRequestResult(AccountSafeAct.this, code.getError_code());
				}
				break;
			case -1:
				// The failure toast appears only while the network is connected.
				if (MyUtil.netIsConnect(AccountSafeAct.this))
					mToast.showToast("请求服务器失败...");
				break;
			case MSG_TIMER_DATA:
				if (time_remain > 0) {
					btn_getcode.setText("(" + time_remain + ")重新获取");
				} else {
					// Nulling timer lets the next startCountDown build a new one, since a
					// cancelled Timer cannot be scheduled again.
					timer.cancel();
					timer = null;
					btn_getcode.setText("重新获取");
					btn_getcode.setEnabled(true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Rapid repeat taps are ignored, so a double tap cannot send two SMS requests or open a
		// screen twice.
		if (FastDoubleClickUtil.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.safe_img_back:
			finish();
			break;
		case R.id.safe_tv_setpsd:
			Intent it = new Intent(AccountSafeAct.this, PayPsdSetAct.class);
			it.putExtra("psd_type", PAYPSD_TYPE_SET);
			startActivity(it);
			break;
		case R.id.safe_layout_modify:
			Intent it_mo = new Intent(AccountSafeAct.this, PayPsdSetAct.class);
			it_mo.putExtra("psd_type", PAYPSD_TYPE_MODIFY);
			it_mo.putExtra("pay_md5_key", pay_md5_key);
			startActivity(it_mo);
			break;
		case R.id.safe_tv_findpsd:
			getServiceData();
			break;
		case R.id.safe_layout_login:
			Intent it_login = new Intent(AccountSafeAct.this, ChangepwdAct.class);
			it_login.putExtra("md5_key", login_md5_key);
			startActivity(it_login);
			break;
		case R.id.safe_layout_set_login_psw:
			Intent it_set_psw = new Intent(AccountSafeAct.this, SetLoginPswAct.class);
			it_set_psw.putExtra("md5_key", login_md5_key);
			// Uses request code 0; onActivityResult only defers to the superclass, so nothing here
			// changes on return.
			startActivityForResult(it_set_psw , 0);
			break;
		case R.id.safe_btn_getcode:
			getServiceData();
			break;
		case R.id.safe_btn_next:
			String str_code = edt_code.getText().toString().trim();
			if (str_code.equals("")) {
				mToast.showToast("请输入短信验证码");
				return;
			}
			// 验证码由服务器在设置支付密码时核对
			if (code == null) {
				mToast.showToast("您的短信验证码不正确");
				return;
			}
			Intent it_code = new Intent(AccountSafeAct.this, PayPsdSetAct.class);
			it_code.putExtra("psd_type", PAYPSD_TYPE_SET);
			it_code.putExtra("check_code", str_code);
			it_code.putExtra("pay_md5_key", pay_md5_key);
			startActivity(it_code);
			// Returns to the normal layout, with the login row shown only when a login password
			// exists.
			layout_code.setVisibility(View.GONE);
			layout_login.setVisibility(has_login_psw ? View.VISIBLE : View.GONE);
			layout_modify.setVisibility(View.VISIBLE);
			tv_findpsd.setVisibility(View.VISIBLE);
			
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches the user with the access token on the worker thread, saves it and refreshes
	 * login_md5_key. On a null reply the old key stays, and no view is updated.
	 */
	protected void serviceGetMd5Key() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				User user = UserApiService.getInstance().getUserSingleInfo(
						MyUtil.getAccess_Token());
				if (user != null) { // 请求成功就改变界面数据

					MyUtil.saveLoginUser(user); // 保存获取到最新的信息

					login_md5_key = user.getMd5_key();
				}
			}
		});
	}

	private void startCountDown() {
		// Resets the count even mid-countdown; a timer is created only when none exists, so
		// resending just restarts the count. Trace: the first tick after 1 s shows 59, and the
		// sixtieth tick lowers 1 to 0, after which handler cancels the timer and re-enables the
		// button.
		time_remain = 60;
		btn_getcode.setText("(" + time_remain + ")重新获取");
		btn_getcode.setEnabled(false);
		if (timer == null) {
			time_remain = 60;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Keeps the count from going below 0 if a tick runs after it reaches 0 but
					// before handler cancels the timer.
					if (time_remain > 0) {
						--time_remain;
						Message msg = new Message();
						msg.what = MSG_TIMER_DATA;
						handler.sendMessage(msg);
					}
				}
			}, 1000, 1000); // 1秒
		}
	}
}
