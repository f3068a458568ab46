/*
 * Shows a shop's amount to pay, lets the user pick a payment channel, apply a voucher or a
 * spend-and-reduce discount, then creates an order and hands it to the chosen payment flow.
 * Pressing confirm with no order id calls getServiceData, which creates the order on a worker
 * thread and posts message 1. The handler then either calls startPay directly for channel 16 or
 * calls serviceGetTn, whose reply comes back as MSG_SERVICE_GETTN_OK or MSG_SERVICE_GETTN_ERROR.
 * Worker threads write orderId, tnBean and the service fields, and the handler reads them on the
 * UI thread. Payment outcomes return through onActivityResult, which opens PayResultAct under
 * request code 20.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.adapter.RechargeAdapter;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.bean.OrderId;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PayUtil;
import com.bratetra.sellerix.webService.PayApiService;

import java.util.Locale;

public class OrderPayAct extends BaseAct implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this activity.
     */
    public static OrderPayAct instance;

    private ListView listView;
    private RechargeAdapter adapter;
    private RelativeLayout orderverify_layout_pay_reduce;
    private TextView orderverify_tv_pay_reduce, order_buy_tv_pay;

    /**
     * Any non-null pay_from extra makes the voucher row visible in initViews.
     */
    private String from;
    /**
     * When present, initViews computes a reduced amount and the reduce radio button can apply this
     * service's type and id at submit time.
     */
    private MerchentService reduceService;
    /**
     * Assigned only when at least one full reduce step applies; the reduce radio button displays
     * it.
     */
    private Double showPayNum;
    /**
     * pay_num is the amount before any discount; realPayNum is pay_num minus a voucher, and it is
     * the value passed to HuiCoinPayAct.
     */
    private double pay_num, realPayNum;

    private String shop_name;
    private long shop_id;
    /**
     * -1 means no channel chosen; confirm refuses to proceed until it is 0 or more.
     */
    private int checked_position = -1;
    private double voucher_num;
    private TextView voucherTvCount, tvPayRealNum;
    /**
     * Empty means no order exists yet; once it is filled, confirm resubmits the existing order
     * instead of creating a new one.
     */
    private String orderId = "";
    /**
     * Written by the worker in serviceGetTn and read by the handler and by startPay, so startPay
     * needs a successful submit first for channels 4, 10 and 13.
     */
    private OrderBean tnBean;
    private boolean resubmit = false;

    /**
     * Voucher data; it is sent with the order only when promotion_id is above 0.
     */
    private long promotion_id;
    private double value;
    private long amount;

    /**
     * Sent to createNewOrder and submit; the reduce choice overwrites these, and the "return"
     * radio button zeroes them.
     */
    private int service_type;
    private long service_id;

    /**
     * Message codes used by this handler; getServiceData also uses the literals 1 and -1.
     */
    private static final int MSG_SERVICE_GETTN_OK = 2;
    private static final int MSG_SERVICE_GETTN_ERROR = -2;
    private static final int RQF_PAY = 10;
    private LinearLayout order_voucher_layout;

    /**
     * Built without an explicit Looper, so it runs on the thread that creates the activity; the
     * worker threads post here to touch views.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICE_GETTN_ERROR:
                    MyUtil.dismisProgressDialog();
                    mToast.showToast("请求服务器失败");
                    break;
                case MSG_SERVICE_GETTN_OK:
                    MyUtil.dismisProgressDialog();
                    // "0" is treated as success; any other code is passed to dealRequestResult and
                    // its description is shown.
                    if (tnBean.getError_code().equals("0")) {
                        startPay();
                    } else {
                        MyUtil.dealRequestResult(OrderPayAct.this, tnBean.getError_code());
                        mToast.showToast(tnBean.getError_description());

                    }
                    break;
                // The result string in msg.obj is not read; the outcome is left to PayResultAct,
                // and request code 20 routes its reply back to onActivityResult.
                case RQF_PAY:
                    Intent it = new Intent(OrderPayAct.this, PayResultAct.class);
                    it.putExtra("order_id", orderId);
                    it.putExtra("pay_type", 6);
                    startActivityForResult(it, 20);

                    break;
                // Carries the OrderId produced by getServiceData.
                case 1:// 生成订单

                    OrderId order = (OrderId) msg.obj;
                    if (order.getError_code().equals("0")) {
                        // Storing the id makes a later confirm press take the resubmit branch
                        // rather than create a second order.
                        orderId = order.getOrder_id();
                        if (adapter.getCurrentSelectPayChannel() == 16) {
                            startPay();
                        } else {
                            serviceGetTn();
                        }
                    } else {
                        MyUtil.dismisProgressDialog();
                        mToast.showToast(order.getError_description());
                        MyUtil.dealRequestResult(OrderPayAct.this, order.getError_code());
                    }
                    break;
                // createNewOrder returned null.
                case -1:
                    MyUtil.dismisProgressDialog();
                    mToast.showToast("请求服务器失败");
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.act_order_pay);
        // Each extra is read only if present; missing ones keep their defaults (0, null, or "" for
        // orderId).
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("pay_num")) {
                pay_num = bundle.getDouble("pay_num");
            }
            if (bundle.containsKey("shop_name")) {
                shop_name = bundle.getString("shop_name");
            }
            if (bundle.containsKey("shop_id")) {
                shop_id = bundle.getLong("shop_id");
            }
            if (bundle.containsKey("orderId")) {
                // An order id from the caller means this screen resubmits an existing order.
                orderId = bundle.getString("orderId");
                resubmit = true;
            }
            if (bundle.containsKey("voucher_num")) {
                voucher_num = bundle.getDouble("voucher_num");
            }
            if (bundle.containsKey("amount")) {
                amount = bundle.getLong("amount");
            }
            if (bundle.containsKey("promotion_id")) {
                promotion_id = bundle.getLong("promotion_id");
            }
            if (bundle.containsKey("service_type")) {
                service_type = bundle.getInt("service_type");
            }
            if (bundle.containsKey("value")) {
                value = bundle.getDouble("value");
            }
            if (bundle.containsKey("service_id")) {
                service_id = bundle.getLong("service_id");
            }
            if (bundle.containsKey("real_pay")) {
                realPayNum = bundle.getLong("real_pay");
            }

            if (bundle.containsKey("pay_from")) {
                from = bundle.getString("pay_from");
            }
            if (bundle.containsKey("reduceService")) {
                reduceService = (MerchentService) bundle.getSerializable("reduceService");
            }


        }
        // Must run after the extras are read, since it renders pay_num, voucher_num, from and
        // reduceService.
        initViews();
    }

    @Override
    protected void initViews() {
        this.findViewById(R.id.order_buy_img_back).setOnClickListener(this);
        this.findViewById(R.id.order_buy_btn_ok).setOnClickListener(this);
        ((TextView) this.findViewById(R.id.order_buy_tv_name)).setText(shop_name);
        // The red span stops one character short of the end, so only the number is red: for 12.5
        // the text "12.5元" has length 5 and the span covers indexes 0–4, "12.5".
        String str_pay = pay_num + "元";
        SpannableStringBuilder style = new SpannableStringBuilder(str_pay);
        style.setSpan(new ForegroundColorSpan(Color.RED), 0, str_pay.length() - 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ((TextView) this.findViewById(R.id.order_buy_tv_pay)).setText(style);
        voucherTvCount = (TextView) this.findViewById(R.id.order_voucher_tv_use);
        voucherTvCount.setText("使用代金券");
        Drawable img = getResources().getDrawable(R.drawable.jiantou_right);
        img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
        voucherTvCount.setCompoundDrawables(null, null, img, null);
        tvPayRealNum = (TextView) this.findViewById(R.id.order_buy_tv_realpay);
        // A voucher given by the caller is fixed: the picker listener is removed and realPayNum
        // becomes pay_num − voucher_num, e.g. 50.0 − 10.0 = 40.0, with no rounding here, unlike
        // onActivityResult.
        if (voucher_num > 0) {
            voucherTvCount.setOnClickListener(null);
            voucherTvCount.setText(voucher_num + "元");
            voucherTvCount.setCompoundDrawables(null, null, null, null);
            this.findViewById(R.id.order_voucher_layout_realpay).setVisibility(View.VISIBLE);
            realPayNum = pay_num - voucher_num;
            str_pay = realPayNum + "元";
            style = new SpannableStringBuilder(str_pay);
            style.setSpan(new ForegroundColorSpan(Color.RED), 0, str_pay.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tvPayRealNum.setText(style);
        } else {
            realPayNum = pay_num;
        }
        listView = (ListView) findViewById(R.id.order_buy_listview);
        adapter = new RechargeAdapter(this);


        // Preselects the row of the default channel; the channel code itself is read later from
        // the adapter.
        checked_position = MyUtil.getChoosePosition(MyUtil.getDefaultPayChannel());
        adapter.setCurrentSelect(checked_position);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap only moves the selection; nothing is submitted until confirm.
                checked_position = position;
                adapter.setCurrentSelect(checked_position);
                adapter.notifyDataSetChanged();
            }
        });

        // The list's height is set from its children after the adapter is attached.
        MyUtil.setListViewHeightBasedOnChildren(listView);

        order_voucher_layout = (LinearLayout) this.findViewById(R.id.order_voucher_layout);
        orderverify_layout_pay_reduce = (RelativeLayout) this.findViewById(R.id.orderverify_layout_pay_reduce);
        orderverify_tv_pay_reduce = (TextView) this.findViewById(R.id.orderverify_tv_pay_reduce);
        order_buy_tv_pay = (TextView) this.findViewById(R.id.order_buy_tv_pay);

        if (from != null) {
            order_voucher_layout.setVisibility(View.VISIBLE);
        }

        //判断是否可以减免
        if (reduceService != null) {
            // All steps use integer division, so fractions drop: with pay_num 250.8, reachConsume
            // 10000, reduceValue 2000 and maxReduce 5000, the threshold is 100, reduce_num =
            // 250/100 = 2 and reduce_fee = 20×2 = 40.
            Double input_num = new Double(pay_num);
            int reduce_num = input_num.intValue() / (reduceService.getReachConsume() / 100);

            int reduce_fee = (reduceService.getReduceValue() / 100) * reduce_num;

            // Below one full threshold the reduce row stays hidden and showPayNum stays unset.
            if (reduce_num >= 1) {
                orderverify_layout_pay_reduce.setVisibility(View.VISIBLE);

                // The fee is capped at maxReduce/100: 40 < 50 gives showPayNum 210.8, while three
                // steps (60) would be capped to 50, giving 200.8.
                if (reduce_fee < (reduceService.getMaxReduce() / 100)) {
                    showPayNum = MyUtil.sub(input_num, (double) reduce_fee);
                    orderverify_tv_pay_reduce.setText(new StringBuilder().append(
                            (reduceService.getReduceValue() / 100) * reduce_num).toString());
                } else {//减的要超过最大的减免

                    showPayNum = MyUtil.sub(input_num, (double) (reduceService.getMaxReduce() / 100));
                    orderverify_tv_pay_reduce.setText(new StringBuilder().append(reduceService.getMaxReduce() / 100)
                            .toString());
                }
            }
        }
        // The radio fields are declared further down; the buttons are wired last, after showPayNum
        // is known.
        radio_reduce = (RadioButton) findViewById(R.id.radio_reduce);
        radio_return = (RadioButton) findViewById(R.id.radio_return);
        radio_reduce.setOnClickListener(this);
        radio_return.setOnClickListener(this);

    }


    @Override
    protected void updateViews() {


    }

    private RadioButton radio_reduce;
    private RadioButton radio_return;
    long reduce_id;
    int reduce_type;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 清空

        reduce_type = 0;
        // Cleared on every result, whichever screen it comes from.
        reduce_id = 0;

        // 支付成功跳转

        if (requestCode == 20) {
            // Result 10 from PayResultAct is passed on to this screen's caller and the screen
            // closes; any other result keeps it open.
            if (resultCode == 10) {
                setResult(10);
                finish();
            }
            // 获取代金券的界面
        } else if (requestCode == 40) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                double voucherNum = bundle.getDouble("voucherNum");

                if (voucherNum > 0) {
                    if (bundle.containsKey("amount")) {
                        amount = bundle.getLong("amount");
                    }
                    if (bundle.containsKey("promotion_id")) {
                        promotion_id = bundle.getLong("promotion_id");
                    }
                    if (bundle.containsKey("service_type")) {
                        service_type = bundle.getInt("service_type");
                    }
                    if (bundle.containsKey("value")) {
                        value = bundle.getDouble("value");
                    }
                    voucherTvCount.setText(voucherNum + "元");
                    this.findViewById(R.id.order_voucher_layout_realpay).setVisibility(View.VISIBLE);
                    realPayNum = pay_num - voucherNum;
                    // Formatting with Locale.US keeps '.' as the decimal mark so parseDouble
                    // accepts it; 50 − 33.33 = 16.670000000000002 becomes 16.67.
                    realPayNum = Double.parseDouble(String.format(Locale.US, "%.2f", realPayNum));
                    String str_pay = realPayNum + "元";
                    SpannableStringBuilder style = new SpannableStringBuilder(str_pay);
                    style.setSpan(new ForegroundColorSpan(Color.RED), 0, str_pay.length() - 1,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    tvPayRealNum.setText(style);
                }
            }
        } else {
            // Any other request code, including 16 from HuiCoinPayAct, leads to PayResultAct for
            // the current orderId.
            Intent it = new Intent(OrderPayAct.this, PayResultAct.class);
            it.putExtra("order_id", orderId);
            it.putExtra("pay_type", 6);
            startActivityForResult(it, 20);

        }

    }

    @Override
    protected void getServiceData() {

        // The dialog is dismissed by the handler on -1, on an order error, or after serviceGetTn's
        // reply.
        MyUtil.showProgressDialog(this, "", false);
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                // Sends pay_num, the amount before any voucher or reduce.
                OrderId order = PayApiService.getInstance().createNewOrder(service_type, service_id, 0L, shop_id,
                        6, pay_num, 100, "", "", "");
                Message msg = new Message();
                // Starts as the failure code and switches to 1 only when an order came back.
                msg.what = -1;
                if (order != null) {
                    msg.obj = order;
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            }
        });

    }

    public void serviceGetTn() {
        // The reduce service's type and id replace the current ones only while the reduce button
        // is checked, right before submit.
        if (reduceService != null) {
            if (radio_reduce.isChecked()) {
                service_type = reduceService.getService_type();
                service_id = reduceService.getId();
            }
        }
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                // Left empty unless a voucher with a positive promotion_id was chosen.
                String promotions = "";
                if (promotion_id > 0) {
                    promotions = PayUtil.createPromotionInfo(promotion_id, service_type, value, amount);
                }

                // tnBean is assigned before the message is sent, so the handler sees the new value
                // when it reads it.
                tnBean = PayApiService.getInstance().submit(service_type, service_id, orderId, promotions,
                        adapter.getCurrentSelectPayChannel(), resubmit);

                Message msg = new Message();
                msg.what = MSG_SERVICE_GETTN_ERROR;
                if (tnBean != null) {
                    msg.what = MSG_SERVICE_GETTN_OK;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void startPay() {
        // Dispatches on the adapter's channel code; a code other than 4, 10, 13 or 16 does
        // nothing.
        if (adapter.getCurrentSelectPayChannel() == 4) {

            //支付宝
            try {
                // The SDK call runs on a new thread, and its return value is posted as RQF_PAY.
                new Thread() {
                    public void run() {
                        AliPay alipay = new AliPay(OrderPayAct.this, handler);
                        String result = alipay.pay(tnBean.getInfo());
                        Message msg = new Message();
                        msg.what = RQF_PAY;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }.start();

            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(OrderPayAct.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (adapter.getCurrentSelectPayChannel() == 10) {

            //银联支付
            PayUtil.sendUPPay(OrderPayAct.this, tnBean);

        } else if (adapter.getCurrentSelectPayChannel() == 13) {
            // A transaction number is required; the order id is stored in PayUtil before the
            // request so it is known when the payment returns.
            if (StringUtil.isNotNull(tnBean.getTn())) {
                PayUtil.setWXPayOrderId(orderId);
                PayUtil.sendWXPayReq(OrderPayAct.this, tnBean, 6);
            } else {
                mToast.showToast("无效的流水号");
            }

        } else if (adapter.getCurrentSelectPayChannel() == 16) {
            // Rebuilds the promotion string as serviceGetTn does, since this channel skips submit.
            String promotions = "";
            if (promotion_id > 0) {
                promotions = PayUtil.createPromotionInfo(promotion_id, service_type, value, amount);
            }
            //荟币支付
            Intent it = new Intent(OrderPayAct.this, HuiCoinPayAct.class);
            it.putExtra("order_id", orderId);
            it.putExtra("pay_value", realPayNum);
            it.putExtra("promotions", promotions);
            // Its reply comes back with request code 16 and takes the final branch of
            // onActivityResult.
            startActivityForResult(it, 16);
        }
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat clicks on every button, which also prevents duplicate order creation.
        if (FastDoubleClickUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            // Shows the reduced amount and stops the voucher row from taking clicks, so a voucher
            // and a reduce are not both chosen here.
            case R.id.radio_reduce: //减
                radio_reduce.setChecked(true);
                radio_return.setChecked(false);
                String str_pay = showPayNum + "元";
                SpannableStringBuilder style = new SpannableStringBuilder(str_pay);
                style.setSpan(new ForegroundColorSpan(Color.RED), 0, str_pay.length() - 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                order_buy_tv_pay.setText(style);

                voucherTvCount.setClickable(false);
                break;
            // Re-enables the voucher picker and zeroes service_type and service_id, which discards
            // any values from the intent extras.
            case R.id.radio_return: //不减
                radio_reduce.setChecked(false);
                radio_return.setChecked(true);

                voucherTvCount.setClickable(true);

                voucherTvCount.setOnClickListener(this);
                service_type = 0;
                service_id = 0;

                String str_pay2 = pay_num + "元";
                SpannableStringBuilder style2 = new SpannableStringBuilder(str_pay2);
                style2.setSpan(new ForegroundColorSpan(Color.RED), 0, str_pay2.length() - 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                order_buy_tv_pay.setText(style2);
                break;
            case R.id.order_buy_img_back:
                finish();
                break;
            // The chosen voucher returns with request code 40.
            case R.id.order_voucher_tv_use:
                Intent data = new Intent(OrderPayAct.this, VoucherUseChangeAct.class);
                data.putExtra("shop_id", new StringBuilder().append(shop_id).toString());
                data.putExtra("pay_num", pay_num);
                data.putExtra("amount", amount);
                startActivityForResult(data, 40);
                break;
            case R.id.order_buy_btn_ok:
                // An order already exists: its payment data is fetched again with resubmit set,
                // without creating another order.
                if (!orderId.equals("")) {
                    resubmit = true;
                    if (checked_position >= 0) {
                        if (adapter.getCurrentSelectPayChannel() == 16) {
                            startPay();
                        } else {
                            serviceGetTn();
                        }
                    } else {
                        mToast.showToast("请选择有效的支付方式");
                    }
                } else {
                    // No order yet, so one is created first; the handler continues to serviceGetTn
                    // or startPay.
                    if (checked_position >= 0) {
                        resubmit = false;
                        getServiceData();
                    } else {
                        mToast.showToast("请选择有效的支付方式");
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaves instance alone if a newer OrderPayAct has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
