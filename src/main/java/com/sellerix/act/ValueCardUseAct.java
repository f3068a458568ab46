/*
 * Displays one stored-value card handed in through the launching intent and lets the user spend
 * part of its balance. initViews binds the widgets and calls updateViews, which fills in the name,
 * amount, usage notes and summary and wires up the collapsible sections. Pressing the use button
 * validates the typed amount, opens a code dialog and starts getServiceCode on
 * Manager.singleThread. The worker posts a message whose what code selects a branch in handler,
 * which runs on the main thread and writes the server's reply into the dialog if it is still open.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.ValueCardItemInfo;
import com.bratetra.sellerix.mUI.MyCodeDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class ValueCardUseAct extends BaseAct implements OnClickListener {

	private LinearLayout layout_loading, layout_body;
	private TextView tv_loading_info, tv_loading_fail, tv_summary;
	private EditText edt_input;
	private ProgressBar progressbar_loading;

	private ValueCardItemInfo itemInfo;
	private MyCodeDialog myDialog;

	/**
	 * Message codes for the verification-code request: positive when the server returned a Code
	 * object, negative when the call returned null.
	 */
	private static final int MSG_GETCODE_OK = 2;
	private static final int MSG_GETCODE_ERROR = -2;

	/**
	 * Codes for the branch-list request, with the same sign convention; handler also has branches
	 * for the literal codes 1 and -1 on the card-loading path.
	 */
	protected static final int MSG_GETBRANCH_OK = 4;
	protected static final int MSG_GETBRANCH_ERROR = -4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_valuecard_use);
		Manager.getInstance(this);

		// The launching intent must carry extras holding a ValueCardItemInfo under "valueCard";
		// updateViews, onClick and handler all read itemInfo without a null check.
		itemInfo = (ValueCardItemInfo) getIntent().getExtras().get("valueCard");

		initViews();
	}

	@Override
	protected void initViews() {

		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		layout_body = (LinearLayout) findViewById(R.id.valuecard_use_layout_body);
		edt_input = (EditText) findViewById(R.id.valuecard_use_edt_input);
		tv_summary = (TextView) findViewById(R.id.valuecard_use_tv_summary);

		findViewById(R.id.valuecard_use_btn_back).setOnClickListener(this);
		findViewById(R.id.valuecard_use_btn_use).setOnClickListener(this);
		findViewById(R.id.valuecard_use_tv_introduce).setOnClickListener(this);
		findViewById(R.id.valuecard_use_tv_detail).setOnClickListener(this);
		findViewById(R.id.valuecard_use_tv_branch).setOnClickListener(this);

		updateViews();
	}

	@Override
	protected void updateViews() {
		// Switches from the loading panel to the card body; showRefreshView and handler case -1
		// switch back.
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);
		// 显示图标
		((ImageView) findViewById(R.id.valuecard_use_img_icon))
				.setBackgroundResource(MyUtil.getImageIconBackground(itemInfo
						.getCategory().getLabel()));

		// 显示name
		String str_name = itemInfo.getSegment().getName();
		// Names longer than eight characters are cut to their first eight characters plus "...",
		// so a ten-character name loses its last two characters.
		if (str_name.length() > 8) {
			str_name = str_name.substring(0, 8) + "...";
		}
		((TextView) findViewById(R.id.valuecard_use_tv_name)).setText(str_name);

		// 显示金额
		((TextView) findViewById(R.id.valuecard_use_tv_num))
				.setText(MyUtil.getNumberFormat(itemInfo.getCount() / 100.0)
						+ "元");
		// An empty summary is replaced by a placeholder text.
		if (itemInfo.getSegment().getSummary().equals("")) {
			tv_summary.setText("暂无详情");
		} else {
			tv_summary.setText(itemInfo.getSegment().getSummary());
		}
		// 显示service_detail

		MerchentService service = itemInfo.getService();
		// The usage notes keep this placeholder unless the service is non-null and its detail is
		// non-null and non-empty.
		String strServiceDetail = "暂无相关信息";
		if (service != null) {
			String strService = service.getDetail();
			if (strService != null && !strService.equals("")) {
				strService = "●   " + strService;
				// Each "|" in the detail starts a new bulleted line, so "a|b" becomes "●   a", a
				// newline, then "●   b"; the pipe is escaped because replaceAll takes a regex.
				strService = strService.replaceAll("\\|", "\n●   ");
				strServiceDetail = strService;
			}
		}
		final TextView tv_use_desc = (TextView) findViewById(R.id.valuecard_use_tv_use_desc);
		tv_use_desc.setText(strServiceDetail);
		// Replaces the listener registered in initViews, so clicks on the introduce text are
		// handled here and never reach the activity's onClick.
		findViewById(R.id.valuecard_use_tv_introduce).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (tv_use_desc.getVisibility() == View.VISIBLE) {
							Drawable right_drawable = getResources()
									.getDrawable(R.drawable.jiantou_down);
							// setCompoundDrawables draws the drawable at its bounds, so the bounds
							// are first set to its minimum size; the down arrow marks the
							// collapsed state.
							right_drawable.setBounds(0, 0, right_drawable
									.getMinimumWidth(), right_drawable
									.getMinimumHeight());
							((TextView) v).setCompoundDrawables(null, null,
									right_drawable, null);
							tv_use_desc.setVisibility(View.GONE);
							// 8 is the value of View.GONE; the divider line is hidden and shown
							// together with the notes.
							findViewById(R.id.use_desc_line).setVisibility(8);
						} else {
							Drawable right_drawable = getResources()
									.getDrawable(R.drawable.jiantou_up);
							right_drawable.setBounds(0, 0, right_drawable
									.getMinimumWidth(), right_drawable
									.getMinimumHeight());
							((TextView) v).setCompoundDrawables(null, null,
									right_drawable, null);
							tv_use_desc.setVisibility(View.VISIBLE);
							findViewById(R.id.use_desc_line).setVisibility(
									View.VISIBLE);
						}
					}
				});

		// The bottom image opens ValueCardAct and finishes this screen so it does not stay on the
		// back stack.
		findViewById(R.id.valuecard_use_img_bottom).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(ValueCardUseAct.this,
								ValueCardAct.class));
						finish();
					}
				});
		edt_input.requestFocus();
	}

	@Override
	protected void getServiceData() {

	}

	/**
	 * Fetches the card's branches on Manager.singleThread and posts MSG_GETBRANCH_OK with the
	 * ShopList, or MSG_GETBRANCH_ERROR when the call returned null.
	 */
	private void getValueCardBranch(final long valuecard_id) {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				ShopList shopList = ApiService.getInstance()
						.getValueCardBranchList(valuecard_id);
				Message msg = new Message();
				msg.what = MSG_GETBRANCH_ERROR;
				if (shopList != null) {
					msg.what = MSG_GETBRANCH_OK;
					msg.obj = shopList;
				}
				handler.sendMessage(msg);

			}
		});

	}

	/**
	 * 获取服务端验证码
	 */
	private void getServiceCode() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The amount is parsed on the worker thread; before getServiceCode runs, onClick
				// has checked that it is non-empty, non-zero, has no leading zero and is within
				// the balance.
				long count = Long.parseLong(edt_input.getText().toString()
						.trim());
				Code result = ApiService.getInstance().useValueCard(
						itemInfo.getId(), count);
				Message msg = new Message();
				msg.what = MSG_GETCODE_ERROR;
				if (result != null) {
					msg.what = MSG_GETCODE_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);

			}
		});
	}

	/**
	 * 显示加载界面
	 */
	private void showRefreshView() {
		// Puts the screen back into its loading state, with the spinner and loading text shown and
		// the failure text hidden, before calling getServiceData.
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	/**
	 * Created without a Looper, so it runs on the thread that builds the activity, which is the
	 * main thread; widget updates from the worker results go through here.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Case 1 redraws only when the card's error code is "0"; otherwise it shows the
				// server's description and passes the code to MyUtil.dealRequestResult.
				if (itemInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(itemInfo.getError_description());
					MyUtil.dealRequestResult(ValueCardUseAct.this,
							itemInfo.getError_code());
				}
				break;

			case -1:
				// The failure toast appears only while a network is available; in both cases the
				// loading area becomes a tap-to-retry panel handled by onClick.
				if (MyUtil.netIsConnect(ValueCardUseAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				layout_loading.setOnClickListener(ValueCardUseAct.this);
				layout_body.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;

			case MSG_GETCODE_OK:
				// A result is dropped if the dialog was dismissed in the meantime, because the
				// code is only shown inside it.
				if (myDialog != null && myDialog.isShowing()) {
					Code result = (Code) msg.obj;

					if (result.getError_code().equals("0")) {
						myDialog.setMessage(result.getCode());
					} else {
						myDialog.setMessage("获取验证码失败");
						myDialog.setMessage(result.getError_description());
					}
				}

				break;
			case MSG_GETCODE_ERROR:
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.setMessage("获取验证码失败");
				}
				break;

			case MSG_GETBRANCH_OK:
				MyUtil.dismisProgressDialog();
				ShopList list = (ShopList) msg.obj;
				// An error code of "0" with at least one shop opens BranchListAct with the whole
				// ShopList; an empty list only shows a toast.
				if (list.getError_code().equals("0")) {
					if (list.getShops().size() > 0) {
						Intent intent = new Intent(ValueCardUseAct.this,
								BranchListAct.class);
						intent.putExtra("branchList", list);
						startActivity(intent);
					} else {
						mToast.showToast("暂无相关分店");
					}
				} else {
					mToast.showToast(list.getError_description());
					MyUtil.dealRequestResult(ValueCardUseAct.this,
							list.getError_code());
				}
				break;
			case MSG_GETBRANCH_ERROR:
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(ValueCardUseAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			// The retry listener is removed before reloading, so further taps cannot start a
			// second request; handler case -1 adds it back on the next failure.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.valuecard_use_btn_back:
			finish();
			break;
		case R.id.valuecard_use_btn_use:
			// Checks run in this order: empty input, zero, a leading zero (so "05" is rejected
			// while "5" passes), then the balance.
			if (edt_input.getText().toString().trim().equals("")) {
				mToast.showToast("请输入使用返券金额");
				break;
			}
			long num = Long.parseLong(edt_input.getText().toString().trim());
			if (num == 0) {
				mToast.showToast("使用金额不能为0");
				break;
			}
			if (edt_input.getText().toString().trim().substring(0, 1)
					.equals("0")) {
				mToast.showToast("请输入正确金额");
				break;
			}
			// The typed amount is compared with getCount()/100; if getCount() returns an integer
			// type the division truncates, so a count of 12345 allows at most 123.
			if (num > (itemInfo.getCount() / 100)) {
				mToast.showToast("您的储值卡余额不足");
				break;
			} else {

				// The dialog is kept in myDialog so handler can show the code when the worker
				// answers; touching outside the dialog dismisses it.
				myDialog = new MyCodeDialog(ValueCardUseAct.this,
						R.style.MyDialog, 2);
				myDialog.show();
				myDialog.setMessage("验证码获取中....");
				myDialog.setMessage2("请在汇贝生活终端输入本支付码,即可享受特权!");
				myDialog.setCanceledOnTouchOutside(true);
				getServiceCode();
			}
			break;
		case R.id.valuecard_use_tv_detail:
			if (tv_summary.getVisibility() == View.VISIBLE) {
				Drawable right_drawable = getResources().getDrawable(
						R.drawable.jiantou_down);
				right_drawable.setBounds(0, 0,
						right_drawable.getMinimumWidth(),
						right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null, right_drawable,
						null);
				tv_summary.setVisibility(View.GONE);
			} else {
				Drawable right_drawable = getResources().getDrawable(
						R.drawable.jiantou_up);
				right_drawable.setBounds(0, 0,
						right_drawable.getMinimumWidth(),
						right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null, right_drawable,
						null);
				tv_summary.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.valuecard_use_tv_branch:
			Intent branchIt = new Intent(ValueCardUseAct.this,
					BranchListAct.class);
			// BranchListAct gets the card id under "valecard_id" plus an endpoint address, while
			// the handler path passes a finished ShopList under "branchList".
			branchIt.putExtra("valecard_id", itemInfo.getId());
			branchIt.putExtra("url", "http://www.shop.example/api/4/mobile/valuecard/shops.json");
			startActivity(branchIt);
			break;
		default:
			break;
		}

	}
}
