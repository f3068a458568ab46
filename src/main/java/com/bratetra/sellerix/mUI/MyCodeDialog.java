/*
 * Shows a message dialog with a single OK button whose effect depends on the type given at
 * construction. Type 2 dismisses the dialog and then finishes the hosting activity; any other
 * value only dismisses. The text views are bound in onCreate, so the setMessage methods must run
 * after the dialog is created.
 */
package com.bratetra.sellerix.mUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratix.R;

public class MyCodeDialog extends AlertDialog {

	/**
	 * This constructor leaves type at 0, so OK only dismisses.
	 */
	protected MyCodeDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public MyCodeDialog(Context context,int theme,int type) {
		super(context,theme);
		this.context = context;
		this.type = type;
	}


	TextView tv_up;
	TextView tv_center;
	TextView tv_down;
	Button btn_ok;
	Context context;
	
	/**
	 * 2 dialog消失且关闭activity；其他值 仅dialog消失
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_mycode_dialog);
		tv_up = (TextView) findViewById(R.id.mysell_tv_up);
		tv_center = (TextView) findViewById(R.id.mysell_tv_center);
		tv_down = (TextView) findViewById(R.id.mysell_tv_down);
		btn_ok = (Button) findViewById(R.id.mysell_btn_ok);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCodeDialog.this.dismiss();
				// The cast requires the context passed in to be an Activity whenever type is 2.
				if(type == 2){
					((Activity) context).finish();
				}
			}
		});
		
	}
	
	public void setMessage(String message){
		tv_center.setText(message);
	}
	
	/**
	 * Fills the upper text line, while setMessage fills the center one.
	 */
	public void setMessage2(String message){
		tv_up.setText(message);
	}
	
	
}
