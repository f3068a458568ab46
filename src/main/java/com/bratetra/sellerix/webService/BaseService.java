package com.bratetra.sellerix.webService;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import com.bratetra.sellerix.util.MyUtil;
import com.google.gson.Gson;
import com.huiyinfeng.util.Manager;

/**
 * 各 *ApiService 共用的请求部分：把参数连同登录参数（client_info、access_token、app_key、signature）
 * 按 MyUtil.getWebViewUrl 的方式签名后以表单 POST 发到
 * &lt;服务器&gt;/api/4/mobile/&lt;模块&gt;/&lt;动作&gt;.json，再由 Gson 把返回的 JSON 填进 bean。
 * 服务器地址只有一个设置：系统属性 draratix.server（默认 http://127.0.0.1:8080）。
 * 请求或解析失败时返回 null，从不抛出异常。
 */
abstract class BaseService {

	static final String APP_KEY = "YOUR_APP_KEY";
	private static final Gson GSON = new Gson();

	static String server() {
		return System.getProperty("draratix.server", "http://127.0.0.1:8080");
	}

	/** action 形如 "shop/list"；params 为名、值交替，值为 null 或空时不发送（与签名一致） */
	static <T> T call(Type type, String action, Object... params) {
		return post(type, server() + "/api/4/mobile/" + action + ".json", params);
	}

	/** 调用方给出完整地址时，保留它的路径，协议和主机取自设置 */
	static <T> T callUrl(Type type, String url, Object... params) {
		try {
			return post(type, server() + new URL(url).getPath(), params);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T post(Type type, String url, Object[] params) {
		HttpURLConnection conn = null;
		try {
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null && !String.valueOf(params[i + 1]).trim().equals("")) {
					pairs.add(new BasicNameValuePair((String) params[i], String.valueOf(params[i + 1])));
				}
			}
			String signed = MyUtil.getWebViewUrl(url, pairs.toArray(new BasicNameValuePair[pairs.size()]));
			pairs.add(new BasicNameValuePair("client_info", Manager.getClientInfo()));
			pairs.add(new BasicNameValuePair("access_token", MyUtil.getAccess_Token()));
			pairs.add(new BasicNameValuePair("app_key", APP_KEY));
			pairs.add(new BasicNameValuePair("signature", MyUtil.getSignature()));
			pairs.add(new BasicNameValuePair("sign", signed.substring(signed.lastIndexOf("&sign=") + 6)));
			StringBuilder body = new StringBuilder();
			for (BasicNameValuePair p : pairs) {
				body.append(body.length() == 0 ? "" : "&").append(p.getName()).append('=')
						.append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			try {
				return (T) GSON.fromJson(in, type);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
