/*
 * Walks the app from the manifest's launcher intent to MainAct twice, printing each screen's texts
 * and writing a PNG of it. launch resolves the launcher activity and calls follow until MainAct
 * appears; follow moves past StartAct and ChoseCityAct as a new user would and opens whatever they
 * start; show prints and draws. Native graphics mode is what gives the drawn bitmaps real pixels.
 */
package com.draratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.sellerix.act.ChoseCityAct;
import com.sellerix.act.MainAct;
import com.sellerix.act.StartAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in its host as a new user opens it, from the manifest's
 * launcher intent to the main tabs, then opens it a second time. Each screen's texts are printed and a
 * PNG of it is written to target/screens/. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/**
	 * Shared by both opens, so the PNG prefixes keep counting in capture order.
	 */
	private int shot;

	@Test
	public void launch() throws Exception {
		AppRun.freshStart();
		// The second open runs without a new freshStart, so it sees the state the first one left;
		// on that pass only tab 0 is shown, because of the break.
		for (int open = 1; open <= 2; open++) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.draratix");
			// resolveActivity finds the activity declared for MAIN/LAUNCHER in this package; if
			// none is declared, ri is null and the next line throws.
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
			launcher.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
			Activity act = AppRun.open(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launcher);
			// Each screen other than MainAct is shown and then followed; follow returns null when
			// nothing new was started, which ends the loop with an error.
			while (act != null && !(act instanceof MainAct)) {
				show("open " + open, act);
				act = follow(act);
			}
			if (act == null) {
				throw new AssertionError("the start did not reach MainAct");
			}
			AppRun.pass(1000);
			TabHost tabs = (TabHost) act.findViewById(R.id.tabhost);
			for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
				tabs.setCurrentTab(i);
				AppRun.pass(300);
				// A fresh fix for each tab, then 500 ms so that any location-driven load can
				// finish before the capture.
				AppRun.here();
				AppRun.pass(500);
				show("open " + open + ", tab " + i, act);
				if (open == 2) {
					break;
				}
			}
			tabs.setCurrentTab(0);
		}
	}

	/** Moves on from a start screen the way a new user does: the guide's last page, then a city. */
	private Activity follow(Activity act) throws Exception {
		if (act instanceof StartAct) {
			ViewPager guide = (ViewPager) act.findViewById(R.id.start_viewpage);
			// When the guide is visible, it jumps to the last page without animation and clicks
			// every child, so whichever page holds the button gets the click; otherwise it waits
			// 2500 ms of UI time.
			if (guide != null && guide.getAdapter() != null && guide.getVisibility() == View.VISIBLE) {
				guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
				AppRun.settle();
				show("guide's last page", act);
				for (int i = 0; i < guide.getChildCount(); i++) {
					guide.getChildAt(i).performClick();
				}
			} else {
				AppRun.pass(2500);
			}
		} else if (act instanceof ChoseCityAct) {
			View hot = act.findViewById(R.id.choose_city_grid_hot);
			// Takes the first hot city if the grid has any; otherwise it takes the list's first
			// row after its headers, with id 0.
			if (hot instanceof android.widget.GridView && ((android.widget.GridView) hot).getCount() > 0) {
				android.widget.GridView grid = (android.widget.GridView) hot;
				grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
			} else {
				ListView list = (ListView) act.findViewById(R.id.chose_city_listView);
				list.performItemClick(null, list.getHeaderViewsCount(), 0);
			}
		}
		AppRun.settle();
		// Opens whatever the clicks above started, or returns null if nothing was started.
		return AppRun.next(act);
	}

	private void show(String when, Activity act) throws Exception {
		View root = act.getWindow().getDecorView();
		System.out.println("== " + when + ": " + act.getClass().getSimpleName());
		for (String t : AppRun.texts(root)) {
			System.out.println("   " + t.replace('\n', ' '));
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// A root that was never laid out has zero size; it is printed but not drawn.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			// For example, the third capture, taken on StartAct, is written as 03-StartAct.png.
			String name = String.format("%02d-%s.png", ++shot, act.getClass().getSimpleName());
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("   -> target/screens/" + name);
		}
	}
}
