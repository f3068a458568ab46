// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server stand-in's handlers for paying: orders, pay results, HuiCoin balance, pay codes and the trade bill (see
 * StandInServer), and the shop a merchant number (sellerix_id) names. Data in pay.json: the HuiCoin rules, and the
 * balance and bills each seed user starts with (by user id); the vouchers' use rules come from vouchers.json.
 * Amounts are worked out in fen. A user's orders (key "orders", newest last) carry the fields of the Order and
 * OrderBean beans, fees in yuan as the app shows them, and the order's items as sent. The HuiCoin balance (key
 * "huicoin") is in hundredths of a coin: one yuan is huicoin_convert coins, so a payment of F fen costs
 * F * huicoin_convert. Bills (key "bills", newest last) carry the TradeBillBean fields and the shop's segment_id and
 * shop_id. Only HuiCoin pays here; an order handed to Alipay, UnionPay or WeChat stays unpaid, as their stand-ins do.
 */
final class PayRoutes {

	/** 支付渠道：4 支付宝，10 银联，13 微信，16 汇币 */
	static final int CHANNEL_HUICOIN = 16;

	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final Random RANDOM = new Random();

	private PayRoutes() {
	}

	static void register(final StandInServer s) {
		final JsonObject data, useRules;
		try {
			data = StandInServer.loadSeed("pay.json");
			useRules = StandInServer.loadSeed("vouchers.json").getAsJsonObject("use_rules");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final JsonObject config = data.getAsJsonObject("config");
		JsonObject seeded = data.getAsJsonObject("users");
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject(), mine = seeded.getAsJsonObject(u.get("id").getAsString());
			for (String key : mine == null ? new ArrayList<String>() : mine.keySet()) {
				u.add(key, mine.get(key).deepCopy());
			}
		}
		s.route("shop/pay_detail", false, r -> payDetail(s, r));
		s.route("order/create", true, r -> create(s, config, r));
		s.route("order/submit", true, r -> submit(s, useRules, r));
		s.route("order/result", true, r -> own(r.user, r.str("order_id")).deepCopy());
		s.route("order/huicoin_pay", true, r -> huicoinPay(s, config, useRules, r));
		s.route("huicoin/config", false, r -> config.deepCopy());
		s.route("huicoin/extra", true, r -> extra(r.user));
		// 给商户核销的汇币付款码：余额够 count 个汇币时给出，核销在商户那边
		s.route("huicoin/code", true, r -> {
			long count = r.num("count");
			if (count <= 0) {
				throw new StandInServer.Err("10002", "参数错误 count");
			}
			if (StandInServer.id(r.user, "huicoin") < count * 100) {
				throw new StandInServer.Err("20302", "汇币余额不足");
			}
			return StandInServer.obj("code", String.format("%06d", RANDOM.nextInt(1000000)));
		});
		s.route("tradebill/list", true, PayRoutes::bills);
	}

	static JsonArray list(JsonObject user, String key) {
		if (!user.has(key)) {
			user.add(key, new JsonArray());
		}
		return user.getAsJsonArray(key);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static long fen(double yuan) {
		return Math.round(yuan * 100);
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d)).toUpperCase(Locale.ROOT);
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static JsonObject shop(StandInServer s, long id) {
		JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", id);
		if (shop == null) {
			throw new StandInServer.Err("20035", "商户不存在");
		}
		return shop;
	}

	/** 商家当前有效的某类服务（1 折扣，7 返券，18 满减），没有时为 null */
	static JsonObject service(JsonObject shop, int type) {
		for (JsonElement e : shop.getAsJsonArray("services")) {
			JsonObject m = e.getAsJsonObject();
			if (m.get("service_type").getAsInt() == type && !StandInServer.expired(m)) {
				return m;
			}
		}
		return null;
	}

	/** 付款页的商家：按汇贝商户号（不区分大小写）找，没有商户号时按 id；只带当前有效的服务 */
	static JsonElement payDetail(StandInServer s, StandInServer.Req r) {
		String number = r.str("sellerix_id", "").trim();
		JsonObject shop = null;
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			if (!number.isEmpty() && e.getAsJsonObject().get("sellerix_id").getAsString().equalsIgnoreCase(number)) {
				shop = e.getAsJsonObject();
			}
		}
		if (number.isEmpty()) {
			shop = shop(s, r.num("shop_id"));
		} else if (shop == null) {
			throw new StandInServer.Err("20035", "汇贝商户号不存在");
		}
		JsonObject d = shop.deepCopy();
		JsonArray services = new JsonArray();
		for (JsonElement e : shop.getAsJsonArray("services")) {
			if (!StandInServer.expired(e.getAsJsonObject())) {
				services.add(e.deepCopy());
			}
		}
		d.add("services", services);
		d.add("is_handle_huicoin", shop.getAsJsonObject("support_service").get("is_handle_huicoin"));
		return d;
	}

	/** 订单上的商家：列表里的样子，service 为它的折扣服务（没有时为空） */
	static JsonObject orderShop(JsonObject shop) {
		JsonObject o = shop.deepCopy();
		o.remove("services");
		JsonObject discount = service(shop, 1);
		o.add("service", discount == null ? new JsonObject() : discount.deepCopy());
		return o;
	}

	static JsonObject firstItem(StandInServer.Req r) {
		try {
			return JsonParser.parseString(r.str("items")).getAsJsonArray().get(0).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new StandInServer.Err("10002", "参数错误 items");
		}
	}

	/**
	 * 下单：type 6 商家买单（amount 元）、3 汇币充值（items 的 count 个汇币，按 huicoin_discount 的折扣）、
	 * 1 现金券（items 的 id 为券的服务，价格取券的售价）、2 储值卡充值（items 的 price 元，赠送按卡的规则）
	 */
	static JsonElement create(StandInServer s, JsonObject config, StandInServer.Req r) {
		int type = (int) r.num("type");
		JsonObject o = StandInServer.obj("id", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
				+ String.format("%04d", SEQ.incrementAndGet() % 10000));
		o.addProperty("type", type);
		o.addProperty("channel", 0);
		o.addProperty("segment_id", r.num("segment_id", 0));
		o.addProperty("shop_id", 0);
		o.addProperty("items", r.str("items", ""));
		o.addProperty("description", type == 1 ? "购买现金券" : type == 2 ? "储值卡充值" : type == 3 ? "汇币充值" : "商家买单");
		JsonObject detail = new JsonObject();
		long total, count;
		if (type == 6) {
			JsonObject shop = shop(s, r.num("shop_id"));
			if (!shop.get("is_mobilepay").getAsBoolean()) {
				throw new StandInServer.Err("20036", "该商户暂不支持手机支付");
			}
			total = fen(Double.parseDouble(r.str("amount")));
			o.addProperty("shop_id", StandInServer.id(shop, "id"));
			o.add("segment_id", shop.get("segment_id"));
			o.add("shop", orderShop(shop));
			o.addProperty("service_type", r.num("service_type", 0));
			o.addProperty("service_id", r.num("service_id", 0));
		} else if (type == 3) {
			count = StandInServer.id(firstItem(r), "count");
			total = count * config.get("huicoin_discount").getAsLong() / config.get("huicoin_convert").getAsLong();
			detail.addProperty("count", count);
		} else if (type == 1) {
			JsonObject item = firstItem(r), offer = CardRoutes.offer(s, StandInServer.id(item, "id"));
			count = StandInServer.id(item, "count");
			total = StandInServer.id(offer, "price") * count;
			detail.addProperty("count", count);
			detail.add("value", offer.get("value"));
			detail.addProperty("price", StandInServer.id(offer, "price") / 100.0);
			o.add("segment", CardRoutes.segment(s, StandInServer.id(offer, "segment_id")));
		} else if (type == 2) {
			JsonObject item = firstItem(r);
			long id = StandInServer.id(item, "id"), segment = StandInServer.id(o, "segment_id");
			total = fen(item.get("price").getAsDouble()) * Math.max(1, StandInServer.id(item, "count"));
			JsonObject service = id != 0 ? CardRoutes.service(s, "valuecard_services",
					StandInServer.id(CardRoutes.userCard(s, r.user, String.valueOf(id)), "service_id"))
					: StandInServer.find(s.db.getAsJsonArray("valuecard_services"), "segment_id", segment);
			detail.addProperty("count", 1);
			detail.addProperty("gift", service == null ? 0 : CardRoutes.gift(service, total) / 100.0);
			o.add("segment", CardRoutes.segment(s, service == null ? segment : StandInServer.id(service, "segment_id")));
		} else {
			throw new StandInServer.Err("10002", "参数错误 type");
		}
		if (total <= 0) {
			throw new StandInServer.Err("20306", "订单金额须大于0");
		}
		o.addProperty("total_fee", total / 100.0);
		o.addProperty("voucher_fee", 0);
		o.addProperty("discount", 100);
		o.addProperty("final_fee", total / 100.0);
		o.add("item_detail", detail);
		o.addProperty("create_time", now());
		o.addProperty("finish_time", "");
		o.addProperty("order_state", 0);
		o.addProperty("delivery_state", 0);
		o.addProperty("finished", false);
		if (type == 6) {
			price(s, null, r.user, o, "");
		}
		list(r.user, "orders").add(o);
		JsonObject reply = StandInServer.obj("order_id", o.get("id"));
		reply.add("final_fee", o.get("final_fee"));
		return reply;
	}

	static JsonObject own(JsonObject user, String id) {
		for (JsonElement e : list(user, "orders")) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		throw new StandInServer.Err("20304", "订单不存在");
	}

	static JsonObject unpaid(JsonObject user, String id) {
		JsonObject order = own(user, id);
		if (order.get("finished").getAsBoolean()) {
			throw new StandInServer.Err("20305", "该订单已支付");
		}
		return order;
	}

	/**
	 * 商家买单的应付（分），记到订单上：消费金额先减所用代金券（promotions 里 service_type 7 的一项，面值取
	 * 用户的券，按券的使用规则每满 recover_consume 可用 recover_count 张）或满减（订单的服务为 18 时，每满
	 * reachConsume 减 reduceValue，最多 maxReduce），余下的再按商家的全单折扣打折，四舍五入到分。
	 * useRules 为 null 时（下单时）只算满减和折扣。
	 */
	static long price(StandInServer s, JsonObject useRules, JsonObject user, JsonObject order, String promotions) {
		JsonObject shop = shop(s, StandInServer.id(order, "shop_id"));
		long total = fen(order.get("total_fee").getAsDouble()), off = 0;
		order.remove("voucher_id");
		JsonArray promos = useRules == null || promotions.trim().isEmpty() ? new JsonArray()
				: JsonParser.parseString(promotions).getAsJsonArray();
		for (JsonElement e : promos) {
			JsonObject p = e.getAsJsonObject();
			if (StandInServer.id(p, "service_type") != 7) {
				continue;
			}
			JsonObject v = StandInServer.find(VoucherRoutes.vouchers(user), "id", StandInServer.id(p, "id"));
			long n = StandInServer.id(p, "amount");
			JsonObject from = v == null ? null : serviceOwner(s, StandInServer.id(v, "service_id"));
			if (v == null || v.has("price") || StandInServer.expired(v) || from == null
					|| StandInServer.id(from, "segment_id") != StandInServer.id(shop, "segment_id")) {
				throw new StandInServer.Err("20311", "该代金券不能在本店使用");
			}
			if (n <= 0 || n > StandInServer.id(v, "count")) {
				throw new StandInServer.Err("20312", "代金券数量不足");
			}
			JsonObject rule = useRules.getAsJsonObject(v.get("service_id").getAsString());
			long consume = rule == null ? 0 : StandInServer.id(rule, "recover_consume");
			if (consume > 0 && n > total / consume * StandInServer.id(rule, "recover_count")) {
				throw new StandInServer.Err("20313", "本单最多可用" + total / consume * StandInServer.id(rule, "recover_count") + "张代金券");
			}
			off = Math.min(total, n * StandInServer.id(v, "value"));
			order.add("voucher_id", v.get("id"));
			order.addProperty("voucher_count", n);
		}
		order.addProperty("voucher_fee", off / 100.0);
		JsonObject reduce = service(shop, 18);
		if (StandInServer.id(order, "service_type") == 18 && reduce != null
				&& StandInServer.id(reduce, "id") == StandInServer.id(order, "service_id")) {
			long cut = total / StandInServer.id(reduce, "reachConsume") * StandInServer.id(reduce, "reduceValue");
			long max = StandInServer.id(reduce, "maxReduce");
			off += Math.min(total - off, max > 0 ? Math.min(cut, max) : cut);
		}
		JsonObject discount = service(shop, 1);
		long rate = discount != null && discount.get("is_all").getAsBoolean() ? StandInServer.id(discount, "discount") : 100;
		long pay = ((total - off) * rate + 50) / 100;
		order.addProperty("discount", rate);
		order.addProperty("final_fee", pay / 100.0);
		return pay;
	}

	/** 有某个服务的商家 */
	static JsonObject serviceOwner(StandInServer s, long serviceId) {
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			if (StandInServer.find(e.getAsJsonObject().getAsJsonArray("services"), "id", serviceId) != null) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** 交给支付宝、银联或微信：算好应付，给出支付串（info）和流水号（tn）；付款结果由它们的替身决定，这里不会付清 */
	static JsonElement submit(StandInServer s, JsonObject useRules, StandInServer.Req r) {
		JsonObject order = unpaid(r.user, r.str("order_id"));
		long channel = r.num("channel");
		if (channel != 4 && channel != 10 && channel != 13) {
			throw new StandInServer.Err("10002", "参数错误 channel");
		}
		if (order.get("type").getAsInt() == 6) {
			order.addProperty("service_type", r.num("service_type", 0));
			order.addProperty("service_id", r.num("service_id", 0));
			price(s, useRules, r.user, order, r.str("promotions", ""));
		}
		order.addProperty("channel", channel);
		JsonObject o = order.deepCopy();
		o.addProperty("tn", order.get("id").getAsString() + String.format("%06d", RANDOM.nextInt(1000000)));
		o.addProperty("info", "out_trade_no=" + order.get("id").getAsString() + "&total_fee=" + order.get("final_fee")
				+ "&subject=" + order.get("description").getAsString());
		return o;
	}

	static boolean hasPin(JsonObject user) {
		return user.has("has_pay_password") && user.get("has_pay_password").getAsBoolean();
	}

	static JsonElement extra(JsonObject user) {
		JsonObject o = StandInServer.obj("count", StandInServer.id(user, "huicoin") / 100.0);
		o.addProperty("has_pay_password", hasPin(user));
		o.addProperty("pay_md5_key", hasPin(user) ? user.get("pay_md5_key").getAsString() : "");
		return o;
	}

	/**
	 * 汇币付款。有 order_id 时付这张订单（应付由订单和 promotions 算出），否则是在商户处付 amount 元，回一个
	 * 给商户核对的付款码。password 为 upper(MD5(支付密码 + pay_md5_key))；应付不超过 huicoin_pay_limit（分）时
	 * 也可免密，即 upper(MD5(huicoin/extra 给出的 pay_md5_key))。
	 */
	static JsonElement huicoinPay(StandInServer s, JsonObject config, JsonObject useRules, StandInServer.Req r) {
		String orderId = r.str("order_id", "");
		JsonObject order = orderId.isEmpty() ? null : unpaid(r.user, orderId);
		long pay = order == null ? fen(Double.parseDouble(r.str("amount")))
				: order.get("type").getAsInt() == 6 ? price(s, useRules, r.user, order, r.str("promotions", ""))
						: fen(order.get("final_fee").getAsDouble());
		if (pay <= 0) {
			throw new StandInServer.Err("10002", "参数错误 amount");
		}
		String password = r.str("password", ""), key = extra(r.user).getAsJsonObject().get("pay_md5_key").getAsString();
		boolean ok = hasPin(r.user) && password.equalsIgnoreCase(md5(r.user.get("pay_password").getAsString() + key))
				|| pay <= config.get("huicoin_pay_limit").getAsLong() && password.equalsIgnoreCase(md5(key));
		if (!ok) {
			throw hasPin(r.user) ? new StandInServer.Err("20301", "支付密码错误") : new StandInServer.Err("20303", "请先设置支付密码");
		}
		long coins = pay * config.get("huicoin_convert").getAsLong(), balance = StandInServer.id(r.user, "huicoin");
		if (balance < coins) {
			throw new StandInServer.Err("20302", "汇币余额不足");
		}
		r.user.addProperty("huicoin", balance - coins);
		JsonObject shop = order == null || !order.has("shop") ? null : order.getAsJsonObject("shop");
		bill(r.user, 4, 0, shop, order == null ? "汇币付款" : order.get("description").getAsString(), coins / 100.0);
		if (order == null) {
			return StandInServer.obj("code", String.format("%06d", RANDOM.nextInt(1000000)));
		}
		paid(s, r.user, order, shop);
		return StandInServer.obj("code", "success");
	}

	/** 订单付清：用掉所用的代金券，消费满额的送返券，现金券和储值卡交给 CardRoutes 交付 */
	static void paid(StandInServer s, JsonObject user, JsonObject order, JsonObject shop) {
		order.addProperty("channel", CHANNEL_HUICOIN);
		order.addProperty("finished", true);
		order.addProperty("order_state", 1);
		order.addProperty("finish_time", now());
		if (order.get("type").getAsInt() == 6) {
			// 商家买单付清即已交付，订单列表可评价
			order.addProperty("delivery_state", 10);
		}
		if (order.has("voucher_id")) {
			JsonArray mine = VoucherRoutes.vouchers(user);
			JsonObject v = StandInServer.find(mine, "id", StandInServer.id(order, "voucher_id"));
			v.addProperty("count", StandInServer.id(v, "count") - StandInServer.id(order, "voucher_count"));
			if (StandInServer.id(v, "count") == 0) {
				mine.remove(v);
			}
			bill(user, 7, 0, shop, "使用返券", fen(order.get("voucher_fee").getAsDouble()));
		}
		JsonObject send = shop == null ? null : service(shop(s, StandInServer.id(shop, "id")), 7);
		if (send != null && fen(order.get("total_fee").getAsDouble()) >= StandInServer.id(send, "send_consume")) {
			JsonObject v = StandInServer.obj("id", 700000 + SEQ.incrementAndGet());
			v.add("service_id", send.get("id"));
			v.add("value", send.get("value"));
			v.add("count", send.get("send_count"));
			v.add("end_time", send.get("end_time"));
			VoucherRoutes.vouchers(user).add(v);
			JsonObject got = StandInServer.obj("count", send.get("send_count"));
			got.add("value", send.get("value"));
			got.add("end_time", send.get("end_time"));
			order.add("voucher", got);
			bill(user, 7, 1, shop, "获得返券", StandInServer.id(send, "value") * StandInServer.id(send, "send_count"));
		}
		CardRoutes.deliver(s, user, order);
	}

	/** 一条交易记录：servie_type 2 积分，3 现金券（张），4 汇币，5 储值卡（分），7 返券（分）；label 0 支出，1 收入 */
	static void bill(JsonObject user, int type, int label, JsonObject shop, String description, double count) {
		JsonArray bills = list(user, "bills");
		JsonObject b = StandInServer.obj("id", bills.size() + 1);
		b.addProperty("label", label);
		b.addProperty("servie_type", type);
		b.addProperty("shop_name", shop == null ? "" : shop.get("name").getAsString());
		b.addProperty("description", description);
		b.addProperty("count", count);
		b.addProperty("create_time", now());
		b.addProperty("segment_id", shop == null ? 0 : StandInServer.id(shop, "segment_id"));
		b.addProperty("shop_id", shop == null ? 0 : StandInServer.id(shop, "id"));
		bills.add(b);
	}

	/** 交易记录，新的在前：service_type 大于 0 时只要该类，segment_id、shop_id 不为空时只要该品牌、门店的 */
	static JsonElement bills(StandInServer.Req r) {
		long type = r.num("service_type", 0);
		String segment = r.str("segment_id", ""), shop = r.str("shop_id", "");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : list(r.user, "bills")) {
			JsonObject b = e.getAsJsonObject();
			if ((type <= 0 || StandInServer.id(b, "servie_type") == type)
					&& (segment.isEmpty() || b.get("segment_id").getAsString().equals(segment))
					&& (shop.isEmpty() || b.get("shop_id").getAsString().equals(shop))) {
				out.add(0, b);
			}
		}
		return StandInServer.page(out, r, "bills");
	}
}
