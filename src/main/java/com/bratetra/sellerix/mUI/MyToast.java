/*
 * Shows short or long toasts through a single reused Toast, so a new message replaces the one on
 * screen instead of queueing behind it. It keeps the application context, so the helper holds no
 * reference to an activity.
 */
package com.bratetra.sellerix.mUI;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

	public MyToast(Context context) {
		this.context = context.getApplicationContext();
	}

	Toast mToast;
	Context context;

	public void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		}
		mToast.setText(text);
		// The duration is set on every call because the shared toast may have been created by the
		// other method with the other length.
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.show();
	}

	public void showLongToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		}
		mToast.setText(text);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}

	/**
	 * Cancels the shared toast if either show method has created it; before that, it does nothing.
	 */
	public void CancleToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

}
