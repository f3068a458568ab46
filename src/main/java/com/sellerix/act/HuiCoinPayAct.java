/*
 * Pays for an order with the user's coin balance. onCreate reads the order id, promotions and
 * amount from the intent, builds the views, and starts two fetches: the balance for display and,
 * separately, the payment limit. Tapping pay either calls servicePay directly or, when the amount
 * is over the limit, hands off to HuiCoinPsdAct or first asks the user to set a payment password.
 * Each background call that reports back posts to handler, which dismisses the progress dialog and
 * updates the screen. The balance result also supplies the pay_md5_key used for paying.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.HuiCoinCountBean;
import com.bratetra.sellerix.bean.HuicoinConfig;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.PayApiService;

import java.util.Locale;

/**
 * 汇币支付方式
 * 
 */
public class HuiCoinPayAct extends BaseAct implements View.OnClickListener {

	private LinearLayout layout_body;
	private LinearLayout layout_loading;
	
	private TextView tv_huicoinExtra;
	private TextView tv_pay;
	private TextView tv_huicoinpay;
	private TextView tv_code;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	
	private LinearLayout layout_code;
	private ProgressBar progressbar_loading;

	/**
	 * Both are written on the background thread and read in handler and onClick; result also
	 * carries pay_md5_key, which decides the password path.
	 */
	private HuiCoinCountBean result;
	private Code code;

	/**
	 * Stays 0 until servicePayLimat gets a config; with 0, any positive amount goes through the
	 * password path in onClick.
	 */
	private int pay_limit;
	private double pay_num;
	private String order_id = "";
	private String promotions = "";
	
	/**
	 * Request code for screens whose return needs a balance refresh, followed by the two message
	 * codes servicePay posts to handler.
	 */
	private static final int REQUEST_INTENT_TO_RECHARGE = 3;
	protected static final int MSG_SERVICE_PAY_ERROR = 10;
	protected static final int MSG_SERVICE_PAY_OK = 11;
	private MyDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_huicoin_pay);
		
		Bundle bundle = getIntent().getExtras();
		// Callers must start this screen with extras; order_id and promotions stay empty strings
		// when absent.
		if(bundle.containsKey("order_id")){
			order_id = bundle.getString("order_id");
		}
		
		if(bundle.containsKey("promotions")){
			promotions = bundle.getString("promotions");
		}
		// Bundle.getDouble yields 0.0 when pay_value is missing.
		pay_num = getIntent().getExtras().getDouble("pay_value");
		// Views are looked up before the fetches start, because handler touches them as soon as a
		// result arrives.
		initViews();
		getServiceData();
		servicePayLimat();
	}
	
	private void servicePayLimat() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// This local result shadows the field; only the limit is kept and no message is
				// posted, so nothing waits for this call.
				HuicoinConfig result = ApiService.getInstance().getHuiCoinConfig();
				if (result != null) {
					pay_limit = result.getHuicoin_pay_limit();
				}
			}
		});
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		
		layout_body = (LinearLayout) findViewById(R.id.huibi_pay_layout_body);
		layout_code = (LinearLayout) findViewById(R.id.huibi_pay_layout_code);
		tv_code  = (TextView) findViewById(R.id.huibi_pay_tv_code);
		tv_huicoinExtra = (TextView) findViewById(R.id.huibi_pay_tv_extra);
		tv_pay = (TextView) findViewById(R.id.huibi_pay_tv_pay);
		tv_huicoinpay = (TextView) findViewById(R.id.huibi_pay_tv_huicoinpay);

		findViewById(R.id.huibi_pay_img_back).setOnClickListener(this);
		findViewById(R.id.huibi_pay_btn_pay).setOnClickListener(this);

	}

	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		if (!result.getError_code().equals("0")) {
			mToast.showToast(result.getError_description());
			MyUtil.dealRequestResult(this, result.getError_code());
		} else {
			layout_body.setVisibility(View.VISIBLE);
			tv_huicoinExtra.setText(MyUtil.getNumberFormat(result.getCount()) + "  汇币");
			tv_pay.setText(pay_num + "  元");
			// For example, pay_num 2.5 gives 30.0, shown as "30.0  汇币"; Locale.US keeps a dot as
			// the decimal separator so parseDouble can read the formatted text back.
			double huicoin = pay_num * 12;
			huicoin = Double.parseDouble(String.format(Locale.US, "%.2f", huicoin));
			tv_huicoinpay.setText(huicoin + "  汇币");
		}
	}

	@Override
	protected void getServiceData() {
		// Shown here and dismissed by handler for every message it receives.
		MyUtil.showProgressDialog(this, "", false);
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				result = ApiService.getInstance().getHuicoinExtra();
				Message msg = new Message();
				msg.what = -1;
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed before the switch so every outcome, success or failure, clears the dialog.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case 1:
				updateViews();
				break;
			case -1:
				layout_loading.setOnClickListener(HuiCoinPayAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE_PAY_OK:
				// error_code "0" means the request went through; code "success" completes the
				// payment, while any other code is shown to the user in place of the body.
				if (code.getError_code().equals("0")) {
					MyUtil.setLoginStatusChange(true);
					if (code.getCode().equals("success")) {
						mToast.showToast("支付成功");
						
						finish();
					} else {
						layout_code.setVisibility(View.VISIBLE);
						layout_body.setVisibility(View.GONE);
						tv_code.setText(code.getCode());
					}
				} else {
					mToast.showToast(code.getError_description());
					MyUtil.dealRequestResult(HuiCoinPayAct.this, code.getError_code());
				}
				break;
			case MSG_SERVICE_PAY_ERROR:
				// The failure toast appears only when the network is reported as connected.
				if (MyUtil.netIsConnect(HuiCoinPayAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			default:
				break;
			}
		};
	};

	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		tv_loading_fail.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The password-setup screen also returns with this code, so after it the balance is
		// fetched again and result picks up the new pay_md5_key.
		if(requestCode == REQUEST_INTENT_TO_RECHARGE){
			showRefreshView();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			showRefreshView();
			break;
		case R.id.huibi_pay_img_back:
			finish();
			break;
		case R.id.huibi_pay_btn_pay:
			// Without a balance result there is no key to pay with, so the tap only starts a new
			// fetch.
			if (result == null) {
				getServiceData();
				return;
			}
			// Compares the limit with pay_num * 100: with pay_limit 500, an amount of 3.0 (300)
			// pays directly, while 8.0 (800) needs the password path.
			if (Double.parseDouble(pay_limit+"") < pay_num*100) {
				// An empty key leads to the set-password dialog; otherwise HuiCoinPsdAct receives
				// the order details and the key, and this screen closes.
				if (result.getPay_md5_key().equals("")) { // 没有设置支付密码
					showDialog();
				} else {
					Intent it = new Intent(this, HuiCoinPsdAct.class);
					it.putExtra("order_id", order_id);
					it.putExtra("pay_value", pay_num);
					it.putExtra("promotions", promotions);
					it.putExtra("md5_key", result.getPay_md5_key());
					startActivity(it);
					finish();
				}
			} else {
				servicePay();
			}
			break;
		default:
			break;
		}
	}

	private void servicePay() {
		// Sends the amount, order id, promotions and the uppercase MD5 of pay_md5_key; code is
		// null when no response came back, which handler reports through MSG_SERVICE_PAY_ERROR.
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				code = PayApiService.getInstance().getHuiCoinPayCode(pay_num,
						order_id,
						StringUtil.MD5(result.getPay_md5_key()).toUpperCase(),
						promotions);
				Message msg = new Message();
				msg.what = MSG_SERVICE_PAY_ERROR;
				if (code != null) { // 如果获取的数据是请求成功，更新界面
					msg.what = MSG_SERVICE_PAY_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	private void showDialog() {
		// A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new MyDialog(this);
			dialog.show();
			dialog.show();
			dialog.setTitle("您尚未设置支付密码,是否设置?");
			dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent it = new Intent(HuiCoinPayAct.this, PayPsdSetAct.class);
					it.putExtra("psd_type", 1);
					// Started with REQUEST_INTENT_TO_RECHARGE so that onActivityResult refreshes
					// result once the password is set.
					startActivityForResult(it, REQUEST_INTENT_TO_RECHARGE);
				}
			});
			dialog.setOnBtnCancelClickListener("取消",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
	}

}
