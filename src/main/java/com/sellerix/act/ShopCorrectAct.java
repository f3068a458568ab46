/*
 * Form for reporting corrections to a shop's address or phone number, for the shop whose id comes
 * from the launching intent. A text watcher strips special characters from the address as they are
 * typed. On confirmation the two trimmed values are sent through ShopApiService on a background
 * thread, and the handler closes the progress dialog and either finishes on success or shows the
 * server's message.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

public class ShopCorrectAct extends BaseAct implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_correct);
		Bundle bundle = getIntent().getExtras();
		shop_id = bundle.getLong("shop_id");
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.shop_correct_back).setOnClickListener(this);
		findViewById(R.id.shop_corrrect_ok).setOnClickListener(this);
		edt_address = (EditText) findViewById(R.id.shop_correct_edt_address);
		edt_phone = (EditText) findViewById(R.id.shop_correct_edt_phone);
		edt_address.addTextChangedListener(new TextWatcher() {

			// Set in onTextChanged to the start and length of the newly inserted text, so
			// afterTextChanged can remove exactly that span; typing one character at position 3
			// gives start 3, count 1 and delete(3, 4).
			private int changeStart;
			private int changeCount;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changeStart = start;
				changeCount = count;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String data = s.toString();
				// The characters just typed or pasted are removed in place, so the rest of the
				// text and the cursor stay. The delete fires this watcher again, so the shortened
				// text is rechecked.
				if (MyUtil.CheckSpecialData(data)) {
					s.delete(changeStart, changeStart + changeCount);
				}
			}

		});
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(ShopCorrectAct.this, "", false);
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {

				// Both values are joined with "|" even when one is empty, so an address-only
				// report ends with the separator and a phone-only one starts with it.
				String data = str_address + "|" + str_phone;

				result = ShopApiService.getInstance().getcorrectData(shop_id, data, 1);

				Message msg = new Message();
				msg.what = -1;
				// Only a null reply counts as a request failure; any non-null BaseBean goes to the
				// handler, which checks isResult itself.
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case -1:
				if (MyUtil.netIsConnect(ShopCorrectAct.this))
					mToast.showToast("请求服务器失败...");
				break;
			case 1:
				if (result.isResult()) {
					mToast.showToast("报错成功");
					finish();
				} else {
					mToast.showToast(result.getError_description());
				}

				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		// Taps that come too soon after the previous one are dropped, so a double tap cannot
		// submit two reports.
		if (!FastDoubleClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.shop_correct_back:
				finish();
				break;
			case R.id.shop_corrrect_ok:
				str_address = edt_address.getText().toString().trim();
				str_phone = edt_phone.getText().toString().trim();
				// At least one field must be filled. A phone number, when given, must be 11 or 12
				// characters, so a 10-digit entry is rejected, while an address with an empty
				// phone passes.
				if (str_address.equals("") && str_phone.equals("")) {
					mToast.showToast("请输入报错内容");
					return;
				}

				if (!str_phone.equals("") && str_phone.length() != 11 && str_phone.length() != 12) {
					mToast.showToast("您输入的电话不正确");
					return;
				}
				getServiceData();

				break;
			}
		}
	}

	private long shop_id;
	private String str_address;
	private String str_phone;
	private EditText edt_address;
	private EditText edt_phone;
	private BaseBean result;

}
