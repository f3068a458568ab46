/*
 * Stand-in for the app's own server, which can't be had. A small loopback HTTP server (JDK
 * com.sun.net.httpserver, plain JVM, no Android classes) that answers the calls of
 * com.bratetra.sellerix.webService at /api/4/mobile/<module>/<action>.json, doing the work on the
 * seed data file seed.json beside this file (read from the class path, else from
 * stubs/server/seed.json under the working directory) and on in-memory state.
 * Replies are JSON with the beans' field names; error_code "0" means OK, anything else comes
 * with error_description; a call that needs a login and has no valid access_token gets "20003".
 * Lists page by page/size and report next_cursor (0 on the last page). Every picture the data files name under /img/
 * is served as the one placeholder picture img.png beside them.
 * Start it in-process with start(port) (0 = any free port) or on its own with main (port from
 * the first argument, default 8080); the app finds it through -Ddraratix.server=http://127.0.0.1:PORT.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	static final String PREFIX = "/api/4/mobile/";
	static final String BAD_TOKEN = "20003";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** A failure answered as error_code / error_description. */
	static class Err extends RuntimeException {
		final String code;

		Err(String code, String description) {
			super(description);
			this.code = code;
		}
	}

	/** One request: its parameters (query and form body), host, and the logged-in user if any. */
	static class Req {
		final Map<String, String> p = new HashMap<String, String>();
		String host;
		JsonObject user;

		String str(String name) {
			String v = p.get(name);
			if (v == null || v.trim().isEmpty()) {
				throw new Err("10001", "缺少参数 " + name);
			}
			return v;
		}

		String str(String name, String def) {
			return p.containsKey(name) ? p.get(name) : def;
		}

		long num(String name) {
			try {
				return Long.parseLong(str(name).trim());
			} catch (NumberFormatException e) {
				throw new Err("10002", "参数错误 " + name);
			}
		}

		long num(String name, long def) {
			return p.containsKey(name) ? num(name) : def;
		}

		boolean flag(String name) {
			return "true".equals(p.get(name));
		}
	}

	interface Handler {
		JsonElement handle(Req r);
	}

	final JsonObject db;
	final Map<String, JsonObject> tokens = new HashMap<String, JsonObject>();
	final Set<String> devices = new HashSet<String>();
	/** 上传的文件（如头像），以 /files/<名> 取回 */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** 数据文件里提到的图片（/img/ 下的路径），都以占位图 img.png 答复 */
	static final Set<String> pictures = new HashSet<String>();
	private final byte[] placeholder;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Set<String> loginRoutes = new HashSet<String>();
	private final HttpServer http;

	private StandInServer(int port) throws IOException {
		db = loadSeed();
		try (InputStream in = open("img.png")) {
			placeholder = read(in);
		}
		// 路由表：路径（不含前缀和 .json）、是否需要登录、处理
		route("user/update_token", true, this::updateToken);
		route("user/login", false, this::userLogin);
		route("user/info", true, this::userInfo);
		route("app/new_user", false, r -> obj("result", devices.add(r.str("client_info"))));
		route("app/init", false, this::initData);
		route("area/cities", false, this::cities);
		route("area/districts", false, this::districts);
		route("category/list", false, r -> obj("categories", db.get("categories")));
		route("activity/list", false, this::activities);
		route("shop/categories", false, r -> obj("categories", db.get("xiaobei_categories")));
		route("shop/water", false, this::water);
		route("shop/list", false, this::shopList);
		// 各项业务的处理各在一个文件里
		ShopRoutes.register(this);
		UserRoutes.register(this);
		PayRoutes.register(this);
		CardRoutes.register(this);
		VoucherRoutes.register(this);
		MemberCardRoutes.register(this);
		FunRoutes.register(this);
		ServiceRoutes.register(this);
		// HttpServer 默认只用一个线程处理请求，状态因此无需加锁
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PREFIX, this::serve);
		http.createContext("/files/", this::file);
		http.createContext("/img/", this::picture);
		http.start();
	}

	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Server stand-in on http://127.0.0.1:" + s.getPort() + PREFIX);
	}

	void route(String action, boolean login, Handler h) {
		routes.put(action, h);
		if (login) {
			loginRoutes.add(action);
		}
	}

	static JsonObject loadSeed() throws IOException {
		return loadSeed("seed.json");
	}

	/** A data file beside this one. */
	static JsonObject loadSeed(String name) throws IOException {
		try (Reader reader = new InputStreamReader(open(name), "UTF-8")) {
			JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
			collectPictures(data);
			return data;
		}
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream(name);
		return in != null ? in : new FileInputStream("stubs/server/" + name);
	}

	private static void collectPictures(JsonElement e) {
		if (e.isJsonPrimitive() && e.getAsString().startsWith("/img/")) {
			pictures.add(e.getAsString());
		} else if (e.isJsonArray() || e.isJsonObject()) {
			for (JsonElement c : e.isJsonArray() ? e.getAsJsonArray() : e.getAsJsonObject().asMap().values()) {
				collectPictures(c);
			}
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = path.endsWith(".json") ? path.substring(PREFIX.length(), path.length() - 5) : "";
		Handler h = routes.get(action);
		if (h == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		JsonElement out;
		try {
			Req r = new Req();
			r.host = ex.getRequestHeaders().getFirst("Host");
			parse(ex.getRequestURI().getRawQuery(), r.p);
			parse(new String(read(ex.getRequestBody()), "UTF-8"), r.p);
			r.user = tokens.get(r.p.get("access_token"));
			if (r.user == null && loginRoutes.contains(action)) {
				throw new Err(BAD_TOKEN, "登录已失效，请重新登录");
			}
			out = h.handle(r);
			if (out.isJsonObject() && !out.getAsJsonObject().has("error_code")) {
				JsonObject o = out.getAsJsonObject();
				o.addProperty("error_code", "0");
				o.addProperty("error_description", "");
				if (!o.has("result")) {
					o.addProperty("result", true);
				}
			}
		} catch (Err e) {
			out = error(e.code, e.getMessage());
		} catch (RuntimeException e) {
			out = error("10000", "服务器错误 " + e);
		}
		byte[] b = GSON.toJson(out).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private void file(HttpExchange ex) throws IOException {
		send(ex, files.get(ex.getRequestURI().getPath().substring("/files/".length())));
	}

	private void picture(HttpExchange ex) throws IOException {
		boolean named = pictures.contains(ex.getRequestURI().getPath());
		if (named) {
			ex.getResponseHeaders().set("Content-Type", "image/png");
		}
		send(ex, named ? placeholder : null);
	}

	/** The bytes, or 404 when there are none. */
	private static void send(HttpExchange ex, byte[] b) throws IOException {
		ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		if (b != null) {
			ex.getResponseBody().write(b);
		}
		ex.close();
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void parse(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				into.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	// ---- helpers ----

	static JsonObject obj(String key, Object value) {
		JsonObject o = new JsonObject();
		o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
		return o;
	}

	static JsonObject error(String code, String description) {
		JsonObject o = obj("error_code", code);
		o.addProperty("error_description", description);
		o.addProperty("result", false);
		return o;
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	static boolean expired(JsonObject o) {
		return o.has("end_time") && o.get("end_time").getAsString().compareTo(today()) < 0;
	}

	static long id(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsLong() : 0;
	}

	/** 以本服务器地址补全站内路径 */
	static String abs(Req r, String url) {
		return url.startsWith("/") ? "http://" + r.host + url : url;
	}

	static JsonObject find(JsonArray a, String key, long value) {
		for (JsonElement e : a) {
			if (id(e.getAsJsonObject(), key) == value) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** 一页：page 从 1 起，size 默认 10；next_cursor 为下一页，0 表示最后一页 */
	static JsonObject page(List<JsonObject> all, Req r, String key) {
		int page = (int) Math.max(1, r.num("page", 1)), size = (int) r.num("size", 10);
		size = size > 0 ? size : 10;
		JsonArray a = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
			a.add(all.get(i));
		}
		JsonObject o = obj(key, a);
		o.addProperty("next_cursor", page * size < all.size() ? page + 1 : 0);
		return o;
	}

	JsonObject city(long id) {
		JsonObject c = find(db.getAsJsonArray("cities"), "id", id);
		if (c == null) {
			throw new Err("10003", "城市不存在");
		}
		return c;
	}

	/** 把分类 id 及其所有下级分类的 id 收进 into */
	static void collect(JsonArray cats, long id, boolean inside, Set<Long> into) {
		for (JsonElement e : cats) {
			JsonObject c = e.getAsJsonObject();
			boolean in = inside || id(c, "id") == id;
			if (in) {
				into.add(id(c, "id"));
			}
			if (c.has("child_categories")) {
				collect(c.getAsJsonArray("child_categories"), id, in, into);
			}
		}
	}

	Set<Long> categoryTree(long id) {
		Set<Long> ids = new HashSet<Long>();
		collect(db.getAsJsonArray("categories"), id, false, ids);
		return ids;
	}

	/** 两点（经度 x、纬度 y）间的距离，米 */
	static long distance(JsonObject a, JsonObject b) {
		double la1 = Math.toRadians(a.get("y_axis").getAsDouble()), la2 = Math.toRadians(b.get("y_axis").getAsDouble());
		double dla = la2 - la1, dlo = Math.toRadians(b.get("x_axis").getAsDouble() - a.get("x_axis").getAsDouble());
		double h = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	/** 列表里的商家：去掉服务明细，由当前有效的服务得出折扣、满减、返券，距离从 from 算起 */
	static JsonObject shopItem(JsonObject shop, JsonObject from) {
		JsonObject s = shop.deepCopy();
		s.remove("services");
		for (JsonElement e : shop.getAsJsonArray("services")) {
			JsonObject m = e.getAsJsonObject();
			int type = expired(m) ? 0 : m.get("service_type").getAsInt();
			String[] keys = type == 1 ? new String[] { "serviceDiscount", "discount", "discount", "is_all" }
					: type == 18 ? new String[] { "serviceFullReduce", "fullReduce", "reachConsume", "reduceValue" }
							: type == 7 ? new String[] { "serviceVoucher", "voucher", "send_consume", "send_count", "value" }
									: null;
			if (keys != null) {
				JsonObject o = new JsonObject();
				for (int i = 2; i < keys.length; i++) {
					o.add(keys[i], m.get(keys[i]));
				}
				s.add(keys[0], o);
				s.addProperty(keys[1], true);
			}
		}
		s.addProperty("distance", distance(from, s));
		return s;
	}

	JsonObject issueToken(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		JsonObject o = obj("access_token", token);
		o.addProperty("access_token_secret", UUID.randomUUID().toString().replace("-", ""));
		return o;
	}

	// ---- handlers ----

	JsonElement updateToken(Req r) {
		tokens.remove(r.p.get("access_token"));
		return issueToken(r.user);
	}

	JsonElement userLogin(Req r) {
		String name = r.str("login_name"), password = r.str("password");
		for (JsonElement e : db.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			if (u.get("login_name").getAsString().equals(name) && u.get("password").getAsString().equals(password)) {
				return issueToken(u);
			}
		}
		throw new Err("20101", "用户名或密码错误");
	}

	JsonElement userInfo(Req r) {
		JsonObject u = tokens.get(r.str("token", r.p.get("access_token")));
		if (u == null) {
			throw new Err(BAD_TOKEN, "登录已失效，请重新登录");
		}
		JsonObject o = u.deepCopy();
		o.remove("password");
		o.remove("pay_password");
		return o;
	}

	/** 城市的商圈，前面是“全部商圈”（id 0，不按商圈筛选） */
	JsonElement districts(Req r) {
		JsonArray a = new JsonArray();
		JsonObject all = obj("id", 0);
		all.addProperty("label", "全部商圈");
		a.add(all);
		a.addAll(city(r.num("city_id")).getAsJsonArray("districts"));
		return a;
	}

	JsonElement initData(Req r) {
		JsonObject app = db.getAsJsonObject("app");
		JsonObject o = obj("update_type", r.num("version_code") < app.get("version_code").getAsLong() ? 1 : 0);
		o.addProperty("update_url", abs(r, app.get("update_url").getAsString()));
		o.add("update_info", app.get("update_info"));
		o.add("update_version", app.get("update_version"));
		return o;
	}

	JsonElement cities(Req r) {
		JsonArray a = new JsonArray();
		for (JsonElement e : db.getAsJsonArray("cities")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			c.remove("districts");
			a.add(c);
		}
		return obj("cities", a);
	}

	/**
	 * position 为活动所在的表（list）：1 为轮播，2 为首页活动入口（postion 为入口 1~3）；城市为 0 的活动各城市都有；
	 * 过期的不返回；每日活动（daily）当天 23:59:59 结束
	 */
	JsonElement activities(Req r) {
		long city = r.num("city_id", 0), position = r.num("position");
		JsonArray a = new JsonArray();
		for (JsonElement e : db.getAsJsonArray("activities")) {
			JsonObject o = e.getAsJsonObject().deepCopy();
			if (o.has("daily")) {
				o.addProperty("end_time", today() + " 23:59:59");
			}
			if ((id(o, "city_id") == 0 || id(o, "city_id") == city) && id(o, "list") == position && !expired(o)) {
				o.addProperty("url", abs(r, o.get("url").getAsString()));
				o.addProperty("image", abs(r, o.get("image").getAsString()));
				a.add(o);
			}
		}
		return obj("activities", a);
	}

	JsonElement water(Req r) {
		JsonObject w = db.getAsJsonObject("water");
		Set<Long> cats = categoryTree(id(w, "category_id"));
		int n = 0;
		for (JsonElement e : db.getAsJsonArray("shops")) {
			n += cats.contains(id(e.getAsJsonObject(), "category_id")) ? 1 : 0;
		}
		JsonObject o = obj("url", abs(r, w.get("url").getAsString()));
		o.addProperty("shopCount", n);
		return o;
	}

	/**
	 * 商家列表：城市、商圈（0 为全部）、分类（含下级，-1/0 为全部）、关键字；voucher、full_reduce、discount
	 * 中任一为 true 时只要有其一的商家，merchant_type 0（优惠商户）不带这些条件时等于三者全选。
	 * order：2 人气，3 好评，4 折扣最低，其他为默认顺序。
	 */
	JsonElement shopList(Req r) {
		JsonObject city = city(r.num("city_id"));
		long district = r.num("district_id", 0), category = r.num("category_id", -1);
		Set<Long> cats = category > 0 ? categoryTree(category) : null;
		String q = r.str("q", "");
		boolean v = r.flag("voucher"), f = r.flag("full_reduce"), d = r.flag("discount");
		if (r.num("merchant_type", -1) == 0 && !v && !f && !d) {
			v = f = d = true;
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : db.getAsJsonArray("shops")) {
			JsonObject s = shopItem(e.getAsJsonObject(), city);
			if (id(s, "city_id") != id(city, "id") || district > 0 && id(s, "district_id") != district
					|| cats != null && !cats.contains(id(s, "category_id"))
					|| !(s.get("name").getAsString().contains(q) || s.get("address").getAsString().contains(q))
					|| (v || f || d) && !(v && s.has("voucher") || f && s.has("fullReduce") || d && s.has("discount"))) {
				continue;
			}
			list.add(s);
		}
		final int order = (int) r.num("order", 1);
		list.sort(new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Double.compare(key(b), key(a));
			}

			double key(JsonObject s) {
				return order == 2 ? s.get("love_num").getAsDouble() : order == 3 ? s.get("score").getAsDouble()
						: order == 4 ? -(s.has("serviceDiscount") ? s.getAsJsonObject("serviceDiscount").get("discount").getAsDouble() : 100)
								: 0;
			}
		});
		return page(list, r, "shops");
	}
}
