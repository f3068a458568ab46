/*
 * Runs a coin top-up payment. The recharge button creates an order on the server unless an order
 * id was passed in, then requests a payment serial for the chosen channel and hands it to Alipay,
 * UnionPay or WeChat Pay. Each server call runs on Manager.singleThread and reports back through
 * handler, whose message codes trigger the next step, so order creation, serial request and
 * payment start run in that order. Fields such as order_id, tnBean and payResult are written by
 * the background work and read in handler. Payment is verified by querying the order result,
 * through a dialog that offers to check, retry or close.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.adapter.RechargeAdapter;
import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.bean.OrderId;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MLog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PayUtil;
import com.bratetra.sellerix.webService.PayApiService;
import com.unionpay.UPPayAssistEx;

/**
 * 汇币充值页面
 * 
 */
public class HuicoinRechargeAct extends BaseAct implements OnClickListener{
	
	private TextView tv_huibi;
	private TextView tv_input;
	private ListView listView;
	private Button btn_ok;
	private RechargeAdapter adapter;
	/**
	 * Index of the chosen payment channel row; -1 means none is selected, and the recharge button
	 * will not proceed while it stays negative.
	 */
	private int checked_position = -1;
	
	private double price;//充值汇币应付金额
	private int huicoin_count;//充值汇币数量
	/**
	 * Stays empty until an order exists; once it is non-empty, the recharge button skips order
	 * creation and goes straight to the serial request.
	 */
	private String order_id = "";
	private OrderBean tnBean;
	private OrderBean payResult;
	/**
	 * Set once the user taps verify; after that, a failed result query shows the retry dialog
	 * instead of the verify dialog.
	 */
	private boolean isRefresh = false;
	private boolean isRechargeSuccessed = false;//是否充值成功
	/**
	 * Passed to the serial request; true when an existing order is paid again, either from the
	 * launch extras or because order_id was already set at click time.
	 */
	private boolean resubmit = false;//再次提交
	
	/**
	 * These are dialog button types for showPayResultDialog; PAY_RESULT_CHECK and PAY_RESULT_ERROR
	 * are also sent as handler message codes.
	 */
	private static final int PAY_RESULT_OK = 0;
	private static final int PAY_RESULT_CHECK = 1;
	private static final int PAY_RESULT_RETRY = 2;
	private static final int PAY_RESULT_ERROR = -1;


	/**
	 * Handler message codes. MSG_GET_UNIONPAY_RESULT_OK shares the value 2 with PAY_RESULT_RETRY,
	 * but that constant is only used as a dialog button type, never as a message code.
	 */
	private static final int MSG_GET_UNIONPAY_RESULT_ERROR = -2;
	private static final int MSG_GET_UNIONPAY_RESULT_OK = 2;
	private static final int MSG_GETTN_ERROR = -3;
	private static final int MSG_GETTN_OK = 3;
	private static final int RQF_PAY = 10;
	/**
	 * Lets other code reach the live screen; onDestroy clears it only if it still refers to this
	 * instance.
	 */
	public  static HuicoinRechargeAct instance ;

	/**
	 * Created with the activity on the UI thread, so each message the background tasks send is
	 * handled there and may touch views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any reply ends the wait, so the progress dialog is dismissed before the switch on
			// the code.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case PAY_RESULT_ERROR:
				// The failure toast appears only when the network is connected; with no
				// connection, nothing is shown here.
				if(MyUtil.netIsConnect(HuicoinRechargeAct.this)){
					mToast.showToast("请求服务器失败");
				}
				break;

			case PAY_RESULT_CHECK://订单创建完成，获取流水号
				OrderId orderId = (OrderId)msg.obj;
				// Error code "0" means the order was created; the server's final fee replaces the
				// local price before the serial is requested.
				if(orderId.getError_code().equals("0")){
					order_id = orderId.getOrder_id();
					price = orderId.getFinal_fee();
					getTn();
				}else{
					mToast.showToast(orderId.getError_description());
					MyUtil.dealRequestResult(HuicoinRechargeAct.this,orderId.getError_code());
				}
				break;

			case MSG_GET_UNIONPAY_RESULT_ERROR:
				// A null query result first offers a verify step; once the user has verified
				// (isRefresh), it offers a retry instead.
				if(isRefresh){
					showPayResultDialog("验证失败", "", PAY_RESULT_RETRY);
				}else{
					showPayResultDialog("支付完成", "", PAY_RESULT_CHECK);
				}
				break;

			case MSG_GET_UNIONPAY_RESULT_OK:
				// Success needs both error code "0" and the finished flag; isRechargeSuccessed
				// later makes back navigation return result 1.
				if(payResult.getError_code().equals("0") && payResult.isFinished()){
					showPayResultDialog("支付成功", "",PAY_RESULT_OK);
					isRechargeSuccessed = true;
				}else{
					isRechargeSuccessed = false;
					showPayResultDialog("支付失败", payResult.getError_description(),PAY_RESULT_ERROR);
					MLog.e("getError_description:", ""+payResult.getError_description());
				}
				break;
			case MSG_GETTN_ERROR:
				if(MyUtil.netIsConnect(HuicoinRechargeAct.this)){
					mToast.showToast("请求服务器失败");
				}
				
				break;
			case MSG_GETTN_OK:
					// The serial bean carries its own error code, and only "0" goes on to launch
					// the payment channel.
					if(tnBean.getError_code().equals("0")){
						startPay();
					}else{
						mToast.showToast(tnBean.getError_description());
						MyUtil.dealRequestResult(HuicoinRechargeAct.this,tnBean.getError_code());
					}
				break;
				// Posted by the Alipay thread once pay returns. The result string in msg.obj is
				// not read; only the order id and pay_type 3 are passed on.
				case RQF_PAY:{
					//直接去展示支付结果
					Intent it = new Intent(HuicoinRechargeAct.this, PayResultAct.class);
					it.putExtra("order_id", order_id);
					it.putExtra("pay_type", 3);
					HuicoinRechargeAct.this.startActivityForResult(it, 100);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_huicoin_recharge);
		instance = this;
		// A price extra marks an existing order being paid again, so resubmit is set; order_id and
		// huicoin_count are read independently.
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			if(bundle.containsKey("price")){
				price = bundle.getDouble("price");
				resubmit = true;
			}
			
			if(bundle.containsKey("order_id")){
				order_id = bundle.getString("order_id");
			}
			
			if(bundle.containsKey("huicoin_count")){
				huicoin_count = getIntent().getExtras().getInt("huicoin_count");
			}
		}
		initViews();
	}

	@Override
	protected void initViews() {
		tv_huibi = (TextView) findViewById(R.id.huibi_recharge_tv_hiubi);
		listView = (ListView) findViewById(R.id.huibi_recharge_listview);
		tv_input = (TextView) findViewById(R.id.huibi_recharge_tv_input);

		findViewById(R.id.huibi_recharge_btn_back).setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.huibi_recharge_btn_recharge);
		btn_ok.setOnClickListener(this);
		adapter = new RechargeAdapter(this, true);
		//默认支付选中默认支付渠道
		checked_position =  MyUtil.getChoosePosition(MyUtil.getDefaultPayChannel());  
		adapter.setCurrentSelect(checked_position);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		MyUtil.setListViewHeightBasedOnChildren(listView);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				checked_position = position;
				adapter.setCurrentSelect(position);
				adapter.notifyDataSetChanged();
			}
		});
		// The summary labels are filled only when a price came in the extras; for a fresh recharge
		// they keep their layout text.
		if(price != 0){
			String str_input = price+"元";
			tv_huibi.setText("兑换"+huicoin_count+"汇币");
			SpannableStringBuilder style = new SpannableStringBuilder(str_input);
			// The red span stops one character short, leaving the unit uncoloured: for price 50.0
			// the text is "50.0元", and indices 0 to 4 colour "50.0".
			style.setSpan(new ForegroundColorSpan(Color.RED), 0, str_input.length()-1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			tv_input.setText(style);
		}
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
	    // Request 100 is PayResultAct, and its result code 10 closes this screen too. Any other
	    // request code opens PayResultAct for the current order.
	    if (requestCode == 100) {
	    	if(resultCode == 10){
    			finish();
    		}	
		}else{
			Intent it = new Intent(HuicoinRechargeAct.this, PayResultAct.class);
			it.putExtra("order_id", order_id);
			it.putExtra("pay_type", 3);
			startActivityForResult(it,100);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void getServiceData() {
		// Creates the order off the UI thread. The message defaults to PAY_RESULT_ERROR and
		// becomes PAY_RESULT_CHECK only when a response object came back.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				String items = PayUtil.createPayItemInfo(1, huicoin_count, 0);
				OrderId orderId = PayApiService.getInstance().createOrder( 0, 0, 3, price, 100, items, "汇币充值", "");
				Message msg = new Message();
				msg.what = PAY_RESULT_ERROR;
				if(orderId != null){
					msg.obj = orderId;
					msg.what = PAY_RESULT_CHECK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 获取流水号
	 */
	private void getTn(){
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Reads the selected channel from the adapter when the task runs, so a row tapped
				// after the click still decides which channel is requested.
				tnBean = PayApiService.getInstance().submit( 0, 0, order_id, "", adapter.getCurrentSelectPayChannel(), resubmit);
				Message msg = new Message();
				msg.what = MSG_GETTN_ERROR;
				if(tnBean != null){
					msg.what = MSG_GETTN_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	private void getUnionPayResult(){
		// Handler dismisses this progress dialog when the query result arrives.
		MyUtil.showProgressDialog(this, "", false);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				payResult = PayApiService.getInstance().quertyPayResult(order_id);
				Message msg = new Message();
				msg.what = MSG_GET_UNIONPAY_RESULT_ERROR;
				if(payResult != null){
					msg.what = MSG_GET_UNIONPAY_RESULT_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	private void startPay() {
		// Channel codes 4, 10 and 13 select Alipay, UnionPay and WeChat Pay; any other code only
		// shows a toast.
		if (adapter.getCurrentSelectPayChannel() == 4) {
			try {
		            // pay is called on its own thread, and its result is posted to handler as
		            // RQF_PAY.
		            new Thread() {
		                public void run() {
		                    AliPay alipay = new AliPay(HuicoinRechargeAct.this, handler);
		                    String result = alipay.pay(tnBean.getInfo());
		                     Message msg = new Message();
		                     msg.what = RQF_PAY;
		                     msg.obj = result;
		                     handler.sendMessage(msg);
		                }
		            }.start();

		        } catch (Exception ex) {
		            ex.printStackTrace();
		            Toast.makeText(HuicoinRechargeAct.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
		        }
		}else if (adapter.getCurrentSelectPayChannel() == 10) {
			PayUtil.sendUPPay(HuicoinRechargeAct.this, tnBean);
		}else if(adapter.getCurrentSelectPayChannel() == 13){
			// WeChat needs a non-empty tn. The order id is stored through PayUtil before the
			// payment request is sent.
			if (!StringUtil.isNotNull(tnBean.getTn())) {
				mToast.showToast("无效的流水号");
			}else{
				//存储微信统一订单号
				PayUtil.setWXPayOrderId(order_id);
				//请求微信支付
				PayUtil.sendWXPayReq(this, tnBean, 3);
			}
			
		}else {
			mToast.showToast("请选择有效的支付方式");
		}
		
	}

	@Override
	public void onClick(final View v) {
		// Taps in quick succession are ignored, so a double tap does not start two orders.
		if (!FastDoubleClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.huibi_recharge_btn_back:
				// Result 1 tells the caller that the recharge succeeded.
				if(isRechargeSuccessed){
					setResult(1);
				}
				finish();
				break;
			case R.id.huibi_recharge_btn_recharge:{
					// With no order yet, create one, which then chains to the serial request; with
					// an order, request a new serial for it directly.
					if (order_id.equals("")) {
						if (checked_position < 0) {
							mToast.showToast("请选择有效的支付方式");
							return;
						}
						resubmit = false;
						getServiceData();
					}else{
						resubmit = true;
						if (checked_position < 0) {
							mToast.showToast("请选择有效的支付方式");
						}else{
							getTn();
						}
						
					}
				}
				break;
			default:
				break;
			}
		}

	}
	/**
	 * 支付结果对话框
	 * @param title
	 * @param message
	 * @param btnType
	 */
	private void showPayResultDialog(String title,String message,int btnType){
		final MyDialog dialog = new MyDialog(this);
		dialog.show();
		dialog.setTitle(title);
		if (message != null && !message.equals("")) {
			dialog.setMessage(message);
		} 
		// The verify button sets isRefresh and queries the result; the cancel button gets an empty
		// label and no listener.
		if(btnType == PAY_RESULT_CHECK){
			dialog.setOnBtnOkClickListener("支付验证", new OnClickListener() {	
				@Override
				public void onClick(View v) {
					dialog.cancel();
					isRefresh = true;
					getUnionPayResult();
				}
			});
			dialog.setOnBtnCancelClickListener("", null);
		}else if(btnType == PAY_RESULT_RETRY){
			dialog.setOnBtnOkClickListener("重试", new OnClickListener() {	
				@Override
				public void onClick(View v) {
					dialog.cancel();
					getUnionPayResult();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {	
				@Override
				public void onClick(View v) {
					isRefresh = false;
					dialog.cancel();
				}
			});
		}else {
			// Both success and failure end here; only PAY_RESULT_OK closes the screen with result
			// 1.
			dialog.setOnBtnOkClickListener("朕知道了", new OnClickListener() {	
				@Override
				public void onClick(View v) {
					dialog.cancel();
					if(btnType == PAY_RESULT_OK){
						setResult(1);
						finish();
					}
				}
			});
			dialog.setOnBtnCancelClickListener("", null);
		}
	}

	/**
	 * 银联支付
	 */
    private void startPayByUP(String tn){
		// A return of 2 or -1 is treated as the plugin being missing or out of date, and the user
		// is offered an install.
		int ret = UPPayAssistEx.startPay(this, null, null, tn, "00");
		if (ret == 2 || ret == -1) {
			MLog.e("HuicoinRechargeAct", "UPPay plugin not found or need upgrade!!!");
			final MyDialog dialog = new MyDialog(this);
			dialog.show();
			dialog.setTitle("银联支付插件");
			dialog.setMessage("需要安装银联支付插件，是否安装？");
			dialog.setOnBtnOkClickListener("安装", new OnClickListener() {	
				@Override
				public void onClick(View v) {
					UPPayAssistEx.installUPPayPlugin(HuicoinRechargeAct.this);
					dialog.cancel();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {	
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	}
	
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 捕获返回按钮
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Acts on key down only, with the same result-1 rule as the back button before
			// finishing.
			if (isRechargeSuccessed) {
				setResult(1);
			}
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

}
