/*
 * Changes the user's nickname. Tapping OK validates the trimmed text, then getServiceData calls
 * UserApiService on Manager.singleThread. The worker posts a message to the main-thread handler:
 * what 1 with the BaseBean, or -1 when the call returned null. The handler shows success and
 * finishes, or passes the error code to MyUtil.dealRequestResult and shows the error description.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

public class ChangeNickNameAct extends BaseAct implements View.OnClickListener {

	private EditText edt_name;

	/**
	 * The handler is built during construction on the main thread, so handleMessage runs there and
	 * can touch the UI.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				BaseBean result = (BaseBean) msg.obj;
				// An error code of "0" means success; getError_code must not return null here.
				if (result.getError_code().equals("0")) {
					mToast.showToast("修改成功");
					finish();
				} else {
					MyUtil.dealRequestResult(ChangeNickNameAct.this,
							result.getError_code());
					mToast.showToast(result.getError_description());
				}
				break;
			case -1:
				// The failure toast appears only when MyUtil reports a network connection.
				if (MyUtil.netIsConnect(ChangeNickNameAct.this)) {
					mToast.showToast("请求服务器失败...");
				}

				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_changenickname);
		Manager.getInstance(this);
		initViews();
	}

	@Override
	protected void initViews() {

		findViewById(R.id.changename_btn_back).setOnClickListener(this);
		edt_name = (EditText) findViewById(R.id.changename_edt_name);
		findViewById(R.id.changename_btn_ok).setOnClickListener(this);
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The field is read and trimmed again on the worker thread, so the value sent is
				// whatever the field holds when run executes.
				BaseBean result = UserApiService.getInstance().changeNickName(
						edt_name.getText().toString().trim());
				Message msg = new Message();
				msg.what = -1;

				if (result != null) {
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
		case R.id.changename_btn_back:
			finish();
			break;
		case R.id.changename_btn_ok:
			String name = edt_name.getText().toString().trim();
			if (name.equals("")) {
				mToast.showToast("请输入您的名字");
			} else if (name.length() > 16) {
				mToast.showToast("字数不能超过8位（或16位字母及数字）");
			} else {
				getServiceData();
			}
			break;
		default:
			break;
		}
	}
}
