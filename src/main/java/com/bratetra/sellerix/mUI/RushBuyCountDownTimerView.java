/*
 * Parses an end-time string into endMillis and shows the remaining time as six single-digit
 * TextViews from view_countdowntimer. start() drives tick, which redraws and then reposts itself
 * every second on a Handler until nothing remains. Detaching from the window stops the ticking.
 */
package com.bratetra.sellerix.mUI;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 抢购倒计时：显示离结束时间还剩的 时:分:秒，每秒走一次，到 0 停下。时最多显示 99。
 */
public class RushBuyCountDownTimerView extends LinearLayout {

	/**
	 * Tried longest first: SimpleDateFormat.parse reads from the start and ignores extra text, so
	 * a shorter pattern tried first would drop the seconds or the time.
	 */
	private static final String[] TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private TextView tv_hour_decade;
	private TextView tv_hour_unit;
	private TextView tv_min_decade;
	private TextView tv_min_unit;
	private TextView tv_sec_decade;
	private TextView tv_sec_unit;
	/** 结束时间（毫秒），0 表示未设置或无法解析 */
	private long endMillis;
	/**
	 * Bound to the looper of the thread that constructs the view.
	 */
	private Handler handler = new Handler();
	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the remaining seconds reach 0.
			if (showRemaining() > 0) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public RushBuyCountDownTimerView(Context context) {
		this(context, null);
	}

	public RushBuyCountDownTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = View.inflate(context, R.layout.view_countdowntimer, this);
		tv_hour_decade = (TextView) view.findViewById(R.id.tv_hour_decade);
		tv_hour_unit = (TextView) view.findViewById(R.id.tv_hour_unit);
		tv_min_decade = (TextView) view.findViewById(R.id.tv_min_decade);
		tv_min_unit = (TextView) view.findViewById(R.id.tv_min_unit);
		tv_sec_decade = (TextView) view.findViewById(R.id.tv_sec_decade);
		tv_sec_unit = (TextView) view.findViewById(R.id.tv_sec_unit);
	}

	/**
	 * 设置结束时间，如 "2015-06-01 20:00:00"；无法解析时按已结束显示 00:00:00。
	 */
	public void setTime(String endTime) {
		// Reset first so a failed parse does not keep an earlier end time.
		endMillis = 0;
		for (String format : TIME_FORMATS) {
			try {
				// Parsed in the device's default time zone.
				endMillis = new SimpleDateFormat(format).parse(endTime).getTime();
				break;
			} catch (ParseException e) {
			}
		}
		showRemaining();
	}

	/** 开始每秒倒数 */
	public void start() {
		// Clearing a pending tick first keeps repeated start() calls from running two chains at
		// double speed; setTime alone only redraws once and does not start counting.
		handler.removeCallbacks(tick);
		tick.run();
	}

	/** 显示剩余时间，返回剩余秒数 */
	private long showRemaining() {
		long seconds = Math.max(0, (endMillis - System.currentTimeMillis()) / 1000);
		// The display is capped at 99:59:59 (359999 s); e.g. 3725 s shows 01:02:05.
		long shown = Math.min(seconds, 99 * 3600 + 59 * 60 + 59);
		long hours = shown / 3600;
		long minutes = shown % 3600 / 60;
		long secs = shown % 60;
		tv_hour_decade.setText(String.valueOf(hours / 10));
		tv_hour_unit.setText(String.valueOf(hours % 10));
		tv_min_decade.setText(String.valueOf(minutes / 10));
		tv_min_unit.setText(String.valueOf(minutes % 10));
		tv_sec_decade.setText(String.valueOf(secs / 10));
		tv_sec_unit.setText(String.valueOf(secs % 10));
		// Returns the uncapped count, so ticking continues while the display sits at the cap;
		// milliseconds truncate, so 1999 ms left shows as 1 s.
		return seconds;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes pending ticks so the handler stops redrawing a detached view; reattaching needs
		// another start().
		handler.removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
