/*
 * Landing screen for one prepaid card type. The "serviceType" extra picks the title and logo, and
 * is forwarded unchanged to the shop list and balance-query screens. The bill entry only shows a
 * coming-soon toast.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratix.R;

public class PrePayCard extends BaseAct implements View.OnClickListener{

	private int serviceType = 0;
	
	private TextView tv_title;
	
	private ImageView img_shop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_prepay_card);
		
		Bundle bundle=getIntent().getExtras();
		// The extras are required, since the bundle is read without a null check. A missing key
		// gives 0, which matches no branch below and keeps the layout's own title and logo.
		serviceType=bundle.getInt("serviceType");
		
		initViews();
	}

	@Override
	protected void initViews() {
		tv_title=(TextView)findViewById(R.id.prepayCard_tv_title);
		
		findViewById(R.id.prepayCard_btn_back).setOnClickListener(this);
		
		img_shop=(ImageView)findViewById(R.id.prepayCard_img_shop);
		
		findViewById(R.id.prepayCard_layout_shop).setOnClickListener(this);
		findViewById(R.id.prepayCard_tv_searchRemain).setOnClickListener(this);
		findViewById(R.id.prepayCard_tv_bill).setOnClickListener(this);
		
		// Only 9, 10 and 13 set a title; 13 reuses the same logo drawable as 9.
		if(serviceType == 10){
			tv_title.setText("华瑞卡");
			img_shop.setBackgroundResource(R.drawable.prepay_card_logo_huarui);
		}else if(serviceType == 9){
			tv_title.setText("豫商卡");
			img_shop.setBackgroundResource(R.drawable.prepay_card_logo_yushang);
		}else if(serviceType == 13){
			tv_title.setText("市民卡");
			img_shop.setBackgroundResource(R.drawable.prepay_card_logo_yushang);
		}
	}

	@Override
	protected void updateViews() {
		
	}

	@Override
	protected void getServiceData() {
		
	}

	@Override
	public void onClick(View v) {
		Intent it;
		
		switch (v.getId()) {
		case R.id.prepayCard_btn_back: 
			finish();
			break;
		case R.id.prepayCard_layout_shop: 
			// Both target screens receive the same serviceType, so they work on the card type
			// chosen here.
			it = new Intent(this, ShopSpecialListAct.class);
			it.putExtra("serviceType", serviceType);
			startActivity(it);
			break;
		case R.id.prepayCard_tv_searchRemain:
			Intent intent = new Intent(this, SearchRemainAct.class);
			intent.putExtra("serviceType", serviceType);
			startActivity(intent);
			break;
		case R.id.prepayCard_tv_bill: 
			mToast.showToast("敬请期待");
			break;
		}
	}
	
}
