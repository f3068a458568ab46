// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server stand-in's handlers for city-card services, partner apps, card balance look-ups (see StandInServer).
 * Data in services.json: download links by soft_type, the partner apps, the shops that take each prepaid card
 * (by service_type; other card types are ShopRoutes' list), and the prepaid cards of each balance endpoint. Also the share text of an in-app web page.
 */
final class ServiceRoutes {

	private ServiceRoutes() {
	}

	static void register(final StandInServer s) {
		final JsonObject data;
		try {
			data = StandInServer.loadSeed("services.json");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		s.route("app/version", false, r -> version(data, r));
		s.route("app/list", false, r -> apps(data, r));
		// 预付卡的受理商户在本文件的数据里；其他类型（会员卡等）由 ShopRoutes 按商家的服务列出
		final JsonObject takers = data.getAsJsonObject("card_shops");
		s.route("shop/card_shops", false,
				r -> takers.has(r.str("service_type", "")) ? cardShops(s, takers, r) : ShopRoutes.cardShops(s, r));
		s.route("product/share_info", false, r -> shareInfo(s, r));
		final JsonObject cards = data.getAsJsonObject("prepaid_cards");
		for (String endpoint : cards.keySet()) {
			s.route("prepaid/" + endpoint, false, r -> balance(cards.getAsJsonArray(endpoint), r));
		}
	}

	/** 某个应用（soft_type）的下载地址 */
	static JsonElement version(JsonObject data, StandInServer.Req r) {
		JsonObject v = StandInServer.find(data.getAsJsonArray("versions"), "soft_type", r.num("soft_type"));
		if (v == null) {
			throw new StandInServer.Err("10003", "暂无该应用");
		}
		return StandInServer.obj("url", StandInServer.abs(r, v.get("url").getAsString()));
	}

	static JsonElement apps(JsonObject data, StandInServer.Req r) {
		JsonArray a = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("apps")) {
			JsonObject app = e.getAsJsonObject().deepCopy();
			app.addProperty("url", StandInServer.abs(r, app.get("url").getAsString()));
			a.add(app);
		}
		return StandInServer.obj("softwares", a);
	}

	/**
	 * 受理某种预付卡（service_type）的商家：card_shops 名单里的，按城市、商圈（0 为全部）、分类（含下级，
	 * 0 及以下为全部）、关键字过滤，分页。service 为商家当前的打折服务。
	 */
	static JsonElement cardShops(StandInServer s, JsonObject takers, StandInServer.Req r) {
		JsonObject city = s.city(r.num("city_id"));
		long district = r.num("district_id", 0), category = r.num("category_id", 0);
		Set<Long> cats = category > 0 ? s.categoryTree(category) : null;
		JsonArray ids = takers.getAsJsonArray(r.str("service_type"));
		String q = r.str("q", "");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			JsonObject shop = e.getAsJsonObject();
			if (StandInServer.id(shop, "city_id") != StandInServer.id(city, "id")
					|| district > 0 && StandInServer.id(shop, "district_id") != district
					|| cats != null && !cats.contains(StandInServer.id(shop, "category_id"))
					|| !(shop.get("name").getAsString().contains(q) || shop.get("address").getAsString().contains(q))
					|| !takes(ids, StandInServer.id(shop, "id"))) {
				continue;
			}
			JsonObject item = StandInServer.shopItem(shop, city);
			JsonObject discount = current(shop, 1);
			if (discount != null) {
				item.add("service", discount);
			}
			list.add(item);
		}
		return StandInServer.page(list, r, "shops");
	}

	static boolean takes(JsonArray shopIds, long id) {
		for (JsonElement e : shopIds) {
			if (e.getAsLong() == id) {
				return true;
			}
		}
		return false;
	}

	/** 商家当前有效的某类服务，没有时为 null */
	static JsonObject current(JsonObject shop, long type) {
		for (JsonElement e : shop.getAsJsonArray("services")) {
			JsonObject m = e.getAsJsonObject();
			if (m.get("service_type").getAsLong() == type && !StandInServer.expired(m)) {
				return m;
			}
		}
		return null;
	}

	/** 网页分享：type 1 为商家页，2 为商品页，链接指向本服务器上的该页 */
	static JsonElement shareInfo(StandInServer s, StandInServer.Req r) {
		long id = r.num("id"), type = r.num("type");
		JsonObject o = StandInServer.find(s.db.getAsJsonArray(type == 1 ? "shops" : "products"), "id", id);
		if (o == null || type != 1 && type != 2) {
			throw new StandInServer.Err("10003", "暂无分享信息");
		}
		JsonObject info = StandInServer.obj("name", o.get(type == 1 ? "name" : "title"));
		String logo = type == 1 ? "small_image" : "logo";
		info.addProperty("logo", o.has(logo) ? o.get(logo).getAsString() : "");
		info.addProperty("url", StandInServer.abs(r, type == 1 ? "/hshop/list.mtl?merchant_id=" + id : "/wap/sp/hshop/detail.mtl?product_id=" + id));
		return info;
	}

	/** 预付卡余额：卡号与密码都对才返回余额（分）和有效期 */
	static JsonElement balance(JsonArray cards, StandInServer.Req r) {
		String number = r.str("card_number"), password = r.str("password");
		for (JsonElement e : cards) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("card_number").getAsString().equals(number) && c.get("password").getAsString().equals(password)) {
				JsonObject o = StandInServer.obj("balance", c.get("balance"));
				o.add("expire_dt", c.get("expire_dt"));
				return o;
			}
		}
		throw new StandInServer.Err("30101", "卡号或密码错误");
	}
}
