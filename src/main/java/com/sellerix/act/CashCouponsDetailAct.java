/*
 * Shows the detail of one cash coupon, lets the user choose how many to use, and requests a
 * payment code for that count. onCreate reads the coupon id from the launching intent and calls
 * initViews, which wires the clicks, shows the loading panel and starts getServiceData. Each
 * network call runs as a Runnable on Manager.singleThread and posts an integer result code to
 * handler, which updates views on the UI thread. cashInfo, filled by the detail fetch, is shared
 * state that later clicks read, and use_num is the count sent with the code request.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.CashcouponsItemInfo;
import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.mUI.MyCodeDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class CashCouponsDetailAct extends BaseAct implements View.OnClickListener
{
	/**
	 * Stays null until the detail fetch returns. The plus, trade bill and branch clicks and the
	 * handler read it without a null check, so they depend on a completed load.
	 */
	private CashcouponsItemInfo cashInfo;
	/**
	 * A new dialog is created on each pay tap. The code-result cases write to it only while it is
	 * non-null and showing, so a result arriving after dismissal is dropped.
	 */
	private MyCodeDialog myDialog;
	private LinearLayout layout_loading, layout_body;
	private TextView tv_loading_info, tv_loading_fail;
	private ProgressBar progressbar_loading;
	private long cashcoupons_id;
	/**
	 * The plus button stops once this equals the coupon count, minus stops at 0, and pay refuses
	 * 0.
	 */
	private int use_num = 1;
	private TextView tv_num, tv_summary;
	private ImageView img_value;

	/**
	 * The handler also uses plain 1 and -1 for the detail load, so these codes must stay distinct
	 * from those values and from each other.
	 */
	private static final int MSG_GETCODE_OK = 2;
	private static final int MSG_GETCODE_ERROR = -2;
	protected static final int MSG_GETBRANCH_OK = 4;
	protected static final int MSG_GETBRANCH_ERROR = -4;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cashcoupons_detail);
		Manager.getInstance(this);
		// The intent must carry extras; getLong returns 0 when the key is absent.
		cashcoupons_id = getIntent().getExtras().getLong("cashcoupons_id");
		initViews();
	}

	@Override
	protected void initViews()
	{
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		layout_body = (LinearLayout) findViewById(R.id.cashcoupons_detail_layout_body);

		tv_num = (TextView) findViewById(R.id.cashcoupons_detail_tv_num);
		tv_summary = (TextView) findViewById(R.id.cashcoupons_detail_tv_summary);
		img_value = (ImageView) findViewById(R.id.cashsoupons_item_img_value);
		findViewById(R.id.cashcoupons_detail_btn_back).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_btn_pay).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_tv_introduce).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_tv_tradebill).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_tv_detail).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_tv_branch).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_img_minus).setOnClickListener(this);
		findViewById(R.id.cashcoupons_detail_img_plus).setOnClickListener(this);

		// The body stays hidden until the handler receives a successful load.
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	@Override
	protected void updateViews()
	{

		layout_body.setVisibility(View.VISIBLE);

		// Only the face values 10, 20, 50 and 100 get an image; any other value leaves the
		// background as the layout set it.
		if (cashInfo.getValue() == 10)
		{
			img_value.setBackgroundResource(R.drawable.cash_coupons_vaule10);
		} else
			if (cashInfo.getValue() == 20)
			{
				img_value.setBackgroundResource(R.drawable.cash_coupons_vaule20);
			} else
				if (cashInfo.getValue() == 50)
				{
					img_value.setBackgroundResource(R.drawable.cash_coupons_vaule50);
				} else
					if (cashInfo.getValue() == 100)
					{
						img_value.setBackgroundResource(R.drawable.cash_coupons_vaule100);
					}

		((TextView) findViewById(R.id.cashsoupons_item_tv_name)).setText(cashInfo.getSegment().getName());
		((TextView) findViewById(R.id.cashsoupons_item_tv_num)).setText(cashInfo.getCount() + "张");
		// The summary must be non-null because equals is called on it; an empty summary shows a
		// placeholder text.
		if (cashInfo.getSegment().getSummary().equals(""))
			tv_summary.setText("暂无详情");
		else
		{
			tv_summary.setText(cashInfo.getSegment().getSummary());
		}

		((TextView) findViewById(R.id.cashcoupons_detail_tv_value)).setText(cashInfo.getValue() + "元");

		MerchentService service = cashInfo.getService();
		// This placeholder stays when there is no service or its detail is null or empty.
		String strServiceDetail = "暂无相关信息";
		if (service != null)
		{
			String strService = service.getDetail();
			if (strService != null && !strService.equals(""))
			{
				// Each "|"-separated item is shown on its own bulleted line
				strService = "●   " + strService;
				// The pipe is escaped because replaceAll takes a regex, where a bare | would match
				// the empty string. For example, "A|B" becomes "●   A\n●   B".
				strService = strService.replaceAll("\\|", "\n●   ");
				strServiceDetail = strService;
			}
		}
		final TextView tv_use_desc = (TextView) findViewById(R.id.cashcoupons_detail_tv_desc);
		tv_use_desc.setText(strServiceDetail);
		// This listener replaces the activity listener set in initViews, so the introduce row only
		// toggles after data has loaded; onClick has no case for it.
		findViewById(R.id.cashcoupons_detail_tv_introduce).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The description and its divider line toggle together, with a down arrow when
				// collapsed and an up arrow when expanded. setBounds is required because
				// setCompoundDrawables draws using the drawable's own bounds.
				if (tv_use_desc.getVisibility() == View.VISIBLE)
				{
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
					tv_use_desc.setVisibility(View.GONE);
					findViewById(R.id.use_desc_line).setVisibility(View.GONE);
				} else
				{
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
					tv_use_desc.setVisibility(View.VISIBLE);
					findViewById(R.id.use_desc_line).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void getServiceData()
	{
		// The fetch runs off the UI thread, and its result is handed to handler instead of
		// touching views directly.
		Manager.singleThread.execute(new Runnable()
		{

			@Override
			public void run()
			{
				cashInfo = ApiService.getInstance().getCashcouponsDetail(cashcoupons_id);
				Message msg = new Message();
				// -1 means the call returned null. A non-null response can still carry an error
				// code, which the handler checks.
				msg.what = -1;
				if (cashInfo != null)
					msg.what = 1;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Fetches the shop list for a service id and posts MSG_GETBRANCH_OK with the ShopList as
	 * msg.obj, or MSG_GETBRANCH_ERROR when the result is null.
	 */
	private void getCashcouponsBranchList(final long service_id)
	{
		Manager.singleThread.execute(new Runnable()
		{

			@Override
			public void run()
			{
				ShopList shopList = ApiService.getInstance().getCashcouponsBranchList(service_id);
				Message msg = new Message();
				msg.what = MSG_GETBRANCH_ERROR;
				if (shopList != null)
				{
					msg.what = MSG_GETBRANCH_OK;
					msg.obj = shopList;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * use_num is read when the Runnable runs, not when it is queued. A null Code becomes
	 * MSG_GETCODE_ERROR.
	 */
	private void getUseCashData()
	{
		Manager.singleThread.execute(new Runnable()
		{

			@Override
			public void run()
			{
				Code code = ApiService.getInstance().useCashcoupons(cashcoupons_id, use_num);
				Message msg = new Message();
				msg.what = MSG_GETCODE_ERROR;
				if (code != null)
				{
					msg.what = MSG_GETCODE_OK;
					msg.obj = code;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Returns the loading panel to its spinner state, hides the failure text and fetches the
	 * detail again.
	 */
	private void showRefreshView()
	{
		layout_body.setVisibility(View.GONE);

		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.cashcoupons_detail_btn_back:
				finish();
				break;
			case R.id.cashcoupons_detail_img_plus:
				// For example, with a count of 3 and use_num at 3, a toast appears and the number
				// stays 3.
				if (use_num == cashInfo.getCount())
				{
					mToast.showToast("您没有那么多代金券");
				} else
				{
					use_num++;
					tv_num.setText(use_num + "");
				}
				break;
			case R.id.cashcoupons_detail_img_minus:
				if (use_num > 0)
				{
					use_num--;
					tv_num.setText(use_num + "");
				}
				break;
			case R.id.cashcoupons_detail_btn_pay:
				// A nonzero count opens the dialog in a waiting state before the request. The
				// handler later replaces the waiting message with the code or an error.
				if (use_num == 0)
				{
					mToast.showToast("请输入使用数量");
				} else
				{
					myDialog = new MyCodeDialog(this, R.style.MyDialog, 1);
					myDialog.show();
					myDialog.setMessage("验证码获取中....");
					myDialog.setMessage2("请在示例商户终端输入本支付码,即可享受特权!");
					myDialog.setCanceledOnTouchOutside(true);
					getUseCashData();
				}
				break;
			case R.id.cashcoupons_detail_tv_tradebill:
				Intent it = new Intent(this, TradeBillAct.class);
				// The trade bill screen receives service type 3 and the segment id of this coupon.
				it.putExtra("serviceType", 3);
				it.putExtra("segment_id", cashInfo.getSegment().getId());
				startActivity(it);

				break;
			case R.id.cashcoupons_detail_tv_detail:

				if (tv_summary.getVisibility() == View.VISIBLE)
				{
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
					tv_summary.setVisibility(View.GONE);
				} else
				{
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
					tv_summary.setVisibility(View.VISIBLE);
				}

				break;
			case R.id.cashcoupons_detail_tv_branch:
				// Without a service the click shows a toast and stops here. Otherwise
				// BranchListAct receives the service id and the endpoint to load the shops from
				// itself.
				if (cashInfo.getService() == null)
				{
					mToast.showToast("暂无相关分店");
					break;
				}
				intent = new Intent(this, BranchListAct.class);
				intent.putExtra("service_id", cashInfo.getService().getId());
				intent.putExtra("url", "http://api.shop.example/api/4/mobile/cashcoupon/shops.json");
				startActivity(intent);
				break;
			// The loading panel gets this listener only after a failed load. It is cleared first
			// so that further taps during the retry do not start extra fetches.
			case R.id.loading_layout:
				layout_loading.setOnClickListener(null);
				showRefreshView();
				break;
		}
	}

	// 处理来自服务器的消息的回调
	Handler handler = new Handler()
	{
		// A Handler built without a Looper binds to the thread that creates it, which is the main
		// thread constructing the activity, so every case here can touch views.
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					layout_loading.setVisibility(View.GONE);
					// Error code "0" means success. Any other code goes to dealRequestResult and
					// the server description is shown as a toast.
					if (cashInfo.getError_code().equals("0"))
					{
						updateViews();
					} else
					{
						MyUtil.dealRequestResult(CashCouponsDetailAct.this, cashInfo.getError_code());
						mToast.showToast(cashInfo.getError_description());
					}
					break;
				case -1:

					// The toast appears only when the network is connected. Offline, just the
					// retry panel is shown.
					if (MyUtil.netIsConnect(CashCouponsDetailAct.this))
					{
						mToast.showToast("请求服务器失败...");
					}
					layout_loading.setOnClickListener(CashCouponsDetailAct.this);
					layout_body.setVisibility(View.GONE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(getString(R.string.net_error_again));
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.VISIBLE);
					break;
				case MSG_GETCODE_OK:
					if (myDialog != null && myDialog.isShowing())
					{
						Code cod = (Code) msg.obj;
						// On success the dialog shows the returned code. On failure it shows the
						// server description and passes the error code to dealRequestResult.
						if (cod.getError_code().equals("0"))
							myDialog.setMessage(cod.getCode());
						else
						{
							myDialog.setMessage("获取验证码失败");
							myDialog.setMessage(cod.getError_description());
							MyUtil.dealRequestResult(CashCouponsDetailAct.this, cod.getError_code());
						}
					}
					break;
				case MSG_GETCODE_ERROR:
					// A null response only changes the dialog text, and only if the dialog is
					// still showing.
					if (myDialog != null && myDialog.isShowing())
					{
						myDialog.setMessage("获取验证码失败");
					}
					break;
				case MSG_GETBRANCH_OK:
					// Both branch cases dismiss the shared progress dialog first.
					MyUtil.dismisProgressDialog();
					ShopList shopList = (ShopList) msg.obj;
					if (shopList.getError_code().equals("0"))
					{
						// An empty shop list shows a toast instead of opening the branch list
						// screen.
						if (shopList.getShops().size() > 0)
						{
							Intent intent = new Intent(CashCouponsDetailAct.this, BranchListAct.class);
							intent.putExtra("branchList", shopList);
							startActivity(intent);
						} else
						{
							mToast.showToast("暂无相关分店");
						}
					} else
					{
						mToast.showToast(shopList.getError_description());
						MyUtil.dealRequestResult(CashCouponsDetailAct.this, shopList.getError_code());
					}

					break;

				case MSG_GETBRANCH_ERROR:
					MyUtil.dismisProgressDialog();
					// As with the detail load, the failure toast appears only when the network is
					// connected.
					if (MyUtil.netIsConnect(CashCouponsDetailAct.this))
					{
						mToast.showToast("请求服务器失败...");
					}
					break;

			}
		}
	};
}
