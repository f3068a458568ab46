/*
 * Static string helpers: truncation for display, a blank check, lowercase hex MD5 of the UTF-8
 * bytes, and number parsing that falls back to a default.
 */
package com.huiyinfeng.util;

import java.security.MessageDigest;

/**
 * 字符串工具
 */
public class StringUtil {

	/** 超过length个字符时截断并加"..."，null返回"" */
	public static String getLengthString(String str, int length) {
		if (str == null) {
			return "";
		}
		if (str.length() <= length) {
			return str;
		}
		// The result can be longer than length: getLengthString("abcdef", 3) gives "abc...", six
		// characters.
		return str.substring(0, length) + "...";
	}

	/** 非null且非空 */
	public static boolean isNotNull(String str) {
		return str != null && str.trim().length() > 0;
	}

	/** 小写十六进制的MD5 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 and padding with %02x give two digits per byte, so 16 digest
				// bytes become 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static long toLong(String str, long defValue) {
		try {
			// A null str fails at trim and, like a parse error, yields defValue.
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}
}
