/*
 * Redeems a voucher from a code the user types in. Tapping the get button strips spaces from the
 * code and, if anything remains, getServiceData sends it through ApiService.getVoucher off the UI
 * thread. The result comes back through handler on the main thread: a success with a true result
 * opens the success dialog, a server error is shown and passed to dealRequestResult, and a null
 * result counts as a connection failure. voucher_code is set on the UI thread before the worker
 * reads it.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.mUI.MyRegisterDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

/**
 * 兑换返券
 *
 */
public class VoucherGetAct extends BaseAct implements OnClickListener{

	private EditText edt_code;
	private String voucher_code;
	private MyRegisterDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher_get);
		
		initViews();
	}
	
	/*
	 * 兑换返券成功
	 * */
	private void showDialog() {

		// The dialog is built once and reused on later successes; title and button listeners are
		// set again on every call.
		if (dialog == null)
			dialog = new MyRegisterDialog(this);
		dialog.show();

		dialog.setTitle("领取成功！");
		dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnBtnOkClickListener("去看看", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The OK button ends this screen, returning the user to the previous one.
				finish();
			}
		});
		
	}

	/* 兑换返券code请求 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				BaseBean result = (BaseBean) msg.obj;
				// Success needs both checks: error_code "0" means the request was handled, and
				// isResult() tells whether the code was actually redeemed.
				if (result.getError_code().equals("0")) {
					if (result.isResult())
						showDialog();
					else
						mToast.showToast("领取失败...");

				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(VoucherGetAct.this,
							result.getError_code());
				}
				break;

			case -1:
				// The failure toast appears only while the device reports a connection.
				if (MyUtil.netIsConnect(VoucherGetAct.this))
					mToast.showToast("请求服务器失败...");
				break;
			}
		};
	};

	// 兑换返券code请求
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				BaseBean result = ApiService.getInstance().getVoucher(
						voucher_code);
				Message msg = new Message();
				// A null result stays at -1 and carries no obj, which is why case -1 never reads
				// msg.obj.
				msg.what = -1;
				if (result != null) {
					msg.obj = result;
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voucher_img_back:
			finish();
			break;
			
		case R.id.voucher_get_btn:
			// Removes every space, not only the ends, e.g. " AB 12 " becomes "AB12".
			voucher_code = edt_code.getText().toString().trim().replaceAll(" ", "");
			if(voucher_code == null || voucher_code.equals(""))
				mToast.showToast("请输入领取码");
			else
				getServiceData();
			break;
		}
	}

	@Override
	protected void initViews() {
		findViewById(R.id.voucher_img_back).setOnClickListener(this);
		findViewById(R.id.voucher_get_btn).setOnClickListener(this);
		edt_code = (EditText) findViewById(R.id.voucher_edt_code);
	}

	/**
	 * Nothing to redraw: results appear only as toasts or the dialog.
	 */
	@Override
	protected void updateViews() {
		
	}


}
