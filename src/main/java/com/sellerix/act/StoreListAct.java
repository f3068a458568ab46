/*
 * An activity whose view setup, view update, data load and click handling are all empty.
 */
package com.sellerix.act;

import android.view.View;

public class StoreListAct extends BaseAct implements View.OnClickListener {

	@Override
	protected void initViews() {

	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

	@Override
	public void onClick(View v) {
	}
}
