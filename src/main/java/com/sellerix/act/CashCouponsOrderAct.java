/*
 * Lets the user buy a number of cash coupons and pay for them through a chosen payment channel.
 * The amount shown and charged is price times count from the launching intent. A tap on the
 * recharge button either creates a server order first or reuses the order id passed in. Background
 * calls on Manager.singleThread store their replies in fields and post a code to the handler,
 * which then takes the next step on the main thread: fetch payment data, start the selected
 * payment SDK or screen, and later query and report the payment result. Coming back from a payment
 * screen opens PayResultAct with request code 100.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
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

public class CashCouponsOrderAct extends BaseAct implements View.OnClickListener {

    /**
     * Order details copied from the intent extras in onCreate; each stays 0 or null when its key
     * is missing.
     */
    private int value;
    private double price;
    private int count;
    private long segment_id;
    private String items;

    private ListView listView;
    private RechargeAdapter adapter;
    /**
     * Index of the chosen row in the payment list; onClick treats -1 as no channel chosen and
     * refuses to pay.
     */
    private int current_position = -1;

    /**
     * Server order id; while it is empty the recharge button creates a new order. It is filled
     * from the orderId extra or from a successful createOrder reply, and later steps and retries
     * reuse it.
     */
    private String order_id = "";
    /**
     * Reply from submit, written by the worker thread and then read by the handler and startPay.
     * startPay passes its info to Alipay, checks its tn for WeChat, and hands the whole bean to
     * UnionPay.
     */
    private OrderBean tnBean;
    /**
     * Reply from quertyPayResult, written by the worker and read only in the MSG_QUERY_OK branch.
     */
    private OrderBean payResult;

    /**
     * Static handle to the live activity; onDestroy clears it only while it still points here, so
     * destroying an older instance leaves a newer one's reference in place.
     */
    public static CashCouponsOrderAct instance;

    private static final int RQF_PAY = 10;

    /**
     * Button types for showPayResultDialog, which tests 1 and 2 as literals, so these values must
     * stay matched to it. PAY_RESULT_ERROR is also -1, the code getServiceData posts when order
     * creation fails, so that failure lands in the PAY_RESULT_ERROR branch of the handler.
     */
    private static final int PAY_RESULT_OK = 0;
    private static final int PAY_RESULT_CHECK = 1;
    private static final int PAY_RESULT_ERROR = -1;
    private static final int PAY_RESULT_RETRY = 2;

    /**
     * Codes posted by serviceGetTn; the handler's case 1, the createOrder reply, is a different
     * code from MSG_SERVICE_GETTN_OK (2).
     */
    private static final int MSG_SERVICE_GETTN_ERROR = -2;
    private static final int MSG_SERVICE_GETTN_OK = 2;

    private static final int MSG_QUERY_ERROR = -3;
    private static final int MSG_QUERY_OK = 3;
    /**
     * isRefresh turns true once the user taps verify, so that a later failed query shows the retry
     * dialog instead of the first check dialog. resubmit is passed to submit and is true when
     * paying an order that already exists.
     */
    private boolean isRefresh = false;
    private boolean resubmit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_cashcoupons_order);
        instance = this;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("value")) {
                value = bundle.getInt("value");
            }
            if (bundle.containsKey("price")) {
                price = bundle.getDouble("price");
            }
            if (bundle.containsKey("count")) {
                count = bundle.getInt("count");
            }
            if (bundle.containsKey("segment_id")) {
                segment_id = bundle.getLong("segment_id");
            }
            if (bundle.containsKey("items")) {
                items = bundle.getString("items");
            }
            // An orderId extra means this screen pays an existing order, so the recharge click
            // skips createOrder and submit is told it is a resubmit.
            if (bundle.containsKey("orderId")) {
                order_id = bundle.getString("orderId");
                resubmit = true;
            }
        }

        initViews();
        updateViews();
    }

    /**
     * 初始化View
     */
    @Override
    protected void initViews() {
        findViewById(R.id.cashcoupons_order_btn_back).setOnClickListener(this);
        findViewById(R.id.cashcoupons_order_btn_recharge).setOnClickListener(
                this);
        listView = (ListView) findViewById(R.id.cashcoupons_order_listview);
        adapter = new RechargeAdapter(this);

        // The list starts on the row of the default pay channel; the adapter maps the selected row
        // back to a channel code through getCurrentSelectPayChannel.
        current_position = MyUtil.getChoosePosition(MyUtil
                .getDefaultPayChannel());
        adapter.setCurrentSelect(current_position);
        listView.setAdapter(adapter);
        MyUtil.setListViewHeightBasedOnChildren(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Each tap updates both this index and the adapter's selection, then redraws the
                // list.
                current_position = position;
                adapter.setCurrentSelect(current_position);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 更新View
     */
    @Override
    protected void updateViews() {
        ((TextView) findViewById(R.id.cashcoupons_order_tv_value))
                .setText(value + "元");
        ((TextView) findViewById(R.id.cashcoupons_order_tv_price))
                .setText(MyUtil.getNumberFormat(price) + "元");
        ((TextView) findViewById(R.id.cashcoupons_order_tv_num)).setText(count
                + "张");
        ((TextView) findViewById(R.id.cashcoupons_order_tv_pay))
                .setText(MyUtil.getNumberFormat(price * count) + "元");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is PayResultAct. A result of 10 from it is passed on to this screen's caller
        // and closes the screen; any other result leaves the screen open.
        if (requestCode == 100) {
            if (resultCode == 10) {
                this.setResult(10);
                finish();
            }
        } else {
            Intent it = new Intent(this, PayResultAct.class);
            it.putExtra("order_id", order_id);
            it.putExtra("pay_type", 1);
            this.startActivityForResult(it, 100);
        }
    }

    /**
     * 获取服务器数据
     */
    @Override
    protected void getServiceData() {
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // The amount sent is price times count, the same total updateViews shows; for
                // example, price 9.5 and count 3 give 28.5.
                OrderId id = PayApiService.getInstance().createOrder(segment_id,
                            0, 1, price * count, 100, items, "", "");
                // Code 1 carries the OrderId in obj; -1 means no reply and is handled by the
                // PAY_RESULT_ERROR branch.
                Message msg = new Message();
                msg.what = -1;
                if (id != null) { // 请求订单成功
                    msg.obj = id;
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void serviceGetTn() {
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // Runs off the main thread and reads the adapter's selection at that moment. The
                // reply is kept in tnBean for the handler; the message carries only success or
                // failure.
                tnBean = PayApiService.getInstance().submit(0, 0, order_id,
                        "", adapter.getCurrentSelectPayChannel(),resubmit);
                Message msg = new Message();
                msg.what = MSG_SERVICE_GETTN_ERROR;
                if (tnBean != null) {
                    msg.what = MSG_SERVICE_GETTN_OK;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void serviceGetPayResult() {
        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // The result is kept in payResult; the message only says whether the call returned
                // anything.
                payResult = PayApiService.getInstance().quertyPayResult(
                        order_id);
                Message msg = new Message();
                msg.what = MSG_QUERY_ERROR;
                if (payResult != null) {
                    msg.what = MSG_QUERY_OK;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Built with the default constructor, so handleMessage runs on the thread that creates the
     * activity, the main thread. Replies from the workers are therefore handled where views and
     * dialogs may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Alipay has finished. Its result string in obj is not read; PayResultAct is
                // opened to show the state of the order.
                case RQF_PAY: {
                    Intent it = new Intent(CashCouponsOrderAct.this,
                            PayResultAct.class);
                    it.putExtra("order_id", order_id);
                    it.putExtra("pay_type", 1);
                    CashCouponsOrderAct.this.startActivityForResult(it, 100);
                    break;
                }
                case 1: {
                    OrderId id = ((OrderId) msg.obj);
                    // Error code "0" means success, and the order id is saved before paying. Hui
                    // coin (16) skips submit and goes straight to startPay; every other channel
                    // fetches payment data first.
                    if (id.getError_code().equals("0")) {
                        order_id = id.getOrder_id();
                        if (adapter.getCurrentSelectPayChannel() == 16) {
                            startPay();
                        } else {
                            serviceGetTn();
                        }
                    } else {
                        mToast.showToast(id.getError_description());
                        MyUtil.dealRequestResult(CashCouponsOrderAct.this,
                                id.getError_code());
                    }
                    break;
                }
                case MSG_SERVICE_GETTN_ERROR: {
                    MyUtil.dismisProgressDialog();
                    mToast.showToast(getString(R.string.net_error));
                    break;
                }
                case MSG_SERVICE_GETTN_OK: {
                    MyUtil.dismisProgressDialog();
                    // The same "0" success rule is applied to the submit reply.
                    if (tnBean.getError_code().equals("0")) {
                        startPay();
                    } else {
                        mToast.showToast(tnBean.getError_description());
                        MyUtil.dealRequestResult(CashCouponsOrderAct.this,
                                tnBean.getError_code());
                    }
                    break;
                }
                // Also reached when createOrder fails, because getServiceData posts -1.
                case PAY_RESULT_ERROR: {
                    MyUtil.dismisProgressDialog();
                    mToast.showToast(getString(R.string.net_error));
                    break;
                }
                case MSG_QUERY_ERROR: {
                    MyUtil.dismisProgressDialog();
                    // The first query failure offers the verify button. Once the user has verified
                    // and isRefresh is true, a failure offers retry and cancel instead.
                    if (isRefresh) {
                        showPayResultDialog("验证失败", "", PAY_RESULT_RETRY);
                    } else {
                        showPayResultDialog("支付完成", "", PAY_RESULT_CHECK);
                    }
                    break;
                }
                case MSG_QUERY_OK: {
                    MyUtil.dismisProgressDialog();
                    // Counts as success only when the code is "0" and the order is finished. Any
                    // other reply, including "0" on an unfinished order, is shown as a failure
                    // with the server's description.
                    if (payResult.getError_code().equals("0")
                            && payResult.isFinished()) {
                        showPayResultDialog("支付成功", "", PAY_RESULT_OK);
                        break;
                    } else {
                        showPayResultDialog("支付失败",
                                payResult.getError_description(), PAY_RESULT_ERROR);
                        MLog.e("getError_description:", payResult.getError_description()
                                + "");
                        break;
                    }

                }
                default:
                    break;
            }

        }
    };

    private void startPay() {
        // A channel code not matched by any branch here does nothing.
        if (adapter.getCurrentSelectPayChannel() == 4) {// 支付宝支付
            try {
                // AliPay.pay runs on a new thread, and its result comes back through the handler
                // as RQF_PAY. The try covers only creating and starting the thread, not failures
                // inside run.
                new Thread() {
                    @Override
                    public void run() {
                        AliPay alipay = new AliPay(CashCouponsOrderAct.this,
                                handler);
                        String result = alipay.pay(tnBean.getInfo());
                        Message msg = new Message();
                        msg.what = RQF_PAY;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(CashCouponsOrderAct.this,
                        R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (adapter.getCurrentSelectPayChannel() == 10) {// 银联在线支付
            PayUtil.sendUPPay(this, tnBean);
        } else if (adapter.getCurrentSelectPayChannel() == 13) {// 微信APP支付
            // WeChat needs a non-empty tn; the order id is stored in PayUtil before the request is
            // sent.
            if (StringUtil.isNotNull(tnBean.getTn())) {
                PayUtil.setWXPayOrderId(order_id);
                PayUtil.sendWXPayReq(this, tnBean, 1);
            } else {
                mToast.showToast("无效的流水号");
            }
        } else if (adapter.getCurrentSelectPayChannel() == 16) {// Hui币支付
            // Sends the order id and total to HuiCoinPayAct. Its return with request 16 falls into
            // the else branch of onActivityResult, which opens PayResultAct.
            Intent it = new Intent(this, HuiCoinPayAct.class);
            it.putExtra("order_id", order_id);
            it.putExtra("pay_value", price * count);
            startActivityForResult(it, 16);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Ignores quick repeated taps so that one press does not start two orders or payments.
        if (FastDoubleClickUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.cashcoupons_order_btn_back:
                finish();
                break;
            case R.id.cashcoupons_order_btn_recharge:
            	// With an existing order, the button sets resubmit and skips createOrder. Without
            	// one, resubmit is cleared and a new order is created; both paths need a chosen
            	// channel.
            	if(!order_id.equals("")){
            		resubmit = true;
            		if (current_position == -1) {
                        mToast.showToast("请选择有效的支付方式");
                    } else {
                        if (adapter.getCurrentSelectPayChannel() == 16) {
                            startPay();
                        } else {
                            serviceGetTn();
                        }
                    }
            	}else{
            		if (current_position == -1) {
                        mToast.showToast("请选择有效的支付方式");
                    } else {
                    	resubmit = false;
                        getServiceData();
                    }
            	}
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 shows a verify button that sets isRefresh and queries again. Type 2 shows retry and
     * cancel, and cancel clears isRefresh. Any other type shows one acknowledge button, which sets
     * result 1 and finishes only for PAY_RESULT_OK. Title and message are set after show, and a
     * null or empty message is left unset.
     */
    private void showPayResultDialog(String title, String message, final int btnType) {
        final MyDialog dialog = new MyDialog(this);
        dialog.show();
        dialog.setTitle(title);
        if (message != null && !message.equals("")) {
            dialog.setMessage(message);
        }
        if(btnType == 1){
            dialog.setOnBtnOkClickListener("支付验证", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    isRefresh =true;
                    serviceGetPayResult();
                }
            });
            dialog.setOnBtnCancelClickListener("", null);
        }else if(btnType == 2){
            dialog.setOnBtnOkClickListener("重试", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    serviceGetPayResult();
                }
            });
            dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isRefresh = false;
                    dialog.cancel();
                }
            });
            
        }else{
            dialog.setOnBtnOkClickListener("朕知道了", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (btnType == PAY_RESULT_OK) {
                        CashCouponsOrderAct.this.setResult(1);
                        CashCouponsOrderAct.this.finish();
                    }
                }
            });
            dialog.setOnBtnCancelClickListener("", null);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
