/*
 * Runs checkout for a stored-value card top-up: it shows the amount to pay, the gift and their
 * sum, lets the user pick a payment channel, creates an order if none exists, then submits it for
 * payment. Network calls run on Manager.singleThread and report back by posting Message codes to
 * the shared handler. The handler runs on the main thread and picks the next step. The order id is
 * kept in orderId and reused, so a later press of the pay button skips order creation and only
 * resubmits. Channel 16 goes to HuiCoinPayAct, and the submitted OrderBean is sent through PayUtil
 * or the Alipay SDK in checkToPay.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class ValueCardOrderAct extends BaseAct implements OnClickListener {
	// 支付宝支付完成
	private final static int RQF_PAY = 10;
	/**
	 * Message codes that background tasks post to handler; the OK and ERROR cases differ by sign.
	 */
	private final static int MSG_QUERTY_PAYRESULT_OK = 2;
	private final static int MSG_QUERTY_PAYRESULT_ERROR = -2;// 查询状态失败
	private final static int MSG_CREATEORDER_OK = 4;
	private final static int MSG_CREATEORDER_ERROR = -4;// 创建订单失败

	/**
	 * These values are used both as handler message codes (PAY_RESULT_ERROR, PAY_RESULT_CHECK) and
	 * as the button type passed to showPayResultDialog.
	 */
	private final static int PAY_RESULT_OK = 0;
	private final static int PAY_RESULT_ERROR = -1;
	private final static int PAY_RESULT_CHECK = 1;
	private final static int PAY_RESULT_RETRY = 2;

	private RechargeAdapter adapter;
	private ListView listView;
	/**
	 * Stays -1 until a list row is chosen or initViews finds a default position; the pay button
	 * refuses to continue while it is -1.
	 */
	private int chose_pay_position = -1;
	private long segment_id;
	/**
	 * An empty string means no order exists yet; onClick relies on this to choose between creating
	 * and resubmitting.
	 */
	String orderId = "";
	double payCount;
	private double gift;
	private String items;
	/**
	 * Passed to the submit call so the server can tell a repeat payment of an existing order from
	 * the first one.
	 */
	private boolean resubmit = false;
	private boolean isRefresh = false;// 是否有验证

	/**
	 * Every branch runs on the main thread, so UI calls and field updates here do not race the
	 * worker tasks that post the messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAY_RESULT_ERROR:
				MyUtil.dismisProgressDialog();
				mToast.showToast(getString(R.string.net_error));
				break;
			case MSG_CREATEORDER_ERROR:
				MyUtil.dismisProgressDialog();
				// An order-creation failure only shows a toast while the network is connected;
				// otherwise only the progress dialog closes.
				if (MyUtil.netIsConnect(ValueCardOrderAct.this))
					mToast.showToast(getString(R.string.net_error));
				break;

			// Posted by the Alipay worker thread once pay() returns; the raw result string is not
			// read here, and PayResultAct is opened for this order instead.
			case RQF_PAY:
				Intent it = new Intent(ValueCardOrderAct.this,
						PayResultAct.class);
				it.putExtra("order_id", orderId);
				it.putExtra("pay_type", 2);
				startActivityForResult(it, 100);
				break;
			case MSG_CREATEORDER_OK: {
				MyUtil.dismisProgressDialog();
				OrderId create_result = (OrderId) msg.obj;
				// Only error code "0" keeps the new id; without it a later resubmit would send an
				// empty orderId.
				if (create_result.getError_code().equals("0")) {
					orderId = create_result.getOrder_id();
					// Channel 16 skips the submit call and pays in HuiCoinPayAct; its result comes
					// back through onActivityResult with request code 16.
					if (adapter.getCurrentSelectPayChannel() == 16) {
						Intent it1 = new Intent(ValueCardOrderAct.this,
								HuiCoinPayAct.class);
						it1.putExtra("order_id", orderId);
						it1.putExtra("pay_value", payCount);
						startActivityForResult(it1, 16);
					} else {
						getServiceData();
					}
				} else {
					mToast.showToast(create_result.getError_description());
					MyUtil.dealRequestResult(ValueCardOrderAct.this,
							create_result.getError_code());
				}
			}
				break;
			case MSG_QUERTY_PAYRESULT_OK: {
				OrderBean result = (OrderBean) msg.obj;

				// Success needs both a "0" error code and a finished order; a "0" code on an
				// unfinished order still shows the failure dialog.
				if (result.getError_code().equals("0") && result.isFinished())
					showPayResultDialog("支付成功", "", PAY_RESULT_OK);
				else {
					showPayResultDialog("支付失败", result.getError_description(),
							PAY_RESULT_ERROR);
					MLog.e("getError_description:",
							"" + result.getError_description());
				}
			}
				break;
			case MSG_QUERTY_PAYRESULT_ERROR:
				// isRefresh is set by the first "支付验证" press, so a failed first check offers
				// verification and later failures offer retry.
				if (isRefresh) {
					showPayResultDialog("验证失败", "", PAY_RESULT_RETRY);
				} else {
					showPayResultDialog("支付完成", "", PAY_RESULT_CHECK);
				}
				break;
			// Reached when submit returned a bean; checkToPay then sends it to the payment
			// channel.
			case PAY_RESULT_CHECK:// 提交支付结果
				MyUtil.dismisProgressDialog();
				OrderBean bean = (OrderBean) msg.obj;
				if (bean.getError_code().equals("0")) {
					checkToPay(bean);
				} else {
					mToast.showToast(bean.getError_description());
					MyUtil.dealRequestResult(ValueCardOrderAct.this,
							bean.getError_code());
				}

			}
			// Runs for every message, including codes with no case above.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_value_order);
		Bundle bundle = getIntent().getExtras();
		// Each extra is read only if present, so missing ones leave the defaults (0 amounts, empty
		// orderId).
		if (bundle != null) {
			if (bundle.containsKey("gift"))
				gift = bundle.getDouble("gift");
			if (bundle.containsKey("value"))
				payCount = bundle.getDouble("value");
			if (bundle.containsKey("items"))
				items = bundle.getString("items");
			if (bundle.containsKey("segment_id"))
				segment_id = bundle.getLong("segment_id");
			// An incoming orderId means the order already exists, so the pay button goes straight
			// to resubmitting it.
			if (bundle.containsKey("orderId")) {
				orderId = bundle.getString("orderId");
				resubmit = true;
			}
		}
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 100 is PayResultAct; result code 10 from it closes this screen as well.
		if (requestCode == 100) {
			if (resultCode == 10) {
				finish();
			}
		} else {
			// Any other request code, such as 16 from HuiCoinPayAct, is followed by PayResultAct
			// for the same order, whatever its result code.
			Intent it = new Intent(ValueCardOrderAct.this, PayResultAct.class);
			it.putExtra("order_id", orderId);
			it.putExtra("pay_type", 2);
			startActivityForResult(it, 100);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void initViews() {
		findViewById(R.id.valuecard_order_img_back).setOnClickListener(this);
		findViewById(R.id.valuecard_order_btn_recharge).setOnClickListener(this);

		((TextView) findViewById(R.id.valuecard_order_tv_value)).setText(""
				+ (payCount + gift) + "元");// 储值
		((TextView) findViewById(R.id.valuecard_order_tv_send)).setText(""
				+ gift + "元");// 赠送
		// Amounts are printed as doubles, so payCount 100 and gift 20 show "120.0元", "20.0元" and
		// "100.0元".
		String str_pay = "" + payCount + "元";
		((TextView) findViewById(R.id.valuecard_order_tv_pay)).setText(str_pay);

		listView = (ListView) findViewById(R.id.valuecard_order_listview);
		adapter = new RechargeAdapter(this);
		// Preselects the channel saved as default; the adapter and chose_pay_position must agree
		// because onClick checks the position while payment uses the adapter's channel.
		chose_pay_position = MyUtil.getChoosePosition(MyUtil
				.getDefaultPayChannel());
		adapter.setCurrentSelect(chose_pay_position);

		listView.setAdapter(adapter);
		MyUtil.setListViewHeightBasedOnChildren(listView);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				chose_pay_position = position;
				adapter.setCurrentSelect(chose_pay_position);
				adapter.notifyDataSetChanged();
			}

		});

	}

	@Override
	protected void updateViews() {
	}

	/**
	 * The server's OrderBean is sent to the channel picked in the adapter; channels 13 and 10 need
	 * a non-empty tn before anything is sent.
	 */
	private void checkToPay(final OrderBean bean) {
		if (bean == null) {
			mToast.showToast("无效订单，请重试");
			return;
		}
		switch (adapter.getCurrentSelectPayChannel()) {
		case 13:
			if (!StringUtil.isNotNull(bean.getTn())) {
				mToast.showToast("无效的流水号");
				return;
			}
			PayUtil.setWXPayOrderId(orderId);
			PayUtil.setwXPayValueCardGift(gift);
			PayUtil.sendWXPayReq(this, bean, 2);
			break;
		case 4:// 支付宝
			try {
				// AliPay.pay blocks, so it runs on its own thread and reports through handler with
				// RQF_PAY.
				Thread alipayThread = new Thread(new Runnable() {

					@Override
					public void run() {
						AliPay alipay = new AliPay(ValueCardOrderAct.this,
								handler);
						String result = alipay.pay(bean.getInfo());

						Message msg = new Message();
						msg.what = RQF_PAY;
						msg.obj = result;
						handler.sendMessage(msg);
					}
				});
				alipayThread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(this, R.string.remote_call_failed,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 10:
			if (!StringUtil.isNotNull(bean.getTn())) {
				mToast.showToast("无效的流水号");
				return;
			}
			PayUtil.sendUPPay(this, bean);
			break;
		// Unknown channels do nothing, leaving the user on this screen with no message.
		default:
			break;
		}
	}

	/**
	 * Shows a cancelable progress dialog, then posts MSG_CREATEORDER_OK with the OrderId, or
	 * MSG_CREATEORDER_ERROR when the call returns null.
	 */
	private void serviceCreateOrder() {
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				OrderId result = PayApiService.getInstance().createOrder(
						segment_id, 0L, 2, payCount, 100, items, "", "");
				Message m = new Message();

				m.what = MSG_CREATEORDER_ERROR;
				if (result != null) {
					m.what = MSG_CREATEORDER_OK;
					m.obj = result;
				}
				handler.sendMessage(m);
			}
		});
	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", true);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				OrderBean result = PayApiService.getInstance().submit(0, 0L,
						orderId, "", adapter.getCurrentSelectPayChannel(),resubmit);
				Message m = new Message();

				m.what = PAY_RESULT_ERROR;
				if (result != null) {
					m.what = PAY_RESULT_CHECK;
					m.obj = result;
				}
				handler.sendMessage(m);
			}
		});
	}

	/**
	 * No progress dialog is shown here; a null reply becomes MSG_QUERTY_PAYRESULT_ERROR, which
	 * opens another dialog rather than a toast.
	 */
	private void serviceQuertyPayResult() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				OrderBean result = PayApiService.getInstance()
						.quertyPayResult(orderId);
				Message m = new Message();
				m.what = MSG_QUERTY_PAYRESULT_ERROR;
				if (result != null) {
					m.what = MSG_QUERTY_PAYRESULT_OK;
					m.obj = result;
				}
				handler.sendMessage(m);
			}
		});
	}

	/**
	 * btnType picks the buttons: CHECK offers verification, RETRY offers retry or cancel, and
	 * anything else shows a single acknowledge button.
	 */
	private void showPayResultDialog(String title, String message,
			final int btnType) {
		final MyDialog dialog = new MyDialog(this);
		dialog.show();
		dialog.setTitle(title);
		if (message != null && !message.equals(""))
			dialog.setMessage(message);

		if (btnType == PAY_RESULT_CHECK) {
			dialog.setOnBtnOkClickListener("支付验证", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					isRefresh = true;
					serviceQuertyPayResult();
				}
			});
			dialog.setOnBtnCancelClickListener("", null);
		} else if (btnType == PAY_RESULT_RETRY) {
			dialog.setOnBtnOkClickListener("重试", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					serviceQuertyPayResult();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {

				@Override
				public void onClick(View v) {
					isRefresh = false;
					dialog.cancel();
				}
			});
		} else {
			dialog.setOnBtnOkClickListener("朕知道了", new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					// Only PAY_RESULT_OK (0) returns result 1 to the caller and closes the screen;
					// acknowledging an error leaves the user here.
					if (btnType == 0) {
						setResult(1);
						finish();
					}
				}
			});
			dialog.setOnBtnCancelClickListener("", null);
		}
	}

	@Override
	public void onClick(View v) {
		// A press that isFastDoubleClick reports as a fast repeat is ignored.
		if (FastDoubleClickUtil.isFastDoubleClick()) {
		} else {
			switch (v.getId()) {
			case R.id.valuecard_order_img_back:
				finish();
				break;
			case R.id.valuecard_order_btn_recharge:
				// With an order id already held, the click resubmits or goes to HuiCoinPayAct
				// without creating a new order.
				if (!orderId.equals("")) {
					resubmit = true;
					// 继续支付
					if (chose_pay_position == -1) {
						mToast.showToast("请选择支付方式");
						return;
					}
					if (adapter.getCurrentSelectPayChannel() == 16) {
						Intent it1 = new Intent(ValueCardOrderAct.this,
								HuiCoinPayAct.class);
						it1.putExtra("order_id", orderId);
						it1.putExtra("pay_value", payCount);
						startActivityForResult(it1, 16);
					} else {
						getServiceData();
					}
				} else {
					// 第一次支付
					if (chose_pay_position == -1) {
						mToast.showToast("请选择支付方式");
						return;
					}
					// A first payment always creates the order first; submit runs only after
					// MSG_CREATEORDER_OK stores the id.
					resubmit = false;
					serviceCreateOrder();
				}
				break;
			}
		}
	}

}
