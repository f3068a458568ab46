// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server stand-in's handlers for value cards and cash coupons (see StandInServer). The catalogue
 * comes from cards.json (the brands, each value card service with its recharge rule, the cash coupon
 * offers) and is put into the server's data; each user's own cards and coupons live on the user
 * under "valuecards" and "cashcoupons", seeded from cards.json's card_holdings on first use.
 * Balances, recharge rules and prices are in fen; a coupon's value is in yuan, as the app shows it.
 * Buying goes through the pay flow's orders: deliver hands the bought item over once one is paid.
 */
final class CardRoutes {

	private static final Random RANDOM = new Random();

	private CardRoutes() {
	}

	static void register(final StandInServer s) {
		try {
			for (Map.Entry<String, JsonElement> e : StandInServer.loadSeed("cards.json").entrySet()) {
				s.db.add(e.getKey(), e.getValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// 储值卡：列表、详情、充值页、可用门店、使用（按元扣余额，给一次性支付码）
		s.route("valuecard/list", true, r -> {
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (JsonElement e : held(s, r.user, "valuecards")) {
				all.add(card(s, e.getAsJsonObject()));
			}
			return list(all, r, "valuecards", "next_cursor");
		});
		s.route("valuecard/detail", true, r -> card(s, userCard(s, r.user, r.str("id"))));
		s.route("valuecard/buy_detail", true, r -> buyDetail(s, r));
		s.route("valuecard/shops", true, r -> shops(s, r, id(service(s, "valuecard_services",
				id(userCard(s, r.user, r.str("valuecard_id")), "service_id")), "segment_id")));
		s.route("valuecard/use", true, r -> {
			JsonObject card = userCard(s, r.user, r.str("id"));
			long fen = r.num("count") * 100, balance = id(card, "count");
			if (fen <= 0) {
				throw new StandInServer.Err("10002", "使用金额不能为0");
			}
			if (fen > balance) {
				throw new StandInServer.Err("30402", "您的储值卡余额不足");
			}
			card.addProperty("count", balance - fen);
			bill(s, r.user, 5, 0, service(s, "valuecard_services", id(card, "service_id")), "储值卡消费", fen);
			return code();
		});
		// 现金券：列表、详情、可用门店、使用（按张数），购买页与商家的代金券页
		s.route("cashcoupon/list", true, r -> {
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (JsonElement e : held(s, r.user, "cashcoupons")) {
				all.add(coupon(s, e.getAsJsonObject()));
			}
			return list(all, r, "cashcoupons", "next_course");
		});
		s.route("cashcoupon/detail", true, r -> coupon(s, userCoupon(s, r.user, r.num("id"))));
		s.route("cashcoupon/shops", false, r -> shops(s, r, id(offer(s, r.num("service_id")), "segment_id")));
		s.route("cashcoupon/use", true, r -> {
			JsonObject coupon = userCoupon(s, r.user, r.num("id"));
			long n = r.num("count"), have = id(coupon, "count");
			if (n <= 0) {
				throw new StandInServer.Err("10002", "请输入使用数量");
			}
			if (n > have) {
				throw new StandInServer.Err("30404", "您没有那么多代金券");
			}
			coupon.addProperty("count", have - n);
			if (have == n) {
				held(s, r.user, "cashcoupons").remove(coupon);
			}
			bill(s, r.user, 3, 0, offer(s, id(coupon, "service_id")), "使用现金券", n);
			return code();
		});
		s.route("cashcoupon/buy_detail", false, r -> {
			JsonObject offer = offer(s, r.num("service_id"));
			JsonObject o = coupon(s, offer);
			o.add("count", offer.get("count"));
			return o;
		});
		s.route("shop/cash_detail", false, r -> cashDetail(s, r));
	}

	/**
	 * Hands a paid order's item to the user. Type 2 (value card): the amount paid plus the gift of
	 * the card's rule lands on the card the item names, or on a new card of the order's segment_id
	 * when the item's id is 0 (a first recharge from a shop's page). Type 1 (cash coupons): the
	 * count bought lands on the user's coupons of the offer the item names. Other types are left
	 * alone. The order holds createOrder's type, segment_id and items (the PayUtil JSON text or
	 * array: id, count, price in yuan). An unknown card or offer throws Err and changes nothing.
	 * Each delivery, like each use, goes into the user's trade bill (PayRoutes.bill).
	 */
	static void deliver(StandInServer s, JsonObject user, JsonObject order) {
		int type = order.get("type").getAsInt();
		if (type != 1 && type != 2) {
			return;
		}
		JsonElement items = order.get("items");
		JsonObject item = (items.isJsonArray() ? items : JsonParser.parseString(items.getAsString()))
				.getAsJsonArray().get(0).getAsJsonObject();
		long id = id(item, "id"), count = id(item, "count");
		if (type == 1) {
			JsonObject offer = offer(s, id);
			JsonArray mine = held(s, user, "cashcoupons");
			JsonObject coupon = StandInServer.find(mine, "service_id", id);
			if (coupon == null) {
				coupon = new JsonObject();
				coupon.addProperty("id", nextId(s));
				coupon.addProperty("service_id", id);
				coupon.addProperty("count", 0);
				mine.add(coupon);
			}
			coupon.addProperty("count", id(coupon, "count") + count);
			offer.addProperty("count", id(offer, "count") + count);
			bill(s, user, 3, 1, offer, "购买现金券", count);
			return;
		}
		JsonObject card;
		if (id != 0) {
			card = userCard(s, user, String.valueOf(id));
		} else {
			JsonObject service = StandInServer.find(s.db.getAsJsonArray("valuecard_services"), "segment_id",
					id(order, "segment_id"));
			if (service == null) {
				throw new StandInServer.Err("30405", "储值卡服务不存在");
			}
			card = StandInServer.find(held(s, user, "valuecards"), "service_id", id(service, "id"));
			if (card == null) {
				long n = nextId(s);
				card = new JsonObject();
				card.addProperty("id", String.valueOf(n));
				card.addProperty("service_id", id(service, "id"));
				card.addProperty("card_code", String.format("62%05d%06d", id(service, "segment_id"), n));
				card.addProperty("count", 0);
				held(s, user, "valuecards").add(card);
			}
		}
		JsonObject service = service(s, "valuecard_services", id(card, "service_id"));
		long fen = Math.round(item.get("price").getAsDouble() * 100) * Math.max(1, count), got = fen + gift(service, fen);
		card.addProperty("count", id(card, "count") + got);
		bill(s, user, 5, 1, service, "储值卡充值", got);
	}

	/** 记一笔交易（PayRoutes 的交易记录），商户名记为该服务所属品牌 */
	static void bill(StandInServer s, JsonObject user, int type, int label, JsonObject service, String text, long count) {
		JsonObject brand = segment(s, id(service, "segment_id"));
		brand.add("segment_id", brand.get("id"));
		brand.addProperty("id", 0);
		PayRoutes.bill(user, type, label, brand, text, count);
	}

	/** 充值赠送：每满一个充值额送一次赠送额，如规则 10000/1000 时充 25050 送 2000 */
	static long gift(JsonObject service, long fen) {
		long recharge = id(service, "recharge");
		return recharge > 0 ? fen / recharge * id(service, "gift") : 0;
	}

	/** 用户持有的卡或券，首次用到时取 cards.json 里为该用户准备的 */
	static JsonArray held(StandInServer s, JsonObject user, String key) {
		if (!user.has(key)) {
			JsonObject seed = s.db.getAsJsonObject("card_holdings").getAsJsonObject(user.get("id").getAsString());
			user.add(key, seed != null && seed.has(key) ? seed.get(key).deepCopy() : new JsonArray());
		}
		return user.getAsJsonArray(key);
	}

	static JsonObject userCard(StandInServer s, JsonObject user, String id) {
		for (JsonElement e : held(s, user, "valuecards")) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		throw new StandInServer.Err("30401", "储值卡不存在");
	}

	static JsonObject userCoupon(StandInServer s, JsonObject user, long id) {
		JsonObject c = StandInServer.find(held(s, user, "cashcoupons"), "id", id);
		if (c == null) {
			throw new StandInServer.Err("30403", "现金券不存在");
		}
		return c;
	}

	static JsonObject service(StandInServer s, String key, long id) {
		JsonObject o = StandInServer.find(s.db.getAsJsonArray(key), "id", id);
		if (o == null) {
			throw new StandInServer.Err("30405", "服务不存在");
		}
		return o;
	}

	static JsonObject offer(StandInServer s, long id) {
		return service(s, "cashcoupon_offers", id);
	}

	static long id(JsonObject o, String key) {
		return StandInServer.id(o, key);
	}

	static long nextId(StandInServer s) {
		long n = s.db.has("card_next_id") ? s.db.get("card_next_id").getAsLong() : 10001;
		s.db.addProperty("card_next_id", n + 1);
		return n;
	}

	/** 一次性支付码：8 位数字 */
	static JsonObject code() {
		return StandInServer.obj("code", String.format("%08d", RANDOM.nextInt(100000000)));
	}

	/** 分页，下一页标记为布尔值（储值卡为 next_cursor，现金券为 next_course） */
	static JsonObject list(List<JsonObject> all, StandInServer.Req r, String key, String cursor) {
		JsonObject o = StandInServer.page(all, r, key);
		o.addProperty(cursor, o.remove("next_cursor").getAsInt() > 0);
		return o;
	}

	/** 品牌（Segment）：名称、简介、门店数 */
	static JsonObject segment(StandInServer s, long id) {
		JsonObject o = StandInServer.find(s.db.getAsJsonArray("card_segments"), "id", id);
		if (o == null) {
			throw new StandInServer.Err("30405", "品牌不存在");
		}
		o = o.deepCopy();
		o.addProperty("shop_num", branches(s, id).size());
		return o;
	}

	static List<JsonObject> branches(StandInServer s, long segment) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			if (id(e.getAsJsonObject(), "segment_id") == segment) {
				out.add(e.getAsJsonObject());
			}
		}
		return out;
	}

	/** 品牌所属的一级分类，取其第一家门店的分类 */
	static JsonObject category(StandInServer s, long segment) {
		long cat = id(branches(s, segment).get(0), "category_id");
		for (JsonElement e : s.db.getAsJsonArray("categories")) {
			JsonObject c = e.getAsJsonObject();
			if (s.categoryTree(id(c, "id")).contains(cat)) {
				JsonObject o = StandInServer.obj("id", c.get("id"));
				o.add("label", c.get("label"));
				return o;
			}
		}
		return StandInServer.obj("label", "");
	}

	static JsonObject card(StandInServer s, JsonObject held) {
		JsonObject service = service(s, "valuecard_services", id(held, "service_id"));
		JsonObject o = held.deepCopy();
		o.remove("service_id");
		o.add("recharge", service.get("recharge"));
		o.add("gift", service.get("gift"));
		o.add("segment", segment(s, id(service, "segment_id")));
		o.add("category", category(s, id(service, "segment_id")));
		o.add("service", service);
		return o;
	}

	/** 充值页：用户已有该服务的卡时为这张卡，否则为一张待开的空卡（id、卡号为空） */
	static JsonObject buyDetail(StandInServer s, StandInServer.Req r) {
		JsonObject service = service(s, "valuecard_services", r.num("service_id"));
		JsonObject mine = StandInServer.find(held(s, r.user, "valuecards"), "service_id", id(service, "id"));
		if (mine != null) {
			return card(s, mine);
		}
		JsonObject blank = StandInServer.obj("id", "");
		blank.addProperty("service_id", id(service, "id"));
		blank.addProperty("card_code", "");
		blank.addProperty("count", 0);
		return card(s, blank);
	}

	/** 现金券（用户持有的，或在售的券本身）：面值、价格、有效期、品牌、服务说明 */
	static JsonObject coupon(StandInServer s, JsonObject held) {
		JsonObject offer = held.has("service_id") ? offer(s, id(held, "service_id")) : held;
		JsonObject o = StandInServer.obj("id", held.get("id"));
		o.add("count", held.get("count"));
		for (String k : new String[] { "end_time", "price", "value" }) {
			o.add(k, offer.get(k));
		}
		o.add("segment", segment(s, id(offer, "segment_id")));
		o.add("service", offer);
		return o;
	}

	/** 品牌的门店，分页 */
	static JsonObject shops(StandInServer s, StandInServer.Req r, long segment) {
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonObject shop : branches(s, segment)) {
			all.add(StandInServer.shopItem(shop, shop));
		}
		return StandInServer.page(all, r, "shops");
	}

	/** 商家的代金券页：这张券、商家信息与服务、评论（商家模块记在 db "reviews"），以及同品牌的其他代金券 */
	static JsonObject cashDetail(StandInServer s, StandInServer.Req r) {
		JsonObject offer = offer(s, r.num("product_id"));
		long segment = id(offer, "segment_id");
		JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", r.num("shop_id", 0));
		if (shop == null || id(shop, "segment_id") != segment) {
			shop = branches(s, segment).get(0);
		}
		JsonObject o = product(s, offer);
		JsonArray others = new JsonArray();
		for (JsonElement e : s.db.getAsJsonArray("cashcoupon_offers")) {
			if (id(e.getAsJsonObject(), "segment_id") == segment && e != offer) {
				others.add(product(s, e.getAsJsonObject()));
			}
		}
		o.add("products", others);
		o.add("services", shop.get("services"));
		JsonArray reviews = new JsonArray();
		for (JsonElement e : s.db.has("reviews") ? s.db.getAsJsonArray("reviews") : new JsonArray()) {
			if (id(e.getAsJsonObject(), "shop_id") == id(shop, "id")) {
				reviews.add(e);
			}
		}
		o.add("reviews", reviews);
		JsonObject detail = shop.deepCopy();
		detail.remove("services");
		detail.addProperty("review_num", reviews.size());
		for (String k : new String[] { "special", "special_offer", "small_image", "big_image" }) {
			if (!detail.has(k)) {
				detail.addProperty(k, "");
			}
		}
		detail.addProperty("others", branches(s, segment).size());
		JsonObject support = shop.getAsJsonObject("support_service");
		detail.addProperty("is_handle_huicoin", support.has("is_handle_huicoin") && support.get("is_handle_huicoin").getAsBoolean());
		o.add("shop", detail);
		return o;
	}

	static JsonObject product(StandInServer s, JsonObject offer) {
		JsonObject o = StandInServer.obj("id", offer.get("id"));
		for (String k : new String[] { "count", "price", "value" }) {
			o.add(k, offer.get(k));
		}
		o.addProperty("shops", branches(s, id(offer, "segment_id")).size());
		o.add("service", offer);
		return o;
	}
}
