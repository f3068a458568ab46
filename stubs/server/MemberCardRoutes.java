// Part of the server stand-in (the app's own server can't be had; see StandInServer).
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server stand-in's handlers for member cards and bank cards (see StandInServer).
 * Data in member.json: the member-card programmes of shop segments (each adds its service of type 15 to the
 * segment's shops, so they are the shops that issue member cards), the banks, and the users' seed cards by
 * user id. A user's cards live on the user as "membercards" and "bankcards".
 */
final class MemberCardRoutes {

	private MemberCardRoutes() {
	}

	static void register(final StandInServer s) {
		final JsonObject data;
		try {
			data = StandInServer.loadSeed("member.json");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		JsonObject seeds = data.getAsJsonObject("users");
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			JsonObject u = e.getAsJsonObject();
			JsonObject seed = seeds.getAsJsonObject(u.get("id").getAsString());
			for (String key : seed == null ? Collections.<String>emptySet() : seed.keySet()) {
				u.add(key, seed.get(key).deepCopy());
			}
		}
		for (JsonElement e : s.db.getAsJsonArray("shops")) {
			JsonObject p = program(data, StandInServer.id(e.getAsJsonObject(), "segment_id"));
			if (p != null) {
				e.getAsJsonObject().getAsJsonArray("services").add(p.get("service").deepCopy());
			}
		}
		s.route("membercard/list", true, r -> memberCards(data, r));
		s.route("membercard/detail", true, r -> memberCard(data, r));
		s.route("membercard/scores", true, r -> scores(r));
		s.route("membercard/bind", true, r -> bindMemberCard(s, data, r));
		s.route("membercard/unbind", true, r -> unbind(r, "membercards", "会员卡不存在"));
		s.route("bankcard/banks", false, r -> StandInServer.obj("banks", data.get("banks")));
		s.route("bankcard/list", true, r -> bankCards(data, r));
		s.route("bankcard/bind", true, r -> bindBankCard(s, data, r));
		s.route("bankcard/unbind", true, r -> unbind(r, "bankcards", "银行卡不存在"));
	}

	/** 用户的会员卡（membercards）或银行卡（bankcards），没有时建一个空的 */
	static JsonArray cards(JsonObject user, String key) {
		if (!user.has(key)) {
			user.add(key, new JsonArray());
		}
		return user.getAsJsonArray(key);
	}

	static JsonObject program(JsonObject data, long segmentId) {
		return StandInServer.find(data.getAsJsonArray("programs"), "segment_id", segmentId);
	}

	/** 本人的一张卡，别人的或不存在时拒绝 */
	static JsonObject own(StandInServer.Req r, String key, String missing) {
		JsonObject card = StandInServer.find(cards(r.user, key), "id", r.num("id"));
		if (card == null) {
			throw new StandInServer.Err("40001", missing);
		}
		return card;
	}

	/** 列表中的会员卡：卡号、积分（各笔积分之和）与发卡商户 */
	static JsonObject memberCardItem(JsonObject data, JsonObject card) {
		JsonObject p = program(data, StandInServer.id(card, "segment_id"));
		JsonObject segment = StandInServer.obj("id", p.get("segment_id"));
		segment.add("name", p.get("name"));
		segment.add("card_type", p.get("card_type"));
		segment.add("small_image", p.get("small_image"));
		segment.add("logo", p.get("small_image"));
		segment.add("service", p.get("service"));
		JsonObject o = StandInServer.obj("id", card.get("id"));
		o.add("card_code", card.get("card_code"));
		o.addProperty("integral_count", integral(card));
		o.add("segment", segment);
		return o;
	}

	static long integral(JsonObject card) {
		long n = 0;
		for (JsonElement e : card.getAsJsonArray("logs")) {
			n += e.getAsJsonObject().get("count").getAsLong();
		}
		return n;
	}

	static JsonElement memberCards(JsonObject data, StandInServer.Req r) {
		JsonArray a = new JsonArray();
		for (JsonElement e : cards(r.user, "membercards")) {
			a.add(memberCardItem(data, e.getAsJsonObject()));
		}
		return StandInServer.obj("membercards", a);
	}

	/** 详情另有会员特权（service）与商户的会员活动（activity） */
	static JsonElement memberCard(JsonObject data, StandInServer.Req r) {
		JsonObject card = own(r, "membercards", "会员卡不存在");
		JsonObject o = memberCardItem(data, card);
		JsonObject p = program(data, StandInServer.id(card, "segment_id"));
		o.add("service", p.get("service"));
		if (p.has("activity")) {
			JsonObject act = p.getAsJsonObject("activity").deepCopy();
			act.addProperty("url", StandInServer.abs(r, act.get("url").getAsString()));
			o.add("activity", act);
		}
		return o;
	}

	/** 积分明细，新的在前，连同积分余额 */
	static JsonElement scores(StandInServer.Req r) {
		JsonObject card = own(r, "membercards", "会员卡不存在");
		List<JsonObject> logs = new ArrayList<JsonObject>();
		for (JsonElement e : card.getAsJsonArray("logs")) {
			logs.add(e.getAsJsonObject());
		}
		logs.sort(Comparator.comparing((JsonObject l) -> l.get("create_time").getAsString()).reversed());
		JsonArray a = new JsonArray();
		logs.forEach(a::add);
		JsonObject o = StandInServer.obj("logs", a);
		o.addProperty("integral_count", integral(card));
		return o;
	}

	/** 绑定发卡商户的会员卡：卡号只含字母数字，每个商户一人一张，一张卡只属于一人 */
	static JsonElement bindMemberCard(StandInServer s, JsonObject data, StandInServer.Req r) {
		JsonObject shop = StandInServer.find(s.db.getAsJsonArray("shops"), "id", r.num("shop_id"));
		JsonObject p = shop == null ? null : program(data, StandInServer.id(shop, "segment_id"));
		if (p == null) {
			throw new StandInServer.Err("40002", "该商户不支持会员卡");
		}
		String code = r.str("card_code").trim(), user = r.str("card_user").trim();
		if (!code.matches("[0-9A-Za-z]{4,30}")) {
			throw new StandInServer.Err("40003", "会员卡号无效");
		}
		long segmentId = StandInServer.id(p, "segment_id");
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			for (JsonElement c : cards(e.getAsJsonObject(), "membercards")) {
				if (StandInServer.id(c.getAsJsonObject(), "segment_id") != segmentId) {
					continue;
				}
				if (e.getAsJsonObject() == r.user) {
					throw new StandInServer.Err("40004", "您已绑定该商户的会员卡");
				}
				if (c.getAsJsonObject().get("card_code").getAsString().equals(code)) {
					throw new StandInServer.Err("40005", "该会员卡已被绑定");
				}
			}
		}
		JsonObject card = StandInServer.obj("id", nextId(s, "membercards"));
		card.addProperty("segment_id", segmentId);
		card.addProperty("card_code", code);
		card.addProperty("card_user", user);
		card.add("logs", new JsonArray());
		cards(r.user, "membercards").add(card);
		return StandInServer.obj("id", card.get("id"));
	}

	static long nextId(StandInServer s, String key) {
		long max = 0;
		for (JsonElement e : s.db.getAsJsonArray("users")) {
			for (JsonElement c : cards(e.getAsJsonObject(), key)) {
				max = Math.max(max, StandInServer.id(c.getAsJsonObject(), "id"));
			}
		}
		return max + 1;
	}

	static JsonElement unbind(StandInServer.Req r, String key, String missing) {
		cards(r.user, key).remove(own(r, key, missing));
		return new JsonObject();
	}

	/** 卡类型：1 信用卡，3 借记卡 */
	static String cardType(long type) {
		return type == 1 ? "信用卡" : type == 3 ? "借记卡" : null;
	}

	static JsonElement bankCards(JsonObject data, StandInServer.Req r) {
		JsonArray a = new JsonArray();
		for (JsonElement e : cards(r.user, "bankcards")) {
			JsonObject c = e.getAsJsonObject();
			JsonObject o = StandInServer.obj("id", c.get("id"));
			o.add("bank", StandInServer.find(data.getAsJsonArray("banks"), "id", StandInServer.id(c, "bank_id")));
			o.add("card_number", c.get("card_number"));
			o.addProperty("card_type", cardType(StandInServer.id(c, "card_type")));
			a.add(o);
		}
		return StandInServer.obj("cards", a);
	}

	/** 绑定银行卡：卡号过 Luhn 校验，银行与卡类型存在，同一张卡不重复绑定，验证码须是发到该手机绑卡用（类型 7）的那个（UserRoutes 验过即用掉） */
	static JsonElement bindBankCard(StandInServer s, JsonObject data, StandInServer.Req r) {
		String number = r.str("card_number").trim(), phone = r.str("phone").trim();
		if (!number.matches("\\d{12,19}") || !luhn(number)) {
			throw new StandInServer.Err("40011", "银行卡号无效");
		}
		long bankId = r.num("bank_id"), type = r.num("card_type");
		if (StandInServer.find(data.getAsJsonArray("banks"), "id", bankId) == null || cardType(type) == null) {
			throw new StandInServer.Err("40012", "请选择银行和卡类型");
		}
		for (JsonElement e : cards(r.user, "bankcards")) {
			if (e.getAsJsonObject().get("card_number").getAsString().equals(number)) {
				throw new StandInServer.Err("40014", "该银行卡已绑定");
			}
		}
		UserRoutes.useCode(s, phone, 7, r.str("code").trim());
		JsonObject card = StandInServer.obj("id", nextId(s, "bankcards"));
		card.addProperty("bank_id", bankId);
		card.addProperty("card_number", number);
		card.addProperty("card_type", type);
		card.addProperty("phone", phone);
		cards(r.user, "bankcards").add(card);
		return StandInServer.obj("id", card.get("id"));
	}

	static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}
}
