/*
 * Screen for setting a login password. The two entries are checked locally, then getServiceData
 * sends the first one through UserApiService.setLoginPwd on a background thread and the handler
 * reports the outcome. The field pswOne carries the password from the click to the worker, and
 * result carries the reply from the worker to the handler.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

/**
 * 设置登录密码
 */

public class SetLoginPswAct extends BaseAct implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set_login_psw);
		Bundle bundle = getIntent().getExtras();
		md5_key = bundle.getString("md5_key");
		initViews();
	}

	@Override
	protected void initViews() {
		btn_back =(ImageView)findViewById(R.id.set_login_psw_btn_back);
		edt_newpwd_one = (EditText) findViewById(R.id.set_login_psw_edt_newpwd_one);
		edt_newpwd_two =(EditText)findViewById(R.id.set_login_psw_edt_newpwd_two);
		btn_finish = (Button)findViewById(R.id.set_login_psw_btn_finish);
		
		btn_back.setOnClickListener(this);
		btn_finish.setOnClickListener(this);
		
	}

	@Override
	protected void updateViews() {
		
	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(SetLoginPswAct.this, getString(R.string.loading), true);
		Manager.singleThread.execute(new Runnable(){
			@Override
			public void run() {
				result = UserApiService.getInstance().setLoginPwd(pswOne);
				Message msg = new Message();
				msg.what = -1;
				// Code 1 is sent when the call succeeded or the server returned an error
				// description, so the handler has text to show; otherwise -1 reports a request
				// failure.
				if(result.isResult()||result.getError_description().length()>0){
					msg.what = 1;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				MyUtil.dismisProgressDialog();
				// On success the screen closes with result code 0; on a described failure the
				// error code also goes to MyUtil.dealRequestResult for follow-up handling.
				if(result.isResult()){
					mToast.showToast("修改成功");
					setResult(0);  
					finish();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(SetLoginPswAct.this, result.getError_code());
				}
				break;
			case -1:
				MyUtil.dismisProgressDialog();
				if(MyUtil.netIsConnect(SetLoginPswAct.this))
					mToast.showToast("请求服务器失败...");
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_login_psw_btn_back:		//返回
			finish();
			break;

		case R.id.set_login_psw_btn_finish:		//完成
			// Both entries are trimmed, so leading or trailing spaces never count toward the
			// length check.
			pswOne = edt_newpwd_one.getText().toString().trim();
			String pswtWO =  edt_newpwd_two.getText().toString().trim();
			if(TextUtils.isEmpty(pswOne) || TextUtils.isEmpty(pswtWO)){
				mToast.showToast("密码不能为空");
				return;
			}
			if(!pswOne.equals(pswtWO)){
				mToast.showToast("两次输入密码不一致");
				return;
			}
			// Checked in order: empty, mismatch, then length. For example "abc12" (5 characters)
			// passes the first two checks and is rejected here, while "abc123" is sent.
			if(pswOne.length()<6 || pswOne.length()>12) {
				mToast.showToast("密码必须介于6-12位字母或数字");
				return;
			}
			getServiceData() ;
			break;

		default:
			break;
		}
	}

	private ImageView btn_back;
	private EditText edt_newpwd_one ;
	private EditText edt_newpwd_two ;
	private Button btn_finish;
	
	private String pswOne ;
	private String md5_key ;
	private BaseBean result ;

}
