/*
 * Shows a card's balance and optional expiry date from intent extras alone, with no server call.
 * onCreate reads the RemainAccount under "remain_account" and the card number under "card_no", and
 * initViews fills the three text views once through updateViews.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.RemainAccount;

/** 卡中余额查询界面 */
public class RemainAct extends BaseAct implements View.OnClickListener {
	private RemainAccount result;
	private String card_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_remain);
		result = (RemainAccount) this.getIntent().getExtras()
				.get("remain_account");
		card_no = this.getIntent().getExtras().getString("card_no");
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.remain_btn_back).setOnClickListener(this);
		updateViews();
	}

	@Override
	protected void updateViews() {
		((TextView) findViewById(R.id.remain_tv_cardnum)).setText("卡号："
				+ card_no);

		TextView tv_active = ((TextView) findViewById(R.id.remain_tv_active));
		// The expiry row is hidden when the expiry string is null or empty.
		if (result.getExpire_dt() != null && !result.getExpire_dt().equals("")) {
			tv_active.setVisibility(View.VISIBLE);
			tv_active.setText("有效期：" + result.getExpire_dt());
		} else {
			tv_active.setVisibility(View.GONE);
		}

		// The balance is treated as hundredths of a yuan, so 1234 becomes "余额：12.34元". The red
		// span runs from index 3, just after "余额：", to length − 1, so the trailing "元" keeps the
		// default colour.
		String str_pay = "余额：" + result.getBalance() / 100.0 + "元";
		SpannableStringBuilder style = new SpannableStringBuilder(str_pay);
		style.setSpan(new ForegroundColorSpan(0xffff0000), 3,
				str_pay.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		((TextView) findViewById(R.id.remain_tv_remain)).setText(style);
	}

	@Override
	protected void getServiceData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.remain_btn_back:
			finish();
			break;

		default:
			break;
		}
	}
}
