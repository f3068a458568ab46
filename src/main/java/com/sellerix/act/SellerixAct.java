/*
 * Checks a merchant number typed by the user before paying. The button validates the input and
 * fetches the shop detail on Manager.singleThread; handler then decides from the reply whether to
 * open OrderverifyAct with that number. A footer link opens the scanner in pay mode instead.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.webService.ShopApiService;

/**
 * 输入汇贝商户号进行支付
 */
public class SellerixAct extends BaseAct  implements OnClickListener{
	
	private EditText edt_pay ;
	
	private String sellerix_id;
	/**
	 * Written by the background fetch and read by handler; null means the request failed.
	 */
	private ShopDetail shopDetail = null;
	
	/**
	 * Code -1 is a failed request; 1 is a reply whose error code is checked next.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				mToast.showToast(getString(R.string.net_error));
				break;

			case 1:
				if(shopDetail != null){
					if(shopDetail.getError_code().equals("0")){
						// A valid merchant must also allow mobile payment before OrderverifyAct is
						// opened.
						if(!shopDetail.isIs_mobilepay()){
							mToast.showToast("该商户暂不支持手机支付！");
						}else{
							Intent it = new Intent(SellerixAct.this,OrderverifyAct.class);
							it.putExtra("sellerix_id", sellerix_id);
							startActivity(it);
						}
					}else if(shopDetail.getError_code().equals("20035")){
						mToast.showToast("请输入有效的汇贝商户号");
					}else{
						mToast.showToast(shopDetail.getError_description());
					}
				}else {
					mToast.showToast("加载数据失败，请重新尝试");
				}
				break;

			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sellerix);
		initViews();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.sellerix_img_back:
			finish();
			break;

		case R.id.sellerix_btn:{
			// All spaces are removed, so "1234 5678" becomes "12345678"; numbers longer than 16
			// characters are rejected before any request.
			sellerix_id = edt_pay.getText().toString().trim().replaceAll(" ", "");
			if(sellerix_id == null || sellerix_id.equals("")){
				mToast.showToast("请输入汇贝商户号");
			}else if(sellerix_id.length() > 16){
				mToast.showToast("请输入有效的汇贝商户号");
			}else{
				getServiceData();
			}
		}
			break;
		case R.id.pay_footer_tv_ss:{
			Intent intent = new Intent(SellerixAct.this, CaptureActivity.class);
			intent.putExtra("scanType", CaptureActivity.SCAN_TYPE_PAY);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void initViews() {
		findViewById(R.id.sellerix_img_back).setOnClickListener(this);
		findViewById(R.id.sellerix_btn).setOnClickListener(this);
		edt_pay = (EditText) findViewById(R.id.sellerix_edt_pay);
		findViewById(R.id.pay_footer_tv_ss).setOnClickListener(this);
	}

	@Override
	protected void updateViews() {

	}
	
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// sellerix_id is read when the task runs, after the click has already validated
				// it.
				shopDetail = ShopApiService.getInstance().getShopDetailForPay(0, sellerix_id, 0);
				Message msg = new Message();
				msg.what = -1;
				if(shopDetail != null){
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}
}
