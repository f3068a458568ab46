/*
 * Loads one member card by the "cardId" extra and shows its shop name, grouped card number,
 * points, service and latest activity. initViews shows the loading layout and calls
 * getServiceData, which fetches on Manager.singleThread and posts the result to handler. A
 * response with error code "0" goes to updateViews. A null response shows a tap-to-retry screen,
 * and any other code shows the server's description. The card, score, service and activity rows
 * then open a barcode dialog or other screens from the stored cardDetail, so those clicks depend
 * on a successful load having set it.
 */
package com.sellerix.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.ActivityDetail;
import com.bratetra.sellerix.bean.MemberCardBean;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.util.BarcodeUtil;
import com.bratetra.sellerix.util.MLog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.MemberCardApiService;

/**
 * 会员卡详情
 */
public class MemberCardDetailAct extends BaseAct implements View.OnClickListener{

	RelativeLayout layout_score,layout_service;
	private ScrollView scrollView ;
	
	TextView tv_shopName, tv_scoreNum, tv_cardNum, tv_service ,tv_serviceItemTitle,tv_serviceItemDesc;
	
	/**
	 * Set only by the handler from a non-null response; every onClick branch except back and retry
	 * reads it.
	 */
	MemberCardBean cardDetail;
	/**
	 * Stays 0 when the intent has no "cardId" extra, and 0 is then sent to the service.
	 */
	long cardId;
	
	private LinearLayout layout_loading;
	private TextView tv_loading_info, tv_loading_fail;
	private ProgressBar progressbar_loading;
	
	/**
	 * what is -1 when the service returned nothing and 1 when a response is attached in obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				mToast.showToast(getString(R.string.net_error));
				scrollView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				// 点击重新加载
				layout_loading.setOnClickListener(MemberCardDetailAct.this);
				break;
			case 1:
				cardDetail = (MemberCardBean) msg.obj;
				// Any code other than "0" keeps the loading layout showing the server's
				// description without spinner or failure text, sets no tap listener, and passes
				// the code to MyUtil.dealRequestResult.
				if (!cardDetail.getError_code().equals("0")) {
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(cardDetail.getError_description());
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.GONE);
					MyUtil.dealRequestResult(MemberCardDetailAct.this, cardDetail.getError_code());
				} else {
					updateViews();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_membercard_detail);
		
		Bundle bundle = getIntent().getExtras();
		
		if(bundle != null && bundle.containsKey("cardId")){//判断是否含有cardId
			cardId = bundle.getLong("cardId");
		}
		
		initViews();
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		
		findViewById(R.id.memberCardDetail_btn_back).setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.memberCardDetail_scrollview_body);
		tv_shopName = (TextView) findViewById(R.id.memberCardDetail_tv_shopName);
		tv_scoreNum = (TextView) findViewById(R.id.memberCardDetail_tv_score);
		
		tv_cardNum = (TextView) findViewById(R.id.memberCardDetial_tv_cardNum);
		tv_service = (TextView) findViewById(R.id.memberCardDetail_tv_service);
		tv_serviceItemTitle = (TextView) findViewById(R.id.memberCardDetail_tv_serviceItemTitle);
		tv_serviceItemDesc = (TextView) findViewById(R.id.memberCardDetail_tv_serviceItemDesc);
		
		// The loading layout shows first and the body stays hidden until updateViews runs.
		layout_loading.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		
		getServiceData();
		
	}

	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		//积分，会员卡,福利,活动
		
		findViewById(R.id.memberCardDetail_layout_score).setOnClickListener(this);
		findViewById(R.id.memberCardDetail_layout_service).setOnClickListener(this);
		
		String cardShopNum = cardDetail.getSegment().getName();
		
		((TextView)findViewById(R.id.memberCardDetail_tv_title)).setText(cardShopNum);
		//会员卡
		tv_shopName.setText(cardShopNum);
		// The card number is shown in groups of four by getCardNum.
		tv_cardNum.setText(getCardNum(cardDetail.getCard_code()));
		
		findViewById(R.id.memberCardDetail_layout_card).setOnClickListener(this);
		
		//积分
		if(cardDetail.getIntegral_count() != 0)
			tv_scoreNum.setText(cardDetail.getIntegral_count() + "分");
		
		//服务
		RelativeLayout layout_service = (RelativeLayout) findViewById(R.id.memberCardDetail_layout_service);
		layout_service.setOnClickListener(this);
		
		MerchentService service = cardDetail.getSegment().getService();

		// The service row is made visible and titled only when a service with a non-empty title
		// exists.
		if(service != null && StringUtil.isNotNull(service.getTitle())){
			layout_service.setVisibility(View.VISIBLE);
			tv_service.setText(service.getTitle());
		}
		
		RelativeLayout layout_serviceItem = (RelativeLayout) findViewById(R.id.memberCardDetail_layout_serviceItem);
		ActivityDetail act = cardDetail.getActivity();
		// The activity row gets a listener only when the activity has a title; otherwise it shows
		// "暂无" and its onClick branch cannot run.
		if(act!= null && StringUtil.isNotNull(act.getTitle())){
			tv_serviceItemTitle.setText("● "+cardDetail.getActivity().getTitle());
			tv_serviceItemDesc.setText(cardDetail.getActivity().getCreate_time());
			layout_serviceItem.setOnClickListener(this);
		}else{
			tv_serviceItemTitle.setText("暂无");
		}
		
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				MemberCardBean result = MemberCardApiService.getInstance().getMemberCardDetail(cardId);
				Message msg = new Message();
				// Defaults to failure, so a null result shows the retry screen.
				msg.what = -1;

				if (result != null){
					msg.what = 1;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}//end run
		});
	}
	
	/**
	 * 重新刷新页面信息
	 */
	private void showRefreshView() {
		// Hides the body, shows the spinner and loading text, and hides the failure text before
		// fetching again.
		scrollView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		
		getServiceData();
	}
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.loading_layout:
			// 点击重新刷新数据
			layout_loading.setOnClickListener(null);
			// Taps on the loading layout stay ignored until a failed request sets the listener
			// again.
			showRefreshView();
			break;
		case R.id.memberCardDetail_btn_back:
			finish();
			break;
		case R.id.memberCardDetail_layout_card://显示条形码或二维码
			try{
				ImageView imageView = new ImageView(this);
				//获取屏幕分辨率
				WindowManager windManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				//条形码或二维码

				MLog.e("code","" + cardDetail.getCard_code());
				// The card type picks the code format, drawn at screen width and 300 pixels tall;
				// a null or zero-width bitmap, or any exception while drawing, shows the
				// invalid-card toast instead.
				Bitmap p = BarcodeUtil.writeCode(cardDetail.getCard_code(), cardDetail.getSegment().getCard_type(), windManager.getDefaultDisplay().getWidth() , 300);
				
				if(p == null || p.getWidth() <= 0){
					mToast.showToast("会员卡号无效");
					return;
				}

				imageView.setImageBitmap(p);
				
				// The dialog's content is replaced by the code image; tapping the image or outside
				// the dialog closes it.
				final Dialog dialog = new AlertDialog.Builder(this).show();
				dialog.show();

				dialog.setContentView(imageView);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				
				imageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(dialog.isShowing()){
							dialog.cancel();
						}
						
					}
				});
			}catch(Exception e){
				mToast.showToast("会员卡号无效");
				e.printStackTrace();
			}
			
			break;
		case R.id.memberCardDetail_layout_score://积分
			Intent it_score = new Intent(this,MemberCardScoreAct.class);
			// The score screen gets the id from the loaded card, not the cardId extra.
			it_score.putExtra("cardId", cardDetail.getId());
			startActivity(it_score);
			break;
			
		case R.id.memberCardDetail_layout_service://福利
			Intent it_service = new Intent(this,MemberCardServiceAct.class);
			it_service.putExtra("cardShopName", cardDetail.getSegment().getName());
			MerchentService service = cardDetail.getService();
			// The service screen always gets the shop name, and gets the detail text only when it
			// is non-empty.
			if(service != null && StringUtil.isNotNull(service.getDetail())){
				it_service.putExtra("serviceDetail", service.getDetail());
			}

			startActivity(it_service);
			break;
		case R.id.memberCardDetail_layout_serviceItem: //查看活动详情
			Intent it_act = new Intent(this, MemberCardActAct.class);
			// Only the activity's title and url are passed on.
			it_act.putExtra("title", cardDetail.getActivity().getTitle());
			it_act.putExtra("url", cardDetail.getActivity().getUrl());
			startActivity(it_act);
			break;
		}
	}
	

	
	
	 /**
	  * Adds two spaces after every fourth character, including after the last group when the
	  * length is a multiple of four: "123456789" gives "1234  5678  9", and "12345678" gives "1234
	  * 5678  " with trailing spaces.
	  */
	 private String getCardNum(String cardNum){
		 StringBuffer sb = new StringBuffer();
		 char[] chars = cardNum.toCharArray();
		 for(int i = 0; i< chars.length; i++){
			 sb.append(chars[i]);
			 
			 if((i+1) % 4 == 0){
				 sb.append("  ");
			 }
		 }
		 
				 
		 return sb.toString();
		
	 }

}
