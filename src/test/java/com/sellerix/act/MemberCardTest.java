/*
 * Exercises the member-card screens under Robolectric: the card list, adding a card through a shop
 * search, removing a card, and a card's detail with its scannable code, points history, privileges
 * and activity page. Every test logs in and picks the city named 杭州 with id 3 first. The list
 * starts with two cards: removing one leaves 1, adding one makes 3, and the QR test binds a third
 * card through the API so that it sits at position 2. The private helpers open screens, search
 * shops and read the code image back by decoding its pixels with ZXing.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.MemberCardApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Member cards: the list, adding and removing one, a card's detail with its code, points, privileges and activity. */
@RunWith(RobolectricTestRunner.class)
public class MemberCardTest {

	@Before
	public void loggedInInHangzhou() throws Exception {
		AppRun.loggedIn();
		AreaHelper.setChoseCityName("杭州");
		AreaHelper.setChooseCityId(3);
	}

	@Test
	public void theListShowsTheUsersCardsAndALongPressRemovesOne() throws Exception {
		MemberCardListAct list = AppRun.open(MemberCardListAct.class, new Intent());
		List<String> seen = texts(list);
		// The list shows each card's shop and points, for example 384 points on the first card.
		assertTrue(seen.toString(), seen.contains("川味火锅") && seen.contains("384分") && seen.contains("老北京涮肉"));

		ListView cards = (ListView) list.findViewById(R.id.memberCardList_listView);
		// The long-press listener is called directly on row 1, the second card, and the confirm
		// dialog's OK sends the removal.
		cards.getOnItemLongClickListener().onItemLongClick(cards, cards.getChildAt(1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_ok).performClick();
		AppRun.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The open list drops to 1, and a newly opened list also gives 1, so the card is gone from
		// the server and not only from this adapter.
		assertEquals(1, cards.getCount());
		assertFalse(texts(list).contains("老北京涮肉"));
		assertEquals(1, count(AppRun.open(MemberCardListAct.class, new Intent())));
	}

	@Test
	public void aCardAddedForAShopAppearsInTheList() throws Exception {
		MemberCardListAct list = AppRun.open(MemberCardListAct.class, new Intent());
		list.findViewById(R.id.memberCardList_tv_add).performClick();
		// Peeked before next so that the add screen's result can be delivered back to the list
		// below.
		Intent asked = shadowOf(list).peekNextStartedActivity();
		AddMemberCardAct add = (AddMemberCardAct) AppRun.next(list);
		ListView shops = chooseShop(add, "湖畔");
		// This search matches exactly one shop, which row 0 then selects.
		assertEquals(1, shops.getCount());
		shops.performItemClick(shops.getChildAt(0), 0, 0);
		((EditText) add.findViewById(R.id.addMemberCard_edt_cardNum)).setText("HP20240518");
		((EditText) add.findViewById(R.id.addMemberCard_edt_cardUser)).setText("张三");
		add.findViewById(R.id.addMemberCard_btn_next).performClick();
		AppRun.settle();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());

		// The result is delivered by hand; once settled, the list reloads and shows the new shop
		// as its third card.
		shadowOf(list).receiveResult(asked, shadowOf(add).getResultCode(), null);
		AppRun.settle();
		assertTrue(texts(list).contains("湖畔西餐厅"));
		assertEquals(3, count(list));
	}

	@Test
	public void theDetailShowsTheCardAndABarcodeOfItsNumber() throws Exception {
		MemberCardDetailAct detail = detail(0);
		List<String> seen = texts(detail);
		// The card number is shown in groups of four digits, each followed by two spaces, so
		// 88020001 becomes the string checked here.
		assertTrue(seen.toString(), seen.contains("8802  0001  ") && seen.contains("384分") && seen.contains("会员享9.5折"));

		Result code = shownCode(detail);
		// The dialog's image must decode back to the plain card number as a CODE_128 barcode.
		assertEquals("88020001", code.getText());
		assertEquals(BarcodeFormat.CODE_128, code.getBarcodeFormat());
	}

	@Test
	public void thePointsHistoryListsEachVisitNewestFirst() throws Exception {
		MemberCardDetailAct detail = detail(0);
		detail.findViewById(R.id.memberCardDetail_layout_score).performClick();
		Activity score = AppRun.next(detail);
		List<String> seen = texts(score);
		assertTrue(seen.toString(), seen.contains("积分余额：384"));
		// Newest visit first means the 湖滨 row comes before the 西湖 row in the collected texts.
		assertTrue(seen.indexOf("川味火锅(湖滨店)") < seen.indexOf("川味火锅(西湖店)"));
		// Each visit shows what was spent and the points earned, here 256 spent and 128 points.
		assertTrue(seen.contains("消费256元") && seen.contains("积128分"));
	}

	@Test
	public void thePrivilegesShowTheProgrammesItems() throws Exception {
		MemberCardDetailAct detail = detail(0);
		detail.findViewById(R.id.memberCardDetail_layout_service).performClick();
		Activity service = AppRun.next(detail);
		assertTrue(texts(service).contains("川味火锅会员特权"));
		// The privilege items are joined into one text, each led by a bullet and spaces and
		// separated by newlines.
		assertTrue(texts(service).contains("●   会员消费享9.5折\n●   每消费1元积1分\n●   生日当月赠送锅底一份"));
	}

	@Test
	public void theActivityOpensItsPage() throws Exception {
		MemberCardDetailAct detail = detail(0);
		assertTrue(texts(detail).contains("● 会员日双倍积分"));
		detail.findViewById(R.id.memberCardDetail_layout_serviceItem).performClick();
		Activity page = AppRun.next(detail);
		assertTrue(page instanceof MemberCardActAct);
		assertTrue(texts(page).contains("会员日双倍积分"));
		// The page URL is the server base from the draratix.server system property plus the
		// activity path for segment 101.
		assertEquals(System.getProperty("draratix.server") + "/wap/membercard/activity.jsp?segmentId=101",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void aQrCardShowsAQrCodeOfItsNumberAndNoActivity() throws Exception {
		// Binding through the API adds a third card, for shop 8, which then appears at position 2
		// of the list.
		MemberCardApiService.getInstance().bindMemberCard(8, "HP20240518", "张三");
		MemberCardDetailAct detail = detail(2);
		// This card has no activity, so the detail shows the empty marker 暂无 in its place.
		assertTrue(texts(detail).contains("暂无"));
		Result code = shownCode(detail);
		assertEquals("HP20240518", code.getText());
		// For this card the code is a QR code that carries the card number exactly as it was
		// entered.
		assertEquals(BarcodeFormat.QR_CODE, code.getBarcodeFormat());
	}

	@Test
	public void aSecondCardForTheSameShopIsRefused() throws Exception {
		AddMemberCardAct add = AppRun.open(AddMemberCardAct.class, new Intent());
		ListView shops = chooseShop(add, "湖滨");
		shops.performItemClick(shops.getChildAt(0), 0, 0);
		((EditText) add.findViewById(R.id.addMemberCard_edt_cardNum)).setText("88020999");
		((EditText) add.findViewById(R.id.addMemberCard_edt_cardUser)).setText("演示用户");
		add.findViewById(R.id.addMemberCard_btn_next).performClick();
		AppRun.settle();
		// The user already holds a card for this shop, so the server refuses and the add screen
		// stays open.
		assertEquals("您已绑定该商户的会员卡", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void withoutALoginTheListSendsToTheLoginScreen() throws Exception {
		// An empty token and signature mean no login: the list starts the login screen and loads
		// no cards.
		MyUtil.saveAccessTokenAndSignature("", "");
		MemberCardListAct list = AppRun.open(MemberCardListAct.class, new Intent());
		assertEquals(LoginAct.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, count(list));
	}

	/** Opens the shop picker of the add screen and searches the city's member-card shops. */
	private static ListView chooseShop(AddMemberCardAct add, String q) throws Exception {
		// Opening the picker and running each search are both followed by settle, so the shop list
		// is filled before it is read.
		add.findViewById(R.id.addMemberCard_btn_choseShop).performClick();
		AppRun.settle();
		EditText search = (EditText) add.findViewById(R.id.addMemberCard_edt_searchShop);
		search.setText(q);
		// The search runs on the keyboard's search action, not on text change, so the action is
		// sent by hand.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRun.settle();
		return (ListView) add.findViewById(R.id.addMemberCard_listView);
	}

	/** Opens the list and taps the card at position. */
	private static MemberCardDetailAct detail(int position) throws Exception {
		MemberCardListAct list = AppRun.open(MemberCardListAct.class, new Intent());
		ListView cards = (ListView) list.findViewById(R.id.memberCardList_listView);
		// The position is passed as both the position and the row id.
		cards.performItemClick(cards.getChildAt(position), position, position);
		return (MemberCardDetailAct) AppRun.next(list);
	}

	/** Taps the card and reads the code in the dialog that opens, as a scanner would. */
	private static Result shownCode(MemberCardDetailAct detail) throws Exception {
		detail.findViewById(R.id.memberCardDetail_layout_card).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The first ImageView found in the dialog's view tree is taken to be the code.
		Bitmap b = ((BitmapDrawable) image(dialog.getWindow().getDecorView()).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Pixels are copied row by row into ARGB ints, with the width as the stride, which is the
		// layout RGBLuminanceSource expects.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// MultiFormatReader tries each supported format, so the format is read from the result
		// rather than assumed. It throws NotFoundException when the image holds no code.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))));
	}

	/**
	 * Searches depth first and returns the first ImageView in pre-order, or null if the tree has
	 * none. The loop condition skips children of views that are not groups.
	 */
	private static ImageView image(View v) {
		if (v instanceof ImageView) {
			return (ImageView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView found = image(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Counts the adapter's rows, including any that are not laid out.
	 */
	private static int count(MemberCardListAct list) {
		return ((ListView) list.findViewById(R.id.memberCardList_listView)).getCount();
	}

	private static List<String> texts(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}
}
