package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.Order;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.Manager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HuiCoin wallet: balance and rules, buying coins, paying a merchant with coins, the trade bill by kind. */
@RunWith(RobolectricTestRunner.class)
public class HuiCoinTest {

	@Before
	public void loggedInWithAPin() throws Exception {
		AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		LoginInfo login = UserApiService.getInstance().userLogin("13800138000", "123456");
		MyUtil.saveAccessTokenAndSignature(login.getAccess_token(), login.getAccess_token_secret());
		assertTrue(UserApiService.getInstance().UpdateHuicoinPsd("", 1, "", "", "135790").isResult());
		// the pay screens drop a click that comes within 500 ms (wall clock) of the one before
		Thread.sleep(600);
	}

	@Test
	public void theWalletShowsTheServersBalanceAndItsRules() throws Exception {
		HuiCoinAct wallet = AppRun.open(HuiCoinAct.class, new Intent());
		assertEquals("6,000", ((TextView) wallet.findViewById(R.id.huibi_tv_extra)).getText().toString());
		View rules = wallet.findViewById(R.id.huibi_layout_desc);
		assertFalse(rules.isShown());
		wallet.findViewById(R.id.huibi_tv_about).performClick();
		assertTrue(rules.isShown());
	}

	@Test
	public void boughtCoinsGoToTheBillingStandInsAndStayUnpaid() throws Exception {
		HuicoinChargeAct charge = AppRun.open(HuicoinChargeAct.class, new Intent());
		charge.findViewById(R.id.huibi_charge_tv_100).performClick();
		Thread.sleep(600);
		charge.findViewById(R.id.huibi_btn_charge).performClick();
		HuicoinRechargeAct recharge = (HuicoinRechargeAct) AppRun.next(charge);
		List<String> seen = AppRun.texts(recharge.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("兑换100汇币") && seen.contains("8.33元"));
		ShopPayTest.choose(recharge, 1);
		recharge.findViewById(R.id.huibi_recharge_btn_recharge).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(AppRun.next(recharge).getWindow().getDecorView()).contains("支付失败"));

		Order unpaid = UserApiService.getInstance().getOrder(3, 1).getOrders().get(0);
		assertFalse(unpaid.isFinished());
		Intent resume = new Intent().putExtra("price", unpaid.getFinal_fee()).putExtra("order_id", unpaid.getId())
				.putExtra("huicoin_count", unpaid.getItem_detail().getCount());
		HuicoinRechargeAct again = AppRun.open(HuicoinRechargeAct.class, resume);
		ShopPayTest.choose(again, 3);
		again.findViewById(R.id.huibi_recharge_btn_recharge).performClick();
		AppRun.settle();
		Intent toUnionPay = shadowOf(again).peekNextStartedActivity();
		Activity unionPay = AppRun.next(again);
		shadowOf(again).receiveResult(toUnionPay, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
		assertTrue(AppRun.texts(AppRun.next(again).getWindow().getDecorView()).contains("支付失败"));
		assertEquals(6000.0, ApiService.getInstance().getHuicoinExtra().getCount(), 0);
	}

	@Test
	public void aCoinPaymentWithThePinGivesACodeLowersTheBalanceAndIsBilled() throws Exception {
		HuiCoinUseAct use = AppRun.open(HuiCoinUseAct.class, new Intent());
		((EditText) use.findViewById(R.id.huibi_pay_edt_pay)).setText("50");
		use.findViewById(R.id.huibi_pay_btn_pay).performClick();
		Activity coins = AppRun.next(use);
		coins.findViewById(R.id.huibi_pay_btn_pay).performClick();
		Activity pin = AppRun.next(coins);
		ShopPayTest.typePin(pin, "135790");
		assertTrue(((TextView) pin.findViewById(R.id.huicoin_psd_tv_code)).getText().toString().matches("\\d{6}"));

		HuiCoinAct wallet = AppRun.open(HuiCoinAct.class, new Intent());
		assertEquals("5,400", ((TextView) wallet.findViewById(R.id.huibi_tv_extra)).getText().toString());
		wallet.findViewById(R.id.huibi_tv_tradebill).performClick();
		List<String> bill = AppRun.texts(AppRun.next(wallet).getWindow().getDecorView());
		assertTrue(bill.toString(), bill.get(2).equals("汇币付款") && bill.get(4).equals("-600.0汇币"));
	}

	@Test
	public void theTradeBillListsOneKindOfBill() throws Exception {
		Intent valueCards = new Intent().putExtra("serviceType", 5).putExtra("segment_id", 101L);
		List<String> seen = AppRun.texts(AppRun.open(TradeBillAct.class, valueCards).getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("储值卡消费") && seen.contains("-24.5元储值卡") && !seen.contains("商家买单"));
		seen = AppRun.texts(AppRun.open(TradeBillAct.class, new Intent().putExtra("serviceType", 2)).getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("+50.0积分") && !seen.contains("储值卡消费"));
	}
}
