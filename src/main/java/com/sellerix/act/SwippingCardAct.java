/*
 * Shows the act_swiping layout with a back image that closes the activity; the BaseAct update and
 * data hooks are left empty.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.view.View;

import com.draratix.R;

public class SwippingCardAct extends BaseAct implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_swiping);
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.swiping_img_back).setOnClickListener(this);
	}

	@Override
	protected void updateViews() {
		
	}

	@Override
	protected void getServiceData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swiping_img_back:
			finish();
			break;

		default:
			break;
		}
	}

}
