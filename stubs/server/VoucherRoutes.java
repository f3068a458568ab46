// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server stand-in's handlers for vouchers: mine, the market, claim codes, giving (see StandInServer).
 * Data in vouchers.json: the use rules of the shops' voucher services (type 7) by service id, the vouchers each
 * seed user starts with (by user id), the market's own listings and the claim codes shops hand out.
 * A user's vouchers (key "vouchers"): id, service_id (the shop's voucher service, which gives the segment, the
 * category and the branches), value (face value of one sheet, fen), count (sheets), end_time; one on sale also has
 * price (HuiCoin) and is neither listed nor usable until withdrawn. In the market, and in a segment's list of the
 * older grouped screens, count is the face value in all (fen); in the market value is the price in HuiCoin.
 */
final class VoucherRoutes {

	private final StandInServer s;
	private final JsonObject data;
	private long nextId = 9001;

	private VoucherRoutes(StandInServer s, JsonObject data) {
		this.s = s;
		this.data = data;
	}

	static void register(StandInServer s) {
		VoucherRoutes v;
		try {
			v = new VoucherRoutes(s, StandInServer.loadSeed("vouchers.json"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		JsonObject owned = v.data.getAsJsonObject("owned");
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (owned.has(u.get("id").getAsString())) {
				u.add("vouchers", owned.get(u.get("id").getAsString()).deepCopy());
			}
		}
		s.route("voucher/list", true, v::list);
		s.route("voucher/detail", true, r -> v.item(v.own(r, r.num("id"))));
		s.route("voucher/shop_vouchers", true, v::shopVouchers);
		s.route("voucher/shops", false, v::branches);
		s.route("voucher/receive", true, v::receive);
		s.route("voucher/share", true, v::share);
		s.route("voucher/sell", true, v::sell);
		s.route("voucher/cancel_sell", true, v::cancelSell);
		s.route("voucher/market", false, v::market);
		s.route("voucher/info", false, r -> v.marketItem(v.listing(r.num("merchent_id")).v));
		s.route("voucher/buy", true, v::buy);
	}

	static JsonArray vouchers(JsonObject user) {
		if (!user.has("vouchers")) {
			user.add("vouchers", new JsonArray());
		}
		return user.getAsJsonArray("vouchers");
	}

	JsonObject own(StandInServer.Req r, long id) {
		JsonObject v = StandInServer.find(vouchers(r.user), "id", id);
		if (v == null) {
			throw new StandInServer.Err("30001", "代金券不存在");
		}
		return v;
	}

	JsonObject shopOf(long serviceId) {
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			if (StandInServer.find(e.getAsJsonObject().getAsJsonArray("services"), "id", serviceId) != null) {
				return e.getAsJsonObject();
			}
		}
		throw new StandInServer.Err("30002", "该服务不存在");
	}

	/** 回复里的一张券：带上品牌（总店名去掉分店名）、一级分类和券的服务（含使用规则） */
	JsonObject item(JsonObject v) {
		long serviceId = StandInServer.id(v, "service_id");
		JsonObject shop = shopOf(serviceId), main = shop;
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			JsonObject o = e.getAsJsonObject();
			if (StandInServer.id(o, "segment_id") == StandInServer.id(shop, "segment_id") && StandInServer.id(o, "parent_id") == 0) {
				main = o;
			}
		}
		JsonObject o = new JsonObject();
		for (String key : new String[] { "id", "value", "count", "end_time" }) {
			o.add(key, v.get(key));
		}
		o.addProperty("is_expired", StandInServer.expired(v));
		String name = main.get("name").getAsString();
		JsonObject segment = StandInServer.obj("id", shop.get("segment_id"));
		segment.addProperty("name", name.contains("(") ? name.substring(0, name.indexOf('(')) : name);
		segment.add("summary", main.get("summary"));
		o.add("segment", segment);
		for (JsonElement e : s.db.getAsJsonArray("categories")) {
			JsonObject c = e.getAsJsonObject();
			if (s.categoryTree(StandInServer.id(c, "id")).contains(StandInServer.id(shop, "category_id"))) {
				JsonObject category = StandInServer.obj("id", c.get("id"));
				category.add("label", c.get("label"));
				o.add("category", category);
			}
		}
		JsonObject service = StandInServer.find(shop.getAsJsonArray("services"), "id", serviceId).deepCopy();
		JsonObject rule = data.getAsJsonObject("use_rules").getAsJsonObject(String.valueOf(serviceId));
		for (String key : rule == null ? new ArrayList<String>() : rule.keySet()) {
			service.add(key, rule.get(key));
		}
		o.add("service", service);
		return o;
	}

	/** 市场上的一张：count 为总面值（分），value 为售价（汇币） */
	JsonObject marketItem(JsonObject v) {
		JsonObject o = item(v);
		o.addProperty("count", v.get("value").getAsLong() * v.get("count").getAsLong());
		o.add("value", v.get("price"));
		return o;
	}

	static JsonObject reply(List<JsonObject> items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		JsonObject o = StandInServer.obj("vouchers", a);
		o.addProperty("next_cursor", 0);
		return o;
	}

	/** 我的代金券：在售的不列出 */
	JsonElement list(StandInServer.Req r) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : vouchers(r.user)) {
			if (!e.getAsJsonObject().has("price")) {
				items.add(item(e.getAsJsonObject()));
			}
		}
		return reply(items);
	}

	/**
	 * shop_id 为门店 id 时：在该门店可用的券（未过期、未在售，count 为张数），供付款时选择；
	 * 否则为品牌 id：我在该品牌的全部未过期的券，在售的也在内，count 为总面值（分），供出售和下架。
	 */
	JsonElement shopVouchers(StandInServer.Req r) {
		long id = r.num("shop_id");
		JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", id);
		long segment = shop == null ? id : StandInServer.id(shop, "segment_id");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonElement e : vouchers(r.user)) {
			JsonObject v = e.getAsJsonObject();
			if (StandInServer.expired(v) || shop != null && v.has("price")
					|| StandInServer.id(shopOf(StandInServer.id(v, "service_id")), "segment_id") != segment) {
				continue;
			}
			JsonObject o = item(v);
			if (shop == null) {
				o.addProperty("count", v.get("value").getAsLong() * v.get("count").getAsLong());
			}
			items.add(o);
		}
		return reply(items);
	}

	/** 券可用的门店：发券门店所在品牌的各分店 */
	JsonElement branches(StandInServer.Req r) {
		long segment = StandInServer.id(shopOf(r.num("service_id")), "segment_id");
		List<JsonObject> shops = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			JsonObject o = e.getAsJsonObject();
			if (StandInServer.id(o, "segment_id") == segment) {
				shops.add(StandInServer.shopItem(o, s.city(StandInServer.id(o, "city_id"))));
			}
		}
		return StandInServer.page(shops, r, "shops");
	}

	JsonObject add(JsonObject user, JsonObject from, long count) {
		JsonObject v = StandInServer.obj("id", nextId++);
		for (String key : new String[] { "service_id", "value", "end_time" }) {
			v.add(key, from.get(key));
		}
		v.addProperty("count", count);
		vouchers(user).add(v);
		return v;
	}

	/** 领取码：商家发的码领到码上的券；好友赠送的码从赠送人那里转来一张。每个码只能领一次 */
	JsonElement receive(StandInServer.Req r) {
		String code = r.str("code");
		JsonObject c = null;
		for (JsonElement e : data.getAsJsonArray("codes")) {
			if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) {
				c = e.getAsJsonObject();
			}
		}
		if (c == null) {
			throw new StandInServer.Err("30101", "领取码不存在");
		}
		if (c.has("used")) {
			throw new StandInServer.Err("30102", "该领取码已被领取");
		}
		if (c.has("voucher_id")) {
			JsonObject from = StandInServer.find(s.db.getAsJsonArray("users"), "id", StandInServer.id(c, "from"));
			if (from == r.user) {
				throw new StandInServer.Err("30103", "不能领取自己赠送的代金券");
			}
			JsonArray mine = vouchers(from);
			JsonObject v = StandInServer.find(mine, "id", StandInServer.id(c, "voucher_id"));
			if (v == null || v.has("price") || StandInServer.expired(v)) {
				throw new StandInServer.Err("30104", "该代金券已被使用或转让");
			}
			add(r.user, v, 1);
			v.addProperty("count", v.get("count").getAsLong() - 1);
			if (v.get("count").getAsLong() == 0) {
				mine.remove(v);
			}
		} else {
			add(r.user, c, c.get("count").getAsLong());
		}
		c.addProperty("used", true);
		return StandInServer.obj("result", true);
	}

	/** 赠送：给一张券生成领取码，好友凭码领取时才转过去 */
	JsonElement share(StandInServer.Req r) {
		JsonObject v = own(r, r.num("id"));
		if (v.has("price") || StandInServer.expired(v)) {
			throw new StandInServer.Err("30105", "在售或已过期的代金券不能赠送");
		}
		String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
		JsonObject c = StandInServer.obj("code", code);
		c.add("voucher_id", v.get("id"));
		c.add("from", r.user.get("id"));
		data.getAsJsonArray("codes").add(c);
		JsonObject o = StandInServer.obj("id", nextId++);
		o.addProperty("unique_code", code);
		return o;
	}

	/** 出售：value 为出售的面值（元，须为整张），price 为售价（汇币）；只卖一部分时拆出一张新券挂到市场 */
	JsonElement sell(StandInServer.Req r) {
		JsonObject v = own(r, r.num("id"));
		if (v.has("price") || StandInServer.expired(v)) {
			throw new StandInServer.Err("30201", "在售或已过期的返券不能出售");
		}
		long amount = r.num("value") * 100, price = r.num("price"), face = v.get("value").getAsLong(),
				count = v.get("count").getAsLong();
		if (amount <= 0 || amount % face != 0) {
			throw new StandInServer.Err("30202", "出售金额须为返券面值的整数倍");
		}
		if (amount > face * count) {
			throw new StandInServer.Err("30203", "您的返券余额不足");
		}
		if (price <= 0) {
			throw new StandInServer.Err("30204", "出售价格不能为0");
		}
		JsonObject sale = v;
		if (amount < face * count) {
			v.addProperty("count", count - amount / face);
			sale = add(r.user, v, amount / face);
		}
		sale.addProperty("price", price);
		return StandInServer.obj("result", true);
	}

	JsonElement cancelSell(StandInServer.Req r) {
		JsonObject v = own(r, r.num("id"));
		if (!v.has("price")) {
			throw new StandInServer.Err("30205", "该返券未在出售中");
		}
		v.remove("price");
		return StandInServer.obj("result", true);
	}

	/** 市场上在售的一张、它所在的列表和卖家（市场自有的为 null） */
	static final class Listing {
		JsonObject v, seller;
		JsonArray in;
	}

	Listing listing(long id) {
		Listing l = new Listing();
		l.in = data.getAsJsonArray("market");
		l.v = StandInServer.find(l.in, "id", id);
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			JsonObject v = StandInServer.find(vouchers(e.getAsJsonObject()), "id", id);
			if (l.v == null && v != null && v.has("price")) {
				l.v = v;
				l.in = vouchers(e.getAsJsonObject());
				l.seller = e.getAsJsonObject();
			}
		}
		if (l.v == null) {
			throw new StandInServer.Err("30301", "该返券已售出或已下架");
		}
		return l;
	}

	/** 市场：未过期的在售券，按城市、商圈（0 为全部）、分类（含下级，0 为全部）、品牌名关键字过滤，分页 */
	JsonElement market(StandInServer.Req r) {
		long city = r.num("city_id", 0), district = r.num("district_id", 0), category = r.num("category_id", 0);
		Set<Long> cats = category > 0 ? s.categoryTree(category) : null;
		String q = r.str("q", "");
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("market")) {
			all.add(e.getAsJsonObject());
		}
		for (JsonElement u : s.db.getAsJsonArray("users")) {
			for (JsonElement e : vouchers(u.getAsJsonObject())) {
				if (e.getAsJsonObject().has("price")) {
					all.add(e.getAsJsonObject());
				}
			}
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (JsonObject v : all) {
			JsonObject shop = shopOf(StandInServer.id(v, "service_id")), o = marketItem(v);
			if (!StandInServer.expired(v) && (city <= 0 || StandInServer.id(shop, "city_id") == city)
					&& (district <= 0 || StandInServer.id(shop, "district_id") == district)
					&& (cats == null || cats.contains(StandInServer.id(shop, "category_id")))
					&& o.getAsJsonObject("segment").get("name").getAsString().contains(q)) {
				items.add(o);
			}
		}
		return StandInServer.page(items, r, "vouchers");
	}

	/** 用汇币买下市场上的一张：买家的汇币（分）减少售价，卖家的增加，券转到买家名下 */
	JsonElement buy(StandInServer.Req r) {
		Listing l = listing(r.num("merchent_id"));
		if (l.seller == r.user) {
			throw new StandInServer.Err("30302", "不能购买自己出售的返券");
		}
		long cost = l.v.get("price").getAsLong() * 100, coins = StandInServer.id(r.user, "huicoin");
		if (coins < cost) {
			throw new StandInServer.Err("30303", "汇币余额不足");
		}
		r.user.addProperty("huicoin", coins - cost);
		if (l.seller != null) {
			l.seller.addProperty("huicoin", StandInServer.id(l.seller, "huicoin") + cost);
		}
		l.in.remove(l.v);
		l.v.remove("price");
		vouchers(r.user).add(l.v);
		return StandInServer.obj("result", true);
	}
}
