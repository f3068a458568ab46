/*
 * Covers vouchers. It checks the owned list with detail, branches and claim codes; buying in the
 * market, selling, and withdrawing a sale; using vouchers at a chosen branch and picking them for
 * payment; and giving one to a second user who claims it. Tests reach into StandInServer's private
 * db through field and user to set coins or add a user, then check ownership through ApiService.
 * claim, ok and title drive the claim screen and the confirm dialogs; ShopPayTest and
 * ValueCardTest reuse title and field.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The voucher jobs: mine with detail, branches and claim codes; the market; use at a shop; give to a friend. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

	@Test
	public void myVouchersShowDetailBranchesAndTakeAClaimCode() throws Exception {
		AppRun.loggedIn();
		VoucherAct1 mine = AppRun.open(VoucherAct1.class, new Intent());
		List<String> texts = AppRun.texts(mine.getWindow().getDecorView());
		assertTrue(texts.containsAll(Arrays.asList("川味火锅", "3张", "邻里超市", "4张", "星光KTV")));
		// One group sits in the expired list.
		assertEquals(1, ((ListView) mine.findViewById(R.id.myvoucher_unvalid__listview)).getCount());

		ListView list = (ListView) mine.findViewById(R.id.myvoucher_listview);
		assertFalse("the expired part under the list opens no voucher", list.getAdapter().isEnabled(list.getCount() - 1));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppRun.next(mine);
		texts = AppRun.texts(detail.getWindow().getDecorView());
		// The detail shows the group's use rule, one voucher for each full 100, and its reward
		// rule.
		assertTrue(texts.contains("每满100.0元可用1张") && texts.contains("●   消费满100元送20元返券1张"));
		detail.findViewById(R.id.voucher_detail_tv_branch).performClick();
		Activity branches = AppRun.next(detail);
		texts = AppRun.texts(branches.getWindow().getDecorView());
		assertTrue(texts.contains("川味火锅(湖滨店)") && texts.contains("川味火锅(文二店)"));

		mine.findViewById(R.id.myvoucher_btn_get).performClick();
		Activity get = AppRun.next(mine);
		// Judging by these calls, codes match regardless of case and spaces. 'hzhg 2024' claims
		// the voucher, and 'HZHG2024' is then reported as already claimed.
		claim(get, "NOPE");
		assertEquals("领取码不存在", ShadowToast.getTextOfLatestToast());
		claim(get, "hzhg 2024");
		assertEquals("领取成功！", title(ShadowDialog.getLatestDialog(), R.id.mydialog_register_tv_title));
		claim(get, "HZHG2024");
		assertEquals("该领取码已被领取", ShadowToast.getTextOfLatestToast());
		texts = AppRun.texts(AppRun.open(VoucherAct1.class, new Intent()).getWindow().getDecorView());
		// A fresh VoucherAct1 now shows a group with 2张.
		assertTrue(texts.contains("2张"));
	}

	@Test
	public void marketBuysWithCoinsAndASaleLeavesTheListUntilWithdrawn() throws Exception {
		StandInServer server = AppRun.loggedIn();
		JsonObject me = user(server, 0);
		// Coins are set to 10000 on the user's db record. The 100元 purchase leaves 2000, so 8000
		// coins were spent.
		me.addProperty("huicoin", 10000);
		VoucherBuyAct buy = AppRun.open(VoucherBuyAct.class, new Intent().putExtra("product_id", 6001L).putExtra("position", 0));
		assertTrue(AppRun.texts(buy.getWindow().getDecorView()).contains("100元"));
		buy.findViewById(R.id.voucher_buy_btn_buy).performClick();
		// ok confirms the dialog the buy button opens, and the success dialog then becomes the
		// latest one.
		ok(ShadowDialog.getLatestDialog());
		assertEquals("恭喜，购买成功！", title(ShadowDialog.getLatestDialog(), R.id.mydialog_tv_title));
		assertEquals(2000, me.get("huicoin").getAsLong());
		// Four vouchers are now owned.
		assertEquals(4, ApiService.getInstance().getVoucherList().getVouchers().size());

		VoucherAct groups = AppRun.open(VoucherAct.class, new Intent());
		ListView list = (ListView) groups.findViewById(R.id.myvoucher_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		VoucherListAct segment = (VoucherListAct) AppRun.next(groups);
		ListView rows = (ListView) segment.findViewById(R.id.myvoucherlist_listview);
		// The sell icon on the first row of the first group opens the sell screen.
		rows.getChildAt(0).findViewById(R.id.myvoucherlist_item_img_sell).performClick();
		Activity sell = AppRun.next(segment);
		((EditText) sell.findViewById(R.id.vouchersell_edt_value)).setText("40");
		((EditText) sell.findViewById(R.id.vouchersell_edt_price)).setText("30");
		// Selling with value 40 and price 30 leaves voucher 5001 with a count of 1. 川味火锅 then
		// totals 1, where it had 3.
		sell.findViewById(R.id.vouchersell_btn_pay).performClick();
		ok(ShadowDialog.getLatestDialog());
		assertEquals("卖出成功", title(ShadowDialog.getLatestDialog(), R.id.mydialog_tv_title));
		assertEquals(1, ApiService.getInstance().getVoucherDetail("5001").getCount());
		assertEquals(1, countOf(ApiService.getInstance().getVoucherList().getVouchers(), "川味火锅"));
		assertTrue(AppRun.texts(AppRun.open(VoucherAct1.class, new Intent()).getWindow().getDecorView()).contains("1张"));

		segment = AppRun.open(VoucherListAct.class, new Intent().putExtra("segment_id", 101L));
		rows = (ListView) segment.findViewById(R.id.myvoucherlist_listview);
		// Segment 101's list has two rows, and the second row's card icon withdraws the sale.
		assertEquals(2, rows.getCount());
		rows.getChildAt(1).findViewById(R.id.myvoucherlist_item_img_card).performClick();
		ok(ShadowDialog.getLatestDialog());
		assertEquals("下架成功！", ShadowToast.getTextOfLatestToast());
		// After the withdrawal, 川味火锅 totals 3 again.
		assertEquals(3, countOf(ApiService.getInstance().getVoucherList().getVouchers(), "川味火锅"));
	}

	@Test
	public void aVoucherIsUsedAtAChosenBranchAndPickedForPayment() throws Exception {
		AppRun.loggedIn();
		VoucherDetailAct detail = AppRun.open(VoucherDetailAct.class, new Intent().putExtra("voucher_id", "5001"));
		detail.findViewById(R.id.voucher_detail_tv_use).performClick();
		VoucherUseAct use = (VoucherUseAct) AppRun.next(detail);
		((EditText) use.findViewById(R.id.voucher_edt_pay)).setText("250");
		// After one plus tap, the branch chooser is opened for a result, and its request is kept
		// so the pick can be delivered back.
		use.findViewById(R.id.voucher_use_img_plus).performClick();
		use.findViewById(R.id.voucheruse_tv_branch).performClick();
		Intent asked = shadowOf(use).peekNextStartedActivityForResult().intent;
		Activity choose = AppRun.next(use);
		ListView shops = (ListView) choose.findViewById(R.id.branch_listview);
		assertEquals(3, shops.getCount());
		// Row 1 is clicked with id 0, and the chosen shop_id is read back from the chooser's
		// result.
		shops.performItemClick(shops.getChildAt(1), 1, 0);
		shadowOf(use).receiveResult(asked, 0, shadowOf(choose).getResultIntent());
		use.findViewById(R.id.voucheruse_btn_pay).performClick();
		Intent pay = shadowOf(use).getNextStartedActivity();
		assertEquals(OrderPayAct.class.getName(), pay.getComponent().getClassName());
		// The pay intent goes to OrderPayAct with 2 vouchers worth 40.0 and the chosen branch's
		// shop_id.
		assertEquals(40.0, pay.getDoubleExtra("voucher_num", 0), 0);
		assertEquals(2, pay.getLongExtra("amount", 0));
		assertEquals(shadowOf(choose).getResultIntent().getLongExtra("shop_id", 0), pay.getLongExtra("shop_id", 0));

		// The picker here is opened with shop_id as a String. It lists the group of 3 but not
		// 邻里超市, and one plus tap returns voucher 5001 worth 40.0.
		VoucherUseChangeAct pick = AppRun.open(VoucherUseChangeAct.class,
				new Intent().putExtra("shop_id", "12").putExtra("pay_num", 250.0).putExtra("amount", 1L));
		List<String> texts = AppRun.texts(pick.getWindow().getDecorView());
		assertTrue(texts.contains("（3张）") && !texts.contains("邻里超市"));
		pick.findViewById(R.id.voucher_use_img_plus).performClick();
		pick.findViewById(R.id.voucheruse_btn_pay).performClick();
		Intent picked = shadowOf(pick).getResultIntent();
		assertEquals(5001, picked.getLongExtra("promotion_id", 0));
		assertEquals(40.0, picked.getDoubleExtra("voucherNum", 0), 0);
	}

	@Test
	public void aVoucherGivenByQrOrShareMovesToTheFriendWhoClaimsIt() throws Exception {
		StandInServer server = AppRun.loggedIn();
		// The friend is a deep copy of user 0 with a new id and phone and no vouchers. It is added
		// to the users array so the friend can log in.
		JsonObject friend = user(server, 0).deepCopy();
		friend.addProperty("id", 2);
		friend.addProperty("login_name", "13900139000");
		friend.remove("vouchers");
		field(server, "db").getAsJsonArray("users").add(friend);
		VoucherDetailAct detail = AppRun.open(VoucherDetailAct.class, new Intent().putExtra("voucher_id", "5001"));
		detail.findViewById(R.id.voucher_detail_tv_share).performClick();
		Activity give = AppRun.next(detail);
		// The give screen draws the QR code into its image view as a BitmapDrawable.
		assertTrue(((ImageView) give.findViewById(R.id.share_img)).getDrawable() instanceof BitmapDrawable);
		GridView platforms = (GridView) give.findViewById(R.id.share_gridView);
		// Grid item 4 starts a system chooser. The claim code is the subject of the wrapped
		// intent, after its first four characters.
		platforms.performItemClick(platforms.getChildAt(4), 4, 4);
		Intent chooser = shadowOf(give).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String code = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT).substring(4);

		// Logging in as the friend and saving the tokens makes the later ApiService calls run as
		// the friend.
		LoginInfo l = UserApiService.getInstance().userLogin("13900139000", "123456");
		MyUtil.saveAccessTokenAndSignature(l.getAccess_token(), l.getAccess_token_secret());
		Activity get = AppRun.open(VoucherGetAct.class, new Intent());
		claim(get, code);
		assertEquals("领取成功！", title(ShadowDialog.getLatestDialog(), R.id.mydialog_register_tv_title));
		VoucherItemInfo got = ApiService.getInstance().getVoucherList().getVouchers().get(0);
		assertEquals("川味火锅", got.getSegment().getName());
		assertEquals(1, got.getCount());
		// Claiming moves one voucher: the friend now has 1, and user 0's first entry drops to 2.
		assertEquals(2, user(server, 0).getAsJsonArray("vouchers").get(0).getAsJsonObject().get("count").getAsInt());
		// 没带代金券打开时只提示，不发请求
		AppRun.open(GiveFriendAct.class, new Intent().putExtra("voucher_id", "5001"));
		assertEquals("未找到相关代金券", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types the code, presses claim and settles, so the toast or dialog is in place before the
	 * checks.
	 */
	static void claim(Activity get, String code) throws Exception {
		((EditText) get.findViewById(R.id.voucher_edt_code)).setText(code);
		get.findViewById(R.id.voucher_get_btn).performClick();
		AppRun.settle();
	}

	/**
	 * Presses OK on a confirm dialog and settles the request it starts.
	 */
	static void ok(Dialog d) throws Exception {
		d.findViewById(R.id.mydialog_btn_ok).performClick();
		AppRun.settle();
	}

	/**
	 * Fails early when no dialog was shown, then reads the text from the given view id.
	 */
	static String title(Dialog d, int id) {
		assertNotNull(d);
		return ((android.widget.TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Sums the counts of vouchers whose segment name matches, and gives 0 for an empty list.
	 */
	static int countOf(ArrayList<VoucherItemInfo> vouchers, String name) {
		int n = 0;
		for (VoucherItemInfo v : vouchers) {
			n += v.getSegment().getName().equals(name) ? v.getCount() : 0;
		}
		return n;
	}

	/**
	 * Reads a private JsonObject field of StandInServer by reflection, so tests can edit the
	 * server's db in place.
	 */
	static JsonObject field(StandInServer server, String name) throws Exception {
		Field f = StandInServer.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JsonObject) f.get(server);
	}

	/**
	 * The i-th user record in db, returned as the live object, so edits reach the server.
	 */
	static JsonObject user(StandInServer server, int i) throws Exception {
		return field(server, "db").getAsJsonArray("users").get(i).getAsJsonObject();
	}
}
