/*
 * Looks up a card balance: the user enters a card number and a second value in edt_mm, and the
 * search button sends both to ApiService on Manager.singleThread, along with card_type and an
 * endpoint URL picked from the serviceType extra, while a progress dialog shows. The result is
 * stored in remain and signalled to handler, which closes the dialog and either opens RemainAct
 * with the account and card number or shows the server's error text. Each text field has a clear
 * button that is visible only while the field holds text.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.RemainAccount;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class SearchRemainAct extends BaseAct implements View.OnClickListener {
	//view
	private EditText  edt_card;
	private EditText  edt_mm;
	private Button btn_card;
	private Button btn_mm;
	private MyToast mToast;

	//data
	private int serviceType ;
	private String  str_card;
	private String  str_mm;
	private String  str_url ="";
	private int card_type = 1;
	/**
	 * Written by the worker thread in getServiceData and read by handler on the main thread.
	 */
	private RemainAccount remain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_remain);
		mToast = new MyToast(this);
		
		//get data
		serviceType  =getIntent().getExtras().getInt("serviceType");
		if(serviceType == 9){
			str_url ="https://www.paysite.example/api/4/mobile/prepaid/yskbalance.json";
		}else if(serviceType == 10){
			str_url ="https://www.paysite.example/api/4/mobile/prepaid/hrkbalance.json";
		}else if(serviceType == 13){
			str_url ="https://www.paysite.example/api/4/mobile/prepaid/smkbalance.json";
		}
		
		initViews();
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Null response: the dialog is closed and the generic network error toast is shown.
			case -1:
				//关闭进度条
				MyUtil.dismisProgressDialog();
				mToast.showToast(getResources().getString(R.string.net_error));
				break;
			// Sent whenever remain is non-null; the server's error code is checked only here, and
			// only "0" opens RemainAct with the account and the trimmed card number.
			case 1:  
				//关闭进度条
				MyUtil.dismisProgressDialog();
				if(remain.getError_code().equals("0")){
					Intent it = new Intent(SearchRemainAct.this,RemainAct.class);
					it.putExtra("remain_account", remain);
					it.putExtra("card_no", str_card);
					startActivity(it);
				}else{
					mToast.showToast(remain.getError_description());
				}
				
				break;

			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void initViews() {
		findViewById(R.id.searchRemian_img_back).setOnClickListener(this);
		edt_card = (EditText) findViewById(R.id.searchRemian_edt_card);
		btn_card = (Button) findViewById(R.id.searchRemian_btn_clear_card);
		edt_mm  =  (EditText) findViewById(R.id.searchRemian_edt_mm);
		btn_mm   = (Button) findViewById(R.id.searchRemian_btn_clear_mm);
		btn_card.setOnClickListener(this);
		btn_mm.setOnClickListener(this);
		// Both clear buttons start hidden because the fields start empty; the watchers below show
		// them later.
		btn_card.setVisibility(View.GONE);
		btn_mm.setVisibility(View.GONE);
		findViewById(R.id.searchRemian_btn_search).setOnClickListener(this);
		 
		// onTextChanged keeps the latest text and afterTextChanged toggles the clear button from
		// it, so typing the first character shows the button and deleting the last one hides it.
		edt_card.addTextChangedListener(new TextWatcher() {
			CharSequence str_edt;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				str_edt = s;
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
				if (str_edt.toString().equals("")) {
					btn_card.setVisibility(View.GONE);
				} else {
					btn_card.setVisibility(View.VISIBLE);
				}
			}
		});
		
		
		edt_mm.addTextChangedListener(new TextWatcher() {
			CharSequence str_edt;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				str_edt = s;
				}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				}
			public void afterTextChanged(Editable s) {
				if (str_edt.toString().equals("")) {
					btn_mm.setVisibility(View.GONE);
				} else {
					btn_mm.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}

	@Override
	protected void updateViews() {
		
	}

	@Override
	protected void getServiceData() {
		//打开进度条
		MyUtil.showProgressDialog(this, "", false);
		
		//service  
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				remain = ApiService.getInstance().getPreparCardRemain(str_url,card_type,str_card,str_mm);
				Message msg = new Message();
				msg.what = -1;
				if(remain!=null )msg.what = 1;
				handler.sendMessage(msg); 
			}
		});	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchRemian_img_back:
			finish();
			break;
		case R.id.searchRemian_btn_clear_card:
			// Setting empty text fires the watcher, which hides this clear button again.
			edt_card.setText("");
			break;
		case R.id.searchRemian_btn_clear_mm:
			edt_mm.setText("");
			break;
		case R.id.searchRemian_btn_search:
			// Both inputs are trimmed, so input made only of spaces counts as empty and no request
			// is sent.
			str_card = edt_card.getText().toString().trim();
			str_mm = edt_mm.getText().toString().trim();
			if(str_card.equals("") || str_mm.equals("")){
				mToast.showToast("卡号或密码不能为空");
			}else{
				getServiceData();
			}
			break;
		default:
			break;
		}
	
	}

}
