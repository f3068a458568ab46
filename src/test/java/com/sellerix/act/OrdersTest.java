/*
 * Tests the orders screen, whose pages 0 to 2 in the order ViewPager show shop orders, meals and
 * appointments. Each test logs in and creates two orders for the same shop through PayApiService,
 * paying only the second in coins. This gives the list one paid and one unpaid order, newest
 * first. The static helpers find a page's fragment by the tag FragmentPagerAdapter gives it, then
 * read its list and texts.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bratetra.sellerix.webService.PayApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My orders: the orders of the pay flow with their state, the meals and the appointments page. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@Test
	public void ordersMadeInThePayFlowListWithTheirStateBesideTheMeals() throws Exception {
		AppRun.loggedIn();
		PayApiService pay = PayApiService.getInstance();
		// Two orders for the same shop, created with 100 and 10 as the fourth argument. Only the
		// second is paid next, so the list has one order in each state.
		String open = pay.createOrder(101, 1, 6, 100, 1, "", "川味火锅(西湖店)", "商家买单").getOrder_id();
		String paid = pay.createOrder(101, 1, 6, 10, 1, "", "川味火锅(西湖店)", "商家买单").getOrder_id();
		// The coin payment passes the upper-case MD5 of an empty string as its PIN argument and
		// must answer success.
		assertEquals("success", pay.getHuiCoinPayCode(10, paid, StringUtil.MD5("").toUpperCase(), "").getCode());

		OrderAct1 orders = AppRun.open(OrderAct1.class, new Intent());
		ListView list = list(orders, 0);
		assertEquals(2, list.getAdapter().getCount());
		// Rows are built straight from the adapter, so they do not need to be on screen; row 0 is
		// the order created last.
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("川味火锅(西湖店)", text(newest, R.id.order_item_tv_name));
		// The paid order lists 8.5 and the open one 85. These are the orders created with 10 and
		// 100, both scaled by the same 0.85.
		assertEquals("8.5元", text(newest, R.id.order_item_tv_value));
		// A paid order has no visible pay button.
		assertFalse("paid", newest.findViewById(R.id.order_item_tv_pay).getVisibility() == View.VISIBLE);
		View older = list.getAdapter().getView(1, null, list);
		assertEquals("85元", text(older, R.id.order_item_tv_value));
		// The open order's pay button starts OrderPayAct for that same order id.
		older.findViewById(R.id.order_item_tv_pay).performClick();
		Intent again = shadowOf(orders).getNextStartedActivity();
		assertEquals(OrderPayAct.class.getName(), again.getComponent().getClassName());
		assertEquals(open, again.getStringExtra("orderId"));

		ListView meals = list(orders, 1);
		// The meals page lists 3 entries, the first of them for the same shop.
		assertEquals(3, meals.getAdapter().getCount());
		assertEquals("川味火锅(西湖店)", text(meals.getAdapter().getView(0, null, meals), R.id.order_item_tv_name));
		// The appointments page is reached through its tab; after settling, the page shows the
		// no-appointments text.
		orders.findViewById(R.id.order_layout_appointmentList).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(page(orders, 2).getView()).contains("暂无预约"));
	}

	@Test
	public void aPaidShopOrderTakesACommentThatTheShopsCommentsList() throws Exception {
		AppRun.loggedIn();
		PayApiService pay = PayApiService.getInstance();
		pay.createOrder(101, 1, 6, 100, 1, "", "川味火锅(西湖店)", "商家买单");
		String paid = pay.createOrder(101, 1, 6, 10, 1, "", "川味火锅(西湖店)", "商家买单").getOrder_id();
		assertEquals("success", pay.getHuiCoinPayCode(10, paid, StringUtil.MD5("").toUpperCase(), "").getCode());

		OrderAct1 orders = AppRun.open(OrderAct1.class, new Intent());
		ListView list = list(orders, 0);
		// Only a paid order offers a comment: row 1, the unpaid order, hides it, and row 0 shows
		// it.
		assertFalse("unpaid", list.getAdapter().getView(1, null, list).findViewById(R.id.order_item_tv_comment).isShown());
		View comment = list.getAdapter().getView(0, null, list).findViewById(R.id.order_item_tv_comment);
		assertEquals(View.VISIBLE, comment.getVisibility());
		AppRun.tap(comment);
		AddCommentAct add = (AddCommentAct) AppRun.next(orders);
		((RatingBar) add.findViewById(R.id.addcomment_ratingbar)).setRating(4);
		((EditText) add.findViewById(R.id.addComment_edt)).setText("锅底够辣，上菜也快");
		AppRun.tap(add.findViewById(R.id.addComment_btn));
		assertTrue(add.isFinishing());

		// The new comment then appears in shop 1's full comments list.
		ShopDetailAct2 shop = AppRun.open(ShopDetailAct2.class, new Intent().putExtra("shop_id", 1L));
		AppRun.tap(shop.findViewById(R.id.shop_detail_tv_comment_more));
		Activity comments = AppRun.next(shop);
		assertTrue(AppRun.texts(comments.getWindow().getDecorView()).contains("锅底够辣，上菜也快"));
	}

	/**
	 * FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>. The lookup
	 * returns null for a page that has not been created yet.
	 */
	static Fragment page(OrderAct1 orders, int position) {
		return orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.order_viewPage + ":" + position);
	}

	/**
	 * Throws NullPointerException if that page has no fragment or no view yet.
	 */
	static ListView list(OrderAct1 orders, int position) {
		return (ListView) page(orders, position).getView().findViewById(R.id.order_listview);
	}

	static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}
}
