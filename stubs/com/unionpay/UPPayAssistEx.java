// Stand-in for the UnionPay payment plugin (a billing stand-in, see README). No payment is made:
// startPay opens UPPayAct, which answers at once through the caller's onActivityResult with the
// extra "pay_result" = "cancel"; only a test's own call to setPaidForTest makes it "success".
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	/** The request code the answer comes back under (the callers take any but their own). */
	private static final int REQUEST_CODE = 10;

	static volatile boolean paidForTest;

	/** For tests only: makes the answer "success". */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	/** Returns 0: the stand-in plugin is always there, so -1/2 (missing plugin) never occur. */
	public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
		activity.startActivityForResult(new Intent(activity, UPPayAct.class), REQUEST_CODE);
		return 0;
	}

	/** Nothing to install: startPay never reports a missing plugin. */
	public static boolean installUPPayPlugin(Activity activity) {
		return false;
	}
}
