// Stand-in for the WeChat SDK's factory (a billing stand-in, see README). No WeChat app is
// asked: a sent request is answered at once, as WeChat answers, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the response, which handleIntent hands to onResp. The
// answer is "cancelled" (errCode -2); only a test's own call to setPaidForTest makes it 0.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "wxapi_stand_in.err_code";
	private static final String EXTRA_ERR_STR = "wxapi_stand_in.err_str";

	private static volatile boolean paidForTest;

	/** For tests only: makes the answer to a request "paid". */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent answer = new Intent();
				answer.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
				answer.putExtra(EXTRA_ERR_CODE, paidForTest ? 0 : -2);
				answer.putExtra(EXTRA_ERR_STR, paidForTest ? "paid" : "cancelled");
				if (!(context instanceof Activity)) {
					answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(answer);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -2);
				resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
