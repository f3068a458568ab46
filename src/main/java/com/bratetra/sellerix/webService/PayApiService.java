package com.bratetra.sellerix.webService;

import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.bean.OrderId;

/**
 * 下单与支付接口。type：1 现金券，2 储值卡，3 汇币充值，6 商家买单；items、promotions 由 PayUtil 生成。
 */
public class PayApiService extends BaseService {

	private static final PayApiService instance = new PayApiService();

	public static PayApiService getInstance() {
		return instance;
	}

	public OrderId createOrder(long segmentId, long shopId, int type, double amount, int source, String items,
			String title, String description) {
		return call(OrderId.class, "order/create", "segment_id", segmentId, "shop_id", shopId, "type", type, "amount",
				amount, "source", source, "items", items, "title", title, "description", description);
	}

	public OrderId createNewOrder(int serviceType, long serviceId, long segmentId, long shopId, int type,
			double amount, int source, String items, String title, String description) {
		return call(OrderId.class, "order/create", "service_type", serviceType, "service_id", serviceId, "segment_id",
				segmentId, "shop_id", shopId, "type", type, "amount", amount, "source", source, "items", items, "title",
				title, "description", description);
	}

	/** channel：支付渠道；resubmit 为 true 时重新取流水号 */
	public OrderBean submit(int serviceType, long serviceId, String orderId, String promotions, int channel,
			boolean resubmit) {
		return call(OrderBean.class, "order/submit", "service_type", serviceType, "service_id", serviceId, "order_id",
				orderId, "promotions", promotions, "channel", channel, "resubmit", resubmit);
	}

	public OrderBean quertyPayResult(String orderId) {
		return call(OrderBean.class, "order/result", "order_id", orderId);
	}

	/** password：upper(MD5(支付密码 + pay_md5_key)) */
	public Code getHuiCoinPayCode(double amount, String orderId, String password, String promotions) {
		return call(Code.class, "order/huicoin_pay", "amount", amount, "order_id", orderId, "password", password,
				"promotions", promotions);
	}
}
