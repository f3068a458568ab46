/*
 * Drives the shop payment flow on Robolectric screens. SellerixAct takes a merchant number,
 * OrderverifyAct takes an amount, and OrderPayAct takes a pay method row. Screen results are
 * handed back through receiveResult, as the framework would deliver them. The @Before step logs in
 * and sets the coin PIN that typePin later types, so each test starts from the same account.
 * Balances are read from ApiService after each flow, so the checks see the server's state and not
 * just the screen; dialog titles are read through VoucherTest.title.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.widget.EditText;
import android.widget.ListView;

import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.draratix.wxapi.WXPayEntryActivity;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying a shop: merchant number, amount, pay method; HuiCoin with the PIN pays, the billing stand-ins leave it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ShopPayTest {

	@Before
	public void loggedInWithAPin() throws Exception {
		AppRun.loggedIn();
		// The PIN set here must match the digits typePin enters. The call's result is asserted so
		// that a failed setup stops the test before any flow runs.
		assertTrue(UserApiService.getInstance().UpdateHuicoinPsd("", 1, "", "", "135790").isResult());
	}

	@Test
	public void coinsAndTheRightPinPayAKnownMerchant() throws Exception {
		SellerixAct number = AppRun.open(SellerixAct.class, new Intent());
		((EditText) number.findViewById(R.id.sellerix_edt_pay)).setText("SX 99999");
		number.findViewById(R.id.sellerix_btn).performClick();
		AppRun.settle();
		// A number with a space, for a merchant that is not known, gets the invalid-number toast
		// and starts no screen.
		assertEquals("请输入有效的汇贝商户号", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(number).getNextStartedActivity());

		// SX00005 with 100 reaches the pay method screen, where row 0 is the coin method.
		OrderPayAct pay = toPayScreen(number, "SX00005", "100");
		choose(pay, 0);
		AppRun.tap(pay.findViewById(R.id.order_buy_btn_ok));
		// The request intent is kept before moving on, so the coins screen's result can later be
		// delivered against it.
		Intent toCoins = shadowOf(pay).peekNextStartedActivity();
		Activity coins = AppRun.next(pay);
		// The coins screen lists 1200.0 coins for this 100 order.
		assertTrue(AppRun.texts(coins.getWindow().getDecorView()).contains("1200.0  汇币"));
		coins.findViewById(R.id.huibi_pay_btn_pay).performClick();
		Activity pin = AppRun.next(coins);
		// With the right PIN the payment goes through at once: the success toast shows and the PIN
		// screen closes itself.
		typePin(pin, "135790");
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pin.isFinishing());

		// Even a canceled result from the coins screen makes the pay screen open the result
		// screen, which reports the payment already recorded.
		shadowOf(pay).receiveResult(toCoins, Activity.RESULT_CANCELED, null);
		Activity result = AppRun.next(pay);
		List<String> seen = AppRun.texts(result.getWindow().getDecorView());
		assertTrue(seen.toString(), seen.contains("支付成功") && seen.contains("您已成功支付100.0元") && seen.contains("支付方式：汇币支付"));
		// The balance falls to 4800, against the 6000 the next test sees when nothing is paid, so
		// 1200 coins were taken.
		assertEquals(4800.0, ApiService.getInstance().getHuicoinExtra().getCount(), 0);
	}

	@Test
	public void alipayUnionPayAndWeChatEndUnpaid() throws Exception {
		// Each of rows 1 to 3 gets a fresh run from the merchant number screen, so one attempt's
		// state cannot carry into the next.
		for (int row = 1; row <= 3; row++) {
			OrderPayAct pay = toPayScreen(AppRun.open(SellerixAct.class, new Intent()), "SX00005", "30");
			choose(pay, row);
			AppRun.tap(pay.findViewById(R.id.order_buy_btn_ok));
			if (row == 2) {
				// Alipay answers on a thread of its own
				Thread.sleep(300);
				AppRun.settle();
			}
			Intent started = shadowOf(pay).peekNextStartedActivity();
			Activity next = AppRun.next(pay);
			// Row 3 first opens a screen of its own. Its result code and intent are handed back to
			// the pay screen, which then opens the result screen.
			if (row == 3) {
				shadowOf(pay).receiveResult(started, shadowOf(next).getResultCode(), shadowOf(next).getResultIntent());
				next = AppRun.next(pay);
			}
			// Row 1 ends on WXPayEntryActivity and the other rows on PayResultAct, and each shows
			// the failure text.
			assertEquals(row == 1 ? WXPayEntryActivity.class : PayResultAct.class, next.getClass());
			assertTrue(AppRun.texts(next.getWindow().getDecorView()).contains("支付失败"));
		}
		// No attempt took coins, so the balance stays at 6000.
		assertEquals(6000.0, ApiService.getInstance().getHuicoinExtra().getCount(), 0);
	}

	@Test
	public void vouchersPickedOnTheAmountScreenComeOffWhatIsPaid() throws Exception {
		// Opens the amount screen directly with the extras a shop's page supplies: shop id, name
		// and service type.
		Intent fromShop = new Intent().putExtra("shop_id", 1L).putExtra("shop_name", "川味火锅(西湖店)").putExtra("service_type", 7);
		OrderverifyAct verify = AppRun.open(OrderverifyAct.class, fromShop);
		((EditText) verify.findViewById(R.id.orderverify_edt_pay)).setText("250");
		AppRun.tap(verify.findViewById(R.id.order_voucher_tv_use));
		Intent toVouchers = shadowOf(verify).peekNextStartedActivity();
		Activity vouchers = AppRun.next(verify);
		// Two plus taps take 40.0 off 250, so the amount screen shows ¥210.0 once the voucher
		// screen's result is delivered back.
		vouchers.findViewById(R.id.voucher_use_img_plus).performClick();
		vouchers.findViewById(R.id.voucher_use_img_plus).performClick();
		vouchers.findViewById(R.id.voucheruse_btn_pay).performClick();
		shadowOf(verify).receiveResult(toVouchers, shadowOf(vouchers).getResultCode(), shadowOf(vouchers).getResultIntent());
		assertTrue(AppRun.texts(verify.getWindow().getDecorView()).contains("¥210.0"));
		AppRun.tap(verify.findViewById(R.id.orderverify_btn));

		OrderPayAct pay = (OrderPayAct) AppRun.next(verify);
		assertTrue(AppRun.texts(pay.getWindow().getDecorView()).contains("210.0元"));
		choose(pay, 0);
		AppRun.tap(pay.findViewById(R.id.order_buy_btn_ok));
		Intent toCoins = shadowOf(pay).peekNextStartedActivity();
		Activity coins = AppRun.next(pay);
		coins.findViewById(R.id.huibi_pay_btn_pay).performClick();
		typePin(AppRun.next(coins), "135790");
		shadowOf(pay).receiveResult(toCoins, Activity.RESULT_CANCELED, null);
		Intent toResult = shadowOf(pay).peekNextStartedActivity();
		List<String> seen = AppRun.texts(AppRun.next(pay).getWindow().getDecorView());
		// The shop's 8.5折 discount applies after the vouchers: 210 × 0.85 = 178.5.
		assertTrue(seen.toString(), seen.contains("使用返券：40.0元") && seen.contains("折扣：8.5折") && seen.contains("您已成功支付178.5元"));
		assertTrue(VoucherTest.title(ShadowDialog.getLatestDialog(), R.id.mydialog_tv_title).startsWith("恭喜,您获得"));

		// 结果还在加载时按了返回，之后到的返券不再弹框
		CountDownLatch loading = AppRun.holdWorker();
		// A second result screen is built from the same request while the latch holds the worker,
		// so back is pressed before its load finishes.
		Robolectric.buildActivity(PayResultAct.class, toResult).setup().get().onBackPressed();
		Dialog shown = ShadowDialog.getLatestDialog();
		loading.countDown();
		AppRun.settle();
		// Releasing the worker and settling must raise no new dialog; the latest dialog is still
		// the one captured before release.
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aFullReductionOnTheAmountScreenCanBeTakenOrLeftOnThePayScreen() throws Exception {
		Intent fromShop = new Intent().putExtra("shop_id", 21L).putExtra("shop_name", "老北京涮肉").putExtra("service_type", 18);
		OrderverifyAct verify = AppRun.open(OrderverifyAct.class, fromShop);
		((EditText) verify.findViewById(R.id.orderverify_edt_pay)).setText("450.55");
		// Typing 450.55 shows ¥390.55 on the amount screen, so the full reduction is 60.
		assertTrue(AppRun.texts(verify.getWindow().getDecorView()).contains("¥390.55"));
		AppRun.tap(verify.findViewById(R.id.orderverify_btn));
		OrderPayAct pay = (OrderPayAct) AppRun.next(verify);
		assertTrue(AppRun.texts(pay.getWindow().getDecorView()).contains("60"));
		// radio_reduce applies the 60 reduction, giving 390.55; radio_return drops it again, so
		// the full 450.55 is due.
		AppRun.tap(pay.findViewById(R.id.radio_reduce));
		assertTrue(AppRun.texts(pay.getWindow().getDecorView()).contains("390.55元"));
		AppRun.tap(pay.findViewById(R.id.radio_return));
		assertTrue(AppRun.texts(pay.getWindow().getDecorView()).contains("450.55元"));
	}

	/** From the merchant number screen through the amount screen to the pay method screen. */
	static OrderPayAct toPayScreen(SellerixAct number, String sellerixId, String amount) throws Exception {
		((EditText) number.findViewById(R.id.sellerix_edt_pay)).setText(sellerixId);
		number.findViewById(R.id.sellerix_btn).performClick();
		// Settling lets the merchant lookup finish before the next screen is taken.
		AppRun.settle();
		Activity verify = AppRun.next(number);
		((EditText) verify.findViewById(R.id.orderverify_edt_pay)).setText(amount);
		AppRun.tap(verify.findViewById(R.id.orderverify_btn));
		return (OrderPayAct) AppRun.next(verify);
	}

	static void choose(Activity pay, int row) throws Exception {
		// The list id is chosen by screen type: OrderPayAct's method list, or the coin recharge
		// list on any other activity.
		ListView methods = (ListView) pay.findViewById(pay instanceof OrderPayAct ? R.id.order_buy_listview : R.id.huibi_recharge_listview);
		// The row index serves as both position and id. The row must already be laid out for
		// getChildAt to return its view.
		methods.performItemClick(methods.getChildAt(row), row, row);
	}

	/** Presses the PIN pad's keys, as the keyboard view does when they are touched. */
	static void typePin(Activity pin, String digits) throws Exception {
		KeyboardView keys = (KeyboardView) pin.findViewById(R.id.keyboard_view);
		// The listener is read through KeyboardView's non-public getter by reflection, so keys
		// reach the same handler a touch would.
		Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		listener.setAccessible(true);
		// Each digit's char code is sent as the primary code and as the only key code; for
		// example, '1' is sent as 49.
		for (char c : digits.toCharArray()) {
			((KeyboardView.OnKeyboardActionListener) listener.invoke(keys)).onKey(c, new int[] { c });
		}
		// One settle after all the keys lets any work they started finish before the caller checks
		// toasts or screens.
		AppRun.settle();
	}
}
