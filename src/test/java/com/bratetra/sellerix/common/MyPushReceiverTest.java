/*
 * Robolectric tests that send notification-opened intents carrying a JSON extra to MyPushReceiver.
 * They check which activity it starts and which extra that intent carries. start resets app state
 * and sets up Manager before each test. opened builds the intent, and each test reads the started
 * intents from the application shadow in order.
 */
package com.bratetra.sellerix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.sellerix.act.ActivityDetailAct;
import com.sellerix.act.MainAct;
import com.sellerix.act.ShopDetailAct2;
import com.sellerix.act.VoucherAct1;
import com.sellerix.act.Web_CommonAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** A tapped notification opens the screen its type names, with the id it carries. */
@RunWith(RobolectricTestRunner.class)
public class MyPushReceiverTest {

	private Application app;

	@Before
	public void start() throws Exception {
		AppRun.freshStart();
		app = RuntimeEnvironment.getApplication();
		Manager.getInstance(app);
	}

	@Test
	public void tappedShopNotificationOpensThatShop() throws Exception {
		app.sendBroadcast(opened("m1", "{\"type\":\"2\",\"shopId\":\"21\"}"));
		// The broadcast is queued on the main looper; idling runs the receiver before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(ShopDetailAct2.class.getName(), it.getComponent().getClassName());
		assertEquals(21L, it.getLongExtra("shop_id", 0));
	}

	@Test
	public void eachTypeOpensItsScreenWithItsId() throws Exception {
		// Each row holds the JSON extra, the expected activity, an extra key and its expected
		// value; null means the key is absent. Type 1 gives no intentTag, while type 31 sets it to
		// 1.
		Object[][] cases = { { "{\"type\":\"1\"}", MainAct.class, "intentTag", null },
				{ "{\"type\":\"3\",\"actUrl\":\"http://act.example/a.jsp\"}", ActivityDetailAct.class, "url", "http://act.example/a.jsp" },
				{ "{\"type\":\"31\"}", VoucherAct1.class, "intentTag", 1 },
				{ "{\"type\":\"10\",\"id\":\"5\"}", Web_CommonAct.class, "activity_id", "5" },
				{ "{\"type\":\"45\",\"orderId\":\"A7\",\"state\":2}", MainAct.class, "Jpush_orderId", "A7" },
				{ "{\"shopId\":\"21\"}", MainAct.class, "shop_id", null } };
		for (Object[] c : cases) {
			new MyPushReceiver().onReceive(app, opened("m1", (String) c[0]));
			Intent it = shadowOf(app).getNextStartedActivity();
			assertEquals((String) c[0], ((Class<?>) c[1]).getName(), it.getComponent().getClassName());
			assertEquals((String) c[0], c[3], it.getExtras() == null ? null : it.getExtras().get((String) c[2]));
		}
		// With no message id, the same shop notification opens MainAct instead of ShopDetailAct2.
		new MyPushReceiver().onReceive(app, opened(null, "{\"type\":\"2\",\"shopId\":\"21\"}"));
		assertEquals(MainAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void orderNotificationEndsOnThatOrdersPage() throws Exception {
		AreaHelper.setChoseCityName("北京");
		AreaHelper.setChooseCityId(1);
		new MyPushReceiver().onReceive(app, opened("m1", "{\"type\":\"40\",\"orderId\":\"A7\",\"state\":1}"));
		// Type 40 goes through MainAct, which must itself start the order page; a city is chosen
		// first.
		MainAct main = AppRun.open(MainAct.class, shadowOf(app).getNextStartedActivity());
		Activity order = AppRun.open(Web_CommonAct.class, shadowOf(main).getNextStartedActivity());
		String url = shadowOf((WebView) order.findViewById(R.id.webView)).getLastLoadedUrl();
		// The server base comes from the draratix.server system property, and the url must carry
		// the order id.
		assertTrue(url, url.startsWith(System.getProperty("draratix.server") + "/wap/sp/order/orderDetail.mtl?") && url.contains("orderId=A7"));
	}

	private static Intent opened(String msgId, String extra) {
		return new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_MSG_ID, msgId)
				.putExtra(JPushInterface.EXTRA_EXTRA, extra);
	}
}
