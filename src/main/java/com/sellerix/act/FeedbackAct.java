/*
 * Collects user feedback in a form that reuses the add-comment layout, retitled and relabelled in
 * initViews. A TextWatcher caps the input at maxLength characters and keeps a live count. Sending
 * trims the text, rejects it if empty, detaches the button's listener so it cannot be sent twice,
 * and getServiceData posts the app version code and text from a background thread. The handler
 * reattaches the listener on either outcome and closes the screen only when the server reports
 * success.
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

public class FeedbackAct extends BaseAct implements View.OnClickListener {
	private EditText edt;
	private TextView tv_remain;
	/**
	 * Character cap for the input; the counter label has 99 written into it, so both must change
	 * together.
	 */
	private int maxLength = 99;
	/**
	 * Set in onClick before getServiceData, whose worker reads it.
	 */
	private String str_data;

	private BaseBean result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback);

		initViews();

	}

	@Override
	protected void initViews() {
		findViewById(R.id.addComment_img_back).setOnClickListener(this);
		Button btn = ((Button) findViewById(R.id.addComment_btn));
		btn.setText("发送给我们");
		btn.setOnClickListener(this);

		((TextView) findViewById(R.id.addComment_tv_title)).setText("意见反馈");
		((TextView) findViewById(R.id.addComment_tv_desc))
				.setVisibility(View.GONE);

		edt = ((EditText) findViewById(R.id.addComment_edt));
		edt.setHint("我的意见");
		tv_remain = ((TextView) findViewById(R.id.addComment_tv_remain));

		// 设置输入文字个数
		edt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = edt.getText();
				int len = editable.length();
				// e.g. a paste that makes 105 characters is cut to 99, a cursor at 105 is clamped
				// to 99, and the label reads "99字/99字"; setText fires this callback again with 99
				// characters, which takes the else branch.
				if (len > maxLength) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					// 截取新字符串
					String newStr = str.substring(0, maxLength);
					edt.setText(newStr);
					editable = edt.getText();

					// 新字符串的长度
					int newLen = editable.length();
					// 旧光标位置超过字符串长度
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					// 设置新光标所在的位置
					Selection.setSelection(editable, selEndIndex);

					tv_remain.setText(maxLength + "字/99字");

				} else {
					tv_remain.setText(len + "字/99字");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	protected void updateViews() {

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case -1:
				// Restores the listener that onClick removed before sending, so the user can
				// retry.
				findViewById(R.id.addComment_btn).setOnClickListener(
						FeedbackAct.this);
				if (MyUtil.netIsConnect(FeedbackAct.this)) {
					mToast.showToast("请求服务器失败...");
				}

				break;

			case 1:
				findViewById(R.id.addComment_btn).setOnClickListener(
						FeedbackAct.this);

				// The boolean result flag marks success; otherwise the server's error description
				// is shown and the form stays open.
				if (result.isResult()) {
					mToast.showToast("反馈成功");
					finish();
				} else {
					mToast.showToast(result.getError_description());
				}

				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void getServiceData() {

		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// str_data was set by onClick just before this task was queued.
				result = ShopApiService.getInstance().getFeedBack(
						MyUtil.getAppVersionCode(FeedbackAct.this), str_data);
				Message msg = new Message();
				msg.what = -1;

				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addComment_img_back:
			finish();

			break;

		case R.id.addComment_btn:

			str_data = edt.getText().toString().trim();

			if (str_data.equals("")) {
				mToast.showToast("请输入您的反馈");
				break;
			}
			// Detaching the listener blocks repeat sends until the handler reattaches it.
			findViewById(R.id.addComment_btn).setOnClickListener(null);
			getServiceData();

			break;
		}

	}

}
