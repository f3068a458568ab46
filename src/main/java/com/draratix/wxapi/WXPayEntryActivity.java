/*
 * Shows the outcome of a WeChat payment. The SDK response is only logged; the real result is
 * fetched from the server by order id on a background thread and then rendered. onCreate and
 * onNewIntent hand the launching intent to the SDK, whose onResp callback binds views, reads the
 * pay type from PayUtil and starts the query. The worker stores the result in payReuslt and posts
 * a message to handler. On the main thread, handler either fills the success or failure layout
 * through updateViews, or shows an error that can be tapped to retry. pay_type, set before the
 * query, chooses which texts, buttons and shop card appear.
 */
package com.draratix.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellerix.act.BaseAct;
import com.sellerix.act.CashCouponsAct;
import com.sellerix.act.CashCouponsOrderAct;
import com.sellerix.act.HuicoinRechargeAct;
import com.sellerix.act.OrderPayAct;
import com.sellerix.act.OrderverifyAct;
import com.sellerix.act.PreferentialAct;
import com.sellerix.act.ShopDetailAct2;
import com.sellerix.act.ValueCardAct;
import com.sellerix.act.ValueCardChargeAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.util.MLog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PayUtil;
import com.bratetra.sellerix.webService.PayApiService;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Implements IWXAPIEventHandler so the SDK can deliver the payment response, and handles every
 * button click itself in onClick.
 */
public class WXPayEntryActivity extends BaseAct implements IWXAPIEventHandler,
		View.OnClickListener {
	private ImageView img_shop;
	private TextView tv_success;
	private TextView tv_result_code;
	private LinearLayout layout_success;

	private RelativeLayout layout_fail, layout_body;
	private LinearLayout layout_loading;
	private ProgressBar progressbar_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ImageView img_resut;
	private TextView tv_result;
	/**
	 * Server-side payment result, written by the worker thread in getServiceData and read by every
	 * view-filling method, so those methods may only run after MSG_SERVICE_OK.
	 */
	private OrderBean payReuslt;
	private LinearLayout layout_shop;
	/**
	 * Copied from PayUtil in onResp; values 1, 2, 3 and 6 select branches in updateViews,
	 * getSuccessText, setService and onClick, and any other value gets none of their type-specific
	 * output.
	 */
	private int pay_type;
	private TextView tv_asume, tv_discount, tv_extra;
	private Button btn_look;
	/**
	 * Codes the worker posts to handler: OK when the query returned a result, ERROR when it
	 * returned null.
	 */
	private static final int MSG_SERVICE_OK = 1;
	private static final int MSG_SERVICE_ERROR = -1;

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay_result);

		// The API object must exist before handleIntent, and onNewIntent reuses it for later
		// intents.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
		initViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the latest intent rather than the one that created the
		// activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// errCode is only logged; success or failure is decided later from the server result, not
		// from this SDK response.
		MLog.d(TAG, "onPayFinish, errCode = " + resp.errCode + "errCode = "
				+ resp.errStr);
		// Binds the views here as well, so the fields are set even if the SDK calls onResp from
		// handleIntent in onCreate, which runs before onCreate's own initViews.
		initViews();
		// pay_type must be set before the query starts, because the result rendering reads it.
		pay_type = PayUtil.getWXPayType();
		getServiceData();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		tv_result_code = (TextView) findViewById(R.id.pay_result_code);
		tv_result_code.setVisibility(View.GONE);
		layout_shop = (LinearLayout) findViewById(R.id.pay_result_layout_shop);
		layout_shop.setOnClickListener(this);
		findViewById(R.id.pay_result_img_back).setOnClickListener(this);
		findViewById(R.id.pay_result_btn_continute).setOnClickListener(this);
		findViewById(R.id.pay_result_btn_cancle).setOnClickListener(this);
		layout_body = (RelativeLayout) findViewById(R.id.pay_result_layout_body);
		layout_success = (LinearLayout) findViewById(R.id.pay_result_layout_success);
		layout_fail = (RelativeLayout) findViewById(R.id.pay_result_layout_fail);
		img_shop = (ImageView) findViewById(R.id.searchPage_item_img_shop);
		tv_success = (TextView) findViewById(R.id.pay_result_tv_pay);
		tv_result = (TextView) findViewById(R.id.pay_result_tv_result);
		img_resut = (ImageView) findViewById(R.id.pay_result_img_result);
		tv_asume = (TextView) findViewById(R.id.pay_result_tv_asume);
		tv_discount = (TextView) findViewById(R.id.pay_result_tv_discount);
		tv_extra = (TextView) findViewById(R.id.pay_result_tv_extra);
		btn_look = (Button) findViewById(R.id.pay_result_btn_look);
		btn_look.setOnClickListener(this);
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);

	}

	@Override
	protected void updateViews() {
		// Reached only after a non-null result with error_code "0"; the icon and title are set to
		// success first and overwritten in the unfinished branch.
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);
		img_resut.setBackgroundResource(R.drawable.pay_result_icon_success);
		tv_result.setText("支付成功");
		// Only pay type 6 shows the shop card; every other type hides it.
		if (pay_type == 6) {
			showShopService();
		} else {
			layout_shop.setVisibility(View.GONE);
		}
		// isFinished decides between the success details and the failure panel.
		if (payReuslt.isFinished()) {
			layout_fail.setVisibility(View.GONE);
			layout_success.setVisibility(View.VISIBLE);
			findViewById(R.id.pay_result_layout_code).setVisibility(View.VISIBLE);

			// Finishes each listed screen whose static instance is non-null, removing those
			// screens from the back stack once payment is finished.
			if (OrderPayAct.instance != null) {
				OrderPayAct.instance.finish();
			}
			if (PreferentialAct.instance != null) {
				PreferentialAct.instance.finish();
			}
			if (OrderverifyAct.instance != null) {
				OrderverifyAct.instance.finish();
			}
			if (HuicoinRechargeAct.instance != null) {
				HuicoinRechargeAct.instance.finish();
			}
			if (ValueCardChargeAct.instance != null) {
				ValueCardChargeAct.instance.finish();
			}
			if (CashCouponsOrderAct.instance != null) {
				CashCouponsOrderAct.instance.finish();
			}

			tv_success.setText(getSuccessText());
			((TextView) findViewById(R.id.pay_result_tv_tn)).setText("交易号："
					+ payReuslt.getId());
			setService();
			((TextView) findViewById(R.id.pay_result_tv_channel))
					.setText("支付方式："
							+ MyUtil.getPayChannel(payReuslt.getChannel()));
			((TextView) findViewById(R.id.pay_result_tv_time)).setText("时间："
					+ payReuslt.getFinish_time());
			((TextView) findViewById(R.id.pay_result_tv_code)).setText("支付验证码:"
					+ payReuslt.getCode());
		} else {
			img_resut.setBackgroundResource(R.drawable.pay_result_icon_fail);
			tv_result.setText("支付失败");
			layout_success.setVisibility(View.GONE);
			layout_fail.setVisibility(View.VISIBLE);
			findViewById(R.id.pay_result_layout_code).setVisibility(View.GONE);
		}

	}

	@Override
	protected void getServiceData() {
		// Runs the network query off the main thread; the result returns through handler, which is
		// created during activity construction and so is bound to the main thread's looper.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				String orderId = PayUtil.getWXPayOrderId();
				payReuslt = PayApiService.getInstance().quertyPayResult(orderId);
				Message msg = new Message();
				// Defaults to ERROR, so a null result from quertyPayResult is reported as a
				// network failure; msg.obj is set, but the handler reads payReuslt directly.
				msg.what = MSG_SERVICE_ERROR;
				if (payReuslt != null) {
					msg.what = MSG_SERVICE_OK;
					msg.obj = payReuslt;
				}
				handler.sendMessage(msg);
			}

		});
	}

	/**
	 * Retry path reached by tapping the loading panel: restores the spinner and loading text,
	 * hides the failure text and queries again.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	};

	/**
	 * A non-null result can still be a failure: an error_code other than "0" shows its
	 * error_description in the loading panel, while a null result shows the network error string.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVICE_OK:

				if (payReuslt.getError_code().equals("0")) {
					updateViews();
				} else {
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(payReuslt.getError_description());
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.VISIBLE);
					// Registering the click here is what enables retry, because onClick maps
					// loading_layout to showRefreshView.
					layout_loading.setOnClickListener(WXPayEntryActivity.this);
				}
				break;
			case MSG_SERVICE_ERROR:
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(WXPayEntryActivity.this);
				findViewById(R.id.pay_result_layout_code).setVisibility(
						View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Sets result code 10 before finishing, the same code used by the back image and the cancel
	 * button.
	 */
	@Override
	public void onBackPressed() {
		setResult(10);
		finish();
		super.onBackPressed();
	}

	/**
	 * Builds the headline from the result fields that pay_type selects; a type not listed returns
	 * an empty string, so the success text is blank.
	 */
	private String getSuccessText() {
		String str_text = "";
		switch (pay_type) {
		case 6:
			str_text = "您已成功支付" + payReuslt.getFinal_fee() + "元";
			break;
		case 1:
			// Coupon face value is formatted by MyUtil.getNumberFormat and followed by "*" and the
			// count, so a count of 3 ends the text in "*3".
			str_text = "您已成功购买"
					+ MyUtil.getNumberFormat(payReuslt.getItem_detail()
							.getValue()) + "元代金券*"
					+ payReuslt.getItem_detail().getCount();
			break;
		case 2:
			str_text = "您已成功充值" + payReuslt.getTotal_fee() + "元储值卡";
			break;

		case 3:
			str_text = "您已成功充值" + payReuslt.getItem_detail().getCount() + "汇币";
			break;
		}
		return str_text;
	}

	@Override
	public void onClick(View v) {
		Intent it_shop;
		switch (v.getId()) {
		case R.id.loading_layout:
			showRefreshView();
			break;
		case R.id.pay_result_img_back:
			setResult(10);
			finish();
			break;
		case R.id.pay_result_layout_shop:
			it_shop = new Intent(this, ShopDetailAct2.class);
			// Needs payReuslt and its shop, which exist only after a successful query; the shop
			// card this click comes from is visible only for pay type 6.
			it_shop.putExtra("shop_id", payReuslt.getShop().getId());
			startActivity(it_shop);
			break;
		// Finishes without setting a result code, unlike back and cancel.
		case R.id.pay_result_btn_continute:
			finish();
			break;
		case R.id.pay_result_btn_cancle:
			setResult(10);
			finish();
			break;
		case R.id.pay_result_btn_look:
			// setService makes btn_look visible only for types 1 and 2. Type 1 opens the coupon
			// list and closes this screen, type 2 opens the value-card screen and keeps this one
			// open, and types 3 and 6 just close.
			switch (pay_type) {
			case 1:
				it_shop = new Intent(this, CashCouponsAct.class);
				startActivity(it_shop);
				finish();
				break;
			case 2:
				it_shop = new Intent(this, ValueCardAct.class);
				startActivity(it_shop);
				break;
			case 6:
				finish();
				break;
			case 3:
				finish();
				break;
			}
			break;
		}
	}

	/**
	 * Resets the summary rows to default visibility, then fills them by pay type; a type with no
	 * branch keeps the defaults and whatever text the layout holds.
	 */
	private void setService() {

		btn_look.setVisibility(View.GONE);
		tv_asume.setVisibility(View.VISIBLE);
		tv_discount.setVisibility(View.GONE);
		tv_extra.setVisibility(View.VISIBLE);
		if (pay_type == 1) {
			btn_look.setVisibility(View.VISIBLE);
			tv_asume.setText("支付金额：" + payReuslt.getFinal_fee() + "元");
			// Multiplication binds before string concatenation, so the line shows the product of
			// value and count, not the two numbers side by side.
			tv_extra.setText("购买代金券："
					+ payReuslt.getItem_detail().getValue()
					* payReuslt.getItem_detail().getCount() + "元");
		} else if (pay_type == 6) {
			// A discount of 100 hides both the spend and discount rows, leaving only the final
			// amount; otherwise the value is divided by 10 for display, so 85 shows "8.5折".
			if (payReuslt.getDiscount() == 100) {
				tv_asume.setVisibility(View.GONE);
				tv_discount.setVisibility(View.GONE);
			} else {
				tv_asume.setText("消费：" + payReuslt.getTotal_fee() + "元");
				tv_discount.setText("折扣：" + (double) payReuslt.getDiscount() / 10
						+ "折");
				tv_asume.setVisibility(View.VISIBLE);
				tv_discount.setVisibility(View.VISIBLE);

			}

			tv_extra.setText("折后金额：" + payReuslt.getFinal_fee() + "元");
			tv_extra.setVisibility(View.VISIBLE);

		} else if (pay_type == 3) {
			tv_asume.setText("支付金额：" + payReuslt.getFinal_fee() + "元");

			tv_extra.setVisibility(View.VISIBLE);
			tv_extra.setText("充值汇币：" + payReuslt.getItem_detail().getCount()
					+ "汇币");
		} else if (pay_type == 2) {
			btn_look.setVisibility(View.VISIBLE);
			tv_asume.setText("支付金额：" + payReuslt.getFinal_fee() + "元");
			tv_discount.setVisibility(View.VISIBLE);
			tv_discount.setText("充值储值卡金额：" + payReuslt.getTotal_fee() + "元");
			tv_extra.setText("赠送面值：" + payReuslt.getItem_detail().getGift()
					+ "元");
		}

	}

	/**
	 * Fills the shop card from payReuslt.getShop(); the image loads through a callback and is
	 * scaled there to the width and height of the default_shop_list drawable.
	 */
	private void showShopService() {
		layout_shop.setVisibility(View.VISIBLE);
		ImageHelper.loadBitmap(payReuslt.getShop().getSmall_image(),
				new ImageHelper.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String arg1) {
						BitmapDrawable drawable = (BitmapDrawable) getResources()
								.getDrawable(R.drawable.default_shop_list);
						Bitmap defaultBitmap = drawable.getBitmap();
						Bitmap myWidthBitmap = ImageHelper.getMyWidthBitmap(
								bitmap, defaultBitmap.getWidth(),
								defaultBitmap.getHeight());
						img_shop.setImageBitmap(myWidthBitmap);
					}
				});

		((TextView) findViewById(R.id.searchPage_item_tv_name))
				.setText(payReuslt.getShop().getName());
		TextView tv_service = (TextView) findViewById(R.id.searchPage_item_tv_serviceContent);
		TextView tv_zhe = (TextView) findViewById(R.id.searchPage_item_tv_zhe);
		((ImageView) findViewById(R.id.searchPage_item_img_youxuan))
				.setVisibility(View.GONE);
		ImageView img_all = (ImageView) findViewById(R.id.searchPage_item_img_service);
		if (payReuslt.getShop().getService().isIs_all()) {
			img_all.setVisibility(View.VISIBLE);
		} else {
			img_all.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.searchPage_item_tv_address))
				.setText(StringUtil.getLengthString(payReuslt.getShop()
						.getAddress(), 9));
		TextView tv_service1 = (TextView) findViewById(R.id.searchPage_item_tv_service_huicoin);
		TextView tv_service2 = (TextView) findViewById(R.id.searchPage_item_tv_service_mobile);
		tv_service1.setVisibility(View.GONE);
		tv_service2.setVisibility(View.GONE);
		// Both service tags start hidden and are shown only when the shop reports the matching
		// flag.
		if (payReuslt.getShop().getSupport_service().isIs_handle_huicoin()) {
			tv_service1.setVisibility(View.VISIBLE);
		}
		if (payReuslt.getShop().isIs_mobilepay()) {
			tv_service2.setVisibility(View.VISIBLE);
		}

		int discount = payReuslt.getShop().getService().getDiscount();
		// A zero discount hides the discount text and shows the recommendation count in tv_zhe
		// instead; any other value is shown divided by 10, so 88 shows "8.8".
		if (discount == 0) {
			tv_service.setVisibility(View.GONE);
			tv_zhe.setText(payReuslt.getShop().getLove_num() + "人推荐");
		} else {
			tv_service.setText((double) discount / 10 + "");
			tv_service.setVisibility(View.VISIBLE);
		}
		TextView tv_distance = (TextView) findViewById(R.id.searchPage_item_tv_distance);
		// Distance is truncated to a whole number and shown in metres or km. 0 leaves the text
		// unchanged, 850 shows "850m", 2500 shows "2.50km", and anything over 100000 shows whole
		// km, so 150000 shows "150km".
		long distance = (long) payReuslt.getShop().getDistance();
		if (distance != 0) {
			double d = distance / 1000.0;
			if (d < 1) {
				tv_distance.setText(distance + "m");
			} else if (d > 100) {
				tv_distance.setText(distance / 1000 + "km");
			} else {
				tv_distance.setText(String.format("%.2f", d) + "km");
			}
		}
	}
}
