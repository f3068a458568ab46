/*
 * Shows a hotel listing page for the currently chosen city inside a WebView, with a loading panel
 * covering the page until it finishes. initViews configures the WebView and its two clients, then
 * calls loadUrl. The WebViewClient either swaps the panel for the page or turns the panel into a
 * tap-to-retry message, and its callbacks share the isLoadingFial flag. Tapping the panel resets
 * it and calls loadUrl again.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.util.MyUtil;

import java.net.URLEncoder;

/**
 * 酒店
 * 
 */
public class HotelAct extends BaseAct implements View.OnClickListener {

	private LinearLayout layout_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;
	private WebView webView;
	/**
	 * Set by onReceivedError and read by onPageFinished, which the WebView still calls after a
	 * failed load; it keeps the error panel up for that one load and is then cleared so the next
	 * attempt starts fresh.
	 */
	private boolean isLoadingFial = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_join);
		initViews();
	}

	@Override
	protected void initViews() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("宾馆酒店");
		
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		
		webView = (WebView) findViewById(R.id.webView);
		// The page stays hidden behind the loading panel until onPageFinished reports a load that
		// had no error.
		webView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			// Every link the page follows is loaded in this same WebView; returning true stops the
			// system from handing the URL to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				webView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isLoadingFial) {
					layout_loading.setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
				}
				// Reset even after a failure, so that a later retry which succeeds does show the
				// page.
				isLoadingFial = false;
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description, String failingUrl) {
				// Replaces the spinner with the network-error text and makes the whole panel a
				// retry button, handled in onClick.
				isLoadingFial = true;
				layout_loading.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(HotelAct.this);
			}
		});
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// Database and geolocation storage paths are set after DOM storage and databases are
		// enabled and before the first load.
		web_setting();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Grants 5 * 1024 * 1024 = 5,242,880 bytes, whatever size the page asked for.
				quotaUpdater.updateQuota(5 * 1024 * 1024);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Allows location for every origin that asks; the false argument means the grant
				// is not kept beyond this session.
				callback.invoke(origin, true, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}

		});
		
		loadUrl();
		
		findViewById(R.id.btn_back).setOnClickListener(this);
	}
	
	private void web_setting() {
		// getDir with mode 0 creates the directory in the app's private data if it does not exist
		// yet, and returns it.
		String appCacheDir = getApplicationContext().getDir("hoteldb", 0)
				.getPath();
		webView.getSettings().setDatabasePath(appCacheDir);

		String appCachelocalstionDir = getApplicationContext().getDir(
				"MylocaltionDb", 0).getPath();
		webView.getSettings().setGeolocationDatabasePath(appCachelocalstionDir);

		webView.getSettings().setGeolocationEnabled(true);
	}
	
	/**
	 * Nothing to build here: the content is rendered by the WebView, not from service data.
	 */
	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

	public void clickOnImage(String tel) {
		MyUtil.intentToPhone(HotelAct.this, tel);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			// Puts the panel back into its loading state; it stays up until onPageFinished hides
			// it, since the WebView is still hidden from the failed attempt.
			progressbar_loading.setVisibility(View.VISIBLE);
			tv_loading_info.setText("努力加载中...");
			layout_loading.setVisibility(View.VISIBLE);
			tv_loading_fail.setVisibility(View.GONE);
			loadUrl();
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void loadUrl() {
		// Without a connection no request is made, and the same retry panel that onReceivedError
		// builds is shown instead.
		if (MyUtil.netIsConnect(this)) {
			// The chosen city name from AreaHelper is URL-encoded so spaces or non-ASCII
			// characters survive as a query value.
			String url = "http://u.ctrip.com/union/CtripRedirect.aspx?ACity="
					+ URLEncoder.encode(AreaHelper.getChoseCityName())
					+ "&AllianceID=YOUR_ALLIANCE_ID&SID=YOUR_SID&Ouid=&TypeID=12";
			webView.loadUrl(url);
		} else {
			layout_loading.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
			progressbar_loading.setVisibility(View.GONE);
			tv_loading_info.setText(R.string.net_error);
			tv_loading_fail.setVisibility(View.VISIBLE);
			layout_loading.setOnClickListener(HotelAct.this);
		}
	}

}
