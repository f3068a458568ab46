/*
 * Shows a dialog with an editable invitation message and share and cancel buttons whose actions
 * come entirely from caller listeners. Views are bound in onCreate, so getMessage, clearMessage
 * and the setters must be called after the dialog is created.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratix.R;

public class MyInviteDialog extends AlertDialog {

	public MyInviteDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public MyInviteDialog(Context context,int theme) {
		super(context,theme);
		this.context = context;
	}
	
	Button btnShare;
	Button btnCancle;
	EditText edMessage;
	TextView tvTitle;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitedialog);
		btnCancle = (Button) findViewById(R.id.sharedialog_btn_cancel);
		btnShare = (Button) findViewById(R.id.sharedialog_btn_ok);
		edMessage = (EditText) findViewById(R.id.sharedialog_ed_message);
		tvTitle = (TextView) findViewById(R.id.sharedialog_tv_title);
	}
	
	public String getMessage(){
		String message = edMessage.getText().toString();
		// An empty field yields a fixed default invitation text instead of an empty string.
		// Whitespace-only input is returned as typed.
		message = message.equals("") ? "我在使用橙果圈，你也一起吧~~" : message;
		return message;
	}
	
	public void clearMessage(){
		// After clearing, getMessage returns the default text until the user types again.
		edMessage.setText("");
	}
	
	public void setOnBtnShareClickListener(View.OnClickListener listener){
		btnShare.setOnClickListener(listener);
	}
	public void setOnBtnCancelClickListener(View.OnClickListener listener){
		btnCancle.setOnClickListener(listener);
	}

}
