/*
 * Encodes a card number with ZXing as a QR code or a CODE_128 barcode. It then copies the
 * resulting BitMatrix into a black-and-white ARGB_8888 bitmap.
 */
package com.bratetra.sellerix.util;

import java.util.Hashtable;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 会员卡号生成条形码或二维码
 */
public class BarcodeUtil {

	// Segment.card_type：1 二维码，其它为条形码(CODE_128)
	private static final int CARD_TYPE_QR = 1;

	/** 卡号无效时抛出WriterException/IllegalArgumentException */
	public static Bitmap writeCode(String content, int cardType, int width, int height) throws WriterException {
		BarcodeFormat format = cardType == CARD_TYPE_QR ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128;
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		// With the UTF-8 hint, non-ASCII content is encoded as UTF-8.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
		// Uses the matrix's own size, which can differ from the requested width and height.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Row-major: pixel (x, y) goes to index y * w + x; set modules become opaque black
				// and all others opaque white.
				pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
