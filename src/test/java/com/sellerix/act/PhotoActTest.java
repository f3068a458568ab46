/*
 * Checks photo preview and deletion on Bimp's shared static bitmap list. It then checks that the
 * card-swiping page shows its title and closes on back.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bratetra.sellerix.uppicture.Bimp;
import com.draratix.AppRun;
import com.draratix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A picked photo is previewed and can be deleted; the card-swiping page opens and closes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActTest {

	@Test
	public void previewShowsThePickedPhotoAndDeleteRemovesIt() throws Exception {
		AppRun.freshStart();
		Bitmap first = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), second = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Bimp.bmp is static and outlives a single test, so it is cleared before the two bitmaps
		// are added.
		Bimp.bmp.clear();
		Bimp.bmp.add(first);
		Bimp.bmp.add(second);
		// Position 1 selects the second bitmap, and the preview must show that same object.
		PhotoAct photo = AppRun.open(PhotoAct.class, new Intent().putExtra("position", 1));
		assertSame(second, ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo_img)).getDrawable()).getBitmap());
		photo.findViewById(R.id.photo_tv_delete).performClick();
		assertEquals(1, Bimp.bmp.size());
		assertSame(first, Bimp.bmp.get(0));
		// Deleting removes the bitmap from the list, recycles it and closes the preview, leaving
		// the first bitmap at index 0.
		assertTrue(second.isRecycled() && photo.isFinishing());

		SwippingCardAct swiping = AppRun.open(SwippingCardAct.class, new Intent());
		assertTrue(AppRun.texts(swiping.getWindow().getDecorView()).contains("刷卡优惠"));
		swiping.findViewById(R.id.swiping_img_back).performClick();
		assertTrue(swiping.isFinishing());
	}
}
