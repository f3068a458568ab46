/*
 * Shows a registration prompt with a title, an optional message and up to two buttons. It uses its
 * own layout but is otherwise driven the same way as MyDialog, except that setMessage keeps the
 * text color from the layout. Views are bound in onCreate, so the setters work only once the
 * dialog exists. An empty label hides a button. Configure OK before cancel, since hiding cancel
 * adjusts OK's margin only if OK is visible at that time.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.draratix.R;

public class MyRegisterDialog extends AlertDialog {

	public MyRegisterDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public MyRegisterDialog(Context context,int theme) {
		super(context,theme);
		this.context = context;
	}


	Button btn_local;
	TextView tv_title;
	TextView tv_message;
	Button btn_ok;
	Button btn_cancle;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_register);
		btn_cancle = (Button) findViewById(R.id.mydialog_register_btn_cancle);
		btn_ok = (Button) findViewById(R.id.mydialog_register_btn_ok);
		tv_message = (TextView) findViewById(R.id.mydialog_register_tv_message);
		tv_title = (TextView) findViewById(R.id.mydialog_register_tv_title);
	}
	
	public void setMessage(String message){
		// Null or empty text sets the message view to GONE, so it takes no space in the layout.
		if(message == null || message.equals("")){
			tv_message.setVisibility(View.GONE);
		}else{
			tv_message.setVisibility(View.VISIBLE);
			tv_message.setText(message);
		}
	}
	
	
	/**
	 * 设置提示文字位置，如 Gravity.CENTER（居中），Gravity.LEFT（左），Gravity.RIGHT（右）
	 * @param gravity
	 */
	public void setMessageGrivaty(int gravity){
		tv_message.setGravity(gravity);
	}
	
	/**
	 * 设置提示文字Padding
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void setMessagePadding(int left,int top,int right,int bottom){
		tv_message.setPadding(left, top, right, bottom);
	}

	public void setTitle(String message){
		if(message.length()>10){
			// A title longer than 10 characters, e.g. 11, switches to the long-title dimension in
			// pixels. Nothing here switches back for a later, shorter title.
			tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textsize_mydialog_title_long));
		}
		tv_title.setText(message);
	}
	
	/**
	 * 修改title字体颜色
	 * @param colorRGB
	 */
	public void setTitleTextColor(String colorRGB){
		// Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
		tv_title.setTextColor(Color.parseColor(colorRGB));
	}
	
	public void setOnBtnOkClickListener(String tag,View.OnClickListener listener){
		// Only the empty string hides the button; a null tag takes the else branch and sets null
		// text.
		if("".equals(tag)){
			btn_ok.setVisibility(View.GONE);
		}else{
			btn_ok.setVisibility(View.VISIBLE);
			btn_ok.setText(tag);
			btn_ok.setOnClickListener(listener);
		}
	}
	
	public void setOnBtnCancelClickListener(String tag,View.OnClickListener listener){
		if("".equals(tag)){
			btn_cancle.setVisibility(View.GONE);
			// With cancel hidden, the visible OK button's right margin is set to 0. The cast
			// assumes OK's parent is a LinearLayout.
			if(btn_ok.getVisibility() == View.VISIBLE){
				android.widget.LinearLayout.LayoutParams reLayoutParams = (android.widget.LinearLayout.LayoutParams) btn_ok.getLayoutParams();
				reLayoutParams.rightMargin = 0;
				btn_ok.setLayoutParams(reLayoutParams);
			}
		}else{
			btn_cancle.setVisibility(View.VISIBLE);
			btn_cancle.setText(tag);
			btn_cancle.setOnClickListener(listener);
		}
	}
}
