/*
 * Wraps android.util.Log error, debug and warn calls behind one static switch, isTest, which
 * starts true and decides whether anything is printed.
 */
package com.bratetra.sellerix.util;

import android.util.Log;

/**
 * 发布时将此总开关置为关闭即可关闭所有日志打印
 */
public class MLog {
	private static boolean isTest = true;

	public static void e(String tag, String msg) {
		if (isTest) {
			Log.e(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isTest) {
			Log.d(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isTest) {
			Log.w(tag, msg);
		}
	}
}
