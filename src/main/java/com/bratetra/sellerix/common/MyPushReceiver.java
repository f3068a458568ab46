/*
 * Receives JPush broadcasts and acts only when the user opens a notification. It reports the open
 * back to JPush, parses the notification's extra JSON, and picks a screen from its "type" field.
 * That screen is started in a new task, with extras taken from the JSON. If the message id or
 * extra is missing, or an exception is thrown while parsing or launching, it opens MainAct
 * instead. Broadcasts with any other action are only logged.
 */
package com.bratetra.sellerix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.sellerix.act.ActivityDetailAct;
import com.sellerix.act.MainAct;
import com.sellerix.act.ShopDetailAct2;
import com.sellerix.act.VoucherAct1;
import com.sellerix.act.Web_CommonAct;
import com.huiyinfeng.util.StringUtil;

import org.json.JSONObject;

public class MyPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	/**
	 * These codes are compared with the "type" field of the notification's extra JSON.
	 */
	private static final int TYPE_UPDATE = 1;// 更新应用
	private static final int TYPE_SHOPDETAIL = 2;// 店铺详情
	private static final int TYPE_ACTDETAIL = 3;// 活动
	private static final int TYPE_DELIVERY = 40;// 订单--外卖
	private static final int TYPE_DELIVERY_GOODS = 45;// 订单--外卖-商品订单-订单有变更
	private static final int TYPE_VOUCHER_SEND = 28;// 回赠优惠券凭证
	private static final int TYPE_VOUCHER_RECOVER = 31;// 消费券回收
	private static final int TYPE_VOUCHER_SHARE = 34;// 消费券领取
	private static final int TYPE_ACTIVITY = 10;// 优享汇活动

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// printBundle itself handles a null bundle and prints "extras is null".
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			String msg_id = bundle.getString(JPushInterface.EXTRA_MSG_ID);
			if (msg_id != null && !msg_id.equals("")) {
				// The open is reported only when a non-empty message id is present.
				JPushInterface.reportNotificationOpened(context, bundle.getString(JPushInterface.EXTRA_MSG_ID));
				try {
					String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
					if (StringUtil.isNotNull(extra)) {
						JSONObject json = new JSONObject(extra);
						// A type that matches none of the branches below, including the 0
						// fallback, starts no screen and does not fall back to the main page.
						int type = StringUtil.toInt(json.getString("type"), 0);
						if (type == TYPE_UPDATE) {// 更新应用
							Intent it = new Intent(context, MainAct.class);
							// The receiver's context is not an Activity, so Android requires
							// FLAG_ACTIVITY_NEW_TASK to start an activity from it.
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						} else if (type == TYPE_SHOPDETAIL) {
							String shopId = json.getString("shopId");
							Intent it = new Intent(context, ShopDetailAct2.class);
							it.putExtra("shop_id", StringUtil.toLong(shopId, 0));
							// intentTag 1 is passed to every detail screen opened from a
							// notification.
							it.putExtra("intentTag", 1);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						} else if (type == TYPE_ACTDETAIL) {
							String actUrl = json.getString("actUrl");
							Intent it = new Intent(context, ActivityDetailAct.class);
							it.putExtra("url", actUrl);
							it.putExtra("intentTag", 1);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						} else if (type == TYPE_VOUCHER_SEND || type == TYPE_VOUCHER_RECOVER || type == TYPE_VOUCHER_SHARE) {
							Intent it = new Intent(context, VoucherAct1.class);
							it.putExtra("intentTag", 1);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						} else if (type == TYPE_ACTIVITY) {
							String actId = json.getString("id");
							Intent it = new Intent(context, Web_CommonAct.class);
							it.putExtra("activity_id", actId);
							it.putExtra("intentTag", 1);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						} else if (type == TYPE_DELIVERY || type == TYPE_DELIVERY_GOODS) {
							// 关闭指定Activity
							if (MainAct.instance != null) {
								// Any running MainAct and Web_CommonAct are finished first, so the
								// fresh MainAct below receives the order extras.
								MainAct.instance.finish();
							}
							if (Web_CommonAct.instance != null) {
								Web_CommonAct.instance.finish();
							}
							String orderId = json.getString("orderId");
							// getInt throws if "state" is missing or not numeric, which sends
							// control to the catch block and the main page.
							int mType = json.getInt("state");
							Intent it = new Intent(context, MainAct.class);
							it.putExtra("Jpush_orderId", orderId);
							it.putExtra("Jpush_mType", mType);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(it);
						}
					} else {
						activeMainPage(context);
					}
				} catch (Exception e) {
					// Any JSON key that is absent, such as "shopId" or "actUrl", lands here, so
					// the user still sees the main page.
					activeMainPage(context);
					e.printStackTrace();
				}
			} else {
				// Without a message id, nothing is reported and the main page opens.
				activeMainPage(context);
			}
		}
	}

	/**
	 * 激活主页面
	 * 
	 * @param context
	 */
	private void activeMainPage(Context context) {
		Intent it = new Intent(context, MainAct.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		if (bundle != null && bundle.keySet() != null) {
			for (String key : bundle.keySet()) {
				// The notification id is stored as an int, so it is read with getInt; every other
				// key is read as a string.
				if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
					sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
				} else {
					sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
				}
			}
			return sb.toString();
		} else {
			return "extras is null";
		}
	}
}
