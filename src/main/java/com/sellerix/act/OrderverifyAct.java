/*
 * Shows a shop's order-confirmation screen. It reads the shop id, name, sellerix_id and
 * service_type from the launching intent, loads the shop detail on a worker thread, and posts the
 * outcome to a main-thread Handler, which either fills the views or shows a tap-to-retry panel.
 * While the user types an amount, a TextWatcher limits it to two decimals and updates the
 * subtotal, applying a capped "reach X, reduce Y" discount when service_type is 18. The voucher
 * entry opens a chooser with request code 40, whose result sets the voucher amount and the real
 * payment. The pay button requires login and starts the payment screen with request code 1; a
 * result code of 10 from any child makes this activity return 10 and finish.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.Locale;

/**
 * 订单确认界面
 * 
 */
public class OrderverifyAct extends BaseAct implements View.OnClickListener
{
    private ImageView img_shop;
    private ImageView img_youxuan;// 标示有无优选
    private TextView tv_distance;

    // 商铺的数据集合
    private ShopDetail shopDetail;

    private long shop_id;// 商铺的id
    private String shop_name;// 商铺的名称
    private String sellerix_id;
    private TextView sellerixTv;

    private EditText edt_pay;// 消费金额
    /**
     * Filled only when the pay button or the voucher entry is clicked, by parsing the input and
     * rounding it to two decimals, so the watcher's live value never lands here.
     */
    private double pay_num;// 保留两位小数的消费金额
    /**
     * The shop's type-18 service found in updateViews; it stays null until the detail loads or
     * when no such service exists, and the watcher skips the discount while it is null.
     */
    private MerchentService pay_service;// 减免的服务

    private MerchentService voucherService;// 抵用券 的服务
    private MerchentService reduceService;
    /**
     * Set in updateViews to the id of the last matching service; zero if none matched.
     */
    private long service_id;// 服务id
    /**
     * Starts as the intent's value (-1 when absent) and can be replaced by the service_type
     * returned from the voucher chooser, which then goes to the payment screen.
     */
    private int service_type = -1;// 抵用券 和闪付 类型必传
    private TextView order_voucher_tv_use; // 抵用券的使用

    private LinearLayout layout_loading;// 最外层的布局，读取状态布局
    private LinearLayout layout_body;// 整个的布局
    private TextView tv_loading_info;// 读取时显示的信息
    private TextView tv_loading_fail;// 读取失败的提示
    private ProgressBar progressbar_loading;// 读取时的进度条

    private LinearLayout layout_nomal;// 正常的布局
    private LinearLayout layout_no_mobile_pay;// 没有闪付和代金券布局

    private TextView orderverify_totle_fee;// 底部小计的布局

    private LinearLayout orderverify_layout_pay_djj;// 代金券的布局
    private RelativeLayout orderverify_layout_pay_reduce;// 订单减免的布局
    private TextView orderverify_tv_pay_reduce;
    private long promotion_id;
    private double voucher_num;
    private boolean isVoucher;
    /**
     * Written both by the watcher's discount path and by the voucher result, so it holds whichever
     * ran last.
     */
    private double realPayNum;// 优惠后的实付金额；
    private String str_pay;
    /**
     * amount and value come only from the voucher result bundle and stay zero until a voucher is
     * chosen; both are always forwarded to the payment screen.
     */
    private long amount;
    private double value;

    /**
     * Static handle to the live screen, cleared in onDestroy.
     */
    public static OrderverifyAct instance;
    /**
     * Sent with the detail request.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_orderverify);

        instance = this;

        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        // getExtras() returns null when the intent carries no extras, so the launcher must always
        // supply shop_id, shop_name and sellerix_id.
        shop_id = getIntent().getExtras().getLong("shop_id");
        shop_name = getIntent().getExtras().getString("shop_name");
        sellerix_id = getIntent().getExtras().getString("sellerix_id");
        service_type = getIntent().getIntExtra("service_type", -1);
        // initViews also starts the first data load.
        initViews();
    }

    /**
     * 加载控件
     */
    @Override
    protected void initViews()
    {
        layout_nomal = (LinearLayout) findViewById(R.id.orderverify_layout_nomal);
        layout_no_mobile_pay = (LinearLayout) findViewById(R.id.orderverify_layout_no_mobile_pay);

        layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
        tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
        tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
        progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
        layout_body = (LinearLayout) findViewById(R.id.preferential_detail_layout_body);

        img_shop = (ImageView) findViewById(R.id.preferential_img_shop);
        img_youxuan = (ImageView) findViewById(R.id.preferential_img_youxuan);
        findViewById(R.id.preferential_tv_address).setOnClickListener(this);
        sellerixTv = (TextView) findViewById(R.id.preferential_tv_sellerix_id);
        tv_distance = (TextView) findViewById(R.id.preferential_tv_distance);
        /** 返回 **/
        findViewById(R.id.preferential_img_back).setOnClickListener(this);

        /** 立即付款 **/
        findViewById(R.id.orderverify_btn).setOnClickListener(this);
        edt_pay = (EditText) findViewById(R.id.orderverify_edt_pay);

        edt_pay.addTextChangedListener(new TextWatcher()
        {
            // Captures the text in onTextChanged so that afterTextChanged can read it.
            CharSequence data;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                data = s;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                int index = 0;
                String str_result = data.toString().trim();
                // A leading zero is allowed only before a decimal point: "0.5" passes, while "05"
                // clears the field; clearing re-runs this watcher with empty text, which blanks
                // the subtotal.
                if (str_result.startsWith("0") && str_result.length() >= 2)// 以零开头的设置
                {
                    if (!str_result.subSequence(1, 2).equals("."))
                    {
                        edt_pay.setText("");
                        return;
                    }
                }
                if (!str_result.equals(""))
                {
                    if (str_result.equals("."))
                    {
                        // A lone "." becomes "0.", with the cursor placed after it; setText
                        // re-enters this watcher with "0.".
                        edt_pay.setText("0.");
                        edt_pay.setSelection(2);
                    }
                    else if (str_result.contains("元"))
                    {
                        // Drops the last character, so a trailing unit such as in "12元" leaves
                        // "12" for the subtotal.
                        str_result = str_result.substring(0, str_result.length() - 1);
                        orderverify_totle_fee.setText("¥" + str_result);
                    }

                    else
                    {
                        // Example: for "12.345", the dot is at index 2 and 6 − 2 = 4 > 3, so the
                        // text is cut to "12.34"; setText re-triggers the watcher, and this pass
                        // continues with the cut value.
                        if (str_result.contains(".") && str_result.length() - str_result.indexOf(".") > 3)// 小数点后两位的限制
                        {
                            index = str_result.indexOf(".");
                            str_result = str_result.substring(0, index + 3);
                            edt_pay.setText(str_result);
                            edt_pay.setSelection(str_result.length());// 始终定位于光标之后
                        }

                        // The reduction applies only for service type 18, and only once
                        // updateViews has stored the matching service.
                        if (service_type == 18 && pay_service != null)
                        {
                            double input_num = new Double(str_result);
                            // Service amounts are in cents and are turned into yuan with integer
                            // division; the input is also truncated before dividing. Example:
                            // reach 10000, reduce 1000, input 250.5 → 250 / 100 = 2 steps, fee 10
                            // × 2 = 20.
                            int reduce_num = (int) input_num / (pay_service.getReachConsume() / 100);

                            int reduce_fee = pay_service.getReduceValue() / 100 * reduce_num;
                            if (reduce_num >= 1)
                            {
                                // With a cap of 3000 cents, a fee of 20 stays and the real payment
                                // is 230.5; input 450 gives a fee of 40, which is not below 30, so
                                // 30 is used and 420 is paid. A fee exactly equal to the cap takes
                                // the else branch with the same result.
                                if (reduce_fee < pay_service.getMaxReduce() / 100)
                                {
                                    realPayNum = MyUtil.sub(input_num, (double) reduce_fee);
                                    orderverify_tv_pay_reduce.setText(pay_service.getReduceValue() / 100
                                            * reduce_num + "");
                                }
                                else
                                {
                                    realPayNum = MyUtil.sub(input_num, (double) (pay_service.getMaxReduce() / 100));
                                    orderverify_tv_pay_reduce.setText(pay_service.getMaxReduce() / 100 + "");
                                }
                                orderverify_totle_fee.setText("¥" + realPayNum);// 底部小计布局;
                            }
                            else
                            {
                                // Below the threshold (reduce_num 0), the subtotal is the typed
                                // amount.
                                orderverify_totle_fee.setText("¥" + str_result);
                            }

                        }
                        else
                        {
                            orderverify_totle_fee.setText("¥" + str_result);
                        }
                    }

                }
                else
                {
                    // An empty field clears the subtotal.
                    orderverify_totle_fee.setText("");
                }
            }
        });
        // Content stays hidden behind the loading panel until the Handler reports a result.
        layout_body.setVisibility(View.GONE);
        layout_loading.setVisibility(View.VISIBLE);

        orderverify_layout_pay_reduce = (RelativeLayout) this.findViewById(R.id.orderverify_layout_pay_reduce);

        orderverify_layout_pay_djj = (LinearLayout) findViewById(R.id.order_voucher_layout);// 抵用券布局
        order_voucher_tv_use = (TextView) findViewById(R.id.order_voucher_tv_use);// 使用抵用券
        order_voucher_tv_use.setOnClickListener(this);

        // Assigned after the watcher is attached; the watcher only reads it once the user edits
        // the field.
        orderverify_totle_fee = (TextView) findViewById(R.id.orderverify_totle_fee);
        orderverify_tv_pay_reduce = (TextView) findViewById(R.id.orderverify_tv_pay_reduce);

        // Loads asynchronously; the Handler later calls updateViews or shows the failure panel.
        getServiceData();
    }

    /**
     * 更新控件数据
     */
    @Override
    protected void updateViews()
    {
        // Shops without mobile pay get the alternate layout in place of the normal one.
        if (!shopDetail.isIs_mobilepay())
        {
            layout_nomal.setVisibility(View.GONE);
            layout_no_mobile_pay.setVisibility(View.VISIBLE);
        }
        edt_pay.requestFocus();
        // The server's name and id replace those passed in the intent, and these are what the
        // payment screen receives.
        shop_name = shopDetail.getName();
        shop_id = shopDetail.getId();
        layout_loading.setVisibility(View.GONE); // 隐藏加载布局
        layout_body.setVisibility(View.VISIBLE); // 显示内容布局

        ((TextView) findViewById(R.id.preferential_tv_name)).setText(shopDetail.getName());
        // The distance is treated as metres: 250 → "250m"; 1500 → 1.5 → "1.50km"; 150000 → 150 >
        // 100 → "150km" by integer division. Zero leaves the field untouched.
        long distance = (long) shopDetail.getDistance();

        if (distance != 0)
        {
            double d = distance / 1000.0;

            if (d >= 1)
            {
                if (d > 100)
                {
                    tv_distance.setText(distance / 1000 + "km");
                }
                else
                {
                    tv_distance.setText(String.format("%.2f", d) + "km");
                }
            }
            else
            {
                tv_distance.setText(distance + "m");
            }
        }

        // 设置商铺图片
        ImageHelper.loadBitmap(shopDetail.getSmall_image(), new ImageHelper.ImageCallback()
        {
            @Override
            public void imageLoaded(Bitmap bitmap, String imageUrl)
            {
                // The default logo's bitmap size is used as the target size for scaling the loaded
                // image.
                BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.default_shop_detail_logo);

                Bitmap bt = bd.getBitmap();

                Bitmap b = ImageHelper.getMyWidthBitmap(bitmap, bt.getWidth(), bt.getHeight());
                img_shop.setImageBitmap(b);
            }
        });
        if (shopDetail.isIs_vip())
        {
            img_youxuan.setVisibility(View.VISIBLE);
        }
        else
        {
            img_youxuan.setVisibility(View.GONE);
        }
        String str_address = shopDetail.getAddress();
        int address_length = getResources().getInteger(R.integer.homePage_address_length);
        // Truncated to a length taken from resources, so long addresses fit the header.
        str_address = StringUtil.getLengthString(str_address, address_length);
        ((TextView) findViewById(R.id.preferential_tv_address)).setText(str_address);
        sellerixTv.setText(MyUtil.getSpaceString(shopDetail.getSellerix_id()));

        // The voucher row shows only when the intent asked for type 7 and the shop offers it; the
        // reduction row and pay_service are set only for type 18. If several services match, the
        // last one's id wins.
        for (MerchentService service : shopDetail.getServices())
        {
            if (service.getService_type() == service_type && service_type == 7)// 抵用券服务，有的时候显示，没有得话不显示
            {
                orderverify_layout_pay_djj.setVisibility(View.VISIBLE);// 显示抵用券
                service_id = service.getId();
            }
            else if (service.getService_type() == service_type && service_type == 18)
            {
                orderverify_layout_pay_reduce.setVisibility(View.VISIBLE);// 显示减免优惠
                service_id = service.getId();
                pay_service = service;
            }
        }

    }

    @Override
    protected void getServiceData()
    {
        // Runs on a shared single worker thread; shopDetail is written there and read on the main
        // thread only after the message arrives.
        Manager.singleThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                shopDetail = ShopApiService.getInstance().getShopDetailForPay(shop_id, sellerix_id, screenWidth);

                Message msg = new Message();
                // A null result is reported as -1 (network failure); a non-null one is reported as
                // 1, even if the server sent an error code.
                msg.what = -1;
                if (shopDetail != null)
                {
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Created with no Looper argument during activity construction, so it handles messages on the
     * main thread and may touch views.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case -1: // 加载数据失败
                // Makes the whole loading panel clickable; onClick routes loading_layout to
                // showRefreshView to retry.
                layout_loading.setOnClickListener(OrderverifyAct.this);
                layout_body.setVisibility(View.GONE);
                progressbar_loading.setVisibility(View.GONE);
                tv_loading_info.setText(getString(R.string.net_error_again));
                layout_loading.setVisibility(View.VISIBLE);
                tv_loading_fail.setVisibility(View.VISIBLE);
                break;
            case 1: // 加载数据成功了

                // An error_code of "0" means success; any other code shows the server's
                // description and hands the code to MyUtil.dealRequestResult.
                if (shopDetail.getError_code().equals("0"))
                {
                    updateViews();
                }
                else
                {
                    layout_loading.setOnClickListener(OrderverifyAct.this);
                    layout_body.setVisibility(View.GONE);
                    progressbar_loading.setVisibility(View.GONE);
                    tv_loading_info.setText(shopDetail.getError_description());
                    layout_loading.setVisibility(View.VISIBLE);
                    tv_loading_fail.setVisibility(View.VISIBLE);

                    MyUtil.dealRequestResult(OrderverifyAct.this, shopDetail.getError_code());
                }

                break;
            default:
                break;
            }
        }
    };

    /**
     * 接受返回的结果 resultCode=10 时回传结果并结束自身 requestCode=40 表示选择抵用券返回之后计算实付金额
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 回传结果并 finish自身
        if (resultCode == 10)
        {
            // A result code of 10 from any child screen (payment or voucher) propagates upward and
            // closes this screen.
            setResult(10);
            finish();
        }
        else if (requestCode == 40 && data != null)
        {
            Bundle bundle = data.getExtras();// 获取返回的数据
            // getDouble yields 0 when the key is missing, so an empty or cancelled selection
            // leaves the current state unchanged.
            double voucherNum = bundle.getDouble("voucherNum");
            if (voucherNum > 0)
            {
                if (bundle.containsKey("amount"))
                {
                    amount = bundle.getLong("amount");
                }
                if (bundle.containsKey("promotion_id"))
                {
                    promotion_id = bundle.getLong("promotion_id");
                }
                if (bundle.containsKey("service_type"))
                {
                    // The chosen voucher may change service_type, which is then sent to the
                    // payment screen.
                    service_type = bundle.getInt("service_type");
                }
                if (bundle.containsKey("value"))
                {
                    value = bundle.getDouble("value");
                }

                order_voucher_tv_use.setText(voucherNum + "元");
                voucher_num = voucherNum;
                // Uses pay_num from the moment the voucher entry was clicked. Example: 100.00 − 15
                // = 85.0; the Locale.US format keeps "." as the decimal separator so parseDouble
                // accepts the rounded text.
                realPayNum = MyUtil.sub(pay_num, voucherNum);// /实付金额
                realPayNum = Double.parseDouble(String.format(Locale.US, "%.2f", realPayNum));

                // From now on, the pay button adds real_pay, promotion_id and voucher_num to the
                // payment intent.
                isVoucher = true;
                // 小计数据显示
                String str_pay = realPayNum + "元";
                SpannableStringBuilder style = new SpannableStringBuilder(str_pay);
                style.setSpan(new ForegroundColorSpan(Color.RED), 0, str_pay.length() - 1,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                orderverify_totle_fee.setText("¥" + realPayNum);// 底部小计布局;

            }

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 点击 重试 之后 再次加载获取数据
     */
    private void showRefreshView()
    {
        // Resets the loading panel to its in-progress state before fetching again; getServiceData
        // replaces shopDetail when it completes.
        layout_body.setVisibility(View.GONE); // 隐藏内容布局
        layout_loading.setVisibility(View.VISIBLE); // 显示加载布局
        progressbar_loading.setVisibility(View.VISIBLE); // 显示进度条
        tv_loading_fail.setVisibility(View.GONE); // 隐藏重试
        tv_loading_info.setText("努力加载中...");

        getServiceData();
    }

    @Override
    public void onClick(View v)
    {
        // The fast-click filter runs before every case, including back and retry.
        if (FastDoubleClickUtil.isFastDoubleClick())
        {
            // 过滤掉快速点击事件
            return;
        }
        switch (v.getId())
        {
        case R.id.orderverify_btn: // 立即付款=====事件
            // Reads the raw field again instead of using the watcher's subtotal, so the full typed
            // amount, before any reduction, is what gets sent as pay_num.
            str_pay = edt_pay.getText().toString().trim();
            if (str_pay.equals(""))
            {
                mToast.showToast("请输入实付金额");
            }
            else
            {
                if (str_pay.contains("元"))
                {
                    str_pay = str_pay.substring(0, str_pay.length() - 1);
                }
                pay_num = Double.parseDouble(str_pay);
                // Rounds to two decimals by formatting with Locale.US and reparsing, e.g. 12.3456
                // → "12.35" → 12.35; a value that rounds to 0 is rejected below.
                pay_num = Double.parseDouble(String.format(Locale.US, "%.2f", pay_num));
                // 实付为0的时候
                if (pay_num == 0)
                {
                    mToast.showToast("请输入有效的实付金额");
                }
                else if (!MyUtil.isLogined())
                {
                    // Users who are not logged in are sent to login, and no payment is started;
                    // they must tap pay again afterwards.
                    startActivity(new Intent(OrderverifyAct.this, LoginAct.class));
                }
                else
                {
                    Intent it = new Intent(OrderverifyAct.this, OrderPayAct.class);
                    
                    // Voucher fields are added only after a voucher result with a positive amount;
                    // otherwise the payment screen gets pay_num and the service data alone.
                    if (isVoucher)
                    {
                        it.putExtra("real_pay", realPayNum);
                        it.putExtra("promotion_id", promotion_id);
                        it.putExtra("voucher_num", voucher_num);
                    }
                    it.putExtra("reduceService", pay_service);
                    it.putExtra("shop_name", shop_name);
                    it.putExtra("pay_num", pay_num);
                    it.putExtra("service_id", service_id);
                    it.putExtra("service_type", service_type);
                    it.putExtra("shop_id", shop_id);
                    it.putExtra("value", value);
                    it.putExtra("amount", amount);
                    // Request code 1; the payment screen can close this one by returning result
                    // code 10.
                    startActivityForResult(it, 1);

                }
            }
            break;

        case R.id.loading_layout: // 加载数据失败=====事件
            showRefreshView();
            break;
        case R.id.preferential_img_back: // 返回=====事件
            finish();
            break;
        case R.id.order_voucher_tv_use:
            // Repeats the pay button's parsing and zero check, so the chooser always receives a
            // two-decimal amount.
            str_pay = edt_pay.getText().toString().trim();
            if (str_pay.equals(""))
            {
                mToast.showToast("请输入实付金额");
            }
            else
            {
                if (str_pay.contains("元"))
                {
                    str_pay = str_pay.substring(0, str_pay.length() - 1);
                }
                pay_num = Double.parseDouble(str_pay);
                pay_num = Double.parseDouble(String.format(Locale.US, "%.2f", pay_num));
                // 实付为0的时候
                if (pay_num == 0)
                {
                    mToast.showToast("请输入有效的实付金额");
                }
                else
                {

                    // 接下去  使用抵用券======事件
                    Intent data = new Intent(this, VoucherUseChangeAct.class);
                    // The shop id is passed as a string here, unlike the long sent to the payment
                    // screen.
                    data.putExtra("shop_id", shop_id + "");
                    data.putExtra("pay_num", pay_num);
                    // Request code 40 is the one onActivityResult handles as a voucher selection.
                    startActivityForResult(data, 40);
                }
            }

            break;
        case R.id.preferential_tv_address: // 地址=====事件

            // An x coordinate of exactly 0.0 is taken to mean the shop has no location.
            if (shopDetail.getX_axis() == 0.0)
            {
                mToast.showToast("暂无商家位置信息");
                return;
            }

            try
            {
                // Builds a geo URI with y first and x second, so y is used as latitude and x as
                // longitude.
                Uri uri = Uri.parse("geo:" + shopDetail.getY_axis() + "," + shopDetail.getX_axis());

                Intent routeit = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(routeit);
            }
            catch (Exception e)
            {
                // Reached when startActivity throws because no installed app handles the geo URI.
                mToast.showToast("您的手机未安装地图软件");
            }
        // Control falls through from the address case into default, which only breaks.
        default:
            break;
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the static handle only if it still points here, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
