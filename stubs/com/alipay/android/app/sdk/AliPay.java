// Stand-in for the Alipay client (a billing stand-in, see README): no payment is made. pay()
// answers at once that the user cancelled; only a test's own call to setPaidForTest makes it
// answer paid. The order's state stays the server's to report.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static volatile boolean paidForTest;

	public AliPay(Activity activity, Handler handler) {
	}

	/** For tests only: makes pay() answer paid. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public String pay(String orderInfo) {
		return paidForTest ? "result=success" : "result=cancel";
	}
}
