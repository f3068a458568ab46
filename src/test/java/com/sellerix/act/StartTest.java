/*
 * Exercises app start under Robolectric. A fresh start walks the guide ViewPager into ChoseCityAct
 * and then into MainAct's four tabs. A start with a stored city shows the splash and moves on once
 * the clock is advanced. AppRun.freshStart gives each test a new server, and AreaHelper holds the
 * chosen city that later screens read. One test edits the server's private db and then stops the
 * server, to drive the update dialog and a failed reload.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.fragment.Find_Fragment;
import com.bratetra.sellerix.fragment.HomePage_Fragment;
import com.bratetra.sellerix.fragment.Hot_Discount_Fragment;
import com.bratetra.sellerix.fragment.Mine_Fragment;
import com.bratetra.sellerix.fragment.Shop_Fragment;
import com.bratetra.sellerix.util.PackageHelper;
import com.draratix.AppRun;
import com.draratix.R;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The start job: guide, city list and the four tabs on a first open; splash straight to home on the next. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstOpenGoesThroughGuideAndCitiesToTheTabs() throws Exception {
		AppRun.freshStart();
		StartAct start = AppRun.open(StartAct.class, new Intent());
		ViewPager guide = (ViewPager) start.findViewById(R.id.start_viewpage);
		// The guide jumps to its third page without a smooth scroll. The next test shows this
		// alone finishes StartAct; clicking every page child here also covers a tap on the last
		// page.
		guide.setCurrentItem(2, false);
		AppRun.settle();
		for (int i = 0; i < guide.getChildCount(); i++) {
			guide.getChildAt(i).performClick();
		}
		Activity cities = AppRun.next(start);
		assertTrue(cities instanceof ChoseCityAct);
		GridView hot = (GridView) cities.findViewById(R.id.choose_city_grid_hot);
		// The hot city grid holds four cities. Index 1 is 上海 with id 2, and the pick is stored in
		// AreaHelper.
		assertEquals(4, hot.getCount());
		assertTrue(AppRun.texts(cities.getWindow().getDecorView()).contains("北京"));
		hot.performItemClick(hot.getChildAt(1), 1, 1);
		assertEquals("上海", AreaHelper.getChoseCityName());
		assertEquals(2, AreaHelper.getChooseCityId());

		MainAct main = (MainAct) AppRun.next(cities);
		// One second of clock lets the home page load before the visible fragment is checked.
		AppRun.pass(1000);
		assertTrue(shown(main) instanceof HomePage_Fragment);
		assertTrue(AppRun.texts(main.getWindow().getDecorView()).toString().contains("上海"));
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		Class<?>[] pages = { HomePage_Fragment.class, Shop_Fragment.class, Find_Fragment.class, Mine_Fragment.class };
		// Tabs are walked from 3 down to 0 so that every setCurrentTab really switches, since tab
		// 0 is already current. pages is in tab order.
		for (int i = 3; i >= 0; i--) {
			tabs.setCurrentTab(i);
			AppRun.pass(500);
			assertEquals(pages[i], shown(main).getClass());
		}
	}

	@Test
	public void swipingToTheLastGuidePageEndsTheGuide() throws Exception {
		AppRun.freshStart();
		StartAct start = AppRun.open(StartAct.class, new Intent());
		((ViewPager) start.findViewById(R.id.start_viewpage)).setCurrentItem(2, false);
		AppRun.settle();
		// Reaching the last page finishes StartAct and starts ChoseCityAct with no tap at all.
		assertTrue(start.isFinishing());
		assertTrue(AppRun.next(start) instanceof ChoseCityAct);
	}

	@Test
	public void laterOpenShowsSplashThenHome() throws Exception {
		AppRun.freshStart();
		StartAct first = AppRun.open(StartAct.class, new Intent());
		// Storing a city and then finishing the first StartAct makes the next open a later one.
		AreaHelper.setChoseCityName("北京");
		AreaHelper.setChooseCityId(1);
		first.finish();
		AppRun.settle();

		StartAct again = AppRun.open(StartAct.class, new Intent());
		assertTrue(again.findViewById(R.id.start_img).isShown());
		// 2100 ms of clock carries the splash through its wait to MainAct, and home then lists a
		// Beijing shop.
		AppRun.pass(2100);
		Activity main = AppRun.next(again);
		assertTrue(main instanceof MainAct);
		AppRun.pass(1000);
		assertTrue(AppRun.texts(main.getWindow().getDecorView()).contains("老北京涮肉"));
	}

	@Test
	public void homeListReloadsOnPullAndAnOfferedUpdateOpensItsDialog() throws Exception {
		StandInServer server = AppRun.freshStart();
		// The server's private db is edited through reflection. A version_code of 99 makes the
		// update dialog show on home with its message.
		JsonObject db = (JsonObject) field(StandInServer.class, "db").get(server);
		db.getAsJsonObject("app").addProperty("version_code", 99);
		StartAct start = AppRun.open(StartAct.class, new Intent());
		AreaHelper.setChoseCityName("北京");
		AreaHelper.setChooseCityId(1);
		MainAct main = AppRun.open(MainAct.class, new Intent(start, MainAct.class));
		AppRun.pass(1000);
		assertTrue(PackageHelper.dialog.isShowing());
		assertEquals("修复已知问题，提升稳定性", ((TextView) PackageHelper.dialog.findViewById(R.id.package_update_dialog_tv_msg)).getText().toString());
		PackageHelper.dialog.dismiss();

		Fragment hot = main.getSupportFragmentManager().findFragmentById(R.id.shop_frag);
		assertTrue(hot instanceof Hot_Discount_Fragment);
		View pull = hot.getView().findViewById(R.id.searchPage_pull_refresh_view);
		assertTrue(AppRun.texts(pull).contains("老北京涮肉"));
		// The server is stopped before the pull, so the reload has to fail.
		server.stop();
		long t = SystemClock.uptimeMillis();
		// A synthetic drag: down at y 10, moves every 20 px up to 400 over 400 ms, and up at 500
		// ms.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 400; y += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		AppRun.pass(500);
		// After the failed reload, the loading text shows net_error.
		assertEquals(main.getString(R.string.net_error), ((TextView) hot.getView().findViewById(R.id.loading_tv_info)).getText().toString());
	}

	@Test
	public void aLocatedCityOtherThanTheChosenOneIsOfferedAndTaken() throws Exception {
		AppRun.freshStart();
		StartAct start = AppRun.open(StartAct.class, new Intent());
		AreaHelper.setChoseCityName("上海");
		AreaHelper.setChooseCityId(2);
		// Areas are fetched and settled before MainAct opens. The dialog shown on open then offers
		// 北京, although 上海 is the chosen city.
		AreaHelper.getAreas();
		AppRun.settle();
		MainAct main = AppRun.open(MainAct.class, new Intent(start, MainAct.class));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("检测到您的所在城市为北京,是否切换到该城市?", ((TextView) offer.findViewById(R.id.mydialog_tv_title)).getText().toString());
		// Accepting switches the chosen id to 1, and home reloads with a Beijing shop.
		offer.findViewById(R.id.mydialog_btn_ok).performClick();
		AppRun.pass(1000);
		assertEquals(1, AreaHelper.getChooseCityId());
		assertTrue(AppRun.texts(main.getWindow().getDecorView()).contains("老北京涮肉"));
	}

	/**
	 * Opens a declared field, private or not, for reading.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Returns the first of the four tab fragments, looked up by the text of its tab label, that is
	 * visible; returns null if none is.
	 */
	private static Fragment shown(MainAct main) {
		for (int tab : new int[] { R.string.tab_sellerix, R.string.tab_shop, R.string.tab_find, R.string.tab_mine }) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(main.getString(tab));
			if (f != null && f.isVisible()) {
				return f;
			}
		}
		return null;
	}
}
