/*
 * Shows one stored-value card by id with its balance, summary and usage notes, and links to the
 * use, recharge, trade history and branch list screens. onCreate reads the valuecard_id extra and
 * initViews wires the buttons, then calls getServiceData, which loads the card on
 * Manager.singleThread and posts 1 or -1 to handler. Code 1 fills the views through updateViews;
 * -1 shows a tappable retry screen that leads back through showRefreshView into getServiceData.
 * The MSG_GETBRANCH cases expect a ShopList in msg.obj and open BranchListAct when it has shops.
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.ValueCardItemInfo;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

@SuppressLint("HandlerLeak")
public class ValueCardDetailAct extends BaseAct implements OnClickListener {
	
	/**
	 * Codes for a branch list result, whose handler cases cast msg.obj to ShopList.
	 */
	protected static final int MSG_GETBRANCH_ERROR = -4;
	protected static final int MSG_GETBRANCH_OK = 4;
	
	//加载失败界面、
	private LinearLayout layout_loading;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	private ProgressBar progressbar_loading;
	private ImageView img_bottom;
	
	//主体部分
	private LinearLayout layout_body;
	private TextView tv_summary;
	
	/**
	 * Runs on the main thread; here the progress dialog is dismissed only in the branch cases.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_GETBRANCH_ERROR:
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(ValueCardDetailAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			// Posted by getServiceData when the card fetch returned null: the body is hidden and
			// the loading area is hooked to onClick for a retry.
			case -1:
				if (MyUtil.netIsConnect(ValueCardDetailAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				layout_loading.setOnClickListener(ValueCardDetailAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			// Success needs error_code "0"; the whole list is then passed to BranchListAct if it
			// has at least one shop, otherwise a toast says none exist.
			case MSG_GETBRANCH_OK:
				MyUtil.dismisProgressDialog();
				ShopList list = (ShopList) msg.obj;
				if (list.getError_code().equals("0")) {
					if (list.getShops().size() > 0){
						Intent intent = new Intent(ValueCardDetailAct.this, BranchListAct.class);
						intent.putExtra("branchList", list);
						startActivity(intent);
					} else {
						mToast.showToast("暂无相关分店");
					}
				} else {
					mToast.showToast(list.getError_description());
					MyUtil.dealRequestResult(ValueCardDetailAct.this, list.getError_code());
				}
				
				break;
			// Card loaded. A non-zero error code hides the loading area without showing the body,
			// leaving only the toast and dealRequestResult's handling.
			case 1:
				if (itemInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					layout_loading.setVisibility(View.GONE);
					mToast.showToast(itemInfo.getError_description());
					MyUtil.dealRequestResult(ValueCardDetailAct.this,itemInfo.getError_code());
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	//储值卡详情
	private ValueCardItemInfo itemInfo;
	private String valuecard_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_valuecard_detail);
		Manager.getInstance(this);
		// The intent must carry extras holding valuecard_id, the only key this screen reads.
		valuecard_id = getIntent().getExtras().getString("valuecard_id");
		initViews();
	}

	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		img_bottom = (ImageView) findViewById(R.id.valuecard_detail_img_bottom);
		
		//主体部分
		layout_body = (LinearLayout) findViewById(R.id.valuecard_detail_layout_body);
		tv_summary = (TextView) findViewById(R.id.valuecard_detail_tv_summary);
		findViewById(R.id.valuecard_detail_btn_back).setOnClickListener(this);
		findViewById(R.id.valuecard_detail_btn_charge).setOnClickListener(this);
		findViewById(R.id.valuecard_detail_btn_pay).setOnClickListener(this);
		// Hooked to onClick here, which has no case for it, so taps do nothing until updateViews
		// installs its own toggle on this view.
		findViewById(R.id.valuecard_detail_tv_introduce).setOnClickListener(this);
		findViewById(R.id.valuecard_detail_tv_tradebill).setOnClickListener(this);
		findViewById(R.id.valuecard_detail_tv_detail).setOnClickListener(this);
		findViewById(R.id.valuecard_detail_tv_branch).setOnClickListener(this);
		// The bottom image stays hidden with the body until the card loads.
		layout_body.setVisibility(View.GONE);
		img_bottom.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}
	
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		img_bottom.setVisibility(View.VISIBLE);
		layout_body.setVisibility(View.VISIBLE);
		// The same name is cut to 10 characters for the title and 8 for the card face.
		String name = itemInfo.getSegment().getName();
		((TextView) findViewById(R.id.valuecard_detail_title_tv)).setText(StringUtil.getLengthString(name, 10));
		((ImageView) findViewById(R.id.valuecard_detail_img_icon)).setBackgroundResource(MyUtil
				.getImageIconBackground(itemInfo.getCategory().getLabel()));
		((TextView) findViewById(R.id.valuecard_detail_tv_name)).setText(StringUtil
				.getLengthString(name, 8));
		((TextView) findViewById(R.id.valuecard_detail_tv_num)).setText("NO."+itemInfo.getCard_code());
		((TextView) findViewById(R.id.valuecard_detail_tv_value)).setText(MyUtil.getNumberFormat(itemInfo.getCount()/100.0)+"元");
		
		// An empty summary shows a placeholder text.
		if (itemInfo.getSegment().getSummary().equals("")) {
			tv_summary.setText("暂无详情");
		} else {
			tv_summary.setText(itemInfo.getSegment().getSummary());
		}
		
		MerchentService service = itemInfo.getService();
		// Placeholder kept when the service is missing or its detail is null or empty.
		String strServiceDetail = "暂无相关信息";
		if (service != null) {
			String strService = service.getDetail();
			if (strService != null && !strService.equals("")) {
				// The detail uses "|" as a separator, escaped for the regex, so "a|b" becomes two
				// bulleted lines, "●   a" and "●   b".
				strService = "●   "+strService;
				strServiceDetail = strService.replaceAll("\\|", "\n●   ");
			}
		}
		
		final TextView tv_use_desc = (TextView) findViewById(R.id.valuecard_detail_tv_use_desc);
		tv_use_desc.setText(strServiceDetail);
		// Toggles the usage notes and their divider line. The arrow points down while hidden and
		// up while shown; setBounds is needed because setCompoundDrawables draws with the
		// drawable's existing bounds.
		findViewById(R.id.valuecard_detail_tv_introduce).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tv_use_desc.getVisibility() == View.VISIBLE) {
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight()); 
					((TextView)v).setCompoundDrawables(null, null, right_drawable, null); 
					tv_use_desc.setVisibility(View.GONE);
					findViewById(R.id.use_desc_line).setVisibility(View.GONE);
				}else {
					Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
					right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight()); 
					((TextView)v).setCompoundDrawables(null, null, right_drawable, null); 
					tv_use_desc.setVisibility(View.VISIBLE);
					findViewById(R.id.use_desc_line).setVisibility(View.VISIBLE);
				}
			}
		});
		// The bottom image only closes the screen.
		img_bottom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void getServiceData() {
		// Writes itemInfo on the worker before posting, so the handler's code 1 reads the loaded
		// card.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				itemInfo = ApiService.getInstance().getValuecardDetail(valuecard_id);
				Message msg = new Message();
				msg.what = -1;
				if (itemInfo != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 显示加载中界面并重新获取数据
	 */
	private void showRefreshView() {
		// Resets the retry screen to the spinner before refetching.
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		switch(v.getId()){
		case R.id.loading_layout:
			// Unhooked to stop repeated taps from starting more fetches; the -1 case hooks it
			// again.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.valuecard_detail_btn_back:
			finish();
			break;
		case R.id.valuecard_detail_btn_pay:
			//使用储值卡
			Intent use_intent = new Intent(this, ValueCardUseAct.class);
			// ValueCardUseAct gets the loaded card under "valueCard".
			use_intent.putExtra("valueCard", itemInfo);
			startActivity(use_intent);
			break;
		case R.id.valuecard_detail_btn_charge:
			//储值卡充值
			Intent intent = new Intent(this, ValueCardChargeAct.class);
			// Passing the card under "valueCard" lets ValueCardChargeAct skip its own fetch; this
			// screen then closes, so backing out of the charge screen does not return here.
			intent.putExtra("valueCard", itemInfo);
			startActivity(intent);
			finish();
			break;
		case R.id.valuecard_detail_tv_tradebill:
			//交易明细
			Intent it = new Intent(this, TradeBillAct.class);
			// TradeBillAct gets the fixed type 5 and the card's segment id.
			it.putExtra("serviceType", 5);
			it.putExtra("segment_id", itemInfo.getSegment().getId());
			startActivity(it);
			break;
		case R.id.valuecard_detail_tv_detail:
			// Same arrow toggle as the usage notes, for the summary, without a divider.
			if (tv_summary.getVisibility() == View.VISIBLE) {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_down);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight()); 
				((TextView)v).setCompoundDrawables(null, null, right_drawable, null); 
				tv_summary.setVisibility(View.GONE);
			}else {
				Drawable right_drawable = getResources().getDrawable(R.drawable.jiantou_up);
				right_drawable.setBounds(0, 0, right_drawable.getMinimumWidth(), right_drawable.getMinimumHeight()); 
				((TextView)v).setCompoundDrawables(null, null, right_drawable, null); 
				tv_summary.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.valuecard_detail_tv_branch:
			//分店信息
			Intent branchIt = new Intent(this, BranchListAct.class);
			// The card id goes under the key "valecard_id", spelled as here, along with the shops
			// endpoint URL.
			branchIt.putExtra("valecard_id", itemInfo.getId());
			branchIt.putExtra("url", "http://www.cardshop.example/api/4/mobile/valuecard/shops.json");
			startActivity(branchIt);
			break;
		default:
			break;
		
		}
	}

}
