/*
 * Covers value cards end to end: the list, a card's detail and branches, spending with a pay code,
 * the recharge bonus shown while typing, and paying for a recharge with coins or Alipay. Each test
 * starts logged in, and the server is kept so a test can edit its db through VoucherTest.field.
 * chargeFor and orderFor walk from the detail to the charge screen to the order screen, and the
 * caller then takes the pay screen the order starts. Balances are checked through ApiService in
 * cents, while screens show yuan.
 */
package com.sellerix.act;

import com.bratetra.sellerix.util.MyUtil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetra.sellerix.bean.Code;
import com.bratetra.sellerix.webService.ApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Value cards: the list, a card's detail and branches, spending with a pay code, recharging by the card's bonus rule and paying for it. */
@RunWith(RobolectricTestRunner.class)
public class ValueCardTest {

	/**
	 * Kept from the login so tests can edit the server's db directly.
	 */
	private StandInServer server;

	@Before
	public void loggedIn() throws Exception {
		server = AppRun.loggedIn();
	}

	static void tap(Activity screen, int id) throws Exception {
		AppRun.tap(screen.findViewById(id));
	}

	@Test
	public void spendingFromACardShowsACodeAndLowersItsBalance() throws Exception {
		ValueCardAct list = AppRun.open(ValueCardAct.class, new Intent());
		List<String> seen = AppRun.texts(list.getWindow().getDecorView());
		// Screens show yuan while getCount reports cents, so 125.5元 appears below as 12550.
		assertTrue(seen.toString(), seen.contains("川味火锅") && seen.contains("125.5元") && seen.contains("30元"));

		ListView cards = (ListView) list.findViewById(R.id.valuecard_listview);
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		Activity detail = AppRun.next(list);
		assertTrue(AppRun.texts(detail.getWindow().getDecorView()).contains("NO.6200101000001"));
		tap(detail, R.id.valuecard_detail_tv_branch);
		seen = AppRun.texts(AppRun.next(detail).getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("川味火锅(湖滨店)") && !seen.contains("星光KTV"));
		tap(detail, R.id.valuecard_detail_btn_pay);
		Activity use = AppRun.next(detail);
		((EditText) use.findViewById(R.id.valuecard_use_edt_input)).setText("20");
		// Spending 20 opens a dialog with an eight-digit pay code and leaves 12550 - 2000 = 10550
		// cents on the card.
		tap(use, R.id.valuecard_use_btn_use);
		AppRun.settle();
		Dialog code = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) code.findViewById(R.id.mysell_tv_center)).getText().toString().matches("\\d{8}"));
		assertEquals(10550, ApiService.getInstance().getValuecardDetail("9001").getCount());
	}

	@Test
	public void spendingMoreThanTheBalanceIsRefused() throws Exception {
		// useValueCard takes yuan. 31 exceeds the 3000 cents (30元) on card 9002, so error 30402
		// comes back and the balance stays. Exactly 30 is allowed and leaves 0.
		Code refused = ApiService.getInstance().useValueCard("9002", 31);
		assertEquals("30402", refused.getError_code());
		assertEquals(3000, ApiService.getInstance().getValuecardDetail("9002").getCount());
		assertEquals("0", ApiService.getInstance().useValueCard("9002", 30).getError_code());
		assertEquals(0, ApiService.getInstance().getValuecardDetail("9002").getCount());
	}

	@Test
	public void aTypedRechargeShowsTheBonusOfTheCardsRule() throws Exception {
		Intent it = new Intent();
		it.putExtra("service_id", 5001L);
		ValueCardChargeAct charge = AppRun.open(ValueCardChargeAct.class, it);
		EditText amount = (EditText) charge.findViewById(R.id.valuecard_recharge_edt_input);
		TextView bonus = (TextView) charge.findViewById(R.id.valuecard_recharge_tv_send);
		// Under the card's first rule, 99 earns no bonus and 250.5 earns 20元. The order screen
		// then shows 270.5 credited, a 20.0 bonus and 250.5 to pay.
		amount.setText("99");
		assertEquals("0元", bonus.getText().toString());
		amount.setText("250.5");
		assertEquals("20元", bonus.getText().toString());
		tap(charge, R.id.valuecard_recharge_btn_recharge);
		Activity order = AppRun.next(charge);
		List<String> seen = AppRun.texts(order.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("270.5元") && seen.contains("20.0元") && seen.contains("250.5元"));
		// 每充0.5元送1元的卡
		JsonObject rule = VoucherTest.field(server, "db").getAsJsonArray("valuecard_services").get(0).getAsJsonObject();
		// Rule values are in cents: 2元 is 200, and 200 / 50 × 100 = 400 cents, shown as 4元.
		rule.addProperty("recharge", 50);
		rule.addProperty("gift", 100);
		// The charge screen is opened afresh after the edit.
		charge = AppRun.open(ValueCardChargeAct.class, it);
		((EditText) charge.findViewById(R.id.valuecard_recharge_edt_input)).setText("2");
		assertEquals("4元", ((TextView) charge.findViewById(R.id.valuecard_recharge_tv_send)).getText().toString());
	}

	@Test
	public void aLoggedOutUserRechargesOnceLoggedIn() throws Exception {
		// Once logged out, the charge screen sends the user to LoginAct first.
		MyUtil.logout();
		ValueCardChargeAct charge = AppRun.open(ValueCardChargeAct.class, new Intent().putExtra("service_id", 5001L));
		LoginAct login = (LoginAct) AppRun.next(charge);
		((EditText) login.findViewById(R.id.user_login_edt_name)).setText("13800138000");
		((EditText) login.findViewById(R.id.user_login_edt_mm)).setText("123456");
		tap(login, R.id.user_login_btn_login);
		// The login's result code is delivered back to the charge screen, which then works as for
		// a logged-in user and shows the same 20元 bonus.
		shadowOf(charge).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		AppRun.settle();
		((EditText) charge.findViewById(R.id.valuecard_recharge_edt_input)).setText("250.5");
		assertEquals("20元", ((TextView) charge.findViewById(R.id.valuecard_recharge_tv_send)).getText().toString());
	}

	@Test
	public void rechargesPaidWithCoinsLandOnTheCardOrOpenANewOne() throws Exception {
		Intent firstAtShop = new Intent();
		firstAtShop.putExtra("service_id", 5003L);
		// Two charges of 10 with row 0 (coins): one on card 9001, and one for service 5003, where
		// no card exists yet.
		for (Activity charge : new Activity[] { chargeFor("9001"), AppRun.open(ValueCardChargeAct.class, firstAtShop) }) {
			Activity coins = AppRun.next(orderFor(charge, "10", 0));
			assertTrue(coins instanceof HuiCoinPayAct);
			tap(coins, R.id.huibi_pay_btn_pay);
			AppRun.settle();
			assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		}
		List<String> seen = AppRun.texts(AppRun.open(ValueCardAct.class, new Intent()).getWindow().getDecorView());
		// Card 9001 rises from 125.5 to 135.5, and a new 老北京涮肉 card holds 10元.
		assertTrue(seen.toString(), seen.contains("135.5元") && seen.contains("老北京涮肉") && seen.contains("10元"));
	}

	@Test
	public void aRechargeHandedToAlipayStaysUnpaid() throws Exception {
		Activity order = orderFor(chargeFor("9001"), "100", 2);
		// Alipay answers off the main thread, so the clock moves 100 ms at a time, for up to 50
		// steps, until the order screen starts something.
		for (int i = 0; i < 50 && shadowOf(order).peekNextStartedActivity() == null; i++) {
			AppRun.pass(100);
		}
		assertTrue(AppRun.next(order) instanceof PayResultAct);
		// The recharge stays unpaid: card 9001 keeps its 12550 cents.
		assertEquals(12550, ApiService.getInstance().getValuecardDetail("9001").getCount());
	}

	/** The recharge screen as the card's page opens it. */
	private static Activity chargeFor(String card) throws Exception {
		Intent it = new Intent();
		it.putExtra("valuecard_id", card);
		ValueCardDetailAct detail = AppRun.open(ValueCardDetailAct.class, it);
		// The detail's charge button opens the recharge screen for this card.
		tap(detail, R.id.valuecard_detail_btn_charge);
		return AppRun.next(detail);
	}

	/** On to the order screen for the typed amount, with the pay method in the given row confirmed. */
	private static Activity orderFor(Activity charge, String amount, int payRow) throws Exception {
		((EditText) charge.findViewById(R.id.valuecard_recharge_edt_input)).setText(amount);
		tap(charge, R.id.valuecard_recharge_btn_recharge);
		Activity order = AppRun.next(charge);
		ListView ways = (ListView) order.findViewById(R.id.valuecard_order_listview);
		// payRow picks the pay method. The order is then confirmed and settled, and the caller
		// takes the screen it starts.
		ways.performItemClick(ways.getChildAt(payRow), payRow, payRow);
		tap(order, R.id.valuecard_order_btn_recharge);
		AppRun.settle();
		return order;
	}
}
