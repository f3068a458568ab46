/*
 * Shows server web pages in a WebView and sends some link types to native screens instead: login,
 * order payment, shop detail, and the system apps for mail, maps and phone. onCreate copies the
 * intent extras into fields, and initViews sets up the WebView clients and chooses the first page
 * from those fields. onPageStarted keeps merchant_id and product_id in step with the current URL,
 * and serviceShareInfo reads those ids. The order and share lookups run on Manager.singleThread,
 * store their result in the order or shareInfo field, and then post a message to handler. handler
 * continues the work on the activity's thread.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.bean.ShareInfo;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.mUI.ShareWebDialog;
import com.bratetra.sellerix.util.MLog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.WebViewUtils;
import com.bratetra.sellerix.webService.PayApiService;
import com.bratetra.sellerix.webService.ProductApiService;

import java.net.URLDecoder;

import org.apache.http.message.BasicNameValuePair;

public class Web_CommonAct extends BaseAct implements View.OnClickListener {
	/**
	 * Points to the most recently created instance. onDestroy clears it only while it still points
	 * to the activity being destroyed, so destroying an older instance does not erase a newer one.
	 */
	public static Web_CommonAct instance;
	// 页面控件声明
	TextView tv_back,tv_share,tv_close,tv_title;
	// 滚条控件
	ProgressBar pb_loading;
	// 网页控件
	WebView webView;
	private boolean isShare;//是否显示分享按钮
	String strTitle;
	long merchant_id,programa_id,product_id;
	private final int SHARE_SHOP =1;
	private final int SHARE_PRODUCT =2;
	/**
	 * Both are filled from a login link in shouldOverrideUrlLoading. onActivityResult uses them to
	 * rebuild that page's URL after login.
	 */
	String strUrlHead = "",strUrlParams = "";
	/**
	 * Read from a system property, with a local default. Every page URL and the geolocation origin
	 * check are built from this value.
	 */
	String strServer = System.getProperty("draratix.server", "http://127.0.0.1:8080"); // 本应用服务器（网页所在）
	private OrderBean order; // 查询支付结果bean
	private String order_id = ""; // 订单id
	private String meal_id = ""; //套餐id
	private String activity_id = ""; //活动id
	private String categoryId = "";//特约商家categoryId
	private ShareInfo shareInfo;
	/**
	 * Passed on to the payment screen in updateViews only when it was supplied as an extra.
	 */
	private MerchentService reduceService;

	// 消息what
	private static final int MSG_GETSHAREINFO_OK = 2;
	// 消息what
	private static final int MSG_GETSHAREINFO_ERROR = -2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.act_webview);
		Bundle bundle = this.getIntent().getExtras();
		// From here on bundle is never null, so each containsKey check below runs on either the
		// real extras or an empty bundle.
		if (bundle == null)
			bundle = new Bundle();

		if (bundle != null && bundle.containsKey("isShare")) 
			isShare = (boolean) bundle.getBoolean("isShare");
	
		if (bundle != null && bundle.containsKey("title")) 
			strTitle = (String) bundle.getString("title");
		
		if(bundle.containsKey("merchant_id"))
			merchant_id = bundle.getLong("merchant_id");
		
		if(bundle.containsKey("programa_id"))
			programa_id = bundle.getLong("programa_id");
		
		if(bundle.containsKey("product_id"))
			product_id = bundle.getLong("product_id");
		
		if(bundle.containsKey("order_id"))
			order_id = bundle.getString("order_id");
		
		if(bundle.containsKey("meal_id"))
			meal_id = bundle.getString("meal_id");
		
		if(bundle.containsKey("activity_id"))
			activity_id = bundle.getString("activity_id");
		
		// categoryId can also be set later from a redirect link. When it is non-empty,
		// serviceShareInfo uses it in place of merchant_id.
		if(bundle.containsKey("categoryId")){
			categoryId = bundle.getString("categoryId");
			MLog.e("aaa", categoryId+".....1");
		}

		if(bundle.containsKey("reduceService"))
			reduceService = (MerchentService) bundle.getSerializable("reduceService");

		// Must run after every extra has been read, because it picks the first page from these
		// fields.
		initViews();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 5 is the payment screen started in updateViews, and result 10 closes this page.
		// Any other positive result, such as one from the login screen (request 1), reloads the
		// recorded page with a fresh token and signature.
		if(requestCode ==5 && resultCode ==10){
			finish();
		}else if(resultCode > 0){
			// Example: strUrlHead "a.mtl" and strUrlParams "&x=1" give
			// server/wap/a.mtl?access_token=…&signature=…&app_key=…&x=1. strUrlParams already
			// starts with "&".
			String url = strServer + "/wap/"+strUrlHead+"?access_token="+MyUtil.getAccess_Token()
					+"&signature="+MyUtil.getSignature()+"&app_key=YOUR_APP_KEY"+strUrlParams;
			MLog.e("", ""+strUrlHead+strUrlParams);
			webView.loadUrl(url);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initViews() {
		tv_back = (TextView) findViewById(R.id.layoutTitle_tv_back);
		tv_back.setOnClickListener(this);
		tv_close = (TextView) findViewById(R.id.layoutTitle_tv_close);
		tv_close.setOnClickListener(this);
		// Stays hidden until the back button has stepped back inside the WebView history.
		tv_close.setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.layoutTitle_tv_title);
		tv_title.setText(strTitle);

		tv_share = (TextView) findViewById(R.id.layoutTitle_tv_share);
		tv_share.setOnClickListener(this);

		pb_loading = (ProgressBar) findViewById(R.id.layoutTitle_pb_loading);
		// 获取网页控件
		webView = (WebView) findViewById(R.id.webView);
		WebViewUtils.webViewSetting(webView,getApplicationContext());
		
		/** 页面设置 **/
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				// 关闭滚条
				MLog.e("apacheclient url", url);
				pb_loading.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// 根据url中的商品或商家id决定分享按钮
				MLog.e("url", url);
				// The id starts 11 characters after "product_id", which is just past
				// "product_id=". It ends at the next "&", or at the end of the URL with any "#"
				// fragment removed. Example: "detail.mtl?product_id=42&x=1" gives 42. merchant_id
				// is set to 0 so that sharing uses the product type.
				if(url.contains("product_id")){
					tv_share.setVisibility(View.VISIBLE);
					merchant_id=0;
					int end = url.indexOf("&", url.indexOf("product_id")+11);
					String s;
					if(end>-1)
						s = url.substring(url.indexOf("product_id")+11, end);
					else{
						s = url.substring(url.indexOf("product_id")+11, url.length());
						if(s.contains("#"))
							s = s.substring(0, s.indexOf("#"));
					}

					if(s!=null && !s.equals(""))
						product_id = Long.valueOf(s);
					pb_loading.setVisibility(View.VISIBLE);
				}else if(url.contains("merchant_id")){
					product_id = 0;
					int end = url.indexOf("&", url.indexOf("merchant_id")+12);
					String s;
					if(end>-1)
						s = url.substring(url.indexOf("merchant_id")+12, end);
					else{
						s = url.substring(url.indexOf("merchant_id")+12, url.length());
						if(s.contains("#"))
							s = s.substring(0, s.indexOf("#"));
					}
					if(s!=null && !s.equals(""))
						merchant_id = Long.valueOf(s);
					tv_share.setVisibility(View.VISIBLE);
				}else if(isShare){
					tv_share.setVisibility(View.VISIBLE);
				}else{
					tv_share.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.contains("convenient/redirectDetail")){
					// categoryId becomes everything after "merchantId=". serviceShareInfo later
					// parses it as a shop id.
					categoryId = url.substring(url.indexOf("merchantId=")+11);
					MLog.e("aaa", categoryId+"...2");
				}

				// A login link is one whose last path segment, between the final "/" and "?", is
				// "login". The "url" parameter up to the first "&" is decoded into strUrlHead, and
				// everything from that "&" onward is decoded into strUrlParams.
				if (url.startsWith("sellerix://") && url.substring(url.lastIndexOf("/") + 1,
							url.indexOf("?")).equals("login")) {
					strUrlHead = URLDecoder.decode(url.substring(url.indexOf("url=")+4,url.indexOf("&")));
					strUrlParams = URLDecoder.decode(url.substring(url.indexOf("&")));
					MLog.e("strUrlParams", ""+strUrlParams);
					Intent it = new Intent(Web_CommonAct.this,FastLoginAct.class);
					startActivityForResult(it, 1);
				} else if (url.startsWith("sellerix://") && url.contains("order_id")) {
					// The order id is everything after the first "=". getServiceData then asks the
					// server for that order's payment result.
					order_id = url.substring(url.indexOf("=") + 1,
							url.length());
					getServiceData();
				} else if (url.startsWith("mailto:")
						|| url.startsWith("geo:") || url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else if(url.startsWith("sellerix://") && url.contains("shop_id")){
					String shop_id = url.substring(url.indexOf("shop_id=")+8);
					Intent intent = new Intent(Web_CommonAct.this, ShopDetailAct2.class);
					intent.putExtra("shop_id", Long.parseLong(shop_id));
					startActivity(intent);
				}else {
					// Any other URL is loaded here. Returning true for every URL means the WebView
					// never navigates on its own.
					webView.loadUrl(url);
				}
				return true;
			}
		});
		// 标题与加载进度处理
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				tv_title.setText(title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar shows while progress is below 100 and hides at 100. The value set is
				// scaled, so 35 becomes 3500.
				if (newProgress != 100) {
					pb_loading.setVisibility(View.VISIBLE);
					pb_loading.setProgress(newProgress * 100);
				} else {
					pb_loading.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				Uri server = Uri.parse(strServer);
				Uri from = Uri.parse(origin);
				boolean allow = server.getScheme() != null && server.getScheme().equals(from.getScheme())
						&& server.getHost() != null && server.getHost().equals(from.getHost())
						&& server.getPort() == from.getPort();
				callback.invoke(origin, allow, false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}

		});
		// The first page is chosen in this order: product_id, merchant_id, order_id, meal_id,
		// activity_id, categoryId. If none is set, nothing is loaded.
		if(product_id!=0){
			webView.loadUrl(MyUtil.getWebViewUrl(strServer + "/wap/sp/hshop/detail.mtl",new BasicNameValuePair("product_id",String.valueOf(product_id))));
		}else if(merchant_id!=0){
			String str_program_id = "";
			// When programa_id is 0, the parameter is sent as an empty string.
			if(programa_id!=0)
				str_program_id = String.valueOf(programa_id);
			webView.loadUrl(MyUtil.getWebViewUrl(strServer + "/hshop/list.mtl",new BasicNameValuePair("merchant_id",String.valueOf(merchant_id)),
					new BasicNameValuePair("programa_id",str_program_id)));
		}else if(!order_id.equals("")){
			webView.loadUrl(MyUtil.getWebViewUrl(strServer + "/wap/sp/order/orderDetail.mtl",
					new BasicNameValuePair("orderId",order_id)));
		}else if(!meal_id.equals("")){
			webView.loadUrl(MyUtil.getWebViewUrl(strServer + "//hshop/meal/toMealDetail.mtl",
					new BasicNameValuePair("mealId",meal_id)));
		}else if(!activity_id.equals("")){
			webView.loadUrl(strServer + "/wap/app/act.jsp"+"?actId="+activity_id+"&from=mobile");
		}else if(!categoryId.equals("")){
			String str_xaxis = "",str_yaxis = "";
			// Without a known location, both coordinates are sent as empty strings.
			if(LocationHelper.currentLocation != null){
				str_xaxis = String.valueOf(LocationHelper.currentLocation.getLongitude());
				str_yaxis = String.valueOf(LocationHelper.currentLocation.getLatitude());
			}
	
			webView.loadUrl(MyUtil.getWebViewUrl(strServer + "/wap/sp/convenient/detail.mtl",new BasicNameValuePair("proCategoryId",String.valueOf(categoryId)),
				new BasicNameValuePair("x_axis",str_xaxis),new BasicNameValuePair("y_axis",str_yaxis),new BasicNameValuePair("city_id",String.valueOf(AreaHelper.getChooseCityId()))));
		}

	}
	//订单信息查询成功跳转至支付页面
	@Override
	protected void updateViews() {
		// Reached only from handler case 1 when the order's error code is "0". The screen starts
		// with request 5 so that onActivityResult can close this page on result 10.
		Intent it = new Intent(Web_CommonAct.this,OrderPayAct.class);
		it.putExtra("pay_num",order.getFinal_fee());
		it.putExtra("shop_name",order.getShop().getName());
		it.putExtra("shop_id",order.getShop().getId());
		it.putExtra("orderId",order_id);
		it.putExtra("pay_channel",order.getChannel());
		it.putExtra("pay_from", "product");
		if(reduceService != null)
			it.putExtra("reduceService", reduceService);
		startActivityForResult(it,5);
	}
	// 消息处理
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case 1:
				if (order.getError_code().equals("0")) {
					updateViews();
				} else {
					mToast.showToast(order.getError_description());
				}
				break;
			case -1:
				mToast.showToast("请求服务器失败");
				break;
			case MSG_GETSHAREINFO_OK:
				if(shareInfo!=null&&shareInfo.getError_code().equals("0")){
					ShareWebDialog dialog=new ShareWebDialog(Web_CommonAct.this);
					dialog.setShareInfo(shareInfo);
					dialog.setShareUrl(shareInfo.getUrl());
					dialog.show();
					dialog.setCanceledOnTouchOutside(true);
				}else {
					mToast.showToast(shareInfo.getError_description());
				}
				break;
			case MSG_GETSHAREINFO_ERROR:
				mToast.showToast("请求服务器失败");
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", false);
		// The order field is written on the worker thread and read in handler only after the
		// message arrives.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// 查询订单支付结果
				order = PayApiService.getInstance().quertyPayResult(order_id);
				Message msg = new Message();
				msg.what = -1;
				// what stays -1 when the query returns null, which leads to the failure toast.
				if (order != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	private void serviceShareInfo() {
		MyUtil.showProgressDialog(this, "", false);
		// Cleared before each request so a result from an earlier share is not shown again.
		shareInfo=null;
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// A non-empty categoryId overwrites merchant_id, so those pages are shared as
				// shops.
				if(!TextUtils.isEmpty(categoryId)){
					merchant_id = Long.parseLong(categoryId);
				}
				long id = merchant_id;
				int type = SHARE_SHOP;
				// Example: merchant_id 0 and product_id 42 give getShareInfo(42, SHARE_PRODUCT).
				// Any non-zero merchant_id shares the shop instead.
				if(merchant_id==0){
					id = product_id;
					type = SHARE_PRODUCT;
				}
				shareInfo = ProductApiService.getInstance().getShareInfo(id,type);
				Message msg = new Message();
				msg.what = MSG_GETSHAREINFO_ERROR;
				if (shareInfo != null) {
					msg.what = MSG_GETSHAREINFO_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layoutTitle_tv_back:
				// Back steps through the page history and shows the close button, so the user can
				// leave in one tap. With no history left, the activity finishes.
				if(webView.canGoBack()){
					webView.goBack();
					tv_close.setVisibility(View.VISIBLE);
				}else{
					finish();
				}	
			break;
			case R.id.layoutTitle_tv_share:
				serviceShareInfo();
			break;
			case R.id.layoutTitle_tv_close:
				finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key also steps through the history first. With no history left, it
		// finishes the activity and still passes the key to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
			finish();
		return super.onKeyDown(keyCode, event);
	}

}
