// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server stand-in's handlers for the fans feed, follows, favourites lists, orders and meals lists (see StandInServer).
 * The merchants' posts, the base fan counts of the merchants (segments), each user's meals and saved goods come from
 * fans.json; likes and reviews change the posts in memory. Per user: "fan_follows" (followed segment ids),
 * "favourite_shops" / "favourite_goods" (ids, newest last; the shop page adds shops), "orders" (made by the pay flow).
 */
final class FunRoutes {

	private FunRoutes() {
	}

	static void register(StandInServer s) {
		final JsonObject seed;
		try {
			seed = StandInServer.loadSeed("fans.json");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		s.route("fan/list", false, r -> {
			JsonObject o = feed(s, seed, r, 0);
			JsonObject info = StandInServer.obj("post_num", seed.getAsJsonArray("fans").size());
			info.addProperty("fan_num", r.user == null ? 0 : list(r.user, "fan_follows").size());
			if (r.user != null && r.user.has("avator") && !r.user.get("avator").getAsString().isEmpty()) {
				info.addProperty("avator", StandInServer.abs(r, r.user.get("avator").getAsString()));
			}
			o.add("info", info);
			return o;
		});
		s.route("fan/shop", false, r -> {
			long segment = segment(s, r);
			JsonObject o = feed(s, seed, r, segment);
			JsonObject info = StandInServer.obj("post_num", posts(s, seed, segment).size());
			info.addProperty("fan_num", followers(s, seed, segment));
			info.addProperty("is_attention", r.user != null && indexOf(list(r.user, "fan_follows"), segment) >= 0);
			o.add("info", info);
			return o;
		});
		s.route("fan/num", false, r -> StandInServer.obj("fan_num", newer(posts(s, seed, segment(s, r)), r.str("last_time", ""))));
		s.route("fan/my_num", true, r -> StandInServer.obj("fan_num", newer(posts(s, seed, 0), r.str("last_time", ""))));
		s.route("fan/attention", true, r -> {
			JsonArray follows = list(r.user, "fan_follows");
			long segment = segment(s, r);
			if (indexOf(follows, segment) >= 0) {
				throw new StandInServer.Err("20200", "您已关注该商家");
			}
			follows.add(segment);
			return new JsonObject();
		});
		s.route("fan/cancel_attention", true, r -> {
			JsonArray follows = list(r.user, "fan_follows");
			int i = indexOf(follows, segment(s, r));
			if (i < 0) {
				throw new StandInServer.Err("20199", "您未关注该商家");
			}
			follows.remove(i);
			return new JsonObject();
		});
		s.route("fan/love", true, r -> {
			JsonObject post = post(seed, r.num("fan_id"));
			for (JsonElement e : post.getAsJsonArray("love_users")) {
				if (StandInServer.id(e.getAsJsonObject(), "user_id") == StandInServer.id(r.user, "id")) {
					throw new StandInServer.Err("20201", "您已赞");
				}
			}
			JsonObject lover = StandInServer.obj("show_name", r.user.get("nick_name"));
			lover.add("user_id", r.user.get("id"));
			post.getAsJsonArray("love_users").add(lover);
			return new JsonObject();
		});
		s.route("fan/review", true, r -> {
			JsonObject post = post(seed, r.num("fan_id"));
			String content = r.str("content");
			long replyTo = r.num("review_id", 0), next = 1;
			JsonObject review = StandInServer.obj("content", content), to = null;
			for (JsonElement p : seed.getAsJsonArray("fans")) {
				for (JsonElement e : p.getAsJsonObject().getAsJsonArray("reviews")) {
					next = Math.max(next, StandInServer.id(e.getAsJsonObject(), "id") + 1);
				}
			}
			if (replyTo > 0 && (to = StandInServer.find(post.getAsJsonArray("reviews"), "id", replyTo)) == null) {
				throw new StandInServer.Err("10003", "评论不存在");
			}
			review.addProperty("id", next);
			review.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			review.add("user", StandInServer.obj("show_name", r.user.get("nick_name")));
			if (to != null) {
				review.add("review_user", to.get("user").deepCopy());
			}
			post.getAsJsonArray("reviews").add(review);
			return new JsonObject();
		});
		s.route("store/shops", true, r -> {
			List<JsonObject> shops = new ArrayList<JsonObject>();
			for (JsonElement id : list(r.user, "favourite_shops")) {
				JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", id.getAsLong());
				if (shop != null) {
					JsonObject item = StandInServer.shopItem(shop, shop);
					item.add("service", item.has("serviceDiscount") ? discount(shop) : new JsonObject());
					shops.add(0, item);
				}
			}
			return StandInServer.page(shops, r, "shops");
		});
		s.route("store/goods", true, r -> {
			if (!r.user.has("favourite_goods") && seed.getAsJsonObject("favourite_goods").has(r.user.get("id").getAsString())) {
				r.user.add("favourite_goods", seed.getAsJsonObject("favourite_goods").get(r.user.get("id").getAsString()).deepCopy());
			}
			List<JsonObject> goods = new ArrayList<JsonObject>();
			for (JsonElement id : list(r.user, "favourite_goods")) {
				JsonObject product = StandInServer.find(s.db.getAsJsonArray("products"), "id", id.getAsLong());
				if (product != null) {
					JsonObject item = product.deepCopy();
					item.addProperty("valid", true);
					goods.add(0, item);
				}
			}
			return StandInServer.page(goods, r, "hproducts");
		});
		s.route("store/cancel_shops", true, r -> cancel(list(r.user, "favourite_shops"), r));
		s.route("store/cancel_goods", true, r -> cancel(list(r.user, "favourite_goods"), r));
		s.route("user/orders", true, r -> {
			long type = r.num("type", 0);
			List<JsonObject> orders = new ArrayList<JsonObject>();
			for (JsonElement e : list(r.user, "orders")) {
				if (type == 0 || StandInServer.id(e.getAsJsonObject(), "type") == type) {
					orders.add(0, e.getAsJsonObject());
				}
			}
			return StandInServer.page(orders, r, "orders");
		});
		s.route("user/meals", true, r -> {
			JsonObject meals = seed.getAsJsonObject("meals");
			List<JsonObject> list = new ArrayList<JsonObject>();
			String user = r.user.get("id").getAsString();
			for (JsonElement e : meals.has(user) ? meals.getAsJsonArray(user) : new JsonArray()) {
				list.add(e.getAsJsonObject());
			}
			list.sort(Comparator.comparing((JsonObject m) -> m.get("createTime").getAsString()).reversed());
			return StandInServer.page(list, r, "mealList");
		});
	}

	/** 用户身上的一个数组，没有时建一个空的 */
	static JsonArray list(JsonObject user, String key) {
		if (!user.has(key)) {
			user.add(key, new JsonArray());
		}
		return user.getAsJsonArray(key);
	}

	/** 商家（segment）：由 shop_id 查出，查不到时用 segment_id */
	static long segment(StandInServer s, StandInServer.Req r) {
		JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", r.num("shop_id", 0));
		long segment = shop != null ? StandInServer.id(shop, "segment_id") : r.num("segment_id", 0);
		if (segment <= 0) {
			throw new StandInServer.Err("10003", "商家不存在");
		}
		return segment;
	}

	static int indexOf(JsonArray ids, long id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i).getAsLong() == id) {
				return i;
			}
		}
		return -1;
	}

	static JsonObject shop(StandInServer s, JsonObject post) {
		return StandInServer.find(s.db.getAsJsonArray("shops"), "id", StandInServer.id(post, "shop_id"));
	}

	/** 商家（segment，其各分店）的动态，segment 为 0 时是全部；新的在前 */
	static List<JsonObject> posts(StandInServer s, JsonObject seed, long segment) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : seed.getAsJsonArray("fans")) {
			if (segment == 0 || StandInServer.id(shop(s, e.getAsJsonObject()), "segment_id") == segment) {
				list.add(e.getAsJsonObject());
			}
		}
		list.sort(Comparator.comparing((JsonObject p) -> p.get("create_time").getAsString()).reversed());
		return list;
	}

	static JsonObject post(JsonObject seed, long id) {
		JsonObject post = StandInServer.find(seed.getAsJsonArray("fans"), "id", id);
		if (post == null) {
			throw new StandInServer.Err("10003", "动态不存在");
		}
		return post;
	}

	/** 一页动态：商家名取自商家，赞数、评论数由名单算出，is_loved 看当前用户在不在赞的名单里 */
	static JsonObject feed(StandInServer s, JsonObject seed, StandInServer.Req r, long segment) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject p : posts(s, seed, segment)) {
			JsonObject o = p.deepCopy();
			o.add("segment_id", shop(s, p).get("segment_id"));
			o.add("segment_name", shop(s, p).get("name"));
			o.addProperty("love_num", p.getAsJsonArray("love_users").size());
			o.addProperty("review_num", p.getAsJsonArray("reviews").size());
			boolean loved = false;
			for (JsonElement e : p.getAsJsonArray("love_users")) {
				loved |= r.user != null && StandInServer.id(e.getAsJsonObject(), "user_id") == StandInServer.id(r.user, "id");
			}
			o.addProperty("is_loved", loved);
			for (JsonElement e : o.getAsJsonArray("pictures")) {
				for (String key : new String[] { "small_image", "big_image" }) {
					e.getAsJsonObject().addProperty(key, StandInServer.abs(r, e.getAsJsonObject().get(key).getAsString()));
				}
			}
			if (o.has("content_logo")) {
				o.addProperty("content_logo", StandInServer.abs(r, o.get("content_logo").getAsString()));
			}
			out.add(o);
		}
		return StandInServer.page(out, r, "fans");
	}

	/** last_time（yyyyMMddHHmmss，空为从未看过）之后发的动态数 */
	static int newer(List<JsonObject> posts, String lastTime) {
		int n = 0;
		for (JsonObject p : posts) {
			n += p.get("create_time").getAsString().replaceAll("\\D", "").compareTo(lastTime) > 0 ? 1 : 0;
		}
		return n;
	}

	/** 商家的粉丝数：原有的加上关注了它的用户 */
	static long followers(StandInServer s, JsonObject seed, long segment) {
		JsonObject base = seed.getAsJsonObject("fan_base");
		long n = base.has(String.valueOf(segment)) ? base.get(String.valueOf(segment)).getAsLong() : 0;
		for (JsonElement u : s.db.getAsJsonArray("users")) {
			n += u.getAsJsonObject().has("fan_follows") && indexOf(u.getAsJsonObject().getAsJsonArray("fan_follows"), segment) >= 0 ? 1 : 0;
		}
		return n;
	}

	/** 商家当前有效的折扣服务 */
	static JsonObject discount(JsonObject shop) {
		for (JsonElement e : shop.getAsJsonArray("services")) {
			if (e.getAsJsonObject().get("service_type").getAsInt() == 1 && !StandInServer.expired(e.getAsJsonObject())) {
				return e.getAsJsonObject().deepCopy();
			}
		}
		return new JsonObject();
	}

	/** ids：逗号分隔；一个也不在收藏里时拒绝 */
	static JsonObject cancel(JsonArray saved, StandInServer.Req r) {
		List<Long> ids = new ArrayList<Long>();
		for (String id : r.str("ids").split(",")) {
			try {
				ids.add(Long.parseLong(id.trim()));
			} catch (NumberFormatException e) {
				throw new StandInServer.Err("10002", "参数错误 ids");
			}
		}
		boolean removed = false;
		for (long id : ids) {
			int i = indexOf(saved, id);
			if (i >= 0) {
				saved.remove(i);
				removed = true;
			}
		}
		if (!removed) {
			throw new StandInServer.Err("10003", "收藏不存在");
		}
		return new JsonObject();
	}
}
