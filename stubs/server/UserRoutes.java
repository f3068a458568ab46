/*
 * Part of the server stand-in (see StandInServer): the account handlers. Login itself is
 * StandInServer.userLogin. No SMS gateway can be had, so sms/send issues a code for a phone and
 * keeps it (one live code a phone, of one kind, for ten minutes, used up by the call it opens,
 * which checks it); the reply does not carry it. A test reads it with smsCode, as a person reads
 * the SMS. Feedback is kept in db.
 */
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.StandInServer.Err;
import server.StandInServer.Req;

/** The server stand-in's handlers for account: login, register, SMS codes, passwords, profile, settings, feedback (see StandInServer). */
public final class UserRoutes {

	/** 验证码有效期，毫秒 */
	private static final long CODE_LIFE = 10 * 60 * 1000;
	private static final Random RANDOM = new Random();

	private UserRoutes() {
	}

	static void register(final StandInServer s) {
		s.db.add("sms", new JsonObject());
		s.db.add("feedback", new JsonArray());
		s.route("sms/send", false, r -> sendCode(s, r));
		s.route("user/register", false, r -> register(s, r));
		s.route("user/fast_login", false, r -> fastLogin(s, r));
		s.route("user/reset_password", false, r -> reset(s, r));
		s.route("user/nick_name", true, UserRoutes::nickName);
		s.route("user/password", true, UserRoutes::changePassword);
		s.route("user/set_password", true, r -> {
			r.user.addProperty("password", password(r, "password"));
			r.user.addProperty("isSetPwd", true);
			return new JsonObject();
		});
		s.route("user/pay_password", true, UserRoutes::payPassword);
		s.route("user/avator", true, r -> avator(s, r));
		s.route("user/account", true, r -> account(s, r));
		s.route("app/feedback", false, r -> feedback(s, r));
	}

	/** The code last sent to a phone, as its owner reads it in the SMS; null when none is live. */
	public static String smsCode(StandInServer s, String phone) {
		JsonObject c = s.db.getAsJsonObject("sms").getAsJsonObject(phone);
		return c == null ? null : c.get("code").getAsString();
	}

	/** The feedback texts the server received, oldest first. */
	public static List<String> feedback(StandInServer s) {
		List<String> out = new ArrayList<String>();
		for (JsonElement e : s.db.getAsJsonArray("feedback")) {
			out.add(e.getAsJsonObject().get("content").getAsString());
		}
		return out;
	}

	static JsonObject user(StandInServer s, String phone) {
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			if (e.getAsJsonObject().get("login_name").getAsString().equals(phone)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** type：1 注册，4 找回登录密码，7 绑定银行卡，16 重设支付密码，25 快捷登录 */
	static JsonElement sendCode(StandInServer s, Req r) {
		String phone = r.str("phone");
		int type = (int) r.num("type");
		if (!phone.matches("1\\d{10}")) {
			throw new Err("20210", "手机号码格式不正确");
		}
		boolean known = user(s, phone) != null;
		if (type == 1 && known) {
			throw new Err("20211", "该手机号已注册");
		}
		if ((type == 4 || type == 16) && !known) {
			throw new Err("20212", "该手机号未注册");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		JsonObject c = StandInServer.obj("code", code);
		c.addProperty("type", type);
		c.addProperty("time", System.currentTimeMillis());
		s.db.getAsJsonObject("sms").add(phone, c);
		return new JsonObject();
	}

	/** 用掉为该手机号发出的这类验证码；新发的验证码使旧的失效 */
	static void useCode(StandInServer s, String phone, int type, String code) {
		JsonObject sms = s.db.getAsJsonObject("sms"), c = sms.getAsJsonObject(phone);
		if (c == null || c.get("type").getAsInt() != type || !c.get("code").getAsString().equals(code)) {
			throw new Err("20201", "验证码错误");
		}
		if (System.currentTimeMillis() - c.get("time").getAsLong() > CODE_LIFE) {
			throw new Err("20202", "验证码已过期，请重新获取");
		}
		sms.remove(phone);
	}

	static String password(Req r, String name) {
		String p = r.str(name);
		if (p.length() < 6 || p.length() > 12) {
			throw new Err("20103", "请输入6-12位数字或字母");
		}
		return p;
	}

	static JsonObject newUser(StandInServer s, String phone, String password, String nickName) {
		JsonArray users = s.db.getAsJsonArray("users");
		long id = 0;
		for (JsonElement e : users) {
			id = Math.max(id, StandInServer.id(e.getAsJsonObject(), "id"));
		}
		JsonObject u = StandInServer.obj("id", id + 1);
		u.addProperty("login_name", phone);
		u.addProperty("password", password);
		u.addProperty("nick_name", nickName);
		u.addProperty("sellerix_id", String.valueOf(800001 + id));
		u.addProperty("md5_key", UUID.randomUUID().toString().substring(0, 8));
		u.addProperty("pay_md5_key", UUID.randomUUID().toString().substring(0, 8));
		u.addProperty("pay_password", "");
		u.addProperty("has_pay_password", false);
		u.addProperty("avator", "");
		u.addProperty("isSetPwd", !password.isEmpty());
		users.add(u);
		return u;
	}

	static JsonElement register(StandInServer s, Req r) {
		String phone = r.str("login_name"), password = password(r, "password");
		if (user(s, phone) != null) {
			throw new Err("20211", "该手机号已注册");
		}
		useCode(s, phone, 1, r.str("code"));
		return s.issueToken(newUser(s, phone, password, r.str("nick_name", "")));
	}

	/** 快捷登录：没有账号的手机号就此开一个，登录密码待设 */
	static JsonElement fastLogin(StandInServer s, Req r) {
		String phone = r.str("phone");
		useCode(s, phone, 25, r.str("code"));
		JsonObject u = user(s, phone);
		return s.issueToken(u != null ? u : newUser(s, phone, "", ""));
	}

	/** type 4：重设登录密码并登录；type 16：重设支付密码 */
	static JsonElement reset(StandInServer s, Req r) {
		String phone = r.str("login_name");
		int type = (int) r.num("type");
		JsonObject u = user(s, phone);
		if (type != 4 && type != 16) {
			throw new Err("10002", "参数错误 type");
		}
		if (u == null) {
			throw new Err("20212", "该手机号未注册");
		}
		String password = type == 16 ? pin(r, "password") : password(r, "password");
		useCode(s, phone, type, r.str("code"));
		if (type == 16) {
			u.addProperty("pay_password", password);
			u.addProperty("has_pay_password", true);
			return new JsonObject();
		}
		u.addProperty("password", password);
		u.addProperty("isSetPwd", true);
		return s.issueToken(u);
	}

	static JsonElement nickName(Req r) {
		String name = r.str("nick_name").trim();
		if (name.length() > 16) {
			throw new Err("20104", "昵称不能超过16个字符");
		}
		r.user.addProperty("nick_name", name);
		return new JsonObject();
	}

	static JsonElement changePassword(Req r) {
		if (!r.str("old_password").equals(r.user.get("password").getAsString())) {
			throw new Err("20102", "原密码错误");
		}
		r.user.addProperty("password", password(r, "new_password"));
		r.user.addProperty("isSetPwd", true);
		return new JsonObject();
	}

	static String pin(Req r, String name) {
		String p = r.str(name);
		if (!p.matches("\\d{6}")) {
			throw new Err("20107", "支付密码须为6位数字");
		}
		return p;
	}

	/** type 1 设置（尚无支付密码时），2 修改（须给出原支付密码） */
	static JsonElement payPassword(Req r) {
		long type = r.num("type");
		boolean has = r.user.get("has_pay_password").getAsBoolean();
		if (type == 1 && has) {
			throw new Err("20106", "已设置支付密码");
		}
		if (type == 2 && !(has && r.str("old_password").equals(r.user.get("pay_password").getAsString()))) {
			throw new Err("20105", "原支付密码错误");
		}
		r.user.addProperty("pay_password", pin(r, "new_password"));
		r.user.addProperty("has_pay_password", true);
		return new JsonObject();
	}

	/** 头像：Base64 的图片存为 /files/ 下的新文件，地址记在用户上 */
	static JsonElement avator(StandInServer s, Req r) {
		byte[] image;
		try {
			image = Base64.getDecoder().decode(r.str("avator"));
		} catch (IllegalArgumentException e) {
			throw new Err("10002", "参数错误 avator");
		}
		String name = "avator-" + r.user.get("id").getAsLong() + "-" + s.files.size() + ".png";
		s.files.put(name, image);
		r.user.addProperty("avator", StandInServer.abs(r, "/files/" + name));
		return new JsonObject();
	}

	/** 汇币余额（huicoin 以分计）与各类卡券的张数；过期的、挂出在卖的不算 */
	static JsonElement account(StandInServer s, Req r) {
		JsonObject o = StandInServer.obj("huicoin_count", (r.user.has("huicoin") ? r.user.get("huicoin").getAsLong() : 0) / 100.0);
		for (String kind : new String[] { "valuecard", "voucher", "cashcoupon", "membercard", "bankcard" }) {
			String key = kind + "s";
			int n = 0;
			for (JsonElement e : key.equals("valuecards") || key.equals("cashcoupons") ? CardRoutes.held(s, r.user, key)
					: r.user.has(key) ? r.user.getAsJsonArray(key) : new JsonArray()) {
				n += e.isJsonObject() && (StandInServer.expired(e.getAsJsonObject()) || e.getAsJsonObject().has("price")) ? 0 : 1;
			}
			o.addProperty(kind + "_count", n);
		}
		return o;
	}

	static JsonElement feedback(StandInServer s, Req r) {
		JsonObject f = StandInServer.obj("content", r.str("content"));
		f.addProperty("version_code", r.num("version_code", 0));
		f.addProperty("user_id", r.user == null ? 0 : r.user.get("id").getAsLong());
		f.addProperty("time", System.currentTimeMillis());
		s.db.getAsJsonArray("feedback").add(f);
		return new JsonObject();
	}
}
