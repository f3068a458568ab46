/*
 * Shows one voucher passed in the launching Intent and lets the user enter a payment amount, pick
 * a branch shop and choose how many vouchers to apply, then passes these on to the order payment
 * screen. onCreate wires the views and fills them from the voucher through updateViews, and a
 * watcher keeps the amount field to at most two decimals. The branch is chosen through
 * startActivityForResult with request code 10, and onActivityResult stores the returned shop_name
 * and shop_id. The pay click checks the amount, the count, the voucher limit and shop_id, in that
 * order, before it starts OrderPayAct.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.VoucherItemInfo;

public class VoucherUseAct extends BaseAct implements View.OnClickListener {
	private VoucherItemInfo voucher;
	/**
	 * Number of vouchers to apply. It starts at 1, is changed by the plus and minus buttons, is
	 * capped at the voucher's count and can drop to 0.
	 */
	private long use_num=1;
	private TextView tv_summary,tv_num;
	private String shop_name="";
	/**
	 * Stays 0 until a branch is chosen, and the pay click refuses any value of 0 or less.
	 */
	private long shop_id=0;
	private EditText edt_num;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher_use1);
		initViews();
		Manager.getInstance(this);
		// Assumes the Intent carries extras; with no "voucher" key the screen is left unfilled.
		if(getIntent().getExtras().containsKey("voucher")){
			voucher=(VoucherItemInfo) getIntent().getExtras().get("voucher");
			if(voucher!=null){
				updateViews();
			}
			else{
				mToast.showToast("未找到相关代金券");
			}
			
		}
	}

	@Override
	protected void initViews() {
		findViewById(R.id.voucheruse_btn_back).setOnClickListener(this);
		findViewById(R.id.voucheruse_btn_pay).setOnClickListener(this);
		findViewById(R.id.voucheruse_tv_branch).setOnClickListener(this);
		tv_summary=(TextView) findViewById(R.id.market_item_tv_des);
		edt_num=(EditText) findViewById(R.id.voucher_edt_pay);
		edt_num.addTextChangedListener(new TextWatcher() {
			
			// Holds the latest text from onTextChanged, which afterTextChanged reads instead of
			// its own Editable.
			CharSequence data;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				data=s;
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
	
			// Keeps the amount a valid number with at most two decimal places
			@Override
			public void afterTextChanged(Editable s) {
				String str_result=data.toString().trim();
		        // A leading zero followed by anything but a dot clears the field, so "05" is wiped
		        // while "0.5" is kept.
		        if (str_result.startsWith("0") && str_result.length() >= 2) {

		            if (!str_result.subSequence(1, 2).equals(".")) {
		            	edt_num.setText("");
		            }
		        }
		        if (!str_result.equals("")) {
		            // A lone dot becomes "0." with the cursor placed after it.
		            if (str_result.equals(".")) {
		            	edt_num.setText("0.");
		            	edt_num.setSelection(2);
		            } else {
		                if (str_result.contains(".")) {

		                    // Cuts everything past two digits after the dot. For "1.234", 5 - 1 =
		                    // 4 > 3, so the text becomes "1.23".
		                    if (str_result.length() - str_result.indexOf(".") > 3) {
		                        str_result = str_result.substring(0, str_result.indexOf(".") + 3);
		                        edt_num.setText(str_result);
		                        edt_num.setSelection(str_result.length());
		                    }

		                }

		            }
		        }
			}
		});
		findViewById(R.id.voucher_use_img_minus).setOnClickListener(this);
		findViewById(R.id.voucher_use_img_plus).setOnClickListener(this);
		tv_num=(TextView) findViewById(R.id.voucher_use_tv_num);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10, the branch picker started from the branch click, is handled. The
		// result code is not checked, only whether data came back.
		if(requestCode==10){
			if(data!=null){
				shop_name=data.getExtras().getString("shop_name");
				shop_id=data.getExtras().getLong("shop_id");
				((TextView)findViewById(R.id.voucheruse_tv_shop_name)).setText(shop_name);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void updateViews() {
		((TextView)findViewById(R.id.market_item_tv_name)).setText(voucher.getSegment().getName());
		// Voucher values are in cents and integer division drops the fraction, so 1050 shows as
		// 10.
		int value=voucher.getValue()/100;
		((TextView)findViewById(R.id.market_item_tv_value)).setText(value+"");
		((TextView)findViewById(R.id.market_item_tv_date)).setText("有效期至："+voucher.getEnd_time());
		((TextView)findViewById(R.id.market_item_tv_count)).setText("（"+voucher.getCount()+"张）");
		String strServiceRecover="暂无相关信息";
		MerchentService service=voucher.getService();
		if(service!=null){			
			int recover_consume=service.getRecover_consume();  
			if(recover_consume>0){
				// recover_consume is also in cents, so 5000 with recover_count 1 shows a threshold
				// of 50.0 allowing 1 voucher.
				strServiceRecover="每满"+(recover_consume/100.0)+"元可用"+service.getRecover_count()+"张";
			}
		}
		tv_summary.setText(strServiceRecover);
		edt_num.requestFocus();
	}

	@Override
	protected void getServiceData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.voucheruse_btn_back:
			finish();
			break;
		case R.id.voucheruse_btn_pay:
			String str_pay=edt_num.getText().toString().trim();
			if(str_pay.equals("")){
				mToast.showToast("请输入付款金额");
				break;
			}
			double pay_num=Double.parseDouble(str_pay);
			// Rounds the amount to two decimals, so an amount that rounds to 0.00 is rejected next
			// as zero.
			pay_num=Double.parseDouble(String.format(Locale.US, "%.2f", pay_num));
			if(pay_num==0){
				mToast.showToast("请输入有效的付款金额");
				break;
			}
			if(use_num==0){
				mToast.showToast("请输入使用数量");
				break;
			}
			if(voucher!=null){
				if(voucher.getService()!=null){
					// The limit is computed in double and truncated only at the end. Paying 120.75
					// with recover_consume 5000 and recover_count 3 gives 12075 / 5000 * 3 =
					// 7.245, so 7.
					int validUseCount=(int) (100 * pay_num/voucher.getService().getRecover_consume() * voucher.getService().getRecover_count());
					
					if(use_num>validUseCount){
						mToast.showToast("您最多能够使用的代金券的数量为"+validUseCount+"张");
						return;
					}
				}
			}
			if(shop_id<=0){
				mToast.showToast("请选择分店");
				break;
			}
			// Total voucher amount in currency units: a value of 1000 cents times 3 vouchers gives
			// 30.0.
			double voucher_num=voucher.getValue()*use_num/100.0;
			Intent it=new Intent(this, OrderPayAct.class);
			it.putExtra("shop_name", shop_name);
			it.putExtra("voucher_num", voucher_num);
			it.putExtra("amount", use_num);
			it.putExtra("promotion_id", voucher.getId());
			it.putExtra("value", voucher.getValue()/100.0);
			it.putExtra("service_type", 7);
			it.putExtra("pay_num", pay_num);
			it.putExtra("shop_id", shop_id);
			startActivity(it);
			break;
		case R.id.voucheruse_tv_branch:
			if(voucher==null||voucher.getService()==null){
				mToast.showToast("暂无相关信息");
				break;
			}
			Intent branchIt=new Intent(this, ChooseShopAct.class);
			branchIt.putExtra("service_id", voucher.getService().getId());
			branchIt.putExtra("url", "http://www.api.example/api/4/mobile/voucher/shops.json");
			// Request code 10 here is the one onActivityResult matches.
			startActivityForResult(branchIt, 10);
			break;
		case R.id.voucher_use_img_plus:
			// Plus stops once use_num equals the voucher count.
			if(use_num==voucher.getCount()){
				mToast.showToast("您没有那么多代金券");
				break;
			}
			use_num++;
			tv_num.setText(use_num+"");
			break;
		case R.id.voucher_use_img_minus:
			// Minus can go down to 0, which the pay click then rejects.
			if(use_num>0){
				use_num--;
				tv_num.setText(use_num+"");
			}
			break;
		}
		
	}
	

}
