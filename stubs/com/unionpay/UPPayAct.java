// Stand-in for the UnionPay plugin's payment screen (a billing stand-in, see README): it shows
// nothing and answers at once, "cancel" unless a test called UPPayAssistEx.setPaidForTest.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.paidForTest ? "success" : "cancel"));
		finish();
	}
}
