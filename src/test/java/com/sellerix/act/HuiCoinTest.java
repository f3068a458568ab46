/*
 * Drives the coin wallet screens under Robolectric: the balance and its rules, buying coins,
 * paying a shop in coins, and the trade bill by kind. Each test starts from the @Before login,
 * which also sets the coin PIN that the payment test later types. The numbers tie the tests
 * together: the wallet starts at 6,000 coins, paying 50 costs 600 and leaves 5,400, and the
 * refused case of 501 is measured against that same rate.
 */
package com.sellerix.act;

import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetra.sellerix.bean.Order;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HuiCoin wallet: balance and rules, buying coins, paying a merchant with coins, the trade bill by kind. */
@RunWith(RobolectricTestRunner.class)
public class HuiCoinTest {

	@Before
	public void loggedInWithAPin() throws Exception {
		AppRun.loggedIn();
		// The PIN set here, 135790, is the one
		// aCoinPaymentWithThePinGivesACodeLowersTheBalanceAndIsBilled types, so changing one means
		// changing both.
		assertTrue(UserApiService.getInstance().UpdateHuicoinPsd("", 1, "", "", "135790").isResult());
	}

	@Test
	public void theWalletShowsTheServersBalanceAndItsRules() throws Exception {
		HuiCoinAct wallet = AppRun.open(HuiCoinAct.class, new Intent());
		// The balance is shown with a thousands separator, so 6000 coins reads as 6,000.
		assertEquals("6,000", ((TextView) wallet.findViewById(R.id.huibi_tv_extra)).getText().toString());
		View rules = wallet.findViewById(R.id.huibi_layout_desc);
		// isShown is false if the view or any of its parents is hidden, so this checks what the
		// user actually sees before and after tapping the about label.
		assertFalse(rules.isShown());
		AppRun.tap(wallet.findViewById(R.id.huibi_tv_about));
		assertTrue(rules.isShown());
	}

	@Test
	public void boughtCoinsGoToTheBillingStandInsAndStayUnpaid() throws Exception {
		HuicoinChargeAct charge = AppRun.open(HuicoinChargeAct.class, new Intent());
		// Picks the 100-coin option. The next screen must show that count and the price 8.33,
		// which fits the 12 coins per unit implied by the payment test (100 / 12 ≈ 8.33).
		AppRun.tap(charge.findViewById(R.id.huibi_charge_tv_100));
		AppRun.tap(charge.findViewById(R.id.huibi_btn_charge));
		HuicoinRechargeAct recharge = (HuicoinRechargeAct) AppRun.next(charge);
		List<String> seen = AppRun.texts(recharge.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("兑换100汇币") && seen.contains("8.33元"));
		// Selects payment option 1 through ShopPayTest's helper; this purchase ends on the failure
		// screen.
		ShopPayTest.choose(recharge, 1);
		AppRun.tap(recharge.findViewById(R.id.huibi_recharge_btn_recharge));
		assertTrue(AppRun.texts(AppRun.next(recharge).getWindow().getDecorView()).contains("支付失败"));

		// The failed purchase is still fetched as an order: the first one from getOrder(3, 1) must
		// be unfinished. Its fee, id and coin count go into the extras that a resumed recharge
		// screen reads.
		Order unpaid = UserApiService.getInstance().getOrder(3, 1).getOrders().get(0);
		assertFalse(unpaid.isFinished());
		Intent resume = new Intent().putExtra("price", unpaid.getFinal_fee()).putExtra("order_id", unpaid.getId())
				.putExtra("huicoin_count", unpaid.getItem_detail().getCount());
		HuicoinRechargeAct again = AppRun.open(HuicoinRechargeAct.class, resume);
		ShopPayTest.choose(again, 3);
		AppRun.tap(again.findViewById(R.id.huibi_recharge_btn_recharge));
		// The request is peeked rather than taken, so it can be answered below with the result
		// code and data the opened screen set, as Android would do on return.
		Intent toUnionPay = shadowOf(again).peekNextStartedActivity();
		Activity unionPay = AppRun.next(again);
		shadowOf(again).receiveResult(toUnionPay, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
		assertTrue(AppRun.texts(AppRun.next(again).getWindow().getDecorView()).contains("支付失败"));
		// Both attempts ended in failure, and the unchanged balance of 6000 shows that neither of
		// them added coins.
		assertEquals(6000.0, ApiService.getInstance().getHuicoinExtra().getCount(), 0);
	}

	@Test
	public void aCoinPaymentWithThePinGivesACodeLowersTheBalanceAndIsBilled() throws Exception {
		HuiCoinUseAct use = AppRun.open(HuiCoinUseAct.class, new Intent());
		((EditText) use.findViewById(R.id.huibi_pay_edt_pay)).setText("50");
		// Entering 50 costs 600 coins, as the balance of 5,400 and the bill line -600.0 below
		// show.
		use.findViewById(R.id.huibi_pay_btn_pay).performClick();
		Activity coins = AppRun.next(use);
		coins.findViewById(R.id.huibi_pay_btn_pay).performClick();
		Activity pin = AppRun.next(coins);
		// The PIN screen takes the PIN set in loggedInWithAPin, and on success it shows a
		// six-digit payment code.
		ShopPayTest.typePin(pin, "135790");
		assertTrue(((TextView) pin.findViewById(R.id.huicoin_psd_tv_code)).getText().toString().matches("\\d{6}"));

		// A fresh wallet screen is opened so that the balance is read again after the payment.
		HuiCoinAct wallet = AppRun.open(HuiCoinAct.class, new Intent());
		assertEquals("5,400", ((TextView) wallet.findViewById(R.id.huibi_tv_extra)).getText().toString());
		AppRun.tap(wallet.findViewById(R.id.huibi_tv_tradebill));
		List<String> bill = AppRun.texts(AppRun.next(wallet).getWindow().getDecorView());
		// Positions 2 and 4 of the collected texts hold the newest bill's kind and amount, so a
		// change in the bill row layout moves them.
		assertTrue(bill.toString(), bill.get(2).equals("汇币付款") && bill.get(4).equals("-600.0汇币"));
	}

	@Test
	public void aPaymentCostingMoreCoinsThanTheBalanceIsStopped() throws Exception {
		HuiCoinUseAct use = AppRun.open(HuiCoinUseAct.class, new Intent());
		((EditText) use.findViewById(R.id.huibi_pay_edt_pay)).setText("501");
		// At 12 coins per unit, 501 needs 6,012 coins, which is 12 more than the 6,000 balance;
		// 500 would use the balance exactly. The refusal is a toast, and no screen is started.
		use.findViewById(R.id.huibi_pay_btn_pay).performClick();
		assertEquals("您的汇币余额不足", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(use).getNextStartedActivity());
	}

	@Test
	public void theTradeBillListsOneKindOfBill() throws Exception {
		// serviceType picks the bill kind: 5 with segment 101 lists value-card spending only, and
		// 2 lists points. Each check also makes sure a label of another kind is absent.
		Intent valueCards = new Intent().putExtra("serviceType", 5).putExtra("segment_id", 101L);
		List<String> seen = AppRun.texts(AppRun.open(TradeBillAct.class, valueCards).getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("储值卡消费") && seen.contains("-24.5元储值卡") && !seen.contains("商家买单"));
		seen = AppRun.texts(AppRun.open(TradeBillAct.class, new Intent().putExtra("serviceType", 2)).getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("+50.0积分") && !seen.contains("储值卡消费"));
	}
}
