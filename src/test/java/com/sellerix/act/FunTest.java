/*
 * Tests the discover tab's feed entry and the fans-feed screens under Robolectric, some through
 * the UI and some by calling FunApiService directly against the server. The @Before step logs in,
 * clears MyDatabaseOperation's cached instance, saves the logged-in user locally and sets the city
 * to id 3, so each test starts from the same state. Rows are built through the list adapters with
 * row, where position 0 is the header; that is why feed indices are shifted by one and counts have
 * one subtracted. Waiting uses AppRun.settle after requests, AppRun.pass for timed steps and
 * AppRun.until for pictures that load asynchronously.
 */
package com.sellerix.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.FunList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.FunApiService;
import com.bratetra.sellerix.webService.UserApiService;
import com.draratix.AppRun;
import com.draratix.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The discover tab and the fans feed: badge, likes, comments, sharing, pictures, a shop's feed and following it, paging. */
@RunWith(RobolectricTestRunner.class)
public class FunTest {

	/** A fresh app process (the local database helper lives once per process), logged in as LoginAct leaves it. */
	@Before
	public void loggedIn() throws Exception {
		AppRun.loggedIn();
		// Setting the static instance field to null drops the cached database helper, so the next
		// use creates a new one.
		Field db = MyDatabaseOperation.class.getDeclaredField("instance");
		db.setAccessible(true);
		db.set(null, null);
		// The user record is fetched with the current access token and saved locally, so screens
		// that read the saved user see the logged-in account.
		MyUtil.saveLoginUser(UserApiService.getInstance().getUserSingleInfo(MyUtil.getAccess_Token()));
		AreaHelper.setChoseCityName("杭州");
		AreaHelper.setChooseCityId(3);
	}

	@Test
	public void discoverTabOpensTheFeedWhereALikeAndACommentStick() throws Exception {
		MainAct main = AppRun.open(MainAct.class, new Intent());
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Tab 2 holds the tab_find fragment; pass(600) lets time move on so that fragment is shown
		// and loaded before its view is read.
		tabs.setCurrentTab(2);
		AppRun.pass(600);
		View find = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.tab_find)).getView();
		assertTrue("posts never seen are new", find.findViewById(R.id.findFrag_img_fan_label).isShown());
		find.findViewById(R.id.findFrag_layout_fans).performClick();
		FunAct fun = (FunAct) AppRun.next(main);
		// The header count matches the 13 posts that theFeedPagesToItsEnd pages through.
		assertEquals("13", fun.tv_recommendNum.getText().toString());
		View first = row(fun.listView, 1);
		assertEquals("新店开业，全场8.5折", text(first, R.id.item_funList_tv_title));
		assertEquals("2赞", text(first, R.id.item_funList_tv_loveNum));

		// Liking raises the row's count from 2 to 3 once the reply is settled.
		first.findViewById(R.id.item_funList_layout_loveBtn).performClick();
		AppRun.settle();
		assertEquals("3赞", text(first, R.id.item_funList_tv_loveNum));

		first.findViewById(R.id.item_funList_layout_reviewBtn).performClick();
		FunReviewAct review = (FunReviewAct) AppRun.next(fun);
		((EditText) review.findViewById(R.id.funReview_edt_review)).setText("周末要订位吗");
		review.findViewById(R.id.funReview_btn_send).performClick();
		AppRun.settle();
		review.findViewById(R.id.layoutTitle_btn_back).performClick();
		// The review screen's result is handed to FunAct with receiveResult, and that makes the
		// feed reload from the server.
		shadowOf(fun).receiveResult(review.getIntent(), shadowOf(review).getResultCode(), null);
		AppRun.settle();
		// The row is built again from the reloaded adapter, so its counts now come from the
		// server: 3 likes, and 4 comments including the new one.
		first = row(fun.listView, 1);
		assertEquals("the server now counts the like", "3赞", text(first, R.id.item_funList_tv_loveNum));
		assertEquals("查看所有4条评论", text(first, R.id.item_funList_tv_reviewsAll));

		// Switching to tab 3 and back makes the discover tab check again; the feed has been
		// opened, so the new-posts badge is gone.
		tabs.setCurrentTab(3);
		AppRun.pass(600);
		tabs.setCurrentTab(2);
		AppRun.pass(600);
		assertFalse("the feed was seen", find.findViewById(R.id.findFrag_img_fan_label).isShown());
	}

	@Test
	public void aPostGoesToTheShareSheet() throws Exception {
		FunAct fun = AppRun.open(FunAct.class, new Intent());
		View first = row(fun.listView, 1);
		first.findViewById(R.id.item_funList_share).performClick();
		AdapterView<?> platforms = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_gridView);
		// Position 0 of the share grid starts the system chooser, and the send intent wrapped in
		// it carries the post's text.
		platforms.performItemClick(null, 0, 0);
		Intent chooser = shadowOf(fun).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("川味火锅西湖店新店开业啦"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theFeedsPicturesShowAndOpenFullSize() throws Exception {
		FunAct fun = AppRun.open(FunAct.class, new Intent());
		AdapterView<?> grid = (AdapterView<?>) row(fun.listView, 1).findViewById(R.id.item_funList_gd);
		// The third cell of the first post's picture grid; clicking it opens the full-size pager
		// at index 2 of 3.
		final View cell = grid.getAdapter().getView(2, null, grid);
		AppRun.until("the thumbnail", () -> served(cell));
		cell.performClick();
		FunBigPicAct big = (FunBigPicAct) AppRun.next(fun);
		final ViewPager pager = (ViewPager) big.findViewById(R.id.funBigPic_viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		AppRun.until("the full-size pictures", () -> {
			// Every page the pager has created so far must have its progress bar hidden and its
			// picture drawn.
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.findViewById(R.id.item_funBigPic_pb).isShown() || !served(page.findViewById(R.id.item_funBigPic_img))) {
					return false;
				}
			}
			return true;
		});

		int single = 0;
		// Looks for the first post with exactly one picture. The loaded page must hold such a
		// post, or get runs past the list; the row is at single + 1 because of the header.
		while (fun.fans.get(single).getPictures().size() != 1) {
			single++;
		}
		final View post = row(fun.listView, single + 1).findViewById(R.id.item_funList_img_single);
		AppRun.until("the single picture", () -> served(post));
		post.performClick();
		// A single picture opens in a dialog rather than on a new screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aLikeCountsOncePerUser() throws Exception {
		FunApiService api = FunApiService.getInstance();
		// Liking post 4 twice: the first call succeeds and the second is refused with 20201. The
		// count then reaches 4, the liked flag is set and this user appears fourth among the
		// likers.
		assertTrue(api.funLove(4).isResult());
		BaseBean again = api.funLove(4);
		assertEquals("20201", again.getError_code());
		FunList.Fan post = find(api.getFunList(320, 1), 4);
		assertEquals(4, post.getLove_num());
		assertTrue(post.isIs_loved());
		assertEquals("演示用户", post.getLove_users().get(3).getShow_name());
	}

	@Test
	public void aReplyNamesTheReviewItAnswersAndAMissingOneIsRefused() throws Exception {
		FunApiService api = FunApiService.getInstance();
		// The reply to review 1 is accepted, while one to review 99 is refused with 10003. The new
		// fourth review names the author of the answered review as review_user and the current
		// user as user.
		assertTrue(api.funReview(1, 1, "一定准时到").isResult());
		assertEquals("10003", api.funReview(1, 99, "回复不存在的评论").getError_code());
		FunList.Fan post = find(api.getFunList(320, 1), 1);
		assertEquals(4, post.getReview_num());
		assertEquals("小王", post.getReviews().get(3).getReview_user().getShow_name());
		assertEquals("演示用户", post.getReviews().get(3).getUser().getShow_name());
	}

	@Test
	public void followingAShopHoldsUntilItIsUndone() throws Exception {
		Intent it = new Intent().putExtra("segment_id", 101L).putExtra("shop_id", 2L);
		FunShopAct shop = AppRun.open(FunShopAct.class, it);
		// One is subtracted for the header row, leaving the branch posts. segment_id 101 is also
		// the id the follow calls below use.
		assertEquals("the chain's three branches post", 3, shop.listView.getAdapter().getCount() - 1);
		assertEquals("关注", text(shop.layout_head, R.id.fragFun_tv_care));
		assertEquals("36", text(shop.layout_head, R.id.fragFun_tv_funNum));
		shop.layout_head.findViewById(R.id.fragFun_layout_care).performClick();
		AppRun.settle();
		assertEquals("已关注", text(shop.layout_head, R.id.fragFun_tv_care));

		// Reopening the screen reloads from the server, so the follow state and the fan count
		// going from 36 to 37 are as the server holds them.
		shop = AppRun.open(FunShopAct.class, it);
		assertEquals("已关注", text(shop.layout_head, R.id.fragFun_tv_care));
		assertEquals("37", text(shop.layout_head, R.id.fragFun_tv_funNum));
		// Following again while already followed is refused with 20200. After the undo, cancelling
		// again is refused with 20199.
		assertEquals("20200", FunApiService.getInstance().FunAttention(101, 1).getError_code());
		shop.layout_head.findViewById(R.id.fragFun_layout_care).performClick();
		AppRun.settle();
		assertEquals("36", text(shop.layout_head, R.id.fragFun_tv_funNum));

		shop = AppRun.open(FunShopAct.class, it);
		assertEquals("关注", text(shop.layout_head, R.id.fragFun_tv_care));
		assertEquals("20199", FunApiService.getInstance().FunCancelAttention(101, 1).getError_code());
	}

	@Test
	public void theFeedPagesToItsEnd() throws Exception {
		FunAct fun = AppRun.open(FunAct.class, new Intent());
		// The first page shows 10 posts, the count minus the header. Firing the footer listener
		// loads the rest, 13 in all, after which the listener is removed.
		assertEquals(10, fun.listView.getAdapter().getCount() - 1);
		footer(fun.mPullToRefreshView).onFooterRefresh(fun.mPullToRefreshView);
		AppRun.settle();
		assertEquals(13, fun.listView.getAdapter().getCount() - 1);
		assertNull("the last page ends the pulling", footer(fun.mPullToRefreshView));
	}

	/** A row as the list's adapter binds it; position 0 is the header. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Shows the server stand-in's placeholder picture (a solid 5b8db8). */
	static boolean served(View image) {
		// The centre pixel, read by AppRun.middle, is compared with that colour at full alpha (the
		// ff prefix), so a picture that has not been drawn yet gives false.
		return AppRun.middle(image) == 0xff5b8db8;
	}

	static String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	/**
	 * Linear search of one page of the feed by post id; returns null when the post is not on that
	 * page.
	 */
	static FunList.Fan find(FunList list, long id) {
		for (FunList.Fan f : list.getFans()) {
			if (f.getId() == id) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The same reflection as FindShopsTest.listener, typed as the listener interface so a test can
	 * fire onFooterRefresh itself; it is null after the last page.
	 */
	static PullToRefreshView.OnFooterRefreshListener footer(PullToRefreshView pull) throws Exception {
		Field f = PullToRefreshView.class.getDeclaredField("mOnFooterRefreshListener");
		f.setAccessible(true);
		return (PullToRefreshView.OnFooterRefreshListener) f.get(pull);
	}
}
