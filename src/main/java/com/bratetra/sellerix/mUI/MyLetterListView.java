/*
 * Draws the letters A to Z in 26 equal rows down the view and maps touch positions to a letter.
 * Pressing or dragging sets choose, which highlights that letter and tints the background, and the
 * listener hears each new letter once. Lifting or cancelling clears the highlight.
 */
package com.bratetra.sellerix.mUI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 城市列表右侧的 A–Z 索引条。按下或滑过某个字母时，把该字母交给监听。
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	/**
	 * Index into LETTERS of the letter under the finger, or -1 while untouched.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (choose != -1) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int width = getWidth();
		// Rows split the height evenly; text is 80% of a row but at most 14sp, e.g. a 520px-high
		// view gives 20px rows and text up to 16px.
		float itemHeight = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(itemHeight * 0.8f,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#3399ff") : Color.parseColor("#515151"));
			float x = (width - paint.measureText(LETTERS[i])) / 2;
			// The baseline sits 80% down each row, so C (i = 2) in 20px rows is drawn at y = 40 +
			// 16 = 56.
			float y = itemHeight * i + itemHeight * 0.8f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// Scales the touch height to a row, e.g. y = 130 on a 520px view gives 6.5, truncated to
		// 6, which is G; the cast truncates toward zero, so y = -10 still maps to A, while
		// positions a full row above the top or at or past the bottom fall outside 0..25 and are
		// ignored.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// 只在换了字母时通知，手指停在同一个字母上不重复调用
			if (index != choose && index >= 0 && index < LETTERS.length) {
				choose = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			// Returning true for every action keeps this view receiving the rest of the gesture.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting to -1 lets the next press on the same letter notify again.
			choose = -1;
			invalidate();
			return true;
		default:
			return true;
		}
	}
}
