/*
 * Holds picked bitmaps in one static list shared by every caller in the process.
 */
package com.bratetra.sellerix.uppicture;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;

/**
 * 已选择的图片
 */
public class Bimp {

	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	/** 删除并回收第position张 */
	public static void removeBitmap(int position) {
		// Later items shift down one index, and the removed bitmap is recycled, so nothing may
		// draw it afterwards; an out-of-range position throws.
		Bitmap bitmap = bmp.remove(position);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
