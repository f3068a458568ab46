/*
 * Shows one voucher for sale with the user's coin balance, and runs the purchase. Each server call
 * runs as a task on Manager.singleThread, stores its reply in a field or in the Message, and posts
 * a code to handler, which picks the next step on the main thread. A voucher reply (code 1) leads
 * to getUserInfo, and a good user-info reply leads to updateViews, which swaps the loading panel
 * for the body. A failure in that chain shows a retry panel, and tapping it restarts the chain
 * through showRefreshView. The buy button checks the balance and asks for confirmation before
 * getServiceBuyData runs; too little balance leads to recharge, after which the balance is fetched
 * again.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.HuiCoinCountBean;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

/*
 *
 * 抵值券购买页
 *
 */

public class VoucherBuyAct extends BaseAct implements OnClickListener  {

	private Button btn_buy;// 立即购买
	private TextView tv_summary;// 描述
	/**
	 * Read from the "product_id" extra; it is the key for both getVoucherInfo and buyVoucher.
	 */
	private long merchent_id;// 商家id
	/**
	 * Read from the "position" extra and used only to choose the card background in updateViews.
	 */
	private int position_bg;// 背景图片位置

	/**
	 * Handler message codes. getServiceData posts the bare values 1 and -1, so any new code must
	 * avoid those as well as ±2, ±3 and ±4.
	 */
	private final int MSG_GETUSERINFO_ERROR = -2;// 获取用户余额信息失败
	private final int MSG_GETUSERINFO_OK = 2;// 获取用户余额信息成功
	private final int MSG_SERVICEBUY_ERROR = -3;// 购买失败
	protected static final int MSG_GETBRANCH_ERROR = -4;// 获取分店列表失败
	private final int MSG_SERVICEBUY_OK = 3;// 购买成功
	protected static final int MSG_GETBRANCH_OK = 4;// 获取分店列表成功
	/**
	 * Request codes for startActivityForResult, checked in onActivityResult. They are separate
	 * from the handler codes, so sharing values with them causes no clash.
	 */
	private final int REQUEST_INTENT_TO_LOGIN = 1;// 去登陆
	private final int REQUEST_INTENT_TO_RECHARGE = 2;// 去充值

	/**
	 * Written on the worker thread by getServiceData and read on the main thread only after the
	 * message that task posts.
	 */
	private VoucherItemInfo voucher;// 信息

	/**
	 * Replaced, and possibly set to null, on every getUserInfo call, including the one after a
	 * recharge.
	 */
	private HuiCoinCountBean userinfo;// 用户账户奖币信息
	private LinearLayout layout_loading;// 加载布局
	private TextView tv_loading_info;// 加载提示
	private TextView tv_loading_fail;// 加载失败
	private ProgressBar progressbar_loading;// 加载圈圈
	private LinearLayout layout_body;
	private TextView tv_use_desc;

	/**
	 *
	 * 初始化一些操作
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher_buy);
		Manager.getInstance(this);
		// The launching Intent must carry extras; a missing product_id reads as 0.
		merchent_id = getIntent().getExtras().getLong("product_id");
		position_bg = getIntent().getExtras().getInt("position");

		// 检测是否登录
		if (!MyUtil.isLogined()) {
			// Started for a result so that onActivityResult either builds the views or closes this
			// page; no views are bound until then.
			this.startActivityForResult(new Intent(VoucherBuyAct.this, LoginAct.class), REQUEST_INTENT_TO_LOGIN);

		} else {
			initViews();
		}
	}

	/**
	 *
	 * 初始化一些界面
	 *
	 */
	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		layout_body = (LinearLayout) findViewById(R.id.voucher_buy_layout);

		findViewById(R.id.voucher_buy_btn_back).setOnClickListener(this);

		tv_summary = (TextView) findViewById(R.id.voucher_buy_tv_summary);
		btn_buy = (Button) findViewById(R.id.voucher_buy_btn_buy);
		btn_buy.setOnClickListener(this);
		findViewById(R.id.voucher_buy_tv_moreDetail).setOnClickListener(this);
		findViewById(R.id.voucher_buy_tv_branch).setOnClickListener(this);
		tv_use_desc = (TextView) findViewById(R.id.voucherbuy_tv_use_desc);

		// The body stays hidden until both the voucher and the user replies succeed.
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();

	}

	/**
	 *
	 * 更新界面
	 *
	 */
	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);

		if (userinfo != null) {
			((TextView) this.findViewById(R.id.voucher_buy_tv_HuiBi)).setText(userinfo.getCount() + "汇币");// 更新用户汇币余额
		}

		if (voucher != null) {
			((ImageView) this.findViewById(R.id.market_item_img_bg)).setBackgroundResource(MyUtil
					.getRelativeLayoutBackground(position_bg));
			((ImageView) this.findViewById(R.id.market_item_img_icon)).setBackgroundResource(MyUtil
					.getImageIconBackground(voucher.getCategory().getLabel()));
			((TextView) this.findViewById(R.id.market_item_tv_name)).setText(voucher.getSegment().getName());

			// count is shown divided by 100 with integer division, so 2550 displays as 25 and
			// anything below 100 as 0.
			int value = voucher.getCount();
			((TextView) this.findViewById(R.id.market_item_tv_value)).setText(value / 100 + "");
			((TextView) this.findViewById(R.id.market_item_tv_date)).setText("有效期至：" + voucher.getEnd_time());

			MerchentService service = voucher.getService();
			String strServiceDetail = "暂无相关信息";
			if (service != null) {
				String strService = service.getDetail();
				if (strService != null && !strService.equals("")) {
					// Each |-separated part becomes a bulleted line: "a|b" turns into "●   a", a
					// newline, then "●   b". The bar is escaped because replaceAll takes a regex.
					strService = ("●   " + strService).replaceAll("\\|", "\n●   ");
					strServiceDetail = strService;
				}
			}
			tv_use_desc.setText(strServiceDetail);

			// This is set again on every updateViews and replaces the previous listener. It
			// toggles the usage text and its divider, with an arrow that points down while they
			// are hidden.
			findViewById(R.id.voucherbuy_tv_introduction).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (tv_use_desc.getVisibility() == View.VISIBLE) {
						Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
						// setCompoundDrawables draws the drawable at its current bounds, so
						// without setBounds the arrow would have no size.
						right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(),
								right_drawable.getMinimumHeight());
						((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
						tv_use_desc.setVisibility(View.GONE);
						findViewById(R.id.use_desc_line).setVisibility(View.GONE);
					} else {
						Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
						right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(),
								right_drawable.getMinimumHeight());
						((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
						tv_use_desc.setVisibility(View.VISIBLE);
						findViewById(R.id.use_desc_line).setVisibility(View.VISIBLE);
					}

				}
			});

			((TextView) this.findViewById(R.id.voucher_buy_tv_value)).setText(value / 100 + "" + "元");
			if (voucher.getSegment().getSummary().equals("")) {
				tv_summary.setText("暂无详情");

			} else {
				tv_summary.setText(voucher.getSegment().getSummary());

			}
		}

	}

	/**
	 *
	 * 获取代金券各种信息
	 *
	 */
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				voucher = ApiService.getInstance().getVoucherInfo(merchent_id);

				Message msg = new Message();
				// -1 means no reply at all; 1 means a reply arrived, but the handler still checks
				// its error code.
				msg.what = -1;

				if (voucher != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 *
	 * 获取展示分店
	 *
	 */
	private void getVoucheBranch(final long service_id) {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// This reply travels in msg.obj rather than in a field, so the handler casts it
				// back to ShopList.
				ShopList shopList = ApiService.getInstance().getVoucherBranchList(service_id);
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
	 *
	 * 获取用户汇币信息
	 *
	 */
	private void getUserInfo() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				userinfo = ApiService.getInstance().getHuicoinExtra();

				Message msg = new Message();
				msg.what = MSG_GETUSERINFO_ERROR;

				// A reply counts as success only if it is non-null and has error code "0". A
				// refused reply stays in userinfo so the failure case can show its description.
				if (userinfo != null && userinfo.getError_code().equals("0")) {
					msg.what = MSG_GETUSERINFO_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 *
	 * 购买服务
	 *
	 */
	public void getServiceBuyData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				BaseBean result = ApiService.getInstance().buyVoucher(merchent_id);

				Message msg = new Message();
				msg.what = MSG_SERVICEBUY_ERROR;

				if (result != null) {
					// The BaseBean is passed in msg.obj; a null reply leaves obj empty and reports
					// MSG_SERVICEBUY_ERROR.
					msg.obj = result;
					msg.what = MSG_SERVICEBUY_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Built in a field initializer on the main thread, so it is bound to the main looper and every
	 * case below may touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 获取代金券信息成功

				// A nonzero code ends the chain without the retry panel: both panels are hidden
				// and MyUtil.dealRequestResult handles the code.
				if (voucher.getError_code().equals("0")) {// 成功的话开始拿用户信息

					getUserInfo();
				} else {
					layout_loading.setVisibility(View.GONE);
					layout_body.setVisibility(View.GONE);

					mToast.showToast(voucher.getError_description());

					MyUtil.dealRequestResult(VoucherBuyAct.this, voucher.getError_code());
				}
				break;

			case MSG_GETUSERINFO_OK:// 获取用户汇币信息成功
				if (userinfo.getError_code().equals("0")) {// 成功的话刷新界面

					// updateViews is reached only here, so the body appears only after both
					// replies carry code "0".
					updateViews();
				} else {

					mToast.showToast(userinfo.getError_description());
				}

				break;

			case MSG_SERVICEBUY_OK:// 购买服务成功
				// The progress dialog opened by the confirm button is closed on both purchase
				// outcomes.
				MyUtil.dismisProgressDialog();
				BaseBean result = (BaseBean) msg.obj;
				// isResult false means the server refused the purchase; only its description is
				// shown, and the page stays as it was.
				if (result.isResult()) {// 购买成功，提示用户

					final MyDialog dialog = new MyDialog(VoucherBuyAct.this);
					dialog.show();
					dialog.setTitle("恭喜，购买成功！");
					dialog.setTitleTextColor("#ec0000");
					dialog.setOnBtnOkClickListener(" 去看看 ", new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
							Intent it = new Intent(VoucherBuyAct.this, VoucherAct.class);
							it.putExtra("isFromWallet", false);
							startActivity(it);
							finish();
						}
					});
					dialog.setOnBtnCancelClickListener("回到市场", new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Sets the same result code 1 that the back button returns.
							VoucherBuyAct.this.setResult(1);// 返回结果
							finish();
							dialog.cancel();
						}
					});

				} else {
					mToast.showToast(result.getError_description());
				}
				break;
			case MSG_GETBRANCH_OK:// 获取分店列表成功
				MyUtil.dismisProgressDialog();
				ShopList list = (ShopList) msg.obj;
				// A good reply with at least one shop opens BranchListAct with the whole ShopList
				// as an extra; an empty list shows a toast instead.
				if (list.getError_code().equals("0")) {
					if (list.getShops().size() > 0) {
						Intent intent = new Intent(VoucherBuyAct.this, BranchListAct.class);
						intent.putExtra("branchList", list);
						startActivity(intent);
					} else {
						mToast.showToast("暂无相关分店");
					}

				} else {

					mToast.showToast(list.getError_description());
				}
				break;
			case MSG_SERVICEBUY_ERROR:// 购买服务失败
				MyUtil.dismisProgressDialog();
				// The toast appears only while a network is connected; when offline, only the
				// progress dialog closes.
				if (MyUtil.netIsConnect(VoucherBuyAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_GETBRANCH_ERROR:// 获取分店列表失败
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(VoucherBuyAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_GETUSERINFO_ERROR:// 获取用户汇币信息失败
			case -1:// 服务请求失败
				// A refused user-info request shows the server's reason; any other failure the
				// usual message. Both then offer the retry panel.
				if (msg.what == MSG_GETUSERINFO_ERROR && userinfo != null && userinfo.getError_description() != null) {
					mToast.showToast(userinfo.getError_description());
				} else if (MyUtil.netIsConnect(VoucherBuyAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				// This makes the whole loading panel tappable; onClick sends the tap to
				// showRefreshView.
				layout_loading.setOnClickListener(VoucherBuyAct.this);
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/*
	 * 显示加载中的界面
	 */
	private void showRefreshView() {
		// Undoes the failure-panel state and restarts at getServiceData, so the voucher, then the
		// user info, are fetched again.
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);

		getServiceData();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_INTENT_TO_RECHARGE) {

			// Runs whatever the recharge page returned; a good reply goes through updateViews and
			// redraws the balance together with every voucher field.
			getUserInfo();
		} else if (requestCode == REQUEST_INTENT_TO_LOGIN) {

			// Only result code 1 counts as logged in; any other code, including RESULT_CANCELED
			// (0) from Back, closes this page.
			if (resultCode == 1) {

				initViews();
			} else {

				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.loading_layout:// 加载失败时候
			showRefreshView();
			break;
		case R.id.voucher_buy_btn_back:
			VoucherBuyAct.this.setResult(1);// 返回结果
			finish();
			break;
		case R.id.voucher_buy_btn_buy:
			if (!MyUtil.isLogined()) {// 点击购买判断是否登录

				// Not started for a result, so logging in from here does not refresh this page.
				startActivity(new Intent(VoucherBuyAct.this, LoginAct.class));
			} else {

				// Equal amounts pass: a balance of 500 against a value of 500 opens the confirm
				// dialog, while 499 opens the recharge prompt. The check uses getValue, not the
				// count shown on the card.
				if (userinfo.getCount() >= voucher.getValue()) {// 余额是否充足
					final MyDialog dialog = new MyDialog(VoucherBuyAct.this);
					dialog.show();
					dialog.setTitle("确认购买此返券？");
					dialog.setOnBtnOkClickListener("确认 ", new OnClickListener() {

						@Override
						public void onClick(View v) {

							MyUtil.showProgressDialog(VoucherBuyAct.this, getString(R.string.loading), false);
							// The progress dialog stays up until the handler receives
							// MSG_SERVICEBUY_OK or MSG_SERVICEBUY_ERROR.
							getServiceBuyData();
							dialog.cancel();
						}
					});
					dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.cancel();
						}
					});
				} else {
					final MyDialog dialog = new MyDialog(VoucherBuyAct.this);
					dialog.show();
					dialog.setTitle("您的余额不足");
					dialog.setOnBtnOkClickListener("去充值 ", new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Started for a result so that onActivityResult refetches the balance
							// once recharge returns.
							startActivityForResult(new Intent(VoucherBuyAct.this, HuicoinRechargeAct.class),
									REQUEST_INTENT_TO_RECHARGE);
							dialog.cancel();
						}
					});
					dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {

						@Override
						public void onClick(View v) {

							dialog.cancel();
						}
					});
				}
			}

			break;
		case R.id.voucher_buy_tv_moreDetail:
			// Same arrow toggle as the usage text, applied to the summary alone.
			if (tv_summary.getVisibility() == View.VISIBLE) {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
				tv_summary.setVisibility(View.GONE);
			} else {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
				tv_summary.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.voucher_buy_tv_branch:
			// 显示分店
			if (voucher.getService() == null) {
				mToast.showToast("暂无相关分店");
				break;
			}
			// Here BranchListAct receives a service id and an endpoint to load from, not a ready
			// ShopList as in the MSG_GETBRANCH_OK case.
			Intent branchIt = new Intent(this, BranchListAct.class);
			// A voucher without a service has no branches and is handled above.
			branchIt.putExtra("service_id", voucher.getService().getId());
			branchIt.putExtra("url", "http://www.shop.example/api/4/mobile/voucher/shops.json");
			startActivity(branchIt);
			break;
		default:
			break;
		}

	}

}
