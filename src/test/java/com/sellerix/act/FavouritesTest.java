/*
 * Exercises the two pages of StoreListAct2, saved shops and saved goods, under Robolectric after
 * logging in. Each test reads rows straight from the list adapters, switches edit mode on with the
 * title button, ticks the first row's checkbox and presses the same button again to delete. The
 * result is checked on screen and again by reading the favourites back through UserApiService.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bratetra.sellerix.bean.StroeGoods;
import com.bratetra.sellerix.webService.ShopApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Favourites: the saved shops and goods, deleted in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	@Before
	public void loggedIn() throws Exception {
		AppRun.loggedIn();
	}

	@Test
	public void aShopSavedFromItsPageIsListedAndDeletingRemovesItOnTheServer() throws Exception {
		// Saves two shops on the server before the screen opens, so the list starts with two
		// entries; position 0 holds the newest save.
		ShopApiService.getInstance().getAddStoreData(1);
		ShopApiService.getInstance().getAddStoreData(3);
		StoreListAct2 store = AppRun.open(StoreListAct2.class, new Intent());
		ListView shops = (ListView) store.findViewById(R.id.store2_list_lv);
		assertEquals(2, shops.getAdapter().getCount());
		// getView with a null convertView builds a fresh row from the adapter's current data, so
		// it reflects the adapter whether or not the ListView has laid that row out.
		View newest = shops.getAdapter().getView(0, null, shops);
		assertEquals("阿婆馄饨", text(newest, R.id.searchPage_item_tv_name));

		TextView edit = (TextView) store.findViewById(R.id.store_list_title_btn_edit);
		// The same title button first switches on edit mode, its text changing to the delete
		// label, and when pressed again deletes the ticked rows.
		edit.performClick();
		assertEquals("删除", edit.getText().toString());
		((CheckBox) shops.getAdapter().getView(0, null, shops).findViewById(R.id.searchPage_item_check_del)).setChecked(true);
		edit.performClick();
		AppRun.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shops.getAdapter().getCount());
		assertEquals("川味火锅(西湖店)", text(shops.getAdapter().getView(0, null, shops), R.id.searchPage_item_tv_name));
		// The server's own list must agree with the screen and hold one shop.
		assertEquals(1, UserApiService.getInstance().getStoreList(1, 320).getShops().size());
	}

	@Test
	public void theGoodsPageDeletesOnTheServerAndADeleteOfUnsavedGoodsIsRefused() throws Exception {
		StoreListAct2 store = AppRun.open(StoreListAct2.class, new Intent());
		((ViewPager) store.findViewById(R.id.storelist_viewPage)).setCurrentItem(1);
		AppRun.settle();
		ListView goods = (ListView) store.findViewById(R.id.frag_store_goods_listview);
		assertEquals(2, goods.getAdapter().getCount());
		View newest = goods.getAdapter().getView(0, null, goods);
		assertEquals("西冷牛排单人餐", text(newest, R.id.store_goods_item_title));
		assertEquals("¥128.00", text(newest, R.id.store_goods_item_price));

		TextView edit = (TextView) store.findViewById(R.id.store_list_title_btn_edit2);
		// The goods page has its own edit button, which must be showing once this page is current.
		assertTrue(edit.isShown());
		edit.performClick();
		((CheckBox) goods.getAdapter().getView(0, null, goods).findViewById(R.id.store_goods_check_del)).setChecked(true);
		edit.performClick();
		AppRun.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		StroeGoods left = UserApiService.getInstance().getStoreGoodsList(1, 320);
		assertEquals(1, left.getHproducts().size());
		assertEquals("鲜肉馄饨20只", left.getHproducts().get(0).getTitle());
		// Goods id 4 is not among the saved goods, so cancelling it is refused with error code
		// 10003.
		assertEquals("10003", UserApiService.getInstance().cancelStoreGoods("4").getError_code());
	}

	static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}
}
