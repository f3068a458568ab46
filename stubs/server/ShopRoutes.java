// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The server stand-in's handlers for shops: lists, search, a shop's page, comments, likes, favourites, corrections (see
 * StandInServer). Reviews, programmes and red-packet activities of the seed's shops come from shops.json; likes are
 * kept per user (or per device when not logged in) in db "shop_lovers", corrections in db "corrections", and a user's
 * favourite shops on the user under "favourite_shops" (shop ids, newest last).
 */
final class ShopRoutes {

	private ShopRoutes() {
	}

	static void register(final StandInServer s) {
		JsonObject seed;
		try {
			seed = StandInServer.loadSeed("shops.json");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("shop_fields").entrySet()) {
			JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", Long.parseLong(e.getKey()));
			for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet()) {
				shop.add(f.getKey(), f.getValue());
			}
		}
		for (String key : new String[] { "reviews", "programmes", "promotion_activities" }) {
			s.db.add(key, seed.get(key));
		}
		s.db.add("shop_lovers", new JsonObject());
		s.db.add("corrections", new JsonArray());

		// 替换 StandInServer 的分类表：客户端要的形状是首项“全部分类”(id 0)、每个有下级的分类首个下级为“全部”(id 0)、末级不带 child_categories
		s.route("category/list", false, r -> StandInServer.obj("categories", categories(s.db.getAsJsonArray("categories"), "全部分类")));
		// 列表里每家都带上当前有效的一项服务（地图的说明、特惠列表都读 service）
		s.route("shop/list", false, r -> withService(s, s.shopList(r).getAsJsonObject()));
		s.route("shop/card_shops", false, r -> cardShops(s, r));
		s.route("shop/child_shops", false, r -> childShops(s, r));
		s.route("shop/detail", false, r -> detail(s, r));
		s.route("shop/card_detail", false, r -> detail(s, r));
		s.route("shop/reviews", false, r -> reviews(s, r));
		s.route("shop/add_comment", true, r -> addComment(s, r));
		s.route("shop/store_info", true, r -> storeInfo(s, r));
		s.route("shop/love", false, r -> love(s, r));
		s.route("store/add_shop", true, r -> addStore(s, r));
		s.route("shop/correct", false, r -> correct(s, r));
		s.route("product/list", false, r -> products(s, r));
	}

	static JsonArray categories(JsonArray cats, String all) {
		JsonArray out = new JsonArray();
		JsonObject first = StandInServer.obj("id", 0);
		first.addProperty("label", all);
		out.add(first);
		for (JsonElement e : cats) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			JsonArray kids = (JsonArray) c.remove("child_categories");
			if (kids != null && kids.size() > 0) {
				c.add("child_categories", categories(kids, "全部"));
			}
			out.add(c);
		}
		return out;
	}

	static JsonObject shop(StandInServer s, long id) {
		JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", id);
		if (shop == null) {
			throw new StandInServer.Err("10004", "商家不存在");
		}
		return shop;
	}

	/** 当前有效（未过期）的服务 */
	static JsonArray current(JsonObject shop) {
		JsonArray a = new JsonArray();
		for (JsonElement e : shop.getAsJsonArray("services")) {
			if (!StandInServer.expired(e.getAsJsonObject())) {
				a.add(e);
			}
		}
		return a;
	}

	static JsonObject withService(StandInServer s, JsonObject page) {
		for (JsonElement e : page.getAsJsonArray("shops")) {
			JsonArray services = current(shop(s, StandInServer.id(e.getAsJsonObject(), "id")));
			e.getAsJsonObject().add("service", services.size() > 0 ? services.get(0) : new JsonObject());
		}
		return page;
	}

	/** 有某类服务的商家（service_type 0 为任一服务）：城市、商圈、分类（含下级）、关键字筛选，service 为那项服务 */
	static JsonElement cardShops(StandInServer s, StandInServer.Req r) {
		JsonObject city = s.city(r.num("city_id"));
		long type = r.num("service_type", 0), district = r.num("district_id", 0), category = r.num("category_id", -1);
		Set<Long> cats = category > 0 ? s.categoryTree(category) : null;
		String q = r.str("q", "");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			JsonObject shop = e.getAsJsonObject();
			if (StandInServer.id(shop, "city_id") != StandInServer.id(city, "id")
					|| district > 0 && StandInServer.id(shop, "district_id") != district
					|| cats != null && !cats.contains(StandInServer.id(shop, "category_id"))
					|| !shop.get("name").getAsString().contains(q)) {
				continue;
			}
			for (JsonElement m : current(shop)) {
				if (type <= 0 || StandInServer.id(m.getAsJsonObject(), "service_type") == type) {
					JsonObject item = StandInServer.shopItem(shop, city);
					item.add("service", m);
					list.add(item);
					break;
				}
			}
		}
		return StandInServer.page(list, r, "shops");
	}

	/** 同一 segment 的各家分店，距离从其城市中心算起 */
	static JsonElement childShops(StandInServer s, StandInServer.Req r) {
		long segment = r.num("segment_id");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			JsonObject shop = e.getAsJsonObject();
			if (StandInServer.id(shop, "segment_id") == segment) {
				list.add(StandInServer.shopItem(shop, s.city(StandInServer.id(shop, "city_id"))));
			}
		}
		return withService(s, StandInServer.page(list, r, "shops"));
	}

	static List<JsonObject> reviewsOf(StandInServer s, long shopId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("reviews")) {
			if (StandInServer.id(e.getAsJsonObject(), "shop_id") == shopId) {
				list.add(0, e.getAsJsonObject());
			}
		}
		return list;
	}

	static JsonObject byShop(StandInServer s, String key, long shopId) {
		return StandInServer.find(s.db.getAsJsonArray(key), "shop_id", shopId);
	}

	/** 商家详情：当前服务、最新两条评论与评论数、分店数、热销商品、微店栏目与推广、红包活动 */
	static JsonElement detail(StandInServer s, StandInServer.Req r) {
		JsonObject shop = shop(s, r.num("shop_id"));
		JsonObject d = shop.deepCopy();
		for (String image : new String[] { "small_image", "big_image" }) {
			if (!d.has(image)) {
				d.addProperty(image, "");
			}
		}
		d.add("services", current(shop));
		List<JsonObject> reviews = reviewsOf(s, StandInServer.id(shop, "id"));
		JsonArray latest = new JsonArray();
		for (int i = 0; i < Math.min(2, reviews.size()); i++) {
			latest.add(reviews.get(i));
		}
		d.add("reviews", latest);
		d.addProperty("review_num", reviews.size());
		int others = 0;
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			others += StandInServer.id(e.getAsJsonObject(), "segment_id") == StandInServer.id(shop, "segment_id") ? 1 : 0;
		}
		d.addProperty("others", others);
		d.add("is_handle_huicoin", shop.getAsJsonObject("support_service").get("is_handle_huicoin"));
		d.addProperty("distance", StandInServer.distance(s.city(StandInServer.id(shop, "city_id")), shop));
		JsonArray products = new JsonArray();
		for (JsonElement e : s.db.getAsJsonArray("products")) {
			JsonObject p = e.getAsJsonObject();
			if (StandInServer.id(p, "shop_id") == StandInServer.id(shop, "id")) {
				JsonObject item = StandInServer.obj("id", p.get("id"));
				item.add("price", p.get("price"));
				item.add("service", StandInServer.obj("title", p.get("title")));
				products.add(item);
			}
		}
		d.add("products", products);
		JsonObject programme = byShop(s, "programmes", StandInServer.id(shop, "id"));
		if (programme != null) {
			JsonObject p = programme.deepCopy();
			for (JsonElement e : p.getAsJsonArray("programas")) {
				JsonArray goods = new JsonArray();
				for (JsonElement id : e.getAsJsonObject().getAsJsonArray("products")) {
					goods.add(StandInServer.find(s.db.getAsJsonArray("products"), "id", id.getAsLong()));
				}
				e.getAsJsonObject().add("products", goods);
				e.getAsJsonObject().addProperty("count", goods.size());
			}
			d.add("sellerix_shop", p);
		}
		d.add("promotion_activity", byShop(s, "promotion_activities", StandInServer.id(shop, "id")));
		return d;
	}

	static JsonElement reviews(StandInServer s, StandInServer.Req r) {
		List<JsonObject> list = reviewsOf(s, StandInServer.id(shop(s, r.num("shop_id")), "id"));
		JsonObject o = StandInServer.page(list, r, "reviews");
		o.addProperty("total_number", list.size());
		return o;
	}

	/** 发表评论：1 到 5 分，内容不空且最多 140 字 */
	static JsonElement addComment(StandInServer s, StandInServer.Req r) {
		JsonObject shop = shop(s, r.num("shop_id"));
		long score = r.num("score");
		String content = r.str("content").trim();
		if (score < 1 || score > 5) {
			throw new StandInServer.Err("20401", "评分须为1到5分");
		}
		if (content.length() > 140) {
			throw new StandInServer.Err("20402", "评论最多140字");
		}
		JsonArray all = s.db.getAsJsonArray("reviews");
		long id = 0;
		for (JsonElement e : all) {
			id = Math.max(id, StandInServer.id(e.getAsJsonObject(), "id"));
		}
		JsonObject review = StandInServer.obj("id", id + 1);
		review.add("shop_id", shop.get("id"));
		review.add("user_id", r.user.get("id"));
		review.addProperty("score", score);
		review.addProperty("review_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		review.addProperty("content", content);
		JsonObject user = StandInServer.obj("nick_name", r.user.get("nick_name"));
		user.add("avator", r.user.get("avator"));
		review.add("user", user);
		review.add("pictures", new JsonArray());
		all.add(review);
		return StandInServer.obj("review", review);
	}

	static JsonArray favourites(JsonObject user) {
		if (!user.has("favourite_shops")) {
			user.add("favourite_shops", new JsonArray());
		}
		return user.getAsJsonArray("favourite_shops");
	}

	static JsonElement storeInfo(StandInServer s, StandInServer.Req r) {
		JsonObject shop = shop(s, r.num("shop_id"));
		boolean reviewed = false;
		for (JsonObject review : reviewsOf(s, StandInServer.id(shop, "id"))) {
			reviewed |= StandInServer.id(review, "user_id") == StandInServer.id(r.user, "id");
		}
		JsonObject o = StandInServer.obj("is_favorited", favourites(r.user).contains(shop.get("id")));
		o.addProperty("is_reviewed", reviewed);
		return o;
	}

	/** 赞：每个用户（未登录时每台设备）对一家只能赞一次 */
	static JsonElement love(StandInServer s, StandInServer.Req r) {
		JsonObject shop = shop(s, r.num("shop_id"));
		String who = r.user != null ? "user " + StandInServer.id(r.user, "id") : "device " + r.str("client_info");
		JsonObject lovers = s.db.getAsJsonObject("shop_lovers");
		String key = shop.get("id").getAsString();
		if (!lovers.has(key)) {
			lovers.add(key, new JsonArray());
		}
		if (lovers.getAsJsonArray(key).contains(new JsonPrimitive(who))) {
			throw new StandInServer.Err("20403", "您已赞过该商家");
		}
		lovers.getAsJsonArray(key).add(who);
		shop.addProperty("love_num", shop.get("love_num").getAsLong() + 1);
		return StandInServer.obj("love_num", shop.get("love_num"));
	}

	static JsonElement addStore(StandInServer s, StandInServer.Req r) {
		JsonObject shop = shop(s, r.num("shop_id"));
		JsonArray favourites = favourites(r.user);
		if (favourites.contains(shop.get("id"))) {
			throw new StandInServer.Err("20404", "已收藏过该商家");
		}
		favourites.add(shop.get("id"));
		return StandInServer.obj("result", true);
	}

	/** 报错：1 地址|电话（至少一项，电话为 11 或 12 位数字或横线），7 商家已关闭，10 商家重复 */
	static JsonElement correct(StandInServer s, StandInServer.Req r) {
		JsonObject shop = shop(s, r.num("shop_id"));
		long type = r.num("type");
		String content = r.str("content", "");
		if (type == 1) {
			String[] parts = content.split("\\|", -1);
			String phone = parts.length > 1 ? parts[1].trim() : "";
			if (parts[0].trim().isEmpty() && phone.isEmpty()) {
				throw new StandInServer.Err("10001", "请输入报错内容");
			}
			if (!phone.isEmpty() && !phone.matches("[0-9-]{11,12}")) {
				throw new StandInServer.Err("20405", "电话号码格式不正确");
			}
		} else if (type != 7 && type != 10) {
			throw new StandInServer.Err("10002", "参数错误 type");
		}
		JsonObject c = StandInServer.obj("shop_id", shop.get("id"));
		c.addProperty("type", type);
		c.addProperty("content", content);
		c.add("user_id", r.user == null ? null : r.user.get("id"));
		s.db.getAsJsonArray("corrections").add(c);
		return StandInServer.obj("result", true);
	}

	/** 商品搜索：本城市里名称或商家名含关键字的商品，距离从城市中心到其商家 */
	static JsonElement products(StandInServer s, StandInServer.Req r) {
		JsonObject city = s.city(r.num("city_id"));
		String q = r.str("q", "");
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : s.db.getAsJsonArray("products")) {
			JsonObject p = e.getAsJsonObject();
			if (StandInServer.id(p, "city_id") == StandInServer.id(city, "id") && (p.get("title").getAsString().contains(q)
					|| p.getAsJsonObject("merchant").get("name").getAsString().contains(q))) {
				JsonObject item = p.deepCopy();
				item.addProperty("distance", StandInServer.distance(city, shop(s, StandInServer.id(p, "shop_id"))));
				list.add(item);
			}
		}
		return StandInServer.page(list, r, "products");
	}
}
