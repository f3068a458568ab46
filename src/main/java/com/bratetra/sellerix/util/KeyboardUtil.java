/*
 * Connects a KeyboardView, loaded from R.xml.keyboard_num, to a buffer of up to six digits. The
 * number of digits typed is mirrored as dots in the password box. Each accepted key edits input,
 * redraws the dots, and passes the digits to the listener when the sixth digit is entered.
 */
package com.bratetra.sellerix.util;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratix.R;

/**
 * 6位数字支付密码键盘，输入的位数显示在密码框(LinearLayout的子TextView)里
 */
public class KeyboardUtil {

	public interface InputFinishListener {
		void inputFinish(String pwd);
	}

	private static final int PSD_LENGTH = 6;

	private KeyboardView keyboardView;
	private LinearLayout layout_psd;
	private InputFinishListener listener;
	/**
	 * Digits typed so far, never longer than PSD_LENGTH.
	 */
	private StringBuilder input = new StringBuilder();

	public KeyboardUtil(Activity act, KeyboardView keyboardView, LinearLayout layout_psd,
			InputFinishListener listener) {
		this.keyboardView = keyboardView;
		this.layout_psd = layout_psd;
		this.listener = listener;
		keyboardView.setKeyboard(new Keyboard(act, R.xml.keyboard_num));
		keyboardView.setEnabled(true);
		// actionListener is a field initializer, so it is already set when the constructor body
		// registers it.
		keyboardView.setOnKeyboardActionListener(actionListener);
	}

	public void showKeyboard() {
		keyboardView.setVisibility(View.VISIBLE);
	}

	/** 清空已输入的密码 */
	public void clear() {
		input.setLength(0);
		updatePsdViews();
	}

	private void updatePsdViews() {
		for (int i = 0; i < layout_psd.getChildCount(); i++) {
			// Fills by child index, not by a count of TextViews: with two digits typed, children 0
			// and 1 show a dot and the rest are blank.
			View child = layout_psd.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setText(i < input.length() ? "●" : "");
			}
		}
	}

	private OnKeyboardActionListener actionListener = new OnKeyboardActionListener() {
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (input.length() > 0) {
					input.deleteCharAt(input.length() - 1);
				}
			} else if (primaryCode >= '0' && primaryCode <= '9' && input.length() < PSD_LENGTH) {
				// The key code equals the digit's character code, so the cast yields the digit
				// itself.
				input.append((char) primaryCode);
			} else {
				// Any other key, or a digit when six are already typed, is ignored without
				// redrawing.
				return;
			}
			updatePsdViews();
			// Fires each time the length reaches six, e.g. deleting one digit and typing another
			// calls the listener again with the new value.
			if (input.length() == PSD_LENGTH && listener != null) {
				listener.inputFinish(input.toString());
			}
		}

		// The remaining callbacks are required by the interface and do nothing.
		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};
}
