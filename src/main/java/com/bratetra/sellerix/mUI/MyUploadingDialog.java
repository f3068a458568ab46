/*
 * Dialog with two choice buttons and a cancel button. Only cancel has built-in behavior; the two
 * choices act through listeners the caller attaches.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.draratix.R;

/**
 * 选头像来源：按钮 1 从相册选，按钮 2 拍照，取消关闭。setOnBtn1/setOnBtn2 在 show() 之后调用。
 */
public class MyUploadingDialog extends AlertDialog {

	/**
	 * Null until onCreate runs on the first show(), so the setters below need the dialog shown
	 * first.
	 */
	private View btn1;
	private View btn2;

	public MyUploadingDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog_uploading);
		btn1 = findViewById(R.id.dialog_upload_nat);
		btn2 = findViewById(R.id.dialog_upload_photo);
		findViewById(R.id.dialog_upload_cancle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/** 相册 */
	public void setOnBtn1(View.OnClickListener listener) {
		// Replaces any earlier listener; tapping does not dismiss the dialog by itself.
		btn1.setOnClickListener(listener);
	}

	/** 拍照 */
	public void setOnBtn2(View.OnClickListener listener) {
		btn2.setOnClickListener(listener);
	}
}
