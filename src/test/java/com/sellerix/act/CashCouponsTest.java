/*
 * Runs the cash-coupon list, detail, branch and purchase screens under Robolectric after logging
 * in. The coupon data on the server is checked through ApiService as well as on screen. Taps go
 * through ValueCardTest.tap, and AppRun.settle follows each step that sends a request, so its
 * reply has been handled before the assertions run.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetra.sellerix.webService.ApiService;
import com.draratix.AppRun;
import com.draratix.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Cash coupons: the list, a coupon's pay code and branches, buying coupons. */
@RunWith(RobolectricTestRunner.class)
public class CashCouponsTest {

	@Before
	public void loggedIn() throws Exception {
		AppRun.loggedIn();
	}

	@Test
	public void usingAllOfACouponShowsACodeAndTakesItOffTheList() throws Exception {
		CashCouponsAct list = AppRun.open(CashCouponsAct.class, new Intent());
		List<String> seen = AppRun.texts(list.getWindow().getDecorView());
		// The account starts with coupons from several merchants; the first row's coupon is held
		// twice.
		assertTrue(seen.toString(), seen.contains("川味火锅") && seen.contains("2张") && seen.contains("星光KTV"));

		ListView coupons = (ListView) list.findViewById(R.id.cashcoupons_listview);
		coupons.performItemClick(coupons.getChildAt(0), 0, 0);
		Activity detail = AppRun.next(list);
		// One tap on plus before paying makes this payment use all the held coupons of the first
		// entry, so afterwards the server lists one coupon entry fewer, leaving one.
		ValueCardTest.tap(detail, R.id.cashcoupons_detail_img_plus);
		ValueCardTest.tap(detail, R.id.cashcoupons_detail_btn_pay);
		AppRun.settle();
		TextView code = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mysell_tv_center);
		// The pay code comes up in a dialog and must be exactly eight digits.
		assertTrue(code.getText().toString().matches("\\d{8}"));
		assertEquals(1, ApiService.getInstance().getCashcouponsList(1).getCashcoupons().size());

		ValueCardTest.tap(detail, R.id.cashcoupons_detail_tv_branch);
		Activity branches = AppRun.next(detail);
		seen = AppRun.texts(branches.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("川味火锅(西湖店)") && seen.contains("川味火锅(文二店)"));
	}

	@Test
	public void usingMoreCouponsThanHeldIsRefused() throws Exception {
		// Coupon 8002 is held once, so asking to use 2 is refused with error code 30404 and its
		// count stays at 1.
		assertEquals("30404", ApiService.getInstance().useCashcoupons(8002, 2).getError_code());
		assertEquals(1, ApiService.getInstance().getCashcouponsDetail(8002).getCount());
	}

	@Test
	public void couponsBoughtWithCoinsLandInTheList() throws Exception {
		Intent it = new Intent();
		// The purchase screen is given the service id as a long extra, so the literal must be
		// 7004L and not an int.
		it.putExtra("service_id", 7004L);
		CashCouponsBuyAct buy = AppRun.open(CashCouponsBuyAct.class, it);
		assertTrue(AppRun.texts(buy.getWindow().getDecorView()).contains("9元"));
		ValueCardTest.tap(buy, R.id.cashcoupons_buy_btn_recharge);
		Activity order = AppRun.next(buy);
		ListView ways = (ListView) order.findViewById(R.id.cashcoupons_order_listview);
		// A payment way must be picked before recharge is pressed; the coin payment screen that
		// opens next completes the purchase.
		ways.performItemClick(ways.getChildAt(0), 0, 0);
		ValueCardTest.tap(order, R.id.cashcoupons_order_btn_recharge);
		AppRun.settle();
		Activity coins = AppRun.next(order);
		ValueCardTest.tap(coins, R.id.huibi_pay_btn_pay);
		AppRun.settle();

		// A newly opened list loads from the server, so the bought coupon shows up there.
		List<String> seen = AppRun.texts(AppRun.open(CashCouponsAct.class, new Intent()).getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("老北京涮肉"));
	}
}
