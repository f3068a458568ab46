/*
 * Drives the shops tab of MainAct under Robolectric against the server that AppRun.freshStart
 * starts, checking the first page, paging on pull, the filters, opening a shop and the network
 * error. Each test must first call shopsTabIn, which resets app state, stores the chosen city,
 * opens MainAct on tab 1 and reports a GPS fix. After that, tab finds the fragment's view by its
 * tag. The filter popups are driven through pick, and the pull listeners are read by reflection
 * through listener, because PullToRefreshView keeps them in private fields. Every interaction ends
 * in AppRun.settle, so that the background worker and the main looper have drained before anything
 * is asserted.
 */
package com.bratetra.sellerix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.sellerix.act.MainAct;
import com.sellerix.act.ShopDetailAct2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The shops tab: the chosen city's shops, a second page on pull, the filters, and a shop opening its page. */
@RunWith(RobolectricTestRunner.class)
public class ShopsTabTest {

	@Test
	public void shopsTabListsTheCityShopsPagesOnPullAndOpensAShop() throws Exception {
		// City id 3 with its name: the counts below (10 on the first page, 12 in all, 9 with
		// offers, 4 in the district) depend on the server's data for that city.
		MainAct main = shopsTabIn(3, "杭州");
		View tab = tab(main);
		ListView list = (ListView) tab.findViewById(R.id.searchPage_listview);
		// The first page holds ten rows; after one pull-up the count is 12, so the second page
		// adds two.
		assertEquals(10, list.getAdapter().getCount());
		assertTrue(AppRun.texts(tab).contains("川味火锅(西湖店)"));

		PullToRefreshView pull = (PullToRefreshView) tab.findViewById(R.id.searchPage_pull_refresh_view);
		pullUp(pull);
		assertEquals(12, list.getAdapter().getCount());
		// The tab clears the footer listener once the last page is in, and pullUp relies on that
		// field to know whether more pages are offered.
		assertNull("the last page ends the pulling", listener(pull, "mOnFooterRefreshListener"));

		// The item is read before the click so its id can be matched against the extra on the
		// started intent; position 11 is the last of the 12 rows.
		Shop last = (Shop) list.getAdapter().getItem(11);
		list.performItemClick(null, 11, 11);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ShopDetailAct2.class.getName(), it.getComponent().getClassName());
		// The default of 0 makes a missing extra fail, unless the shop's id is itself 0.
		assertEquals(last.getId(), it.getLongExtra("shop_id", 0));
	}

	@Test
	public void offersDistrictCategoryAndOrderFilterTheList() throws Exception {
		MainAct main = shopsTabIn(3, "杭州");
		View tab = tab(main);
		ListView list = (ListView) tab.findViewById(R.id.searchPage_listview);

		// The service-shop switch keeps only shops with at least one of the discount, voucher or
		// full-reduce flags (nine here), and the all-shop switch brings back the ten.
		AppRun.tap(tab.findViewById(R.id.serchPage_tv_serviceShop));
		assertEquals(9, list.getAdapter().getCount());
		for (Shop s : shops(list)) {
			assertTrue(s.getName(), s.isDiscount() || s.isVoucher() || s.isFullReduce());
		}
		AppRun.tap(tab.findViewById(R.id.serchPage_tv_allShop));
		assertEquals(10, list.getAdapter().getCount());

		AppRun.tap(tab.findViewById(R.id.searchPage_title_layout_area));
		// Row 1 of the area popup names a district and narrows the list to four shops; row 0, near
		// the end, restores the all label and the ten rows.
		pick(R.id.area_popup_lv, 1);
		assertEquals("西湖区", ((android.widget.TextView) tab.findViewById(R.id.searchPage_title_btn_area)).getText().toString());
		assertEquals(4, list.getAdapter().getCount());

		AppRun.tap(tab.findViewById(R.id.searchPage_title_layout_category));
		// Choosing a category takes two picks: the list row picks a group and the grid row picks a
		// category inside it; two shops remain, and their names share a prefix.
		pick(R.id.category_popup_lv, 1);
		pick(R.id.category_popup_gv, 1);
		assertEquals("火锅", ((android.widget.TextView) tab.findViewById(R.id.searchPage_title_btn_category)).getText().toString());
		List<Shop> hotpot = shops(list);
		assertEquals(2, hotpot.size());
		for (Shop s : hotpot) {
			assertTrue(s.getName(), s.getName().startsWith("川味火锅"));
		}

		// The category is reset to row 0 first, so the ordering is checked on the four district
		// shops rather than the two hotpot ones.
		AppRun.tap(tab.findViewById(R.id.searchPage_title_layout_category));
		pick(R.id.category_popup_lv, 0);
		AppRun.tap(tab.findViewById(R.id.searchPage_title_layout_orderby));
		pick(R.id.orderby_popup_lv, 1);
		List<Shop> popular = shops(list);
		assertEquals(4, popular.size());
		// The loop checks that love_num never rises from one row to the next; equal neighbours
		// pass.
		for (int i = 1; i < popular.size(); i++) {
			assertFalse(popular.get(i).getLove_num() > popular.get(i - 1).getLove_num());
		}

		AppRun.tap(tab.findViewById(R.id.searchPage_title_layout_area));
		pick(R.id.area_popup_lv, 0);
		assertEquals("全部商圈", ((android.widget.TextView) tab.findViewById(R.id.searchPage_title_btn_area)).getText().toString());
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void anUnreachableServerShowsTheNetworkError() throws Exception {
		MainAct main = shopsTabIn(3, "杭州");
		View tab = tab(main);
		// The next request goes to port 1 on loopback, where nothing listens; freshStart had
		// pointed this property at the live server.
		System.setProperty("draratix.server", "http://127.0.0.1:1");
		((PullToRefreshView.OnHeaderRefreshListener) listener(tab.findViewById(R.id.searchPage_pull_refresh_view),
				"mOnHeaderRefreshListener")).onHeaderRefresh(null);
		// The header refresh is called directly, with a null view, just as a pull-down would call
		// it; settle lets the failed call come back.
		AppRun.settle();
		// After the failure the loading layout stays shown and carries the network-error text.
		assertTrue(tab.findViewById(R.id.loading_layout).isShown());
		assertTrue(AppRun.texts(tab).contains(main.getString(R.string.net_error)));
	}

	/** Opens the main screen in the given city, switches to the shops tab and gives the phone a location fix. */
	static MainAct shopsTabIn(long cityId, String city) throws Exception {
		// freshStart nulled Manager's instance, so getInstance here builds a new one; the city is
		// stored before MainAct opens so that the tab loads that city.
		AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		AreaHelper.setChooseCityId(cityId);
		AreaHelper.setChoseCityName(city);
		MainAct main = AppRun.open(MainAct.class, new Intent());
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
		AppRun.pass(500);
		// A second fix, different from the one AppRun.open reports while the screen starts,
		// followed by 500 ms for any location-driven load.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.28);
		here.setLongitude(120.16);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AppRun.pass(500);
		return main;
	}

	static View tab(MainAct main) {
		// Throws NullPointerException if no fragment carries the tab_shop tag yet.
		return main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_shop)).getView();
	}

	/** Picks a row in the list or grid of the popup shown last. */
	static void pick(int id, int position) throws Exception {
		// Reads the most recent popup Robolectric recorded, so the tap that opens the popup must
		// come first; the id picks the list or the grid inside it.
		AdapterView<?> list = (AdapterView<?>) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
		list.performItemClick(null, position, position);
		AppRun.settle();
	}

	/**
	 * Copies the adapter's items in order; the cast fails if the adapter holds anything but Shop.
	 */
	static List<Shop> shops(ListView list) {
		ListAdapter a = list.getAdapter();
		List<Shop> out = new ArrayList<Shop>();
		for (int i = 0; i < a.getCount(); i++) {
			out.add((Shop) a.getItem(i));
		}
		return out;
	}

	/** A pull-up as the list view hands it on: only while more pages are offered. */
	public static void pullUp(PullToRefreshView pull) throws Exception {
		// A null listener means the last page has been reached, and the assertion reports that as
		// no more pages being offered.
		PullToRefreshView.OnFooterRefreshListener l = (PullToRefreshView.OnFooterRefreshListener) listener(pull, "mOnFooterRefreshListener");
		assertNotNull("more pages are offered", l);
		l.onFooterRefresh(pull);
		AppRun.settle();
	}

	public static Object listener(View pull, String name) throws Exception {
		// The field is looked up on PullToRefreshView, so f.get throws IllegalArgumentException if
		// the view passed in is not one.
		Field f = PullToRefreshView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(pull);
	}
}
