/*
 * Builds the JSON strings for an order's item and promotion lists, and starts UnionPay or WeChat
 * payment using an OrderBean's tn. Static fields hold the WeChat order id and pay type between
 * starting a payment and the result screen reading them. The setters must therefore run before
 * that screen reads the fields, and a later payment overwrites them.
 */
package com.bratetra.sellerix.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.mUI.MyDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

/**
 * 支付工具：订单商品/优惠信息，银联和微信支付调起，微信支付的订单状态
 */
public class PayUtil {

	private static final String WX_APP_ID = "YOUR_WX_APP_ID";

	// 微信支付结果页(WXPayEntryActivity)要用的订单信息
	private static String wXPayOrderId = "";
	// 1 现金券 2 储值卡 3 汇币充值 6 商家订单
	private static int wXPayType;
	private static double wXPayValueCardGift;

	/** 订单商品信息：[{"id":,"count":,"price":}]，price单位元 */
	public static String createPayItemInfo(long id, long count, double price) {
		try {
			JSONObject item = new JSONObject();
			item.put("id", id);
			item.put("count", count);
			item.put("price", price);
			// Wraps one object in an array, e.g. id 5, count 2 and price 9.9 give an array holding
			// a single object with those three values.
			return new JSONArray().put(item).toString();
		} catch (JSONException e) {
			// JSONObject.put rejects NaN or infinite doubles; that JSONException is rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/** 优惠信息：[{"id":,"service_type":,"value":,"amount":}] */
	public static String createPromotionInfo(long promotionId, int serviceType, double value, long amount) {
		try {
			JSONObject promotion = new JSONObject();
			promotion.put("id", promotionId);
			promotion.put("service_type", serviceType);
			promotion.put("value", value);
			promotion.put("amount", amount);
			return new JSONArray().put(promotion).toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** 银联支付，没有插件时提示安装 */
	public static void sendUPPay(final Activity act, OrderBean bean) {
		// Starts UnionPay with the order's tn; a result of 2 or -1 means the plugin is missing or
		// needs upgrading, as the log line says.
		int ret = UPPayAssistEx.startPay(act, null, null, bean.getTn(), "00");
		if (ret == 2 || ret == -1) {
			MLog.e("PayUtil", "UPPay plugin not found or need upgrade!!!");
			final MyDialog dialog = new MyDialog(act);
			dialog.show();
			dialog.setTitle("银联支付插件");
			dialog.setMessage("需要安装银联支付插件，是否安装？");
			// The install button launches plugin installation and then closes the prompt; cancel
			// only closes it.
			dialog.setOnBtnOkClickListener("安装", new OnClickListener() {
				@Override
				public void onClick(View v) {
					UPPayAssistEx.installUPPayPlugin(act);
					dialog.cancel();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	}

	/** 微信支付，预支付id为流水号tn */
	public static void sendWXPayReq(Activity act, OrderBean bean, int payType) {
		// Recorded before sending, so the value is ready when the result screen reads it.
		wXPayType = payType;
		IWXAPI api = WXAPIFactory.createWXAPI(act, WX_APP_ID);
		// Registers the app id with WeChat before any request is sent.
		api.registerApp(WX_APP_ID);
		PayReq req = new PayReq();
		req.appId = WX_APP_ID;
		// The order's tn is used as the prepay id.
		req.prepayId = bean.getTn();
		api.sendReq(req);
	}

	public static void setWXPayOrderId(String orderId) {
		// The caller sets this separately; sendWXPayReq does not set it.
		wXPayOrderId = orderId;
	}

	public static String getWXPayOrderId() {
		return wXPayOrderId;
	}

	public static int getWXPayType() {
		return wXPayType;
	}

	public static void setwXPayValueCardGift(double gift) {
		wXPayValueCardGift = gift;
	}
}
