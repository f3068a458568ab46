/*
 * Shows a shop's member privileges from two intent extras, cardShopName and serviceDetail,
 * formatting the detail string as a bulleted list. initViews binds the views and calls updateViews
 * directly; getServiceData does nothing, because all the data comes from the intent.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.StringUtil;

/**
 * 商户优惠活动信息
 */
public class MemberCardServiceAct extends BaseAct{

	TextView tv_shopName;
	TextView tv_serviceActDetail;
	
	String strCardShopName;
	String strServiceDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.act_membercard_service);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey("cardShopName")){
				strCardShopName = bundle.getString("cardShopName");
			}
		}
		if(bundle!=null){
			if(bundle.containsKey("serviceDetail")){
				strServiceDetail = bundle.getString("serviceDetail");
			}
		}
		initViews();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews() {
		findViewById(R.id.memberCardService_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_shopName = (TextView) findViewById(R.id.memberCardService_tv_shopName);
		tv_serviceActDetail = (TextView) findViewById(R.id.memberCardService_tv_serviceDetail);
		updateViews();
	}
	@Override
	protected void updateViews() {
		// The shop name gets a privileges suffix; a missing name leaves the title empty.
		tv_shopName.setText(StringUtil.isNotNull(strCardShopName)?strCardShopName+"会员特权":"");
		String strServic = "";
		if(StringUtil.isNotNull(strServiceDetail)){
			// entries are separated by '|'; at most five are shown
			String[] strs = strServiceDetail.split("\\|");
			strServic+="●   "+strs[0];
			// The first entry is always added; the loop adds indexes 1 to 4, so for example
			// "a|b|c|d|e|f" shows a through e on five lines.
			for(int j=1;j<strs.length&&j<5;j++){
				strServic+="\n●   "+strs[j];
			}
		}else{
			// A placeholder bullet is shown when no detail string was passed.
			strServic="●   暂无";
		}
		tv_serviceActDetail.setText(strServic);
	}
	@Override
	protected void getServiceData() {
		
	}

}
