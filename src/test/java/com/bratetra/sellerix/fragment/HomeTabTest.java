/*
 * Robolectric tests of MainAct's home tab after a fresh start in Hangzhou through StartAct. One
 * test counts list rows before and after pull-up gestures on the hot-discount and recommended
 * fragments. The other waits for the three activity tiles' images, checks that the countdown text
 * changes, and taps each tile to check the url of the ActivityDetailAct it opens. home, rows and
 * pullUp are helpers shared by both tests.
 */
package com.bratetra.sellerix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bratetra.sellerix.common.AreaHelper;
import com.draratix.AppRun;
import com.draratix.R;
import com.sellerix.act.ActivityDetailAct;
import com.sellerix.act.MainAct;
import com.sellerix.act.StartAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab: its two shop lists page to their end, and the city's activity tiles open their pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	@Test
	public void pullingUpAfterTheLastPageKeepsEveryRow() throws Exception {
		MainAct main = home();
		Fragment hot = main.getSupportFragmentManager().findFragmentById(R.id.shop_frag);
		assertTrue(hot instanceof Hot_Discount_Fragment);
		// Nine rows come back as a single page, so a pull-up adds none.
		assertEquals(9, rows(hot));
		pullUp(hot);
		assertEquals("one page only", 9, rows(hot));

		AppRun.tap(main.findViewById(R.id.tv_recommend_shop));
		Fragment recommended = main.getSupportFragmentManager().findFragmentById(R.id.shop_frag);
		assertTrue(recommended instanceof Recommend_shop_fragment);
		assertEquals(10, rows(recommended));
		pullUp(recommended);
		// The second page brings two more rows, 10 to 12; after that, further pulls add nothing.
		assertEquals(12, rows(recommended));
		pullUp(recommended);
		assertEquals("past the last page", 12, rows(recommended));
	}

	@Test
	public void theCitysThreeActivityTilesShowCountDownAndOpenTheirPages() throws Exception {
		MainAct main = home();
		assertTrue(main.findViewById(R.id.frag_home_ll_activitys).isShown());
		final int[] tiles = { R.id.frag_home_img_one, R.id.frag_home_img_two, R.id.frag_home_img_three };
		AppRun.until("the tiles' pictures", () -> {
			for (int tile : tiles) {
				if (((ImageView) main.findViewById(tile)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		View timer = main.findViewById(R.id.frag_home_head_timerView);
		assertTrue(timer.isShown());
		String left = AppRun.texts(timer).toString();
		// Both the wall clock and the simulated clock move about a second before the comparison.
		Thread.sleep(1100);
		AppRun.pass(1000);
		assertNotEquals("counts down", left, AppRun.texts(timer).toString());

		// Tile order maps to activity ids 7, 5 and 6, not in ascending order.
		String[] pages = { "actId=7", "actId=5", "actId=6" };
		for (int i = 0; i < tiles.length; i++) {
			AppRun.tap(main.findViewById(tiles[i]));
			Activity page = AppRun.next(main);
			assertTrue(page instanceof ActivityDetailAct);
			assertTrue(page.getIntent().getStringExtra("url").endsWith(pages[i]));
		}
	}

	/** A first open in Hangzhou. */
	private static MainAct home() throws Exception {
		AppRun.freshStart();
		StartAct start = AppRun.open(StartAct.class, new Intent());
		AreaHelper.setChoseCityName("杭州");
		AreaHelper.setChooseCityId(3);
		MainAct main = AppRun.open(MainAct.class, new Intent(start, MainAct.class));
		// One second of simulated time lets the first loads finish before the tests inspect the
		// screen.
		AppRun.pass(1000);
		return main;
	}

	private static int rows(Fragment list) {
		return ((ListView) list.getView().findViewById(R.id.searchPage_listview)).getAdapter().getCount();
	}

	/** A finger drags the list up from its end. */
	private static void pullUp(Fragment list) throws Exception {
		View pull = list.getView().findViewById(R.id.searchPage_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// Down at y=400, moves up in 20-pixel steps to 0, then up at y=0: a 400-pixel drag over
		// 500 ms.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int y = 380; y >= 0; y -= 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 0, 0));
		AppRun.pass(500);
	}
}
