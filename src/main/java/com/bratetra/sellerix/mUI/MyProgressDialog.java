/*
 * Builds a loading dialog from the MyProgressDialog style and the myprogressdialog layout,
 * centered on screen.
 */
package com.bratetra.sellerix.mUI;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.draratix.R;

/**
 * 居中的加载中转圈框（MyUtil.showProgressDialog 用）。
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Only builds the dialog; the caller shows and dismisses it.
	 */
	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context, R.style.MyProgressDialog);
		dialog.setContentView(R.layout.myprogressdialog);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}
}
