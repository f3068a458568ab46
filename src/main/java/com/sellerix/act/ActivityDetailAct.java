/*
 * Shows one web page in a WebView under a title bar. onCreate reads url (falling back to str_url),
 * title, isShare and intentTag from the launching Intent before initViews uses them. Subclasses
 * change only the layout through getLayoutId, so their layouts must hold the same view ids. The
 * WebChromeClient drives the progress bar and fills the title from the page when no title extra
 * was given. Back presses step through the WebView history before close ends the screen, returning
 * to MainAct when intentTag is 1.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.ShareInfo;
import com.bratetra.sellerix.mUI.ShareWebDialog2;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.WebViewUtils;

/**
 * 活动详情：在网页中打开活动页（推送、首页活动、商户页、粉丝圈分享的链接）。
 * 地址取 "url"（粉丝圈各页传 "str_url"）；没有 "title" 时显示网页自己的标题；
 * "isShare" 时可分享（商户红包活动：shopName、image、value 分）；"intentTag" 为 1（推送打开）时返回到主界面。
 * 其他只显示一个网页的界面继承本类，换用自己的布局。
 */
public class ActivityDetailAct extends BaseAct implements View.OnClickListener {

	private TextView tv_title;
	private ProgressBar pb_loading;
	private WebView webView;
	private String str_url, str_title;
	private boolean isShare;
	private int intentTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		Intent it = getIntent();
		str_url = it.getStringExtra("url");
		// An empty url extra is not null, so it does not fall back to str_url.
		if (str_url == null)
			str_url = it.getStringExtra("str_url");
		str_title = it.getStringExtra("title");
		isShare = it.getBooleanExtra("isShare", false);
		intentTag = it.getIntExtra("intentTag", 0);
		initViews();
	}

	/** 界面布局：标题栏（返回、标题、分享、进度）与 webView */
	protected int getLayoutId() {
		return R.layout.item_activity_detail;
	}

	@Override
	protected void initViews() {
		findViewById(R.id.layoutTitle_tv_back).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.layoutTitle_tv_title);
		if (str_title != null)
			tv_title.setText(str_title);
		View tv_share = findViewById(R.id.detail_act_share);
		tv_share.setVisibility(isShare ? View.VISIBLE : View.GONE);
		tv_share.setOnClickListener(this);
		pb_loading = (ProgressBar) findViewById(R.id.layoutTitle_pb_loading);

		webView = (WebView) findViewById(R.id.webView);
		WebViewUtils.webViewSetting(webView, getApplicationContext());
		// 页内链接仍在本页打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pb_loading.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// TextUtils.isEmpty also treats an empty title extra as missing, unlike the null
				// check in initViews, so the page title is shown then.
				if (TextUtils.isEmpty(str_title))
					tv_title.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is shown at every step below 100 and hidden at 100, so a later load
				// shows it again.
				pb_loading.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
				pb_loading.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		// Null, empty or whitespace-only urls are not loaded; the progress bar is hidden and a
		// toast is shown instead.
		if (StringUtil.isNotNull(str_url)) {
			webView.loadUrl(str_url);
		} else {
			pb_loading.setVisibility(View.GONE);
			mToast.showToast("暂无详情");
		}
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

	/** 分享红包活动：商户名、活动页、商户图片与红包金额（分） */
	private void share() {
		Intent it = getIntent();
		ShareInfo info = new ShareInfo();
		info.setName(it.getStringExtra("shopName"));
		info.setUrl(str_url);
		String image = it.getStringExtra("image");
		// A missing image extra is sent as an empty logo rather than null.
		info.setLogo(image == null ? "" : image);
		ShareWebDialog2 dialog = new ShareWebDialog2(this);
		dialog.setShareInfo(info);
		// A missing value extra puts 0 into the message.
		dialog.setText(info.getName() + "送您" + MyUtil.changeF2Y(it.getIntExtra("value", 0)) + "元红包，快来领取吧！");
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
	}

	/** 关闭本页；由推送打开时回到主界面 */
	private void close() {
		if (intentTag == 1)
			startActivity(new Intent(this, MainAct.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutTitle_tv_back:
			onBackPressed();
			break;
		case R.id.detail_act_share:
			share();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back walks the page history first, so only back on the first page leaves the screen.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			close();
		}
	}
}
