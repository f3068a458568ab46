/*
 * Builds a coin recharge from either a preset button or a typed count and passes the price and
 * count to HuicoinRechargeAct. Every input path goes through changeHuiCoin, which stores
 * huicoinCount and works out price from discount and convert. getServiceData fetches those two
 * rates on a background executor after initViews has already drawn a price with the default rates,
 * and it swaps zero values for the defaults 100 and 12. The static instance points to the live
 * activity and is cleared in onDestroy only while it still refers to this one.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.HuicoinConfig;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.webService.ApiService;

public class HuicoinChargeAct extends BaseAct implements View.OnClickListener {
	private EditText edt_input;
	private TextView tv_rmb;
	private TextView tv_info;
	private Button btn100, btn200, btn500, btn1000, btn_ok;
	/**
	 * discount is a percentage where 100 means full price, and convert is coins per currency unit.
	 * These defaults stay in use until the fetched config replaces them.
	 */
	private int huicoinCount, discount = 100, convert = 12;
	private double price;
	/**
	 * 1 when a preset button set the count and 0 for typed input; only typed input has to meet the
	 * 100-coin minimum.
	 */
	private int chooseType = 0;
	public static HuicoinChargeAct instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_huicoin_charge);
		instance = this;
		initViews();
		getServiceData();
	}

	@Override
	protected void initViews() {
		edt_input = (EditText) findViewById(R.id.huibi_charge_edt_input);
		tv_rmb = (TextView) findViewById(R.id.huibi_charge_tv_rmb);
		tv_info = (TextView) findViewById(R.id.huibi_charge_tv_info);
		changeHuiCoin(0);
		findViewById(R.id.huibi_charge_btn_back).setOnClickListener(this);

		btn100 = (Button) findViewById(R.id.huibi_charge_tv_100);
		btn100.setOnClickListener(this);

		btn200 = (Button) findViewById(R.id.huibi_charge_tv_200);
		btn200.setOnClickListener(this);

		btn500 = (Button) findViewById(R.id.huibi_charge_tv_500);
		btn500.setOnClickListener(this);

		btn1000 = (Button) findViewById(R.id.huibi_charge_tv_1000);
		btn1000.setOnClickListener(this);

		btn_ok = (Button) findViewById(R.id.huibi_btn_charge);
		btn_ok.setOnClickListener(this);

		edt_input.setOnClickListener(this);

		edt_input.addTextChangedListener(new TextWatcher() {
			CharSequence data;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				data = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str_result = data.toString().trim();
				// Empty text counts as 0, so clearing the field resets the price display.
				if (str_result.equals("")) {
					str_result = "0";
				}
				// Any leading zero followed by more digits, such as "05", clears the field.
				if (str_result.startsWith("0") && str_result.length() >= 2) {
					edt_input.setText("");
				}
				int num = Integer.parseInt(str_result);
				changeHuiCoin(num);

			}
		});

	}

	@Override
	protected void updateViews() {

	}

	public void onClick(View v) {
		Intent it;
		// Taps are ignored completely while FastDoubleClickUtil reports a rapid repeat.
		if (!FastDoubleClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.huibi_charge_btn_back:
				finish();
				break;
			case R.id.huibi_charge_tv_100:
				chooseType = 1;
				btn100.setSelected(true);
				btn200.setSelected(false);
				btn500.setSelected(false);
				btn1000.setSelected(false);
				changeHuiCoin(100);
				break;
			case R.id.huibi_charge_tv_200:
				chooseType = 1;
				btn200.setSelected(true);
				btn100.setSelected(false);
				btn500.setSelected(false);
				btn1000.setSelected(false);
				changeHuiCoin(200);
				break;
			case R.id.huibi_charge_tv_500:
				chooseType = 1;
				btn500.setSelected(true);
				btn200.setSelected(false);
				btn100.setSelected(false);
				btn1000.setSelected(false);
				changeHuiCoin(500);
				break;
			case R.id.huibi_charge_tv_1000:
				chooseType = 1;
				btn1000.setSelected(true);
				btn200.setSelected(false);
				btn500.setSelected(false);
				btn100.setSelected(false);
				changeHuiCoin(1000);
				break;
			// Tapping the field drops any preset selection and sets the count back to 0 until
			// digits are typed.
			case R.id.huibi_charge_edt_input:
				btn100.setSelected(false);
				btn200.setSelected(false);
				btn500.setSelected(false);
				btn1000.setSelected(false);
				chooseType = 0;
				changeHuiCoin(0);
				break;
			case R.id.huibi_btn_charge:
				// A count of 0 means nothing has been chosen. Presets skip the minimum check
				// because they set chooseType to 1.
				if (huicoinCount == 0) {
					mToast.showToast("请输入充值金额");
				} else {
					if (chooseType == 0 && huicoinCount < 100) {
						mToast.showToast("不能小于100汇币，请输入正确充值数量");
					} else {
						it = new Intent(this, HuicoinRechargeAct.class);
						it.putExtra("price", price);
						it.putExtra("huicoin_count", huicoinCount);
						startActivity(it);
					}
				}

				break;
			default:
				break;
			}
		}
	}

	private void changeHuiCoin(int count) {
		huicoinCount = count;
		// The price is computed in whole hundredths and then divided by 100. Count 100 at convert
		// 12 gives 10000/12 = 833, shown as 8.33; with discount 90 it gives 9000/12 = 750, shown
		// as 7.5. oldPrice is the full-price figure, shown only when discount is below 100.
		int oldPrice = huicoinCount * 100 / convert;
		int priceInteger = huicoinCount * discount / convert;
		price = priceInteger / 100.0;
		if (discount >= 100) {
			tv_info.setText("（一元兑换12汇币）");
		} else {
			tv_info.setText("（原价" + (oldPrice / 100.0) + "元，一元兑换12汇币）");
		}
		String preAmount = price + "元";
		SpannableStringBuilder style = new SpannableStringBuilder(preAmount);
		// Colours every character except the last, so the trailing currency unit keeps the default
		// colour.
		style.setSpan(new ForegroundColorSpan(Color.RED), 0,
				preAmount.length() - 1,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv_rmb.setText(style);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes the activity on key down, and the event is still passed to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				HuicoinConfig config = ApiService.getInstance()
						.getHuiCoinConfig();
				if (config != null) {
					discount = config.getHuicoin_discount();
					convert = config.getHuicoin_convert();
					// A zero from the config falls back to the default, so changeHuiCoin never
					// divides by zero or prices at zero. Nothing is redrawn after the fetch; the
					// new rates apply from the next changeHuiCoin call.
					if (discount == 0) {
						discount = 100;
					}
					if (convert == 0) {
						convert = 12;
					}
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if no newer instance has replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
