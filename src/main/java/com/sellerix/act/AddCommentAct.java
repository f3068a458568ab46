/*
 * Lets the user rate the shop named by the shop_id extra and write a comment. onClick checks that
 * a rating and non-blank text exist, and getServiceData then posts them on Manager.singleThread.
 * The worker stores the reply in result and messages the main-thread handler. The handler
 * dismisses the progress dialog, then either sets RESULT_FOR_COMMENT and finishes or shows the
 * server's error. updateViews only refreshes the remaining-character counter; it runs once at
 * setup and after every edit.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

/**
 * 发表评论：给商户（extra "shop_id"）打分并写评论。发表成功返回 RESULT_FOR_COMMENT，
 * ShopDetailAct、ShopCashAct 据此刷新（ShopDetailAct2 返回即刷新）。
 */
public class AddCommentAct extends BaseAct implements OnClickListener {

	/** 评论已发表，与 ShopDetailAct、ShopCashAct 的 RESULT_FOR_COMMENT 相同 */
	private static final int RESULT_FOR_COMMENT = 2;
	/** 评论最多字数 */
	private static final int MAX_LENGTH = 140;

	private long shop_id;
	private RatingBar ratingBar;
	private EditText edt_content;
	private TextView tv_remain;
	private BaseBean result;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				// A null reply never reaches this case, because the worker sends
				// MSG_SERVICEDATA_ERROR for it instead.
				if (result.getError_code().equals("0")) {
					mToast.showToast("评论成功");
					setResult(RESULT_FOR_COMMENT);
					finish();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(AddCommentAct.this, result.getError_code());
				}
				break;
			case MSG_SERVICEDATA_ERROR:
				mToast.showToast("请求服务器失败");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_addcomment);
		shop_id = getIntent().getLongExtra("shop_id", 0);
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.addComment_img_back).setOnClickListener(this);
		findViewById(R.id.addComment_btn).setOnClickListener(this);
		ratingBar = (RatingBar) findViewById(R.id.addcomment_ratingbar);
		edt_content = (EditText) findViewById(R.id.addComment_edt);
		tv_remain = (TextView) findViewById(R.id.addComment_tv_remain);
		updateViews();
		edt_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateViews();
			}
		});
	}

	/** 显示还可输入的字数 */
	@Override
	protected void updateViews() {
		// Example: with 40 characters typed, the counter shows 100 left.
		tv_remain.setText("还可输入" + (MAX_LENGTH - edt_content.length()) + "字");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addComment_img_back:
			finish();
			break;
		case R.id.addComment_btn:
			// getRating is 0 when no star is chosen, so an unrated comment is rejected here.
			if (ratingBar.getRating() <= 0) {
				mToast.showToast("请给商户评分");
			} else if (edt_content.getText().toString().trim().equals("")) {
				mToast.showToast("请输入评论内容");
			} else {
				getServiceData();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", false);
		// Fractional ratings are cut toward zero, so 3.5 stars posts a score of 3.
		final int score = (int) ratingBar.getRating();
		// The views are read on the main thread before the worker starts, so the worker needs only
		// these final copies.
		final String content = edt_content.getText().toString().trim();
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				result = ShopApiService.getInstance().addComment(shop_id, score, content);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if (result != null) {
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
}
