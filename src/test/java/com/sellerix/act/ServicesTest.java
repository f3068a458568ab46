/*
 * Covers city-card services: a prepaid card's shops and balance lookup, partner apps and their
 * downloads, a refused balance lookup, and the shop list's district and category filters. Each
 * test starts fresh, creates the Manager with the application, and sets the city name and id 3
 * before any screen opens. Two helpers support the filter test: tap finds an adapter row by its
 * text and clicks it, and popup returns the content of the latest popup window.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetra.sellerix.common.AreaHelper;
import com.draratix.AppRun;
import com.draratix.R;
import com.huiyinfeng.util.Manager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** City-card services: the card's shops and balance, the partner apps; the balance refusal and the shop filters. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Before
	public void hangzhou() throws Exception {
		AppRun.freshStart();
		Manager.getInstance(RuntimeEnvironment.getApplication());
		AreaHelper.setChoseCityName("杭州");
		AreaHelper.setChooseCityId(3);
	}

	@Test
	public void prepaidCardListsItsShopsAndLooksUpTheBalance() throws Exception {
		ServiceAllAct all = AppRun.open(ServiceAllAct.class, new Intent());
		// The 华瑞 entry opens the prepaid card screen, which then leads to both the shop list and
		// the balance lookup.
		all.findViewById(R.id.serviceAll_layout_huarui).performClick();
		Activity card = AppRun.next(all);
		assertTrue(AppRun.texts(card.getWindow().getDecorView()).contains("华瑞卡"));

		card.findViewById(R.id.prepayCard_layout_shop).performClick();
		Activity shops = AppRun.next(card);
		List<String> seen = AppRun.texts(shops.findViewById(R.id.shopList_listview));
		// Three accepting shops are listed, and the collected texts include the list's heading.
		assertEquals(3, ((ListView) shops.findViewById(R.id.shopList_listview)).getCount());
		assertTrue(seen.contains("星光KTV") && seen.contains("名剪美发") && seen.contains("华瑞卡受理商户"));

		card.findViewById(R.id.prepayCard_tv_searchRemain).performClick();
		Activity search = AppRun.next(card);
		((EditText) search.findViewById(R.id.searchRemian_edt_card)).setText("1001000000000001");
		((EditText) search.findViewById(R.id.searchRemian_edt_mm)).setText("111111");
		search.findViewById(R.id.searchRemian_btn_search).performClick();
		// Settling lets the lookup finish, so the result screen has been started before next takes
		// it.
		AppRun.settle();
		Activity remain = AppRun.next(search);
		assertTrue(remain instanceof RemainAct);
		List<String> result = AppRun.texts(remain.getWindow().getDecorView());
		// The result screen shows the card number, balance and expiry, each as a labelled line.
		assertTrue(result.toString(), result.contains("卡号：1001000000000001") && result.contains("余额：500.0元")
				&& result.contains("有效期：2029-06-30"));
	}

	@Test
	public void partnerAppsAndTheirDownloadLinksComeFromTheServer() throws Exception {
		String server = System.getProperty("draratix.server");
		AppCenterAct apps = AppRun.open(AppCenterAct.class, new Intent());
		ListView list = (ListView) apps.findViewById(R.id.applaction_listview);
		assertTrue(AppRun.texts(list).contains("市民通"));
		// Row 1 asks for confirmation before downloading; OK starts an intent whose data is the
		// APK URL under the server base.
		list.performItemClick(list.getChildAt(1), 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_ok).performClick();
		assertEquals(server + "/download/ghsmt.apk", shadowOf(apps).getNextStartedActivity().getDataString());

		ServiceAllAct all = AppRun.open(ServiceAllAct.class, new Intent());
		// The 西腾 entry goes through the same confirmation and, once settled, starts its own
		// download URL.
		all.findViewById(R.id.serviceAll_layout_xiteng).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_btn_ok).performClick();
		AppRun.settle();
		assertEquals(server + "/download/xiteng.apk", shadowOf(all).getNextStartedActivity().getDataString());
	}

	@Test
	public void wrongCardPasswordGetsTheServersRefusal() throws Exception {
		// serviceType 9 selects the card kind. With this number and password the server refuses, a
		// toast shows its message, and no result screen starts.
		Intent it = new Intent().putExtra("serviceType", 9);
		SearchRemainAct search = AppRun.open(SearchRemainAct.class, it);
		((EditText) search.findViewById(R.id.searchRemian_edt_card)).setText("9001000000000001");
		((EditText) search.findViewById(R.id.searchRemian_edt_mm)).setText("111111");
		search.findViewById(R.id.searchRemian_btn_search).performClick();
		AppRun.settle();
		assertEquals("卡号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void shopsOfTheCardFollowTheChosenDistrictAndCategory() throws Exception {
		ShopSpecialListAct shops = AppRun.open(ShopSpecialListAct.class, new Intent().putExtra("serviceType", 13));
		ListView list = (ListView) shops.findViewById(R.id.shopList_listview);
		// serviceType 13 lists 4 shops before any filter is applied.
		assertEquals(4, list.getCount());

		shops.findViewById(R.id.shopList_tv_area).performClick();
		// Choosing a district renames the area tab and narrows the list to 2.
		tap((ListView) popup().findViewById(R.id.area_popup_lv), "拱墅区");
		AppRun.settle();
		assertEquals("拱墅区", ((TextView) shops.findViewById(R.id.shopList_tv_area)).getText().toString());
		assertEquals(2, list.getCount());

		shops.findViewById(R.id.shopList_tv_category).performClick();
		View categories = popup();
		// The category filter has two levels: a parent in the list, then a child in the grid. The
		// child narrows the list to 1 shop.
		tap((ListView) categories.findViewById(R.id.category_popup_lv), "生活服务");
		tap((GridView) categories.findViewById(R.id.category_popup_gv), "送水站");
		AppRun.settle();
		assertEquals("送水站", ((TextView) shops.findViewById(R.id.shopList_tv_category)).getText().toString());
		assertEquals(1, list.getCount());
		assertTrue(AppRun.texts(list).contains("山泉送水站(湖墅)"));
	}

	/** Taps the row that shows the label. */
	private static void tap(AbsListView list, String label) {
		// Rows are built with getView(i, null, list), so rows that are off screen are searched
		// too. The click passes no view and uses i as both position and id.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(label)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails when no row shows the label.
		throw new AssertionError(label + " not listed");
	}

	private static View popup() {
		// Robolectric records the latest PopupWindow on the application's shadow, and its content
		// view holds the filter lists.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
