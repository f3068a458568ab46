package com.bratetra.sellerix.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView通用设置
 */
public class WebViewUtils {

	public static void webViewSetting(WebView webView, Context context) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(context.getDir("webdb", 0).getPath());
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(context.getDir("webgeodb", 0).getPath());
	}
}
