/*
 * Shows an error dialog with five tappable text items. Four of them report taps to listeners the
 * caller installs, and the cancel item dismisses the dialog by itself. Views are bound in
 * onCreate, so the setters must be called after the dialog is created. Caller listeners do not
 * dismiss the dialog unless they do so themselves.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draratix.R;

public class MyErrorDialog extends AlertDialog {

	public MyErrorDialog(Context context) {
		super(context);
	}
	
	private TextView tv_msg,tv_location,tv_close,tv_repreate,tv_cancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_error);
		tv_msg = (TextView) findViewById(R.id.error_tv_msg);
		tv_location = (TextView) findViewById(R.id.error_tv_location);
		tv_close = (TextView) findViewById(R.id.error_tv_close);
		tv_repreate = (TextView) findViewById(R.id.error_tv_repreat);
		tv_cancle = (TextView) findViewById(R.id.error_tv_cancle);
		
		// Cancel is the only item wired inside the class, so it needs no setter.
		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyErrorDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Replaces any listener set earlier on the message item; each of these setters holds one
	 * listener per item.
	 */
	public void setOnBtnMsgClickListener(View.OnClickListener listener){
		tv_msg.setOnClickListener(listener);
	}
	
	public void setOnBtnLocationClickListener(View.OnClickListener listener){
		tv_location.setOnClickListener(listener);
	}
	
	public void setOnBtnCloseClickListener(View.OnClickListener listener){
		tv_close.setOnClickListener(listener);
	}
	
	public void setOnBtnRepreateClickListener(View.OnClickListener listener){
		tv_repreate.setOnClickListener(listener);
	}

}
