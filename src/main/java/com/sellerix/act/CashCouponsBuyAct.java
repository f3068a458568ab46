/*
 * Shows one coupon offer, fetched by the service_id passed in the intent, lets the user pick a
 * quantity from 0 to 99, and passes the order on to CashCouponsOrderAct. getServiceData calls
 * ShopApiService on Manager.singleThread, stores cashInfo and posts 1 for a non-null result or -1
 * for null. handler then shows a retry area or, for error code "0", calls updateViews to fill in
 * prices, value, summary and service details. Prices arrive in hundredths and are divided by 100.0
 * for display in 元. When the order screen returns result code 10, this screen passes 10 back and
 * closes.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CashcouponsItemInfo;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PayUtil;
import com.bratetra.sellerix.webService.ShopApiService;

public class CashCouponsBuyAct extends BaseAct implements View.OnClickListener {
	/**
	 * 容器区域
	 */
	private LinearLayout layout_body;
	/**
	 * 获取抵用券信息
	 */
	private CashcouponsItemInfo cashInfo;
	/**
	 * 提示加载和重新加载区域
	 */
	private LinearLayout layout_loading;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;

	/**
	 * 页面控件
	 */
	private TextView tv_summary;
	private ImageView img_value;
	private TextView tv_num;
	private TextView tv_pay;
	/**
	 * The quantity starts at 1. The plus button caps it at 99, the minus button stops at 0, and 0
	 * blocks ordering.
	 */
	private int num=1;
	/**
	 * Read from the intent extras in onCreate, so the extras bundle must be present; a missing key
	 * gives 0, which is then sent to the service.
	 */
	private long service_id;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:// 请求服务网络错误
				if (MyUtil.netIsConnect(CashCouponsBuyAct.this))
					mToast.showToast("请求服务器失败...");
				// On failure a tap on the loading area retries through showRefreshView. That tap
				// still passes through the fast-double-click guard in onClick.
				layout_loading.setOnClickListener(CashCouponsBuyAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;
			case 1:// 请求服务成功
				layout_loading.setVisibility(View.GONE);
				// Only error code "0" fills the page; any other code shows the server's
				// description and is passed to MyUtil.dealRequestResult.
				if(cashInfo.getError_code().equals("0"))
					updateViews();
				else{
					mToast.showToast(cashInfo.getError_description());
					MyUtil.dealRequestResult(CashCouponsBuyAct.this, cashInfo.getError_code());
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cashcoupons_buy);
		Manager.getInstance(this);
		service_id = getIntent().getExtras().getLong("service_id");
		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout)findViewById(R.id.loading_layout);
		tv_loading_info = (TextView)findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar)findViewById(R.id.loading_progress_loading);
		layout_body = (LinearLayout)findViewById(R.id.cashcoupons_buy_layout_body);
		tv_pay=(TextView)findViewById(R.id.cashcoupons_buy_tv_pay);
		tv_num=(TextView)findViewById(R.id.cashcoupons_buy_tv_num);
		img_value=(ImageView)findViewById(R.id.cashcoupons_buy_img_value);
		tv_num.setText(num+"");
		tv_summary=(TextView)findViewById(R.id.cashcoupons_buy_tv_summary);
		findViewById(R.id.cashcoupons_buy_btn_back).setOnClickListener(this);
		findViewById(R.id.cashcoupons_buy_btn_recharge).setOnClickListener(this);
		findViewById(R.id.cashcoupons_buy_img_plus).setOnClickListener(this);
		findViewById(R.id.cashcoupons_buy_img_minus).setOnClickListener(this);
		findViewById(R.id.cashcoupons_buy_tv_branch).setOnClickListener(this);
		findViewById(R.id.cashcoupons_buy_tv_detail).setOnClickListener(this);
		findViewById(R.id.cashcoupons_buy_tv_branch).setOnClickListener(this);
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	protected void updateViews() {
		layout_body.setVisibility(View.VISIBLE);
		// The value picks the large coupon image; only 10, 20, 50 and 100 set one.
		if(cashInfo.getValue()==10)
			img_value.setBackgroundResource(R.drawable.cash_coupons_vaule_buy10);
		else if(cashInfo.getValue()==20)
			img_value.setBackgroundResource(R.drawable.cash_coupons_vaule_buy20);
		else if(cashInfo.getValue()==50)
			img_value.setBackgroundResource(R.drawable.cash_coupons_vaule_buy50);
		else if(cashInfo.getValue()==100)
			img_value.setBackgroundResource(R.drawable.cash_coupons_vaule_buy100);
		((TextView)findViewById(R.id.cashcoupons_buy_tv_name)).setText(cashInfo.getSegment().getName());
		// The segment and its summary must be non-null here; an empty summary shows a placeholder
		// instead.
		if(cashInfo.getSegment().getSummary().equals(""))
			tv_summary.setText("暂无详情");
		else
			tv_summary.setText(cashInfo.getSegment().getSummary());
		((TextView)findViewById(R.id.cashcoupons_buy_tv_title_price)).setText(MyUtil.getNumberFormat(cashInfo.getPrice()/100.0));
		((TextView)findViewById(R.id.cashcoupons_buy_tv_date)).setText("有效期至："+cashInfo.getEnd_time());
		((TextView)findViewById(R.id.cashcoupons_buy_tv_value)).setText(cashInfo.getValue()+"元");
		((TextView)findViewById(R.id.cashcoupons_buy_tv_price)).setText(MyUtil.getNumberFormat(cashInfo.getPrice()/100.0)+"元");
		// This sets the total for one unit; the plus and minus buttons recompute it as price times
		// num.
		tv_pay.setText(MyUtil.getNumberFormat(cashInfo.getPrice()/100.0)+"元");
		String strServiceDetail = "暂无相关信息";
		MerchentService service = cashInfo.getService();
		if(service != null) {
			String strService = service.getDetail();
			if(strService!=null&&!strService.equals("")) {
				// 在开头补充一个 ● 符号，每个 | 换成换行加 ●，保证每项出现在行首
				strService = "●   " + strService;
				// The pipe is escaped because replaceAll takes a regular expression, where a bare
				// | means alternation. For example, "A|B" becomes "●   A", a line break, then "●
				// B".
				strService = strService.replaceAll("\\|", "\n●   ");
				strServiceDetail = strService;
			}
			
		}
		final TextView tv_use_desc = (TextView) findViewById(R.id.cashcoupons_buy_tv_desc);
		tv_use_desc.setText(strServiceDetail);
		// Each tap toggles the service description and its divider line, showing a down arrow when
		// collapsing and an up arrow when expanding. Each call to updateViews installs a new
		// listener that replaces the previous one.
		findViewById(R.id.cashcoupons_buy_tv_introduce).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tv_use_desc.getVisibility()==View.VISIBLE){
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
					// 这一步必须要做,否则不会显示.
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
					tv_use_desc.setVisibility(View.GONE);
					findViewById(R.id.use_desc_line).setVisibility(View.GONE);
				}else{
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
					// 这一步必须要做,否则不会显示.
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
					tv_use_desc.setVisibility(View.VISIBLE);
					findViewById(R.id.use_desc_line).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				cashInfo = ShopApiService.getInstance().
	getCashBuyDetail(service_id);
					Message msg = new Message();
					msg.what = -1;
					if(cashInfo != null)
						msg.what = 1;
					handler.sendMessage(msg);
			}
		});
	}
	
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		// The guard covers every button here, including back.
		if (!FastDoubleClickUtil.isFastDoubleClick()) {// 防止双击响应
			switch (v.getId()) {
			case R.id.loading_layout:
				showRefreshView();
				break;
			case R.id.cashcoupons_buy_btn_back:
				finish();
				break;
			case R.id.cashcoupons_buy_tv_branch:
			{
				Intent intent = new Intent(this, BranchListAct.class);
				MerchentService service = cashInfo.getService();
				// Without a service object nothing is opened, because this break leaves the switch
				// before startActivity.
				if (service == null)
					break;
				intent.putExtra("service_id", service.getId());
				// BranchListAct receives the service id and the fixed shop-list endpoint it should
				// query.
				intent.putExtra("url", "http://www.couponshop.example/api/4/mobile/cashcoupon/shops.json");
				startActivity(intent);
				break;
			}
			case R.id.cashcoupons_buy_img_plus:
				num++;
				if(num>99)
					num=99;
				tv_num.setText(num+"");
				// For example, a price of 1990 with num 3 gives 5970, shown as 59.7. The price
				// must already be loaded, because cashInfo is read here.
				tv_pay.setText(MyUtil.getNumberFormat(cashInfo.getPrice()*num/100.0)+"元");
				break;	
			case R.id.cashcoupons_buy_img_minus:
				// The minus button does nothing at 0, so the quantity never goes negative.
				if(num>0){
					num--;
					tv_num.setText(num+"");
					tv_pay.setText(MyUtil.getNumberFormat(cashInfo.getPrice()*num/100.0)+"元");
				}
				break;
			case R.id.cashcoupons_buy_btn_recharge:
				// A quantity of 0, reachable only through minus, stops the order with a prompt.
				if(num==0){
					mToast.showToast("请输入购买数量");
					break;
				}
				// The pay item string is built from service_id, the quantity and the unit price in
				// yuan. The same unit price and count are also passed as separate extras.
				String items= PayUtil.createPayItemInfo(service_id, num, (double)cashInfo.getPrice()/100.0);
				Intent it=new Intent(this,CashCouponsOrderAct.class);
				it.putExtra("segment_id",cashInfo.getSegment().getId());
				it.putExtra("value", cashInfo.getValue());
				it.putExtra("price",(double)cashInfo.getPrice()/100);
				it.putExtra("count", num);
				it.putExtra("items", items);
				// The order screen is started for a result; onActivityResult reacts to its result
				// code.
				startActivityForResult(it,10);
				break;
			case R.id.cashcoupons_buy_tv_detail:
			{
				// 流程中点击显示详情,按钮状态需要改变
				if(tv_summary.getVisibility() == View.VISIBLE) {
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
					// 这一步必须要做,否则不会显示.
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
				} 
				else {
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
					// 这一步必须要做,否则不会显示.
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
				}
				// The arrow above is chosen from the state before this toggle, so it points down
				// exactly when the summary is about to be hidden.
				tv_summary.setVisibility(tv_summary.getVisibility() == View.VISIBLE?View.GONE:View.VISIBLE);//显示详情
				break;
			}
		}
			}//防止双击响应
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked. A 10 from the order screen is passed on to this
		// screen's caller, and this screen closes.
		if(resultCode==10){
			setResult(10);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
