/*
 * Runs the account screens and API calls against StandInServer, each test starting from its own
 * freshStart with the chosen city set (id 1, code 110000). The screens are driven through the
 * helpers: type sets a field, click taps through AppRun.tap so the double-tap guard never drops a
 * tap, and returnTo hands a finished screen's result to its caller, which Robolectric does not do
 * by itself. logInAs logs in through the API without any screen. UserRoutes reads back what the
 * server recorded, such as SMS codes and feedback, so tests can type codes that only the server
 * knows.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.bean.ServiceAccount;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.Manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import server.StandInServer;
import server.UserRoutes;

/** The account jobs: log in and register, the mine tab, profile, security, settings; and the server's rules under them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The account the server accepts with password 123456 when it starts.
	 */
	private static final String DEMO = "13800138000";
	private StandInServer server;

	@Before
	public void start() throws Exception {
		// This runs before each test, so every test gets its own server and a new Manager; the
		// city code set here shows up later as a JPush tag after login.
		server = AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		AreaHelper.setChoseCityName("北京");
		AreaHelper.setChooseCityId(1);
		AreaHelper.setChooseCityCode("110000");
	}

	@Test
	public void newUserRegistersWithAnSmsCodeLogsOutAndLogsBackIn() throws Exception {
		LoginAct login = AppRun.open(LoginAct.class, new Intent());
		register(login, "13912345678", "abc123");
		assertTrue(login.isFinishing());
		// LoginAct sets result code 1 on success; returnTo forwards it to the screen that asked
		// for login.
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(MyUtil.isLogined());
		assertEquals("13912345678", MyUtil.getUserPhoneNum());
		assertFalse(MyUtil.getLoginMd5Key().isEmpty());
		// After login, the push alias equals the login md5 key, and the tags hold login_user and
		// the city code.
		assertEquals(MyUtil.getLoginMd5Key(), JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().contains("login_user") && JPushInterface.getTags().contains("110000"));

		MyUtil.logout();
		// After logout, the login screen refills the phone number it last used.
		LoginAct again = AppRun.open(LoginAct.class, new Intent());
		assertEquals("13912345678", text(again, R.id.user_login_edt_name));
		type(again, R.id.user_login_edt_mm, "abc123");
		click(again, R.id.user_login_btn_login);
		assertTrue(again.isFinishing());
		assertTrue(MyUtil.isLogined());
	}

	@Test
	public void refusalsShowTheServersMessage() throws Exception {
		LoginAct login = AppRun.open(LoginAct.class, new Intent());
		logIn(login, DEMO, "000000");
		assertEquals("用户名或密码错误", text(login, R.id.user_login_tv_error));
		assertFalse(login.isFinishing());
		assertFalse(MyUtil.isLogined());

		click(login, R.id.user_login_tv_register);
		type(login, R.id.user_register_edt_name, DEMO);
		click(login, R.id.user_register_btn_next);
		// The dialog's cancle button is the one that goes ahead and sends the code, as register
		// shows; for a phone that is already registered, the result is a toast and no code
		// recorded.
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_register_btn_cancle).performClick();
		AppRun.settle();
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		assertNull(UserRoutes.smsCode(server, DEMO));
	}

	@Test
	public void fastLoginTakesOnlyTheLastCodeSentToThatPhone() throws Exception {
		FastLoginAct fast = AppRun.open(FastLoginAct.class, new Intent());
		type(fast, R.id.fast_login_et_phone, "13700001111");
		click(fast, R.id.fast_login_bt_send);
		String first = UserRoutes.smsCode(server, "13700001111");
		AppRun.pass(600);
		click(fast, R.id.fast_login_bt_send);
		String last = UserRoutes.smsCode(server, "13700001111");
		// A code that differs from the last one: for "999999", 999999+1 gives 1000000, which mod
		// 1000000 is 0, so "0" is typed.
		String wrong = String.valueOf((Integer.parseInt(last) + 1) % 1000000);
		// If both sends produced the same code, only the wrong one is tried; otherwise the first
		// code must be refused too.
		for (String code : first.equals(last) ? new String[] { wrong } : new String[] { wrong, first }) {
			type(fast, R.id.fast_login_et_code, code);
			click(fast, R.id.fast_login_bt_login);
			assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
			assertFalse(MyUtil.isLogined());
		}
		type(fast, R.id.fast_login_et_code, last);
		click(fast, R.id.fast_login_bt_login);
		assertTrue(fast.isFinishing());
		assertEquals(1, shadowOf(fast).getResultCode());
		assertEquals("13700001111", MyUtil.getUserPhoneNum());
		assertEquals(MyUtil.getLoginMd5Key(), JPushInterface.getAlias());
		// 用过的验证码不能再用
		assertEquals("20201", UserApiService.getInstance().userFastLogin("13700001111", last).getError_code());
	}

	@Test
	public void forgottenPasswordIsResetBySmsAndLogsIn() throws Exception {
		LoginAct login = AppRun.open(LoginAct.class, new Intent());
		click(login, R.id.user_btn_findmm);
		// AppRun.next opens the screen that login started.
		FindLoginPwdAct find = (FindLoginPwdAct) AppRun.next(login);
		type(find, R.id.find_loginpwd_edt_name, DEMO);
		click(find, R.id.find_loginpwd_btn_next);
		// The same next button moves through all three steps: the phone, the code, then the new
		// password typed twice.
		type(find, R.id.find_loginpwd_edt_code, UserRoutes.smsCode(server, DEMO));
		click(find, R.id.find_loginpwd_btn_next);
		type(find, R.id.find_loginpwd_edt_mm, "new7788");
		type(find, R.id.find_loginpwd_edt_mmagin, "new7788");
		click(find, R.id.find_loginpwd_btn_next);
		// Once the reset screen's result reaches login, login itself finishes with result 1,
		// logged in.
		returnTo(login, find);
		assertTrue(login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals(MyUtil.getLoginMd5Key(), JPushInterface.getAlias());
		// After the reset the old password is refused with 20101.
		assertEquals("20101", UserApiService.getInstance().userLogin(DEMO, "123456").getError_code());
		assertEquals("0", UserApiService.getInstance().userLogin(DEMO, "new7788").getError_code());
		// 验证码只在短信里，服务器的答复不带它
		assertNull(ApiService.getInstance().sendMsgALL(DEMO, 4).getCheck_code());
	}

	@Test
	public void mineTabAsksForLoginOpensTheEntryAndShowsTheUsersData() throws Exception {
		MainAct main = AppRun.open(MainAct.class, new Intent());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
		AppRun.pass(600);
		assertEquals("未登录", text(main, R.id.mineFrag_tv_nickName));
		// Without a login, the card entry starts LoginAct; once login's result comes back, the tab
		// goes on to ValueCardAct.
		click(main, R.id.mineFrag_layout_valuecard);
		LoginAct login = (LoginAct) AppRun.next(main);
		logIn(login, DEMO, "123456");
		returnTo(main, login);
		assertEquals(ValueCardAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("演示用户", text(main, R.id.mineFrag_tv_nickName));
		assertEquals("汇贝号：8000 01", text(main, R.id.mineFrag_tv_loginName));
		// The expected counts are read from the server rather than fixed.
		ServiceAccount account = UserApiService.getInstance().getServiceAccount();
		assertEquals(account.getValuecard_count() + "张", text(main, R.id.mineFrag_tv_valuecardNum));
		assertEquals(account.getVoucher_count() + "张", text(main, R.id.mineFrag_tv_voucherNum));

		AppRun.pass(600);
		click(main, R.id.mineFrag_layout_logout);
		assertFalse(MyUtil.isLogined());
		assertEquals("未登录", text(main, R.id.mineFrag_tv_nickName));
		assertEquals("0张", text(main, R.id.mineFrag_tv_valuecardNum));
		assertTrue(JPushInterface.getTags().contains("un_login_user"));
	}

	@Test
	public void thePhotoAsksForLoginThenOpensTheProfile() throws Exception {
		MainAct main = AppRun.open(MainAct.class, new Intent());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
		AppRun.pass(600);
		click(main, R.id.mineFrag_layout_photo);
		LoginAct login = (LoginAct) AppRun.next(main);
		logIn(login, DEMO, "123456");
		returnTo(main, login);
		assertEquals(UserInfoAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profileUploadsAnAvatarAndANewNicknameHoldsAcrossLogins() throws Exception {
		logInAs(DEMO, "123456");
		UserInfoAct info = AppRun.open(UserInfoAct.class, new Intent());
		assertEquals("演示用户", text(info, R.id.userinfo_tv_name));

		// Uploads a transparent picture; the avatar URL the server then reports must serve a
		// non-empty body with status 200.
		upload(info, Color.TRANSPARENT);
		HttpURLConnection avatar = (HttpURLConnection) new URL(me().getAvator()).openConnection();
		assertEquals(200, avatar.getResponseCode());
		assertTrue(avatar.getContentLength() > 0);

		click(info, R.id.userinfo_layout_name);
		ChangeNickNameAct name = (ChangeNickNameAct) AppRun.next(info);
		type(name, R.id.changename_edt_name, "小贝");
		click(name, R.id.changename_btn_ok);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		returnTo(info, name);
		assertEquals("小贝", text(info, R.id.userinfo_tv_name));

		// Logging out and back in shows that the nickname was kept on the server, not only on the
		// device.
		MyUtil.logout();
		logIn(AppRun.open(LoginAct.class, new Intent()), DEMO, "123456");
		assertEquals("小贝", MyUtil.getUserName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNewAvatarShowsOnTheMineTabAndTheReopenedProfile() throws Exception {
		logInAs(DEMO, "123456");
		MainAct main = AppRun.open(MainAct.class, new Intent());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(3);
		AppRun.pass(600);
		click(main, R.id.mineFrag_layout_photo);
		UserInfoAct info = (UserInfoAct) AppRun.next(main);
		// Two colours are uploaded in turn, so the second check proves the picture changed rather
		// than just loaded once.
		for (int colour : new int[] { Color.RED, Color.BLUE }) {
			upload(info, colour);
			click(info, R.id.userinfo_btn_back);
			returnTo(main, info);
			shows(main, R.id.mineFrag_img_photo, colour);
			click(main, R.id.mineFrag_layout_photo);
			info = (UserInfoAct) AppRun.next(main);
			shows(info, R.id.userinfo_img_photo, colour);
		}
	}

	@Test
	public void securityChangesTheLoginPasswordAndSetsAPayPasswordOnThePinPad() throws Exception {
		logInAs(DEMO, "123456");
		SetAct set = AppRun.open(SetAct.class, new Intent());
		click(set, R.id.set_rl_safe);
		AccountSafeAct safe = (AccountSafeAct) AppRun.next(set);
		// For an account with a login password, the change-login row is shown and the modify row
		// is hidden.
		assertTrue(safe.findViewById(R.id.safe_layout_login).isShown());
		assertFalse(safe.findViewById(R.id.safe_layout_modify).isShown());

		click(safe, R.id.safe_layout_login);
		ChangepwdAct change = (ChangepwdAct) AppRun.next(safe);
		// A wrong current password gives a toast and the screen stays open; the second try only
		// corrects that field and reuses the new passwords already typed.
		type(change, R.id.changepwd_edt_currentpwd, "111111");
		type(change, R.id.changepwd_edt_newpwd_one, "654321");
		type(change, R.id.changepwd_edt_newpwd_two, "654321");
		click(change, R.id.changepwd_btn_finish);
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		type(change, R.id.changepwd_edt_currentpwd, "123456");
		click(change, R.id.changepwd_btn_finish);
		assertTrue(change.isFinishing());

		AppRun.pass(600);
		click(safe, R.id.safe_tv_setpsd);
		PayPsdSetAct pay = (PayPsdSetAct) AppRun.next(safe);
		// The first six digits switch the title to the confirm prompt, and the same six again
		// complete the setting.
		press(pay, "246810");
		assertEquals("确认支付密码", text(pay, R.id.paypsd_set_tv_title));
		press(pay, "246810");
		AppRun.settle();
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(me().isHas_pay_password());

		MyUtil.logout();
		LoginAct login = AppRun.open(LoginAct.class, new Intent());
		logIn(login, DEMO, "123456");
		// The old password is refused after the change, and the new one works.
		assertEquals("用户名或密码错误", text(login, R.id.user_login_tv_error));
		logIn(login, DEMO, "654321");
		assertTrue(login.isFinishing());
	}

	@Test
	public void aQuickLoginAccountSetsItsFirstLoginPassword() throws Exception {
		// Type 25 sends a fast-login code; an account made through fast login has no login
		// password, so the change-login row is hidden.
		ApiService.getInstance().sendMsgALL("13600002222", 25);
		LoginInfo l = UserApiService.getInstance().userFastLogin("13600002222", UserRoutes.smsCode(server, "13600002222"));
		MyUtil.saveAccessTokenAndSignature(l.getAccess_token(), l.getAccess_token_secret());
		SetAct set = AppRun.open(SetAct.class, new Intent());
		click(set, R.id.set_rl_safe);
		AccountSafeAct safe = (AccountSafeAct) AppRun.next(set);
		assertFalse(safe.findViewById(R.id.safe_layout_login).isShown());
		click(safe, R.id.safe_layout_set_login_psw);
		SetLoginPswAct psw = (SetLoginPswAct) AppRun.next(safe);
		type(psw, R.id.set_login_psw_edt_newpwd_one, "first123");
		type(psw, R.id.set_login_psw_edt_newpwd_two, "first123");
		click(psw, R.id.set_login_psw_btn_finish);
		assertTrue(psw.isFinishing());
		assertEquals("0", UserApiService.getInstance().userLogin("13600002222", "first123").getError_code());
	}

	@Test
	public void settingsFeedbackAndSharing() throws Exception {
		SetAct set = AppRun.open(SetAct.class, new Intent());
		// Clearing the cache leaves the chosen city as it was.
		click(set, R.id.set_rl_clear);
		assertEquals("清除成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("北京", AreaHelper.getChoseCityName());
		click(set, R.id.set_rl_update);
		assertEquals("当前版本为最新版本", ShadowToast.getTextOfLatestToast());
		click(set, R.id.set_rl_about);
		Activity about = AppRun.next(set);
		assertTrue(about instanceof SellerixCommonWebAct);
		assertEquals("关于汇贝生活", text(about, R.id.layoutTitle_tv_title));

		FeedbackAct feedback = AppRun.open(FeedbackAct.class, new Intent());
		type(feedback, R.id.addComment_edt, "希望多些商家");
		// The counter shows the typed length out of 99: here, six characters.
		assertEquals("6字/99字", text(feedback, R.id.addComment_tv_remain));
		click(feedback, R.id.addComment_btn);
		assertTrue(feedback.isFinishing());
		// The server's recorded feedback list holds exactly the one message.
		assertEquals("[希望多些商家]", UserRoutes.feedback(server).toString());

		OpenShopAct open = AppRun.open(OpenShopAct.class, new Intent());
		click(open, R.id.open_layout);
		assertEquals(Intent.ACTION_VIEW, shadowOf(open).getNextStartedActivity().getAction());

		ShareToFriendAct share = AppRun.open(ShareToFriendAct.class, new Intent());
		GridView platforms = (GridView) share.findViewById(R.id.share_gridView);
		// The platform at position 4 opens the invite dialog; its ok button starts an intent that
		// carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
		platforms.performItemClick(platforms.getChildAt(4), 4, 4);
		Dialog invite = ShadowDialog.getLatestDialog();
		((EditText) invite.findViewById(R.id.sharedialog_ed_message)).setText("一起来");
		invite.findViewById(R.id.sharedialog_btn_ok).performClick();
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("一起来") && text.contains("http://www.app-vendor.example/wap/common/download.html"));
	}

	// ---- helpers ----

	private static String text(Activity a, int id) {
		// Throws NullPointerException if the id is not found on the screen.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** A tap by a person, slower than the double-tap guard (which reads the wall clock). */
	private static void click(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		// A missing view fails here as an assertion, rather than inside tap.
		assertNotNull(v);
		AppRun.tap(v);
	}

	/** Picks a picture from the gallery, crops it (to one colour) and uploads it. */
	private static void upload(UserInfoAct info, int colour) throws Exception {
		click(info, R.id.userinfo_layout_img);
		// The upload button starts ACTION_PICK; answering it with a media URI makes the screen
		// start a crop, whose answer carries a 100x100 bitmap filled with the colour under "data".
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_upload_nat).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent crop = shadowOf(info).getNextStartedActivity();
		Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		AppRun.settle();
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the picture's middle is (near) the colour. */
	private static void shows(Activity a, int id, final int colour) throws Exception {
		final View img = a.findViewById(id);
		AppRun.until("the new avatar", () -> {
			// The channel differences must sum to under 40, with alpha ignored: a red target drawn
			// as (240,5,0) sums to 20 and passes.
			int p = AppRun.middle(img);
			return Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.green(p) - Color.green(colour))
					+ Math.abs(Color.blue(p) - Color.blue(colour)) < 40;
		});
	}

	private static void logIn(LoginAct login, String phone, String password) throws Exception {
		type(login, R.id.user_login_edt_name, phone);
		type(login, R.id.user_login_edt_mm, password);
		click(login, R.id.user_login_btn_login);
	}

	/**
	 * Not static, because it reads the test's server field for the SMS code.
	 */
	private void register(LoginAct login, String phone, String password) throws Exception {
		click(login, R.id.user_login_tv_register);
		type(login, R.id.user_register_edt_name, phone);
		click(login, R.id.user_register_btn_next);
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_register_btn_cancle).performClick();
		AppRun.settle();
		type(login, R.id.user_register_edt_code, UserRoutes.smsCode(server, phone));
		click(login, R.id.user_register_btn_next);
		type(login, R.id.user_register_edt_mm, password);
		type(login, R.id.user_register_edt_mm_confirm, password);
		click(login, R.id.user_register_btn_next);
	}

	private static void logInAs(String phone, String password) {
		LoginInfo l = UserApiService.getInstance().userLogin(phone, password);
		MyUtil.saveAccessTokenAndSignature(l.getAccess_token(), l.getAccess_token_secret());
	}

	private static User me() {
		return UserApiService.getInstance().getUserSingleInfo(MyUtil.getAccess_Token());
	}

	/** Hands a finished screen's result back to the screen that started it, as Android does. */
	private static void returnTo(Activity caller, Activity done) throws Exception {
		assertTrue(done.isFinishing());
		// The finished screen's own intent serves as the request key; the result code and data
		// come from its shadow.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		AppRun.settle();
	}

	/** Types digits on the PIN pad's keys. */
	private static void press(Activity a, String digits) throws Exception {
		// The keyboard's listener is reached through KeyboardView's getter by reflection; each
		// digit is sent as its char value as key code, so '2' is sent as 50.
		Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		listener.setAccessible(true);
		KeyboardView.OnKeyboardActionListener keys = (KeyboardView.OnKeyboardActionListener) listener.invoke(a.findViewById(R.id.keyboard_view));
		for (char c : digits.toCharArray()) {
			keys.onKey(c, new int[] { c });
		}
	}
}
