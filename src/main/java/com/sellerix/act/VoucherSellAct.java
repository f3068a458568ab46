/*
 * Lets the user sell a voucher passed in through the launching intent, showing its details and
 * checking the amount and price typed in before submitting them. onCreate reads the voucher,
 * initViews binds the widgets and shows the loading panel, and updateViews fills the body and
 * swaps the panels. A confirmed sale runs on Manager.singleThread, and the result comes back as a
 * Message to the handler field, which runs on the thread that built the activity. The sell
 * button's listener is removed while a request is in flight and put back by each handler branch
 * that ends a sale.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class VoucherSellAct extends BaseAct implements OnClickListener {

	/**
	 * Voucher taken from the intent extras; every later view update and sale reads from it.
	 */
	private VoucherItemInfo voucher;
    private TextView tv_loading_fail, tv_loading_info, tv_summary, tv_use_desc;
    private LinearLayout layout_loading, layout_body;
    private ProgressBar progressbar_loading;
    private EditText edt_vaule, edt_price;
    private Button btn_sell;
    /**
     * Background index from the "bg_index" extra, passed to MyUtil.getRelativeLayoutBackground;
     * stays 0 when the extra is absent.
     */
    private int bg_index;
    private ImageView img_bg; 
    
    /**
     * Result codes posted to the handler come in pairs, a positive value for success and its
     * negative for failure; the handler also switches on 1 and -1.
     */
    protected static final int MSG_GETBRANCH_OK = 3;
    protected static final int MSG_GETBRANCH_ERROR = -3;
    private static final int MSG_SELL_DATA_OK = 2;
    private static final int MSG_SELL_DATA_ERROR = -2;
    
	LinearLayout layout_use_desc;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucher_sell);
		Manager.getInstance(this);
	    initViews();
	    
	    // If there is no voucher, updateViews is never called, so the loading panel set up in
	    // initViews stays on screen behind the toast.
	    voucher = (VoucherItemInfo) getIntent().getExtras().get("voucher");
	    if(voucher!=null){
			layout_body.setVisibility(View.VISIBLE);
	    	layout_loading.setVisibility(View.GONE);

	    	// containsKey is checked first so a missing extra gives 0 explicitly.
	    	bg_index = getIntent().getExtras().containsKey("bg_index") ? getIntent().getExtras().getInt("bg_index") : 0;
	    	
	    	updateViews();
	    	
	    }else{
	    	mToast.showToast("未找到相关返券");
	    }
	}
	
	@Override
	protected void initViews() {

		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
    	tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
    	tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
    	progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
    	layout_body = (LinearLayout) findViewById(R.id.vouchersell_layout_body);

    	findViewById(R.id.vouchersell_btn_back).setOnClickListener(this);
    	findViewById(R.id.vouchersell_tv_introduction).setOnClickListener(this);
     
    	layout_use_desc = (LinearLayout) findViewById(R.id.vouchersell_layout_use_desc);
        tv_use_desc = (TextView) findViewById(R.id.vouchersell_tv_use_desc);
		
		btn_sell = (Button)findViewById(R.id.vouchersell_btn_pay);
	    btn_sell.setOnClickListener(this);
	    findViewById(R.id.vouchersell_tv_moreDetail).setOnClickListener(this);
	    findViewById(R.id.vouchersell_tv_branch).setOnClickListener(this);
	    
	    tv_summary = (TextView)findViewById(R.id.vouchersell_tv_summary);
	    edt_vaule = (EditText)findViewById(R.id.vouchersell_edt_value);
	    edt_price = (EditText)findViewById(R.id.vouchersell_edt_price);
	    
        img_bg = (ImageView)findViewById(R.id.market_item_img_bg);
		
		// The body starts hidden and the loading panel shown; updateViews or the branch above
		// reverses this once data is present.
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
	    
	}

	@Override
	protected void updateViews() {
		layout_body.setVisibility(View.VISIBLE);
		
		//设置商家品类大图
		img_bg.setBackgroundResource(MyUtil.getRelativeLayoutBackground(bg_index));
		//品类名称
		((TextView) findViewById(R.id.market_item_tv_name)).setText(voucher.getSegment().getName());
		//返券面值
		int value = voucher.getCount() / 100;
		((TextView) findViewById(R.id.market_item_tv_value)).setText(value + "");
		//返券有效日期
		((TextView) findViewById(R.id.market_item_tv_date)).setText("有效期至："+voucher.getEnd_time());
		//品类图标
		((ImageView)findViewById(R.id.market_item_img_icon)).setBackgroundResource(MyUtil.getImageIconBackground(voucher.getCategory().getLabel()));
		
		if(voucher.getSegment().getSummary().equals(""))
			tv_summary.setText("暂无详情");
		else
			tv_summary.setText(voucher.getSegment().getSummary());

		//服务包描述
		MerchentService service = voucher.getService();
		String  strServiceDetail = "暂无相关信息";
		if(service != null){
			String strService = service.getDetail();
			if(strService!=null && !strService.equals("")){
				// Each "|" in the service detail starts a new bullet line, so "a|b" becomes "●
				// a", a line break, then "●   b".
				strService = ("●   "+strService).replaceAll("\\|", "\n●   ");
				strServiceDetail = strService;
			}
		}
		tv_use_desc.setText(strServiceDetail);
	    // This replaces the activity-wide listener set on the same view in initViews, which is why
	    // onClick has no case for this id; each tap toggles the usage text and its divider and
	    // flips the arrow.
	    findViewById(R.id.vouchersell_tv_introduction).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (tv_use_desc.getVisibility() == View.VISIBLE) {
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
			    	// setCompoundDrawables draws nothing unless the drawable has bounds, so they
			    	// are set to its intrinsic minimum size first.
			    	right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
			 		tv_use_desc.setVisibility(View.GONE);
			 		findViewById(R.id.use_desc_line).setVisibility(View.GONE);
				}else{
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
			    	right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
					((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
			 		tv_use_desc.setVisibility(View.VISIBLE);
			 		findViewById(R.id.use_desc_line).setVisibility(View.VISIBLE);
				}
			}
		});
	    
		((TextView)findViewById(R.id.market_item_tv_sell)).setVisibility(View.GONE);
	    ((TextView)findViewById(R.id.market_item_tv_price)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.market_item_tv_selleRix)).setVisibility(View.GONE);
	    
		
	}

	@Override
	protected void getServiceData() {
	}
	
	/**
	 * Both inputs are read when the task runs on the worker thread. A null result from sellVoucher
	 * is posted as MSG_SELL_DATA_ERROR, and anything else as MSG_SELL_DATA_OK carrying the bean.
	 */
	private void getSellServiceData(){
		Manager.singleThread.execute(new Runnable(){
			
			@Override
			public void run() {
				String value  = edt_vaule.getText().toString().trim();
				String price = edt_price.getText().toString().trim();
				
				BaseBean result = ApiService.getInstance().sellVoucher(String.valueOf(voucher.getId()),value,price);
				Message msg = new Message();
				msg.what = MSG_SELL_DATA_ERROR;
				if(result!=null){
					msg.obj = result;
					msg.what = MSG_SELL_DATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	
	/**
	 * Resets the loading panel to its in-progress state before calling getServiceData, the reload
	 * hook that BaseAct subclasses override.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		
		getServiceData();
		
	}
	/**
	 * Fetches the branch list for a service id off the UI thread; a null list becomes
	 * MSG_GETBRANCH_ERROR, otherwise the list is posted as MSG_GETBRANCH_OK.
	 */
	private void getVoucheBranch(final long service_id){
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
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

	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.loading_layout:
			// The retry listener is removed so repeated taps cannot start several reloads; the
			// handler's -1 case attaches it again.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.vouchersell_btn_back:
			// RESULT_CANCELED tells the caller nothing was sold, in contrast to RESULT_FIRST_USER
			// after a successful sale.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.vouchersell_btn_pay:
			//兑换输入非空校验 
			if(edt_vaule.getText().toString().trim().equals("")){
				mToast.showToast("请输入出售返券金额");
				break;
			}
			
			
			if(edt_vaule.getText().toString().substring(0,1).equals("0")){
				mToast.showToast("输入的金额无效 请检查后重新输入");
			}
			
			//输入非零校验 
			if(edt_vaule.getText().toString().trim().equals("0")){
				mToast.showToast("请输入出售返券金额");
				break;
			}
			//输入非空校验 
			if(edt_price.getText().toString().trim().equals("")){
				mToast.showToast("请输入出售价格");
				break;
			}
			
			if(edt_price.getText().toString().substring(0,1).equals("0")){
				mToast.showToast("输入的价格无效 请检查后重新输入");
			}
			
			//输入非零校验 
			if(edt_price.getText().toString().trim().equals("0")){
				mToast.showToast("出售价格不能为0");
				break;
			}
			
			if(edt_price.getText().toString().trim().substring(0,1).equals("0")){
				mToast.showToast("请输入正确面值");
				break;
			}
			
			
			//输入框兑换金额转换
			String num  = (edt_vaule.getText().toString().trim());
			// The amount must not exceed the voucher's whole-unit value: with a count of 5000 the
			// limit is 50, so 60 is refused and 50 passes.
			if(Long.parseLong(num)>voucher.getCount()/100){
				mToast.showToast("您的返券余额不足");
				break;		
			}
			
			if(edt_vaule.getText().toString().trim().substring(0,1).equals("0")){
				mToast.showToast("请输入正确出售价格");
				break;		
			}
			
			//判断出售金额是否为10的倍数
			if(Long.parseLong(num)%10!=0){
				mToast.showToast("出售金额必须为10的倍数");
				break;		
			}
			
			// The sale is submitted only after the user confirms in this dialog; cancelling leaves
			// the form as it is.
			final MyDialog dialog = new MyDialog(this);	
			dialog.show();
			dialog.setTitle("确认卖出此返券？");			
			dialog.setOnBtnOkClickListener("确认 ", new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					MyUtil.showProgressDialog(VoucherSellAct.this, getString(R.string.loading),false);
					// Removing the button's listener blocks duplicate submissions until a handler
					// branch restores it.
					btn_sell.setOnClickListener(null);
					getSellServiceData();
					dialog.cancel();	
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dialog.cancel();
				}
			});

			break;
			
		case R.id.vouchersell_tv_moreDetail:
			if(tv_summary.getVisibility() == View.VISIBLE){
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
		    	right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
		 		tv_summary.setVisibility(View.GONE);
			}else{
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
		    	right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight());
				((TextView) v).setCompoundDrawables(null, null, right_drawable, null);
		 		tv_summary.setVisibility(View.VISIBLE);
			}
			break;
		// 查看可使用商家分店
		case R.id.vouchersell_tv_branch:	
			// A voucher without a service has no id to pass, so a toast is shown instead of
			// opening the branch list.
			if(voucher.getService() == null){
				mToast.showToast("暂无相关分店");
				break;
			}
			// BranchListAct receives the service id and an endpoint to load from, rather than a
			// list fetched here.
			Intent branchIt = new Intent(this,BranchListAct.class);
			branchIt.putExtra("service_id", voucher.getService().getId());
			branchIt.putExtra("url", "http://www.pay.example/api/4/mobile/voucher/shops.json");
			startActivity(branchIt);
			break;
			
		default:
			break;
		}
	
	}
	/**
	 * The handler is created as a field while the activity is constructed, so its messages are
	 * handled on that thread's looper and it can touch views directly.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			
			case MSG_GETBRANCH_OK:
				MyUtil.dismisProgressDialog();
				ShopList shopList = (ShopList) msg.obj;
				// An error code of "0" means success; only then are the shops inspected, and an
				// empty list gets a toast instead of a screen.
				if(shopList.getError_code().equals("0")){
					if(shopList.getShops().size()>0){
						Intent intentBranchList = new Intent(VoucherSellAct.this,BranchListAct.class);
						intentBranchList.putExtra("branchList", shopList);
						startActivity(intentBranchList);
					}else{
						mToast.showToast("暂无相关分店");
					}
				}else{
					mToast.showToast(shopList.getError_description());
				}
				break;
				
			case MSG_GETBRANCH_ERROR:
				MyUtil.dismisProgressDialog();
				// The failure toast appears only when netIsConnect reports a connection.
				if (MyUtil.netIsConnect(VoucherSellAct.this))
					mToast.showToast("请求服务器失败...");
				break;
			case MSG_SELL_DATA_OK:
				MyUtil.dismisProgressDialog();
				BaseBean sell_result  = (BaseBean) msg.obj;
				// isResult decides between the success dialog and the error path; the button
				// listener is restored on both paths.
				if(sell_result.isResult()){
					final MyDialog dialog = new MyDialog(VoucherSellAct.this);	
					dialog.show();
					dialog.setTitle("卖出成功");
					dialog.setTitleTextColor("#ec0000");
					dialog.setMessage("您可以到我的返券中查看");
					dialog.setOnBtnOkClickListener("朕知道了", new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							// RESULT_FIRST_USER is set before finish so the calling screen can
							// tell a sale went through.
							setResult(RESULT_FIRST_USER);
							dialog.cancel();	
							finish();
						}
					});
					// The cancel button gets an empty label and no listener, so the success dialog
					// offers only the acknowledge button.
					dialog.setOnBtnCancelClickListener("", null);
					btn_sell.setOnClickListener(VoucherSellAct.this);

				}else{
					mToast.showToast(sell_result.getError_description());
					btn_sell.setOnClickListener(VoucherSellAct.this);
					MyUtil.dealRequestResult(VoucherSellAct.this, sell_result.getError_code());
				}
				
				break;
			case MSG_SELL_DATA_ERROR:
				MyUtil.dismisProgressDialog();
				btn_sell.setOnClickListener(VoucherSellAct.this);
				if (MyUtil.netIsConnect(VoucherSellAct.this))
					mToast.showToast("请求服务器失败..."+msg.obj);
				break;
				
			// 返券数据加载失败
			case -1:
				if (MyUtil.netIsConnect(VoucherSellAct.this))
					mToast.showToast("请求服务器失败...");
				// After a load failure the whole loading panel becomes a retry target that leads
				// to showRefreshView through onClick.
				layout_loading.setOnClickListener(VoucherSellAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
			break;
			
			// 返券数据加载完成
			case 1:
				layout_loading.setVisibility(View.GONE);
				// The voucher carries its own error code, and the views are filled only when it is
				// "0".
				if (voucher.getError_code().equals("0")) {
					updateViews();
				} else {
					mToast.showToast(voucher.getError_description());
					MyUtil.dealRequestResult(VoucherSellAct.this, voucher.getError_code());
				}
				break;
			}
		}
	};

	
}
