/*
 * Lets a logged-in user enter a recharge amount for a stored-value card, previews the gift the
 * card's rule adds, and passes the amount to ValueCardOrderAct. onCreate reads the optional card
 * and service id extras and sends the user to LoginAct first when not logged in; onActivityResult
 * then builds the views. initViews either shows the card it was given or fetches it on
 * Manager.singleThread, and the result reaches the UI through handler as MSG_GETDATA_OK or
 * MSG_GETDATA_ERROR. The text watcher trims the input to two decimals and previews the gift, and
 * onClick repeats the same gift arithmetic on confirm.
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.ValueCardItemInfo;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PayUtil;
import com.bratetra.sellerix.webService.ApiService;

@SuppressLint("HandlerLeak")
public class ValueCardChargeAct extends BaseAct implements OnClickListener {
	
	/**
	 * Codes posted by getValueCardData: ERROR when the fetch returned null, OK when a card object
	 * came back.
	 */
	private static final int MSG_GETDATA_ERROR = -3;
	private static final int MSG_GETDATA_OK = 3;
	
	//充值金额
	double payCount;
	
	//加载失败界面、
	private LinearLayout layout_loading;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	private ProgressBar progressbar_loading;
	
	//主体部分
	private LinearLayout layout_body;
	private EditText edt_input;
	private TextView tv_send;
	
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so an
	 * older instance being torn down cannot clear a newer one.
	 */
	public static ValueCardChargeAct instance;
	/**
	 * Created with the activity on the main thread, so it runs the worker's result there; it
	 * dismisses the progress dialog before handling any code.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			// Fetch failed: the body is hidden and the loading area becomes a retry target that
			// onClick routes to showRefreshView. The toast appears only while the network is up;
			// offline, the retry text is all the user sees.
			case MSG_GETDATA_ERROR:
				if (MyUtil.netIsConnect(ValueCardChargeAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				layout_loading.setOnClickListener(ValueCardChargeAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.VISIBLE);
				break;
			case -1:
				if (MyUtil.netIsConnect(ValueCardChargeAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_GETDATA_OK:
				// The server answered. Only error_code "0" fills the views; any other code hides
				// the loading area and leaves the reaction to dealRequestResult.
				if (cardInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(cardInfo.getError_description());
					MyUtil.dealRequestResult(ValueCardChargeAct.this,cardInfo.getError_code());
				}
				break;

			default:
				break;
			}
		}
	};

	//储值卡详情
	private ValueCardItemInfo cardInfo;
	private long service_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_valuecard_charge);
		instance = this;
		Manager.getInstance(this);
		// Both extras are optional. Without a card, service_id (0 when absent) is what the later
		// fetch uses.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("valueCard")) {
			cardInfo = (ValueCardItemInfo)getIntent().getExtras().get("valueCard");
		}
		
		if (bundle != null && bundle.containsKey("service_id")) {
			service_id = getIntent().getExtras().getLong("service_id");
		}
		
		// Request code 1 is matched in onActivityResult, which builds the views after a successful
		// login.
		if (!MyUtil.isLogined()) {
			startActivityForResult(new Intent(this, LoginAct.class), 1);
		} else {
			initViews();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The edt_input check keeps initViews from running twice; if login is cancelled, no views
		// are wired.
		if (requestCode == 1 && MyUtil.isLogined() && edt_input == null) {
			initViews();
		}
	}

	protected void initViews() {
		//加载失败提示
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		//主体部分
		layout_body = (LinearLayout) findViewById(R.id.valuecard_recharge_layout_body);
		edt_input = (EditText) findViewById(R.id.valuecard_recharge_edt_input);
		edt_input.requestFocus();
		findViewById(R.id.valuecard_recharge_btn_back).setOnClickListener(this);
		findViewById(R.id.valuecard_recharge_btn_recharge).setOnClickListener(this);
		tv_send = (TextView) findViewById(R.id.valuecard_recharge_tv_send);
		// Loading stays visible until updateViews swaps it for the body.
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);

		// A card handed over by the detail screen skips the network call.
		if (cardInfo != null) {
			updateViews();
		} else {
			getValueCardData();
		}
	}
	
	protected void updateViews(){
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.valuecard_recharge_img_icon)).setBackgroundResource(MyUtil
				.getImageIconBackground(cardInfo.getCategory().getLabel()));
		((TextView) findViewById(R.id.valuecard_recharge_tv_name)).setText(StringUtil
				.getLengthString(cardInfo.getSegment().getName(), 8));
		// An empty card code hides the number row, though its text is still set below.
		if(cardInfo.getCard_code().equals("")){
			((TextView) findViewById(R.id.valuecard_recharge_tv_num)).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.valuecard_recharge_tv_num)).setText("NO."+cardInfo.getCard_code());
		((TextView) findViewById(R.id.valuecard_recharge_tv_value)).setText(MyUtil.getNumberFormat(cardInfo.getCount()/100.0)+"元");
		edt_input.addTextChangedListener(new TextWatcher() {
			CharSequence data;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// afterTextChanged reads data, which this method sets before it on each edit.
				data = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String str_result = data.toString().trim();
				if (str_result.equals("")) {
					tv_send.setText("0元");
				} else if (str_result.startsWith("0") && data.length()>1 && !data.toString().substring(1, 2).equals(".")) {
					edt_input.setText("");
				} else if (str_result.equals(".")) {
					edt_input.setText("0.");
					edt_input.setSelection(2);
				}else {
					// More than two digits after the point are cut: "12.345" has length 6 and
					// point index 2, 6-2=4>3, so it becomes "12.34". setText re-runs this watcher
					// on the shortened text.
					if(str_result.contains(".") && (str_result.length()-str_result.indexOf("."))>3){
						str_result = str_result.substring(0, str_result.indexOf(".")+3);
						edt_input.setText(str_result);
						edt_input.setSelection(str_result.length());
					}
					double num = Double.parseDouble(data.toString().trim());
					// Whole blocks of recharge, all in cents, then the gift in yuan. For example,
					// input 250.5 with recharge 10000 and gift 1000 gives 25050/10000*10 = 20. A
					// card without a recharge rule gives nothing.
					long send = cardInfo.getRecharge() > 0 ? Math.round(num * 100) / cardInfo.getRecharge() * (cardInfo.getGift()/100L) : 0;
					tv_send.setText(send+"元");
				}
			}
		});

	}
	
	/**
	 * 获取储值卡详情
	 */
	private void getValueCardData() {
		// Runs off the main thread and writes cardInfo before posting, so handler reads the new
		// value.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				cardInfo = ApiService.getInstance().getValuecardBuyDetail(service_id);
				Message msg = new Message();
				msg.what = MSG_GETDATA_ERROR;
				if (cardInfo != null) {
					msg.what = MSG_GETDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * Left empty; this screen fetches through getValueCardData.
	 */
	@Override
	protected void getServiceData() {
		
	}

	
	/**
	 * 显示加载中界面并重新获取数据
	 */
	private void showRefreshView() {
		// Swaps the retry text back to the spinner before refetching.
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getValueCardData();
	}
	
	@Override
	public void onClick(View v) {
		// Taps arriving too soon after the previous one are dropped.
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		switch(v.getId()){
		case R.id.loading_layout:
			// Unhooked so repeated taps cannot start extra fetches; the error branch of handler
			// hooks it again.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.valuecard_recharge_btn_back:
			finish();
			break;
		case R.id.valuecard_recharge_btn_recharge:
			String strPayCount = edt_input.getText().toString().trim();
			// The strings "" and "0" are rejected here, and an amount that rounds to 0 below.
			if (strPayCount.equals("")) {
				mToast.showToast("请输入充值金额");
				return;
			} else if (strPayCount.equals("0")){
				mToast.showToast("请输入充值金额");
				return;
			}
			payCount = Double.parseDouble(strPayCount);
			// Rounds to two decimals through a US-locale string, so the separator is a point that
			// parseDouble reads back: 0.004 becomes 0.00 and is rejected by the zero check.
			payCount = Double.parseDouble(String.format(Locale.US, "%.2f", payCount));
			if (payCount == 0) {
				mToast.showToast("请输入充值金额");
				return;
			}
			// Same formula as the watcher, so the order screen gets the gift the user saw
			// previewed.
			long gift = cardInfo.getRecharge() > 0 ? Math.round(payCount * 100) / cardInfo.getRecharge() * (cardInfo.getGift()/100L) : 0;
			Intent it = new Intent(this, ValueCardOrderAct.class);
			// The card id is parsed as a long, with 0 when it is not a number.
			String items = PayUtil.createPayItemInfo(StringUtil.toLong(cardInfo.getId(), 0L),
					1L, payCount);
			it.putExtra("value", payCount);
			it.putExtra("gift", Double.parseDouble(String.valueOf(gift)));
			it.putExtra("items", items);
			it.putExtra("segment_id", cardInfo.getSegment().getId());
			startActivity(it);
			// This screen closes, so backing out of the order screen skips it.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
