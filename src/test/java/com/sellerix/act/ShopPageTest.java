/*
 * Tests a shop's detail page and what it leads to: calling, the map, branches, comments, likes and
 * favourites, sharing, corrections, the red packet, and an unknown shop. Each test calls shop,
 * which runs AppRun.freshStart, keeps the returned StandInServer in server, creates the Manager
 * and opens the page for one shop id. db reads that server's private db field by reflection, so it
 * only works after shop has run. Tests that need a user call logIn, which logs in through the API
 * and saves the token and secret.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.huiyinfeng.util.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** A shop's page and what a user does from it. */
@RunWith(RobolectricTestRunner.class)
public class ShopPageTest {

	/**
	 * Set by shop; it stays null until shop runs, and db reads through it.
	 */
	private StandInServer server;

	@Test
	public void aShopOpensWithItsServerData() throws Exception {
		ShopDetailAct2 page = shop(21);
		List<String> seen = texts(page);
		// The page must show the name, address, phone, score, discount, offers, set meal, news,
		// comment count and comments, all from the server.
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("老北京涮肉", "朝阳区三里屯路19号", "010-64001111", "5.0分", "8.8折", "满200减30",
				"进店领5元红包", "涮羊肉四人餐", "招牌套餐（1）", "新店开业", "全场饮品半价", "评论(3)", "麻酱小料很香。", "老北京涮肉，欢迎光临。")));
		// Shop 21 shows no branch link; shop 1 in the branches test does.
		assertFalse(page.findViewById(R.id.shop_detail_tv_breach).isShown());
		page.findViewById(R.id.shop_detail_tv_pay).performClick();
		// Without a login, the pay button leads to the login screen.
		assertEquals(LoginAct.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callingAShopWithTwoNumbersOffersBoth() throws Exception {
		ShopDetailAct2 page = shop(21);
		page.findViewById(R.id.shop_detail_tv_telnum).performClick();
		Dialog numbers = ShadowDialog.getLatestDialog();
		AdapterView<?> list = (AdapterView<?>) numbers.findViewById(R.id.telnum_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Choosing row 1 dials the second of the two numbers.
		list.performItemClick(null, 1, 1);
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-64002222", dial.getDataString());
	}

	@Test
	public void theMapShowsTheShopAtItsCoordinates() throws Exception {
		ShopDetailAct2 page = shop(21);
		page.findViewById(R.id.shop_detail_tv_address).performClick();
		Activity map = AppRun.next(page);
		assertTrue(map instanceof MapLocationAct);
		// The map screen reports latitude, longitude and zoom as one text beside the shop name.
		assertTrue(texts(map).containsAll(Arrays.asList("39.934, 116.457 zoom 13.0", "老北京涮肉")));
	}

	@Test
	public void branchesListTheServerBranchesAndOpenOne() throws Exception {
		ShopDetailAct2 page = shop(1);
		assertTrue(texts(page).contains("查看全部3家分店"));
		page.findViewById(R.id.shop_detail_tv_breach).performClick();
		Activity branches = AppRun.next(page);
		assertTrue(texts(branches).containsAll(Arrays.asList("川味火锅(西湖店)", "川味火锅(湖滨店)", "川味火锅(文二店)", "地址：上城区延安路120号")));
		ListView list = (ListView) branches.findViewById(R.id.branch_listview);
		// Clicking the second row opens that branch's own page, which here is shop 2.
		list.performItemClick(null, 1, 2);
		Intent it = shadowOf(branches).getNextStartedActivity();
		assertEquals(ShopDetailAct2.class.getName(), it.getComponent().getClassName());
		assertEquals(2, it.getLongExtra("shop_id", 0));
	}

	@Test
	public void commentsListWithPhotosAndAnAddedCommentAppears() throws Exception {
		ShopDetailAct2 page = shop(21);
		page.findViewById(R.id.shop_detail_tv_comment_more).performClick();
		Activity comments = AppRun.next(page);
		assertTrue(texts(comments).containsAll(Arrays.asList("老饕", "羊肉新鲜，铜锅炭火，味道正宗。", "小周", "阿杰")));
		// The third comment row has a photo grid holding two photos.
		GridView photos = (GridView) ((ListView) comments.findViewById(R.id.comment_listview)).getChildAt(2).findViewById(R.id.commentItem_gridview);
		assertEquals(2, photos.getAdapter().getCount());
		// Tapping the second photo opens the large-picture screen at index 1.
		photos.getAdapter().getView(1, null, photos).findViewById(R.id.item_comment_img).performClick();
		Intent big = shadowOf(comments).getNextStartedActivity();
		assertEquals(FunBigPicAct.class.getName(), big.getComponent().getClassName());
		assertEquals(1, big.getIntExtra("index", -1));

		// Adding a comment needs a login, so logIn runs after the page has opened and before the
		// comment area is tapped.
		logIn();
		page.findViewById(R.id.shop_detail_layout_comment).performClick();
		// Peeked so that the add screen's result can be handed back to the page.
		Intent ask = shadowOf(page).peekNextStartedActivity();
		Activity add = AppRun.next(page);
		((RatingBar) add.findViewById(R.id.addcomment_ratingbar)).setRating(4);
		((EditText) add.findViewById(R.id.addComment_edt)).setText("锅子换得勤，点赞");
		add.findViewById(R.id.addComment_btn).performClick();
		AppRun.settle();
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		shadowOf(page).receiveResult(ask, shadowOf(add).getResultCode(), null);
		AppRun.settle();
		// After the result the page reloads: the count goes from 3 to 4, and the page shows the
		// new text and the user's name.
		assertTrue(texts(page).containsAll(Arrays.asList("评论(4)", "锅子换得勤，点赞", "演示用户")));
	}

	@Test
	public void aLikeAndAFavouriteChangeWhatTheServerReturns() throws Exception {
		ShopDetailAct2 page = shop(21);
		logIn();
		page.findViewById(R.id.shop_detail_layout_love).performClick();
		AppRun.settle();
		assertEquals("赞成功", ShadowToast.getTextOfLatestToast());
		// The like is counted on the server, which now reports 513 likes.
		assertEquals(513, ShopApiService.getInstance().getShopDetail(21, 480).getLove_num());
		page.findViewById(R.id.shop_detail_layout_love).performClick();
		// A second tap is refused at once with a toast, without any settle.
		assertEquals("您已赞", ShadowToast.getTextOfLatestToast());

		// A new page instance is built from the same intent, so its state comes from the server
		// again.
		ActivityController<ShopDetailAct2> again = Robolectric.buildActivity(ShopDetailAct2.class, page.getIntent()).setup();
		AppRun.settle();
		again.get().findViewById(R.id.shop_detail_layout_store).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Now that the user is logged in, pay leads to order verification for shop 21.
		again.get().findViewById(R.id.shop_detail_tv_pay).performClick();
		Intent pay = shadowOf(again.get()).getNextStartedActivity();
		assertEquals(OrderverifyAct.class.getName(), pay.getComponent().getClassName());
		assertEquals(21, pay.getLongExtra("shop_id", 0));
		// Favourites are read from the server only after the page has been paused, stopped,
		// destroyed and settled; the list then holds shop 21.
		again.pause().stop().destroy();
		AppRun.settle();
		assertEquals(Arrays.asList(21L), favourites());

		again = Robolectric.buildActivity(ShopDetailAct2.class, page.getIntent()).setup();
		AppRun.settle();
		// The reopened page marks the shop as a favourite. Tapping again and tearing the page down
		// leaves the favourites list empty.
		assertTrue(again.get().findViewById(R.id.shop_detail_img_store).isSelected());
		again.get().findViewById(R.id.shop_detail_layout_store).performClick();
		again.pause().stop().destroy();
		AppRun.settle();
		assertEquals(Arrays.<Long>asList(), favourites());
	}

	@Test
	public void aSecondLikeFromTheSameDeviceIsRefused() throws Exception {
		shop(21);
		// Two direct like calls for the same shop: the first answers 0 and the second 20403. The
		// count rises once only, to the same 513 as in the page test.
		assertEquals("0", ShopApiService.getInstance().getAddLoveData(21).getError_code());
		assertEquals("20403", ShopApiService.getInstance().getAddLoveData(21).getError_code());
		assertEquals(513, ShopApiService.getInstance().getShopDetail(21, 480).getLove_num());
	}

	@Test
	public void sharingHandsTheShopToTheShareSheet() throws Exception {
		ShopDetailAct2 page = shop(21);
		page.findViewById(R.id.shop_detail_title_tv_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_tv_weixin).performClick();
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent under EXTRA_INTENT, and its text names the shop and
		// its detail page.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("老北京涮肉") && text.contains("detail_21.html"));
		// Choosing a target closes the share dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCorrectionIsAcceptedByTheServer() throws Exception {
		ShopDetailAct2 page = shop(21);
		page.findViewById(R.id.shop_detail_layout_error).performClick();
		// The first option in the error dialog opens the correction form, where only the address
		// is filled.
		ShadowDialog.getLatestDialog().findViewById(R.id.error_tv_msg).performClick();
		Activity correct = AppRun.next(page);
		((EditText) correct.findViewById(R.id.shop_correct_edt_address)).setText("朝阳区三里屯路21号");
		AppRun.tap(correct.findViewById(R.id.shop_corrrect_ok));
		assertEquals("报错成功", ShadowToast.getTextOfLatestToast());
		assertTrue(correct.isFinishing());

		// The other option shows a confirmation whose OK files a second report; it is settled
		// before its toast is read.
		page.findViewById(R.id.shop_detail_layout_error).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.error_tv_close).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_ok).performClick();
		AppRun.settle();
		assertEquals("报错成功", ShadowToast.getTextOfLatestToast());
		JsonArray reports = db().getAsJsonArray("corrections");
		assertEquals(2, reports.size());
		// The form's report stores its fields joined by |, here the new address followed by an
		// empty second field.
		assertEquals("朝阳区三里屯路21号|", reports.get(0).getAsJsonObject().get("content").getAsString());
		assertEquals(7, reports.get(1).getAsJsonObject().get("type").getAsInt());
	}

	@Test
	public void aCorrectionWithABadPhoneIsRefused() throws Exception {
		shop(21);
		ShopCorrectAct correct = AppRun.open(ShopCorrectAct.class, new Intent().putExtra("shop_id", 21L));
		((EditText) correct.findViewById(R.id.shop_correct_edt_phone)).setText("010-6400abcd");
		AppRun.tap(correct.findViewById(R.id.shop_corrrect_ok));
		// A phone number with letters is refused before anything is sent: the form stays open and
		// no correction is stored.
		assertEquals("电话号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(correct.isFinishing());
		assertEquals(0, db().getAsJsonArray("corrections").size());
	}

	@Test
	public void theRedPacketOpensItsActivityPageWhichShares() throws Exception {
		ShopDetailAct2 page = shop(21);
		page.findViewById(R.id.shop_detail_layout_Service_youhuiquan).performClick();
		Activity act = AppRun.next(page);
		assertTrue(act instanceof ActivityDetailAct);
		// The red packet opens activity 7 as a page URL. Sharing it by SMS sends a text that
		// begins with the shop name.
		assertTrue(act.getIntent().getStringExtra("url").endsWith("actId=7"));
		act.findViewById(R.id.detail_act_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_tv_duanxin).performClick();
		Intent send = (Intent) shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("老北京涮肉送您5"));
	}

	@Test
	public void anUnknownShopShowsTheServerRefusal() throws Exception {
		ShopDetailAct2 page = shop(999);
		// For an unknown id the loading layer stays visible and shows the server's message.
		assertTrue(page.findViewById(R.id.loading_layout).isShown());
		assertTrue(texts(page).contains("商家不存在"));
	}

	private ShopDetailAct2 shop(long id) throws Exception {
		// Keeps the server that freshStart returns, so db can later read what the app sent to it.
		server = AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		return AppRun.open(ShopDetailAct2.class, new Intent().putExtra("shop_id", id));
	}

	private static void logIn() {
		// Logs in a fixed test account and saves its token and secret where the app reads them.
		LoginInfo login = UserApiService.getInstance().userLogin("13800138000", "123456");
		MyUtil.saveAccessTokenAndSignature(login.getAccess_token(), login.getAccess_token_secret());
	}

	private JsonObject db() throws Exception {
		// db is a private field of StandInServer, read by reflection and cast to a JsonObject.
		Field db = StandInServer.class.getDeclaredField("db");
		db.setAccessible(true);
		return (JsonObject) db.get(server);
	}

	private static List<Long> favourites() {
		List<Long> ids = new java.util.ArrayList<Long>();
		// Reads page 1 of the user's favourites from the server, keeping the server's order.
		for (Shop s : UserApiService.getInstance().getStoreList(1, 480).getShops()) {
			ids.add(s.getId());
		}
		return ids;
	}

	private static List<String> texts(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}

	private static List<String> texts(View v) {
		return AppRun.texts(v);
	}
}
