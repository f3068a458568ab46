/*
 * Tests the fees the pay service computes for shop orders and the checks a HuiCoin payment must
 * pass. The @Before logs in, sets the PIN "135790" and fetches the MD5 key that pin() combines
 * with digits. Each test then creates orders, submits them or pays them, and compares the reported
 * fees, error codes and HuiCoin balance.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratetra.sellerix.bean.OrderBean;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.util.PayUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.PayApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.huiyinfeng.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The amounts a shop order comes to (vouchers, full reduction, discount, fen) and the rules a HuiCoin payment must pass. */
@RunWith(RobolectricTestRunner.class)
public class PayRoutesTest {

	private final PayApiService pay = PayApiService.getInstance();
	private String key;

	@Before
	public void loggedInWithAPin() throws Exception {
		AppRun.loggedIn();
		assertTrue(UserApiService.getInstance().UpdateHuicoinPsd("", 1, "", "", "135790").isResult());
		key = ApiService.getInstance().getHuicoinExtra().getPay_md5_key();
	}

	private String pin(String digits) {
		// For example, pin("135790") is MD5 of "135790" followed by the key, uppercased; with no
		// digits it is the hash of the key alone.
		return StringUtil.MD5(digits + key).toUpperCase();
	}

	private String shopOrder(int serviceType, long serviceId, long shopId, double amount) {
		return pay.createNewOrder(serviceType, serviceId, 0L, shopId, 6, amount, 100, "", "", "").getOrder_id();
	}

	@Test
	public void vouchersComeOffWithinTheirRuleBeforeTheDiscountAndAreUsedUpWhenPaid() throws Exception {
		String id = shopOrder(7, 1002, 1, 250);
		// Three vouchers of id 5001 are refused because the rule allows two on this order.
		OrderBean tooMany = pay.submit(7, 1002, id, PayUtil.createPromotionInfo(5001, 7, 20, 3), 13, false);
		assertEquals("本单最多可用2张代金券", tooMany.getError_description());

		OrderBean two = pay.submit(7, 1002, id, PayUtil.createPromotionInfo(5001, 7, 20, 2), 13, false);
		// Two vouchers of 20 take 250 down to 210, and the 85% discount then gives 210 × 0.85 =
		// 178.5.
		assertEquals(40.0, two.getVoucher_fee(), 0);
		assertEquals(85, two.getDiscount());
		assertEquals(178.5, two.getFinal_fee(), 0);
		assertTrue(two.getTn().length() > 0);

		assertEquals("success", pay.getHuiCoinPayCode(178.5, id, pin("135790"), PayUtil.createPromotionInfo(5001, 7, 20, 2)).getCode());
		OrderBean paid = pay.quertyPayResult(id);
		assertTrue(paid.isFinished());
		assertEquals(1, paid.getVoucher().getCount());
		// Paying 178.5 costs 12 × 178.5 = 2142 HuiCoin from the 6000 balance.
		assertEquals(6000 - 178.5 * 12, ApiService.getInstance().getHuicoinExtra().getCount(), 1e-9);
		int held = 0;
		for (VoucherItemInfo v : ApiService.getInstance().getShopVouchers("1").getVouchers()) {
			// Counts of every entry with id 5001 are summed, so duplicate entries add up.
			held += v.getId() == 5001 ? v.getCount() : 0;
		}
		assertEquals(1, held);
	}

	@Test
	public void aFullReductionStopsAtItsMaximumAndTheDiscountRoundsToTheFen() throws Exception {
		// At 0.88 for shop 21, 450.55 minus 60 is 390.55, giving 343.684 and so 343.68. At 1500
		// the reduction stops at 90: (1500 − 90) × 0.88 = 1240.8.
		assertEquals(343.68, pay.createNewOrder(18, 1013, 0L, 21, 6, 450.55, 100, "", "", "").getFinal_fee(), 0);
		assertEquals(1240.8, pay.createNewOrder(18, 1013, 0L, 21, 6, 1500, 100, "", "", "").getFinal_fee(), 0);
		assertEquals(1320.0, pay.createNewOrder(0, 0L, 0L, 21, 6, 1500, 100, "", "", "").getFinal_fee(), 0);
		// 100.01 × 0.85 = 85.0085, rounded to the fen as 85.01.
		assertEquals(85.01, pay.createNewOrder(0, 0L, 0L, 1, 6, 100.01, 100, "", "", "").getFinal_fee(), 0);
	}

	@Test
	public void aWrongPinOrTooSmallABalanceIsRefusedAndSmallSumsNeedNoPin() throws Exception {
		String id = shopOrder(0, 0, 5, 100);
		assertEquals("20301", pay.getHuiCoinPayCode(100, id, pin("000000"), "").getError_code());
		// A PIN hashed from no digits is refused for 100 as well.
		assertEquals("20301", pay.getHuiCoinPayCode(100, id, StringUtil.MD5(key).toUpperCase(), "").getError_code());
		// At 12 per unit, 600 needs 7200, which is more than the 6000 held.
		assertEquals("20302", pay.getHuiCoinPayCode(600, "", pin("135790"), "").getError_code());
		// The refused attempts leave the balance untouched.
		assertEquals(6000.0, ApiService.getInstance().getHuicoinExtra().getCount(), 0);
		assertTrue(pay.getHuiCoinPayCode(10, "", StringUtil.MD5(key).toUpperCase(), "").getCode().matches("\\d{6}"));
		// The 10 paid without a PIN cost 120.
		assertEquals(5880.0, ApiService.getInstance().getHuicoinExtra().getCount(), 0);
	}
}
