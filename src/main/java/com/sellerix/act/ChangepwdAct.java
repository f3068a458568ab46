/*
 * Changes the login password. onClick checks the old, new and confirmation fields in order.
 * getServiceData then shows a progress dialog and runs UserApiService.changepwd on
 * Manager.singleThread with md5_key from the intent. The worker stores the reply in the result
 * field and sends what 1 or -1 to the main-thread handler, which dismisses the dialog and reads
 * that same field. Touches outside the fields hide the soft keyboard.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

// 修改密码
public class ChangepwdAct extends BaseAct implements View.OnClickListener {

	private String md5_key;
	private EditText edt_currentpwd, edt_newpwd_one, edt_newpwd_two;
	/**
	 * The worker thread writes this field before sendMessage, and the handler reads it on the main
	 * thread afterward; msg.obj is not used.
	 */
	private BaseBean result;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				MyUtil.dismisProgressDialog();
				if (result.isResult()) {
					mToast.showToast("修改成功");
					finish();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(ChangepwdAct.this,
							result.getError_code());
				}
				break;
			case -1:
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(ChangepwdAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_changepwd);
		Manager.getInstance(this);
		// The intent must carry extras; md5_key is passed unchanged to changepwd.
		md5_key = getIntent().getExtras().getString("md5_key");
		initViews();
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.changepwd_tv_title)).setText("修改登录密码");
		edt_currentpwd = (EditText) findViewById(R.id.changepwd_edt_currentpwd);
		edt_newpwd_one = (EditText) findViewById(R.id.changepwd_edt_newpwd_one);
		edt_newpwd_two = (EditText) findViewById(R.id.changepwd_edt_newpwd_two);
		findViewById(R.id.changepwd_btn_finish).setOnClickListener(this);
		findViewById(R.id.changepwd_btn_back).setOnClickListener(this);
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, getString(R.string.loading), true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				result = UserApiService.getInstance().changepwd(
						edt_currentpwd.getText().toString().trim(),
						edt_newpwd_one.getText().toString().trim(), md5_key);
				Message msg = new Message();
				msg.what = -1;
				// The message becomes 1 when the server reported success or returned a non-empty
				// error description; otherwise -1 produces the generic failure toast. result must
				// be non-null for this check.
				if (result.isResult() || result.getError_description().length()>0) {
					msg.what = 1;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changepwd_btn_back:
			finish();
			break;
		case R.id.changepwd_btn_finish:
			String str_mm = edt_newpwd_one.getText().toString().trim();
			// The checks run in order and the first failure shows its toast. For example, new and
			// confirmation both "abc12" pass the match check but fail the length check, since 5 is
			// less than 6.
			if (edt_currentpwd.getText().toString().trim().equals("")) {
				mToast.showToast("请输入旧密码");
			} else if (str_mm.equals("")) {
				mToast.showToast("请输入新密码");
			} else if (edt_newpwd_two.getText().toString().trim().equals("")) {
				mToast.showToast("请再次输入新密码");
			} else if (!str_mm.equals(edt_newpwd_two.getText().toString()
					.trim())) {
				mToast.showToast("您输入的密码不一致");
			} else if (str_mm.length() < 6 || str_mm.length() > 12) {
				mToast.showToast("请输入6-12位数字或字母");
			} else {
				getServiceData();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the input method is active, the touch only hides the keyboard and returns false.
		// The caught NullPointerException covers the case where getCurrentFocus returns null.
		if (((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.isActive()) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			try {
				mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (NullPointerException e) {
			}
			return false;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels any pending toast so it does not linger after the screen closes.
		mToast.CancleToast();
		super.onBackPressed();
	}
}
