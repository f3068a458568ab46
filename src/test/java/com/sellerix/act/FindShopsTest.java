/*
 * Covers the screens that find shops outside the main tab: the category grid and its child list
 * leading to SelectAct, SearchCategoryAct's shop and product search, MarketSearchAct, SearchAct by
 * service type, and NearbyMapAct. Each test first calls inHangzhou, which restarts the app and
 * sets the chosen city to id 3, so every screen queries the server for that city. Screens are
 * opened with AppRun.open, the next started activity is taken with AppRun.next, and the visible
 * text is gathered with AppRun.texts. Reflection reaches PullToRefreshView's footer listener to
 * tell whether more pages can be pulled.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.webService.ApiService;
import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Finding shops away from the tab: categories, search (shops, products, by service) and the nearby map. */
@RunWith(RobolectricTestRunner.class)
public class FindShopsTest {

	@Test
	public void categoriesLeadToTheShopsOfTheChosenCategory() throws Exception {
		inHangzhou();
		CategoryAct categories = AppRun.open(CategoryAct.class, new Intent());
		assertTrue(AppRun.texts(categories.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("热门推荐", "酒店", "美食")));
		AdapterView<?> grid = (AdapterView<?>) categories.findViewById(R.id.category_gridView);
		// A null view is passed, so the click goes by position 2 alone; it opens that category's
		// child level.
		grid.performItemClick(null, 2, 0);

		Activity level = AppRun.next(categories);
		assertTrue(AppRun.texts(level.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("全部", "火锅", "川菜")));
		((AdapterView<?>) level.findViewById(R.id.category_child_lv)).performItemClick(null, 1, 0);

		SelectAct select = (SelectAct) AppRun.next(level);
		assertEquals("火锅", ((TextView) select.findViewById(R.id.select_title_tv)).getText().toString());
		ListView list = (ListView) select.findViewById(R.id.select_listview);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(((Shop) list.getAdapter().getItem(i)).getName().startsWith("川味火锅"));
		}
		// All three shops arrive on the first page and SelectAct leaves no footer listener, so no
		// further page can be pulled.
		assertNull(listener(select.findViewById(R.id.select_pull_refresh_view)));
	}

	@Test
	public void searchFindsShopsAndProductsByName() throws Exception {
		inHangzhou();
		SearchCategoryAct search = AppRun.open(SearchCategoryAct.class, new Intent());
		assertTrue(AppRun.texts(search.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("美食", "火锅", "送水站")));
		Activity shops = search(search, "火锅");
		assertTrue(shops instanceof SearchResultAct);
		ListView list = (ListView) shops.findViewById(R.id.search_result_lv);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(AppRun.texts(list).contains("川味火锅(湖滨店)"));

		// The search-type button opens a popup window. Choosing its product entry makes the next
		// search open SearchProductResultAct instead of SearchResultAct.
		search.findViewById(R.id.layout_type_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.search_type_product).performClick();
		Activity products = search(search, "馄饨");
		assertTrue(products instanceof SearchProductResultAct);
		assertTrue(AppRun.texts(products.getWindow().getDecorView()).contains("鲜肉馄饨20只"));
	}

	@Test
	public void marketSearchListsTheVouchersOnSaleInTheCity() throws Exception {
		inHangzhou();
		MarketSearchAct market = AppRun.open(MarketSearchAct.class, new Intent());
		ListView list = (ListView) market.findViewById(R.id.market_search_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(AppRun.texts(list).contains("星光KTV"));
		EditText edit = (EditText) market.findViewById(R.id.market_search_edt_search);
		// The field is focused and also set as the activity's current focus before Enter is
		// dispatched, so the key event reaches it; Enter sends the query, and settle lets the
		// empty reply arrive.
		edit.requestFocus();
		shadowOf(market).setCurrentFocus(edit);
		edit.setText("牛排");
		market.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRun.settle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("抱歉，没有找与“牛排”相关的返券", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptySearchSaysSo() throws Exception {
		inHangzhou();
		SearchCategoryAct search = AppRun.open(SearchCategoryAct.class, new Intent());
		Activity shops = search(search, "没有这家店");
		assertEquals(0, ((ListView) shops.findViewById(R.id.search_result_lv)).getAdapter().getCount());
		assertEquals("暂无信息", ShadowToast.getTextOfLatestToast());
		// An empty query shows a prompt toast instead of running a search.
		search(search, "");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aServiceSearchByCategoryListsOnlyShopsWithThatService() throws Exception {
		inHangzhou();
		// chooseServiceType 1 limits the search to that service type, and every shop returned is
		// then checked to have service type 1.
		SearchAct search = AppRun.open(SearchAct.class, new Intent().putExtra("chooseServiceType", 1));
		((AdapterView<?>) search.findViewById(R.id.search_gridView)).performItemClick(null, 1, 1);
		SearchResultAct result = (SearchResultAct) AppRun.next(search);
		// merchentItems is read straight from the result activity; four shops with that service
		// are expected.
		assertEquals(4, result.merchentItems.size());
		for (Shop s : result.merchentItems) {
			assertEquals(1, s.getService().getService_type());
		}
		assertTrue(AppRun.texts(result.getWindow().getDecorView()).contains("湖畔西餐厅"));
	}

	@Test
	public void theNearbyMapShowsTheShopsOfACategoryAndOpensOne() throws Exception {
		inHangzhou();
		NearbyMapAct map = AppRun.open(NearbyMapAct.class, new Intent());
		View root = map.getWindow().getDecorView();
		assertTrue(AppRun.texts(root).containsAll(java.util.Arrays.asList("川味火锅(西湖店)", "邻里超市", "洁亮洗车")));

		// Opens the category popup, then picks position 1 in the top-level list and position 1
		// among its children; settle lets the new shop markers load.
		map.findViewById(R.id.map_category).performClick();
		((AdapterView<?>) map.findViewById(R.id.map_popup_lv)).performItemClick(null, 1, 1);
		((AdapterView<?>) map.findViewById(R.id.map_popup_gv)).performItemClick(null, 1, 1);
		AppRun.settle();
		assertEquals("火锅", ((TextView) map.findViewById(R.id.map_category)).getText().toString());
		assertTrue(AppRun.texts(root).contains("川味火锅(文二店)"));
		assertTrue(!AppRun.texts(root).contains("邻里超市"));

		// find walks the map's view tree to the marker with this title; clicking it fills the info
		// window's title and snippet views.
		find(root, "川味火锅(西湖店)").performClick();
		TextView title = (TextView) root.findViewById(R.id.title);
		assertEquals("川味火锅(西湖店)", title.getText().toString());
		assertEquals("8.5折", ((TextView) root.findViewById(R.id.snippet)).getText().toString());
		((View) title.getParent().getParent()).performClick();
		Intent it = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopDetailAct2.class.getName(), it.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check instead of matching.
		assertEquals(1, it.getLongExtra("shop_id", 0));
	}

	@Test
	public void theMapsCategoriesAndShopsFollowTheirOwnReplies() throws Exception {
		inHangzhou();
		// 分类还没到就点了标签：再取一次，列表不重复
		CountDownLatch slow = AppRun.holdWorker();
		NearbyMapAct map = Robolectric.buildActivity(NearbyMapAct.class, new Intent()).setup().get();
		map.findViewById(R.id.map_category).performClick();
		assertEquals("未获取到分类列表", ShadowToast.getTextOfLatestToast());
		slow.countDown();
		AppRun.settle();
		AdapterView<?> popup = (AdapterView<?>) map.findViewById(R.id.map_popup_lv);
		// The popup must hold exactly as many rows as the server has categories, so fetching again
		// after the early tap must not add the rows twice.
		assertEquals(ApiService.getInstance().getCategoryList().getCategories().size(), popup.getAdapter().getCount());

		// 很快地连选两个分类，第二次请求断网失败：地图按第一次的答复标出商家
		map.findViewById(R.id.map_category).performClick();
		popup.performItemClick(null, 1, 1);
		AdapterView<?> children = (AdapterView<?>) map.findViewById(R.id.map_popup_gv);
		children.performItemClick(null, 1, 1);
		// Submitting an empty task and waiting on its Future blocks until every task queued
		// earlier on Manager.singleThread has run. This makes the first category's request finish
		// before the address changes.
		Manager.singleThread.submit(() -> { }).get();
		String server = System.getProperty("draratix.server");
		// Nothing listens on port 1 of the loopback address, so the second category's request
		// fails; the old property value is put back afterwards so later requests reach the server
		// again.
		System.setProperty("draratix.server", "http://127.0.0.1:1");
		children.performItemClick(null, 2, 2);
		Manager.singleThread.submit(() -> { }).get();
		System.setProperty("draratix.server", server);
		AppRun.settle();
		List<String> seen = AppRun.texts(map.getWindow().getDecorView());
		// The map must still show the shops from the first choice's reply.
		assertTrue(seen.toString(), seen.contains("川味火锅(文二店)") && !seen.contains("邻里超市"));
	}

	/**
	 * Restarts the app, creates the Manager singleton against the Robolectric application, and
	 * then sets city id 3 and its name. Screens opened after this query by that city.
	 */
	static void inHangzhou() throws Exception {
		AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		AreaHelper.setChooseCityId(3);
		AreaHelper.setChoseCityName("杭州");
	}

	/** Types the words and presses the keyboard's search key; the screen it opens, if any. */
	static Activity search(SearchCategoryAct search, String words) throws Exception {
		EditText edit = (EditText) search.findViewById(R.id.layout_search_edt);
		edit.setText(words);
		// IME_ACTION_SEARCH passed to onEditorAction acts as the keyboard's search key.
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return AppRun.next(search);
	}

	/**
	 * Reads PullToRefreshView's private footer listener through reflection; null means the screen
	 * offers no more pages.
	 */
	static Object listener(View pull) throws Exception {
		Field f = PullToRefreshView.class.getDeclaredField("mOnFooterRefreshListener");
		f.setAccessible(true);
		return f.get(pull);
	}

	/**
	 * Depth-first search of the view tree for the first TextView whose text equals the given
	 * string, checking a parent before its children; returns null when nothing matches.
	 */
	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
