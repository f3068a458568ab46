/*
 * Shows the outcome of one order's payment. onCreate reads the order id, the payment type and an
 * optional dialog flag from the intent extras, shows the loading panel, and queries the result on
 * a background thread. The worker stores the returned OrderBean in a shared field and posts a
 * message. The handler, on the UI thread, then shows a network-error panel, shows the server's
 * error text, or calls updateViews when the error code is "0". updateViews fills the shop or item
 * card, may pop a voucher-reward dialog, and fills the success or failure section, with setService
 * choosing the fee lines by payment type.
 */
package com.sellerix.act;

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

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.ItemDetail;
import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.PayApiService;

public class PayResultAct extends BaseAct implements View.OnClickListener {

	private LinearLayout layout_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;

	/**
	 * Read from the "order_id" extra and passed unchanged to every query, including retries.
	 */
	private String order_id;// 订单ID

	/**
	 * Written by the worker thread in getServiceData and read on the UI thread only after the
	 * handler gets message 1, so every render method below expects it to be non-null.
	 */
	private OrderBean payReuslt;// 支付结果

	private RelativeLayout layout_body;// 主体view
	private LinearLayout layout_success;// 支付成功view
	private LinearLayout layout_code;// 兑换码
	private RelativeLayout layout_fail;// 支付失败view
	private LinearLayout layout_shop;
	private LinearLayout layout_other;

	private ImageView img_shop;
	private TextView tv_success;// 支付成功的提示文本
	private TextView tv_result;// 支付结果的文本
	private ImageView img_resut;// 支付结果的图片
	private Button btn_look;// 支付完成的查看按钮

	/**
	 * Read from the "pay_type" extra; the rendering branches handle 1, 2, 3 and 6, and any other
	 * value leaves the success text empty and the item card unfilled.
	 */
	private int pay_type;// 服务ID

	private boolean is_show_dialog = true;// 是否显示获奖Dialog,默认显示

	private TextView tv_asume;// 消费
	private TextView tv_voucher;// 优惠券
	private TextView tv_discount;// 折扣
	private TextView tv_extra;// 额外

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay_result);

		// The extras must be present: the bundle is dereferenced without a null check.
		Bundle bundle = getIntent().getExtras();
		order_id = bundle.getString("order_id");
		pay_type = bundle.getInt("pay_type");
		// Set only when the key exists, so a missing extra keeps the dialog enabled.
		if (bundle.containsKey("is_show_dialog"))
			is_show_dialog = bundle.getBoolean("is_show_dialog");

		// Views are bound before the query starts because the handler touches them when the result
		// arrives.
		initViews();
		getServiceData();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		layout_shop = (LinearLayout) findViewById(R.id.pay_result_layout_shop);
		layout_other = (LinearLayout) findViewById(R.id.pay_item_other);

		findViewById(R.id.pay_result_img_back).setOnClickListener(this);
		findViewById(R.id.pay_result_btn_continute).setOnClickListener(this);
		findViewById(R.id.pay_result_btn_cancle).setOnClickListener(this);

		layout_body = (RelativeLayout) findViewById(R.id.pay_result_layout_body);

		layout_success = (LinearLayout) findViewById(R.id.pay_result_layout_success);
		layout_code = (LinearLayout) findViewById(R.id.pay_result_layout_code);
		layout_fail = (RelativeLayout) findViewById(R.id.pay_result_layout_fail);

		img_shop = (ImageView) findViewById(R.id.searchPage_item_img_shop);

		tv_success = (TextView) findViewById(R.id.pay_result_tv_pay);

		tv_result = (TextView) findViewById(R.id.pay_result_tv_result);

		img_resut = (ImageView) findViewById(R.id.pay_result_img_result);

		tv_asume = (TextView) findViewById(R.id.pay_result_tv_asume);

		tv_voucher = (TextView) findViewById(R.id.pay_result_tv_voucher);

		tv_discount = (TextView) findViewById(R.id.pay_result_tv_discount);

		tv_extra = (TextView) findViewById(R.id.pay_result_tv_extra);

		btn_look = (Button) findViewById(R.id.pay_result_btn_look);
		btn_look.setOnClickListener(this);

		// 加载数据时
		layout_body.setVisibility(View.GONE);
		// The user sees only the loading panel until the handler decides between the body and an
		// error state.
		layout_loading.setVisibility(View.VISIBLE);
	}

	@Override
	protected void updateViews() {

		// Reached only from the handler when the error code is "0", so payReuslt is filled at this
		// point.
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);

		MyUtil.setDefaultPayChannel(payReuslt.getChannel());

		// The card depends only on pay_type: 6 gets the shop card, and every other value gets the
		// item card, whose branches cover 1, 2 and 3.
		if (pay_type == 6)// 商家
			showShopService();
		else
			showOtherService();// 除商家外其他
		// The dialog is attempted before the result check, so it can also appear for an unfinished
		// payment if a voucher came back.
		if (is_show_dialog)
			showDialog();

		// The success and failure sections are toggled as a pair, so exactly one of them is
		// visible after this block.
		if (payReuslt.isFinished()) {
			// 支付成功
			layout_fail.setVisibility(View.GONE);
			layout_success.setVisibility(View.VISIBLE);
			img_resut.setBackgroundResource(R.drawable.pay_result_icon_success);

			tv_result.setText("支付成功");

			tv_success.setText(getSuccessText());

			((TextView) findViewById(R.id.pay_result_tv_tn)).setText("交易号："
					+ payReuslt.getId());
			// 兑换码
			if (StringUtil.isNotNull(payReuslt.getCode())) {
				// The exchange-code row is shown only for a non-empty code.
				layout_code.setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.pay_result_tv_code))
						.setText(payReuslt.getCode());
			} else {
				layout_code.setVisibility(View.GONE);
			}

			setService();

			((TextView) findViewById(R.id.pay_result_tv_channel))
					.setText("支付方式："
							+ MyUtil.getPayChannel(payReuslt.getChannel()));
			// The finish time is preferred; a null or empty finish time falls back to the creation
			// time.
			String str_time;
			// 是否有支付成功时间
			if (payReuslt.getFinish_time() == null
					|| payReuslt.getFinish_time().equals(""))
				str_time = "时间：" + payReuslt.getCreate_time();
			else
				str_time = "时间：" + payReuslt.getFinish_time();
			((TextView) findViewById(R.id.pay_result_tv_time)).setText(str_time);

		} else {
			// 支付失败
			img_resut.setBackgroundResource(R.drawable.pay_result_icon_fail);
			tv_result.setText("支付失败");
			layout_success.setVisibility(View.GONE);
			// The code row is hidden here too, so no exchange code sits beside a failed result.
			layout_code.setVisibility(View.GONE);
			layout_fail.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void getServiceData() {

		// The query runs off the UI thread on Manager.singleThread; its result reaches the views
		// only through handler.
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				// A null return is reported as a network error (-1); a non-null bean can still
				// carry a server error code, which the handler checks.
				payReuslt = PayApiService.getInstance().quertyPayResult(
						order_id);
				Message msg = new Message();
				// 1为获取到数据,-1网络连接错误
				msg.what = -1;
				if (payReuslt != null) {
					msg.what = 1;
				}

				// Posting to handler moves the view updates back to the UI thread.
				handler.sendMessage(msg);

			}
		});
	}

	/**
	 * Resets the loading panel to its spinner state and queries again; reached by tapping the
	 * loading panel after a failure.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity, the UI
	 * thread, and handleMessage runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:// 网络连接错误
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				// The loading panel becomes clickable only after a failure, and taps go to the
				// refresh case in onClick.
				layout_loading.setOnClickListener(PayResultAct.this);
				break;
			case 1:// 后台返回数据
				// Error code "0" means success; any other code shows the server's description and
				// leaves the panel in its retryable error state.
				if (payReuslt.getError_code().equals("0"))
					updateViews();
				else {
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info
							.setText(payReuslt.getError_description());
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.VISIBLE);
					layout_loading.setOnClickListener(PayResultAct.this);

					// ErrorCode错误属性而跳转
					MyUtil.dealRequestResult(PayResultAct.this,
							payReuslt.getError_code());
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.loading_layout:// 刷新
			showRefreshView();
			break;

		case R.id.pay_result_img_back:
			// Back, look and cancel all return result code 10 before closing, while continue
			// closes without setting a result.
			setResult(10);
			finish();
			break;
		case R.id.pay_result_btn_look:
			// 判断是代金券还是储值卡
			it = new Intent();

			// Code 2 opens the stored-value card list and code 1 the voucher list; setService
			// makes the look button visible only for these two types.
			if (pay_type == 2) {
				it.setClass(this, ValueCardAct.class);
			} else if (pay_type == 1) {
				it.setClass(this, CashCouponsAct.class);
			}
			startActivity(it);
			setResult(10);
			finish();
			break;
		case R.id.pay_result_btn_continute:
			finish();
			break;
		case R.id.pay_result_btn_cancle:
			setResult(10);
			finish();
			break;
		}
	}

	public void onBackPressed() {
		// Sets the same result code 10 as the back and cancel buttons.
		setResult(10);
		finish();
		super.onBackPressed();
	}

	/**
	 * 获取支付成功的文本信息
	 * 
	 * @return
	 */
	private String getSuccessText() {
		// Starts empty, so an unhandled pay_type gives an empty line. Example: pay_type 1 with
		// item value 50 and count 2 builds the purchase text from the formatted 50 followed by
		// "*2".
		String str_text = "";
		switch (pay_type) {
		case 1:// 代金券
			str_text = "您已成功购买" + MyUtil.getNumberFormat(payReuslt.getItem_detail().getValue()) + "元代金券*"
					+ payReuslt.getItem_detail().getCount();
			break;
		case 2:// 储值卡
			str_text = "您已成功充值" + payReuslt.getTotal_fee() + "元储值卡";
			break;
		case 3:// 汇币充值
			str_text = "您已成功充值" + payReuslt.getItem_detail().getCount()
					+ "汇币";
			break;
		case 6:// 商家
			str_text = "您已成功支付" + payReuslt.getFinal_fee() + "元";
			break;
		}
		return str_text;
	}

	/**
	 * 设置优惠服务信息
	 */
	private void setService() {
		// Defaults come first: the look button and the discount line are hidden, and the
		// consumption and extra lines are shown. Each branch then overrides only what it needs.
		btn_look.setVisibility(View.GONE);
		tv_asume.setVisibility(View.VISIBLE);
		tv_discount.setVisibility(View.GONE);
		tv_extra.setVisibility(View.VISIBLE);

		if (pay_type == 1) {// 购买代金券
			btn_look.setVisibility(View.VISIBLE);
			tv_asume.setText("支付金额：" + payReuslt.getFinal_fee() + "元");
			// The voucher total is value times count, e.g. value 50 and count 2 multiply to 100.
			tv_extra.setText("购买代金券："
					+ (payReuslt.getItem_detail().getValue() * payReuslt
							.getItem_detail().getCount()) + "元");
		} else if (pay_type == 6) {
			// 商家支付
			tv_asume.setText("消费：" + payReuslt.getTotal_fee() + "元");
			tv_asume.setVisibility(View.VISIBLE);

			// The voucher line is only ever made visible here and never hidden, so when no voucher
			// fee was used it keeps the layout's visibility.
			if (payReuslt.getVoucher_fee() > 0) {
				tv_voucher.setVisibility(View.VISIBLE);
				tv_voucher.setText("使用返券：" + payReuslt.getVoucher_fee() + "元");
			}

			// A discount of 100 hides both the discount and the after-discount lines. Other values
			// are divided by 10.0, e.g. 85 is shown as 8.5 in the 折 notation.
			if (payReuslt.getDiscount() == 100) {// 100:无折扣
				tv_discount.setVisibility(View.GONE);
				tv_extra.setVisibility(View.GONE);
			} else {
				tv_discount.setText("折扣：" + payReuslt.getDiscount() / 10.0
						+ "折");
				tv_discount.setVisibility(View.VISIBLE);

				tv_extra.setText("折后金额：" + payReuslt.getFinal_fee() + "元");
				tv_extra.setVisibility(View.VISIBLE);
			}

		} else if (pay_type == 3) {
			// 汇币充值
			tv_asume.setText("支付金额：" + payReuslt.getFinal_fee() + "元");
			tv_extra.setVisibility(View.VISIBLE);
			tv_extra.setText("充值汇币：" + payReuslt.getItem_detail().getCount()
					+ "汇币");
		} else if (pay_type == 2) {// 储值卡
			btn_look.setVisibility(View.VISIBLE);
			tv_asume.setText("支付金额：" + payReuslt.getFinal_fee() + "元");
			tv_discount.setVisibility(View.VISIBLE);
			tv_extra.setVisibility(View.VISIBLE);
			tv_discount.setText("充值储值卡金额：" + payReuslt.getTotal_fee() + "元");
			tv_extra.setText("赠送面值：" + payReuslt.getItem_detail().getGift() + "元");
		}

	}

	/**
	 * 加载商家信息
	 */
	private void showShopService() {
		// Fills the merchant card from payReuslt.getShop(), which must be non-null for pay_type 6.
		layout_other.setVisibility(View.GONE);
		layout_shop.setVisibility(View.VISIBLE);
		// The image loads asynchronously; the callback scales the bitmap to the width and height
		// of the default_shop_list drawable before setting it.
		ImageHelper.loadBitmap(payReuslt.getShop().getSmall_image(),
				new ImageHelper.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						BitmapDrawable bmpDraw = (BitmapDrawable) getResources()
								.getDrawable(R.drawable.default_shop_list);
						Bitmap defaultBmp = bmpDraw.getBitmap();
						bitmap = ImageHelper.getMyWidthBitmap(bitmap,
								defaultBmp.getWidth(), defaultBmp.getHeight());
						img_shop.setImageBitmap(bitmap);
					}
				});
		((TextView) findViewById(R.id.searchPage_item_tv_name))
				.setText(payReuslt.getShop().getName());

		TextView tv_service = (TextView) findViewById(R.id.searchPage_item_tv_serviceContent);
		TextView tv_zhe = (TextView) findViewById(R.id.searchPage_item_tv_zhe);

		int discount = payReuslt.getShop().getService().getDiscount();
		// A zero discount hides the discount text and shows the recommendation count in tv_zhe
		// instead; otherwise, e.g., 85 is displayed as 8.5.
		if (discount == 0) {
			tv_service.setVisibility(View.GONE);
			tv_zhe.setText(payReuslt.getShop().getLove_num() + "人推荐");
		} else {
			tv_service.setText(discount / 10.0 + "");
			tv_service.setVisibility(View.VISIBLE);
		}

		ImageView img_youxuan = (ImageView) findViewById(R.id.searchPage_item_img_youxuan);
		img_youxuan.setVisibility(View.GONE);

		ImageView img_all = (ImageView) findViewById(R.id.searchPage_item_img_service);
		if (payReuslt.getShop().getService().isIs_all())
			img_all.setVisibility(View.VISIBLE);
		else
			img_all.setVisibility(View.GONE);

		ImageView img_song = (ImageView) findViewById(R.id.searchPage_item_img_song);
		if (payReuslt.getShop().isIs_song())
			img_song.setVisibility(View.VISIBLE);
		else
			img_song.setVisibility(View.GONE);

		((TextView) findViewById(R.id.searchPage_item_tv_address))
				.setText(StringUtil
						.getLengthString(payReuslt.getShop().getAddress(), 9));

		// 网站服务
		TextView tvService1 = (TextView) findViewById(R.id.searchPage_item_tv_service_huicoin);
		TextView tvService2 = (TextView) findViewById(R.id.searchPage_item_tv_service_mobile);
		// Both service badges are hidden first and shown again only by their own flags.
		tvService1.setVisibility(View.GONE);
		tvService2.setVisibility(View.GONE);
		if (payReuslt.getShop().getSupport_service().isIs_handle_huicoin())
			tvService1.setVisibility(View.VISIBLE);
		if (payReuslt.getShop().isIs_mobilepay())
			tvService2.setVisibility(View.VISIBLE);

		// 距离
		TextView tv_distance = (TextView) findViewById(R.id.searchPage_item_tv_distance);
		// The distance is cut to a whole number and shown as metres below 1000 (640 gives "640m").
		// From 1000 up to 100000 it is km with two decimals (2340 gives "2.34km", 100000 gives
		// "100.00km"). Above that it is whole km (150400 gives "150km"). Zero leaves the text
		// unchanged.
		long long_dis = (long) payReuslt.getShop().getDistance();
		if (long_dis != 0) {
			double double_match = ((double) long_dis) / (double) (1000);
			if (double_match >= 1) {// km
				if (double_match > 100) {// 大于100KM
					tv_distance.setText((long_dis / 1000) + "km");
				} else {
					tv_distance.setText(String.format("%.2f", double_match)
							+ "km");
				}

			} else {// m
				tv_distance.setText(long_dis + "m");
			}

		}

	}

	/**
	 * 加载除商家外的其他服务信息
	 */
	private void showOtherService() {
		// Fills the item card for pay_type 1, 2 and 3; the voucher and card branches need
		// getSegment() to be non-null.
		layout_shop.setVisibility(View.GONE);
		layout_other.setVisibility(View.VISIBLE);
		final TextView tvName = (TextView) findViewById(R.id.pay_item_tv_segment_name);
		TextView tvDesc = (TextView) findViewById(R.id.pay_item_tv_desc);
		TextView tvCount = (TextView) findViewById(R.id.pay_item_tv_count);
		final ImageView imgLogo = (ImageView) findViewById(R.id.pay_item_img_segment_logo);
		if (pay_type == 1) {
			// 代金券支付
			ImageHelper.loadBitmap(payReuslt.getSegment().getSmall_image(),
					new ImageHelper.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							BitmapDrawable bmpDraw = (BitmapDrawable) getResources()
									.getDrawable(R.drawable.default_shop_list);
							Bitmap defaultBmp = bmpDraw.getBitmap();
							bitmap = ImageHelper.getMyWidthBitmap(bitmap,
									defaultBmp.getWidth(),
									defaultBmp.getHeight());
							imgLogo.setImageBitmap(bitmap);
						}
					});
			tvName.setText(payReuslt.getSegment().getName());
			tvDesc.setText("代金券");
			ItemDetail item = payReuslt.getItem_detail();
			// The price line is skipped when no item detail came back.
			if (item != null)
				tvCount.setText("￥" + item.getValue() + "*" + item.getCount());

		} else if (pay_type == 2) {
			// 储值卡充值
			ImageHelper.loadBitmap(payReuslt.getSegment().getSmall_image(),
					new ImageHelper.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							BitmapDrawable bmpDraw = (BitmapDrawable) getResources()
									.getDrawable(R.drawable.default_shop_list);
							Bitmap defaultBmp = bmpDraw.getBitmap();
							bitmap = ImageHelper.getMyWidthBitmap(bitmap,
									defaultBmp.getWidth(),
									defaultBmp.getHeight());
							imgLogo.setImageBitmap(bitmap);
						}
					});
			tvName.setText(payReuslt.getSegment().getName());
			ItemDetail item = payReuslt.getItem_detail();
			if (item != null) {
				// A positive gift adds the bonus amount to the description.
				if (item.getGift() > 0)
					tvDesc.setText("储值卡充值（赠送" + item.getGift() + "元）");
				else
					tvDesc.setText("储值卡充值");
			}
			tvCount.setText("￥" + payReuslt.getFinal_fee());
		} else if (pay_type == 3) {
			// 汇币充值
			imgLogo.setImageResource(R.drawable.order_huicoin);
			tvName.setText("汇币充值");
			ItemDetail item = payReuslt.getItem_detail();
			if (item != null) {
				tvDesc.setText("兑换" + item.getCount() + "汇币");
			}
			tvCount.setText("￥" + payReuslt.getFinal_fee());
		}

	}

	/**
	 * 显示获得返券的提示框
	 */
	private void showDialog() {
		// Shown only when a voucher with a positive count came back to a page the user has not
		// left. The name prefers the segment, then the shop, else "".
		if (!isFinishing() && payReuslt.getVoucher() != null && payReuslt.getVoucher().getCount() > 0) {
			// 说明有获得返券
			String str_name = "";
			if (payReuslt.getSegment() != null)
				str_name = payReuslt.getSegment().getName();
			else if (payReuslt.getShop() != null)
				str_name = payReuslt.getShop().getName();

			final MyDialog dialog = new MyDialog(this);
			dialog.show();
			// The voucher value is divided by 100 before display, e.g. 500 is shown as 5.
			dialog.setTitle("恭喜,您获得"+payReuslt.getVoucher().getCount()+"张"+(payReuslt.getVoucher().getValue()/100)+"元"+str_name+"返券,有效期至"+payReuslt.getVoucher().getEnd_time());
			
			dialog.setOnBtnOkClickListener("我知道了", new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});

			// The cancel-slot button opens the voucher list after closing the dialog.
			dialog.setOnBtnCancelClickListener("立即查看", new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					startActivity(new Intent(PayResultAct.this,
							VoucherAct1.class));
				}
			});

		}
	}

}
