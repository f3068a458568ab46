/*
 * Shows a shop's preferential code and the payment options that go with it. onCreate reads
 * shop_id, shop_name and is_mobile_pay from the intent extras, shows the views in a loading state,
 * then calls getServiceData. getServiceData fetches a Code on Manager.singleThread and posts to
 * handler, whose main-thread callback calls updateViews to show either the styled code or a
 * tappable failure text. Tapping the failure text repeats the fetch. The mobile-pay row opens
 * OrderverifyAct for a result, and a result code of 10 closes this screen as well.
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
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

/**
 * 优惠特权
 */
public class PreferentialAct extends BaseAct implements View.OnClickListener {

	private TextView tv_code, tv_fail;
	private RelativeLayout layout_mobile;
	/**
	 * Written by the worker thread in getServiceData and read by updateViews on the main thread;
	 * it stays null until the first fetch returns, and a null result is shown as a request
	 * failure.
	 */
	private Code code;
	/** 是否可以手机支付 */
	private boolean is_mobile_pay;
	private long shop_id;
	private String shop_name;

	private View view_line;

	/**
	 * Holds the most recently created instance; this class sets it in onCreate and clears it in
	 * onDestroy.
	 */
	public static PreferentialAct instance;

	/**
	 * Every message, whatever its what value, just re-renders from the code field.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			updateViews();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_preferential);
		instance = this;
		shop_id = this.getIntent().getExtras().getLong("shop_id");
		shop_name = this.getIntent().getExtras().getString("shop_name");
		is_mobile_pay = this.getIntent().getExtras().getBoolean("is_mobile_pay");
		initViews();
		getServiceData();
	}

	protected void initViews() {
		// 返回按钮
		findViewById(R.id.preferential_img_back).setOnClickListener(this);

		tv_code = (TextView) this.findViewById(R.id.preferential_tv_code);
		tv_fail = (TextView) this.findViewById(R.id.preferential_tv_fail);
		tv_fail.setOnClickListener(this);
		layout_mobile = (RelativeLayout) this
				.findViewById(R.id.preferential_layout_moblie);
		view_line = this.findViewById(R.id.preferential_view_line);
		layout_mobile.setOnClickListener(this);

		// 刷卡消费
		findViewById(R.id.preferential_layout_swiping).setOnClickListener(this);

		// The mobile row is first made visible and then hidden when is_mobile_pay is false, so the
		// flag alone decides its final state; the divider line stays visible either way.
		layout_mobile.setVisibility(View.VISIBLE);
		view_line.setVisibility(View.VISIBLE);
		if (is_mobile_pay) {
			layout_mobile.setVisibility(View.VISIBLE);
		} else {
			layout_mobile.setVisibility(View.GONE);
		}
		tv_code.setText("正在获取中...");
		tv_fail.setVisibility(View.GONE);
	}

	protected void updateViews() {
		if (code != null) {
			if (code.getError_code().equals("0")) {
				tv_code.setCompoundDrawables(null, null, null, null);
				// The code follows the six-character prefix "优惠特权  " (four characters plus two
				// spaces), so the colour spans use 6 and length + 6 as boundaries. For code 1234,
				// length is 4: the label is grey over 0–6, the code orange over 6–10, and the rest
				// a lighter grey to the end.
				int length = String.valueOf(code.getCode()).length();
				String str_code = "优惠特权  " + code.getCode()
						+ "\n向收银员出示此特权码或使用以下支付方式,即享优惠特权，并可获赠汇币。";

				SpannableStringBuilder style = new SpannableStringBuilder(
						str_code);
				style.setSpan(
						new ForegroundColorSpan(Color.parseColor("#444444")), 0,
						6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(
						new ForegroundColorSpan(Color.parseColor("#e5941c")),
						6, length + 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				style.setSpan(
						new ForegroundColorSpan(Color.parseColor("#656565")),
						length + 6, str_code.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				tv_code.setText(style);
				tv_code.setVisibility(View.VISIBLE);
				tv_fail.setVisibility(View.GONE);
			} else {
				// Any error_code other than "0" goes to MyUtil.dealRequestResult, and the retry
				// text replaces the code.
				MyUtil.dealRequestResult(this, code.getError_code());
				tv_code.setVisibility(View.GONE);
				tv_fail.setVisibility(View.VISIBLE);
			}
		} else {
			tv_code.setVisibility(View.GONE);
			tv_fail.setVisibility(View.VISIBLE);
			mToast.showToast("请求服务器失败...");
		}
	}

	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				code = ShopApiService.getInstance().getCode(shop_id);
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		});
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
		// A result code of 10 from the activity started in onClick closes this screen; any other
		// result leaves it open.
		if (resultCode == 10) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preferential_img_back:
			finish();
			break;
		case R.id.preferential_tv_fail:
			// Retrying only restarts the fetch; the failure text stays until the handler's
			// updateViews call replaces it.
			getServiceData();
			break;
		case R.id.preferential_layout_moblie:
			Intent it = new Intent(this, OrderverifyAct.class);
			it.putExtra("shop_name", shop_name);
			it.putExtra("shop_id", shop_id);
			startActivityForResult(it, 1);
			break;
		case R.id.preferential_layout_swiping:
			startActivity(new Intent(this, SwippingCardAct.class));
			break;
		default:
			break;
		}
	}

}
