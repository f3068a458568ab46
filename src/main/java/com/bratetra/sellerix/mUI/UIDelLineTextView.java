/*
 * TextView that always draws its text with a strike-through line; each constructor ORs the
 * strike-through flag into the paint's existing flags, so other paint flags stay set.
 */
package com.bratetra.sellerix.mUI;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class UIDelLineTextView extends TextView {

	public UIDelLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setpait();
	}

	public UIDelLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setpait();
	}

	public UIDelLineTextView(Context context) {
		super(context);
		setpait();
	}
	
	private void setpait(){
		this.getPaint().setFlags(this.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
