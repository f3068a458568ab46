/*
 * Checks under Robolectric that the in-app web activities load the expected URLs from the server
 * named by the "draratix.server" system property. It also checks that a product page's share
 * button hands the server's product link to a share intent, and that a pay link caught by the
 * page's WebViewClient either toasts a refusal or starts OrderPayAct for that order. Each test
 * starts from AppRun.freshStart(), and loaded() reads the last URL given to the activity's
 * webView.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.PayApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** In-app web pages: each loads its page from the app's server, signed; the share and pay bridges. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Test
	public void eachPageLoadsItsSignedUrlFromTheServer() throws Exception {
		AppRun.freshStart();
		String server = System.getProperty("draratix.server");
		// Each row holds the extra key, its value, the path expected right after the server base,
		// and the query pair the id must appear as. A Long value goes through the long putExtra
		// overload, anything else through the String one.
		Object[][] pages = { { "product_id", 2L, "/wap/sp/hshop/detail.mtl?", "product_id=2" },
				{ "merchant_id", 7L, "/hshop/list.mtl?", "merchant_id=7" },
				{ "order_id", "A100", "/wap/sp/order/orderDetail.mtl?", "orderId=A100" },
				{ "meal_id", "12", "//hshop/meal/toMealDetail.mtl?", "mealId=12" },
				{ "categoryId", "52", "/wap/sp/convenient/detail.mtl?", "proCategoryId=52" } };
		for (Object[] page : pages) {
			Intent it = page[1] instanceof Long ? new Intent().putExtra((String) page[0], (Long) page[1])
					: new Intent().putExtra((String) page[0], (String) page[1]);
			String url = loaded(AppRun.open(Web_CommonAct.class, it));
			// The regex requires the URL to end with "&sign=" and 32 uppercase hex digits, so the
			// signature must be the last query parameter.
			assertTrue(url, url.startsWith(server + page[2]) && url.contains((String) page[3])
					&& url.contains("app_key=") && url.matches(".*&sign=[0-9A-F]{32}$"));
		}
		// This page is compared exactly, so its URL carries no app_key or sign.
		Activity act = AppRun.open(Web_CommonAct.class, new Intent().putExtra("activity_id", "3"));
		assertEquals(server + "/wap/app/act.jsp?actId=3&from=mobile", loaded(act));

		AreaHelper.setChoseCityName("杭州");
		// The city chosen through AreaHelper before the activity opens must reach the hotel URL as
		// ACity, percent-encoded in UTF-8.
		assertTrue(loaded(AppRun.open(HotelAct.class, new Intent())).contains("ACity=%E6%9D%AD%E5%B7%9E"));
		Intent water = new Intent().putExtra("url", server + "/wap/water/stations.html");
		// The url extra is loaded unchanged.
		assertEquals(server + "/wap/water/stations.html", loaded(AppRun.open(WaterStationWebAct.class, water)));
	}

	@Test
	public void shareOnAProductPageSharesTheServersLink() throws Exception {
		AppRun.freshStart();
		Web_CommonAct page = AppRun.open(Web_CommonAct.class, new Intent().putExtra("product_id", 2L).putExtra("isShare", true));
		page.findViewById(R.id.layoutTitle_tv_share).performClick();
		// settle() lets the click's work finish so that the share dialog exists before it is read.
		AppRun.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_tv_weixin).performClick();
		// The started activity is the chooser, and the ACTION_SEND intent built by Share.show()
		// sits in its EXTRA_INTENT.
		Intent send = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("鲜肉馄饨20只", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(System.getProperty("draratix.server") + "/wap/sp/hshop/detail.mtl?product_id=2"));
	}

	@Test
	public void payLinkOnAPageOpensThePaymentOfThatOrderOrTheRefusal() throws Exception {
		AppRun.freshStart();
		Web_CommonAct page = AppRun.open(Web_CommonAct.class, new Intent().putExtra("product_id", 2L));
		LoginInfo login = UserApiService.getInstance().userLogin("13800138000", "123456");
		// Saving the token and secret makes the following createOrder call run as this logged-in
		// user.
		MyUtil.saveAccessTokenAndSignature(login.getAccess_token(), login.getAccess_token_secret());
		String order = PayApiService.getInstance().createOrder(0, 21, 6, 50.0, 1, "", "", "").getOrder_id();
		WebView web = (WebView) page.findViewById(R.id.webView);

		// The WebViewClient is called directly, as if the page had followed the link; an order id
		// the server does not know must give the refusal toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sellerix://pay?order_id=nope");
		AppRun.settle();
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sellerix://pay?order_id=" + order);
		AppRun.settle();
		Intent pay = shadowOf(page).getNextStartedActivity();
		assertEquals(OrderPayAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(order, pay.getStringExtra("orderId"));
		assertEquals("老北京涮肉", pay.getStringExtra("shop_name"));
	}

	private static String loaded(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}
}
