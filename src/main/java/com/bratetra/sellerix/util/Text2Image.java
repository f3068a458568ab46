package com.bratetra.sellerix.util;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

/**
 * 把TextView里[start,end)的文字换成图片
 */
public class Text2Image {

	public static void text2Image(TextView tv, int start, int end, Drawable d) {
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		SpannableString ss = new SpannableString(tv.getText());
		ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
	}
}
