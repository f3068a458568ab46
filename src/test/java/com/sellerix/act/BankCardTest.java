/*
 * Drives the add-card and card-list screens under Robolectric against the server that
 * AppRun.loggedIn starts. Each test checks toasts, the next started activity and the card list the
 * server holds. The helpers must run in order: cardEntered types the number, picks the bank and
 * card type and presses next. smsSent then enters PHONE, asks for a code and reads that code back
 * from the server object. finish types a code, submits it and settles. Every test starts from the
 * logged-in state set up in @Before.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bratetra.sellerix.webService.ApiService;
import com.draratix.AppRun;
import com.draratix.R;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Bank cards: binding one after an SMS code, the list and unbinding; a wrong code and a bad card number. */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest {

	/**
	 * The same number is typed into the form and passed to the server's smsCode lookup, so the
	 * lookup finds the code that was just sent.
	 */
	private static final String PHONE = "13800138000";
	private StandInServer server;

	@Before
	public void loggedIn() throws Exception {
		server = AppRun.loggedIn();
	}

	@Test
	public void aCardBoundWithTheSmsCodeIsListed() throws Exception {
		AddBankCardAct add = cardEntered("6222021001123459");
		// A number that passes its check moves the form on to the phone-verification step, whose
		// text must now be on screen.
		assertTrue(texts(add).contains("验证手机号"));
		finish(add, smsSent(add));
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		// On success the card list screen is started, and AppRun.next returns that started
		// activity.
		Activity list = AppRun.next(add);
		assertTrue(list instanceof BankCardAct);
		List<String> seen = texts(list);
		// The new card shows masked down to its last four digits (3459 from 6222021001123459),
		// next to the card the account already had.
		assertTrue(seen.toString(), seen.contains("中国工商银行") && seen.contains("借记卡") && seen.contains("**** **** **** 3459")
				&& seen.contains("招商银行"));
	}

	@Test
	public void unbindingACardRemovesItFromTheList() throws Exception {
		// The list screen takes its initial data from the intent extra, so the extra is read from
		// the server first; at this point the account holds one card, ending 1237.
		Intent it = new Intent().putExtra("myBankCardList", ApiService.getInstance().getMyCardList());
		BankCardAct list = AppRun.open(BankCardAct.class, it);
		ListView cards = (ListView) list.findViewById(R.id.bankcard_listview);
		assertTrue(texts(list).contains("**** **** **** 1237"));
		// Tapping the first row opens a confirmation dialog, and its OK button sends the unbind
		// request; settle lets the reply reach the screen.
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_ok).performClick();
		AppRun.settle();
		assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
		// The removal is checked on both sides: the on-screen list and the server's list must each
		// be empty.
		assertEquals(0, cards.getCount());
		assertTrue(ApiService.getInstance().getMyCardList().getCards().isEmpty());
	}

	@Test
	public void aWrongSmsCodeIsRefused() throws Exception {
		AddBankCardAct add = cardEntered("6222021001123459");
		String code = smsSent(add);
		// Picks a code that is sure to differ from the sent one: if the sent code happens to be
		// 000000 it types 111111, otherwise 000000.
		finish(add, code.equals("000000") ? "111111" : "000000");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		// No activity may start, and the server still holds only the card the account had before.
		assertNull(shadowOf(add).getNextStartedActivity());
		assertEquals(1, ApiService.getInstance().getMyCardList().getCards().size());
	}

	@Test
	public void aCardNumberFailingItsCheckDigitGoesNoFurther() throws Exception {
		// This number differs from the valid one only in its last digit (8 instead of 9), so the
		// check digit fails and the SMS-code section stays hidden.
		AddBankCardAct add = cardEntered("6222021001123458");
		assertEquals("请输入有效的银行卡号", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.findViewById(R.id.addBankCard_layout_checkCode).getVisibility());
	}

	/** Types the card number, picks the bank and the card type in their dialogs, and goes on. */
	private static AddBankCardAct cardEntered(String number) throws Exception {
		AddBankCardAct add = AppRun.open(AddBankCardAct.class, new Intent());
		((EditText) add.findViewById(R.id.addBankCard_edt_bankCardNum)).setText(number);
		add.findViewById(R.id.addBankcard_layout_bankName).performClick();
		pick("中国工商银行");
		add.findViewById(R.id.addBankcard_layout_bankType).performClick();
		pick("借记卡");
		add.findViewById(R.id.addBankCarad_btn_next).performClick();
		return add;
	}

	/**
	 * Settles so the selection dialog is showing, then clicks the row whose text matches. The
	 * index found in the text list is used as the child index, the position and the id, so the
	 * rows must follow the same order as that list. A missing text gives indexOf's -1.
	 */
	private static void pick(String text) throws Exception {
		AppRun.settle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mySelectDialog_listView);
		int i = AppRun.texts(list).indexOf(text);
		list.performItemClick(list.getChildAt(i), i, i);
	}

	/** Asks for the code and reads it from the SMS the phone gets. */
	private String smsSent(AddBankCardAct add) throws Exception {
		((EditText) add.findViewById(R.id.addBankCard_edt_phoneNum)).setText(PHONE);
		add.findViewById(R.id.addBankCard_btn_getCode).performClick();
		AppRun.settle();
		assertEquals("短信已发送，请注意查收。", ShadowToast.getTextOfLatestToast());
		// Reads the code through reflection from the static server.UserRoutes.smsCode, which is
		// why invoke gets a null receiver; setAccessible lets the call through even if the method
		// is not public.
		Method sms = Class.forName("server.UserRoutes").getDeclaredMethod("smsCode", StandInServer.class, String.class);
		sms.setAccessible(true);
		return (String) sms.invoke(null, server, PHONE);
	}

	private static void finish(AddBankCardAct add, String code) throws Exception {
		((EditText) add.findViewById(R.id.addBankCard_edt_code)).setText(code);
		add.findViewById(R.id.addBankCard_btn_finish).performClick();
		// The submit request is answered in the background, so settle must run before callers
		// check toasts or the started activity.
		AppRun.settle();
	}

	private static List<String> texts(Activity a) {
		// Collects the texts under the decor view, the root of the activity's window.
		return AppRun.texts(a.getWindow().getDecorView());
	}
}
