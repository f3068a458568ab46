/*
 * Shows a shop's reviews in a pull-to-refresh list, loaded one page at a time. onCreate reads
 * shop_id from the intent, builds the views and calls getServiceData, which fetches on a
 * background executor and posts the outcome to handler; handler swaps between the loading panel
 * and the list and calls updateViews to merge the page into dataList. A header pull resets page to
 * 1 and sets isRefresh, while a footer pull advances page and sets isLoadingMore. The handler and
 * updateViews read these flags to decide whether to clear dataList, which indicator to close and
 * whether to roll page back.
 */
package com.sellerix.act;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.CommentAdapter;
import com.bratetra.sellerix.adapter.GridAdapter;
import com.bratetra.sellerix.bean.Review;
import com.bratetra.sellerix.bean.ReviewList;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

/**
 * 类名称：CommentListAct 类描述：所有评论列表界面
 * 
 */
public class CommentListAct extends BaseAct implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {

	private PullToRefreshView mPullToRefreshView;
	private LinearLayout layout_loading;
	private ListView listView;
	private TextView tv_loading_info, tv_loading_fail;
	private ProgressBar progressbar_loading;

	private long shop_id;

	private CommentAdapter adapter;
	/**
	 * Last successful response, stored by the handler just before updateViews reads its reviews
	 * and next cursor.
	 */
	private ReviewList listInfo;

	/**
	 * The same list instance is handed to CommentAdapter, so it is only cleared and appended to,
	 * never reassigned, or the adapter would keep showing the old list.
	 */
	private ArrayList<Review> dataList = new ArrayList<Review>();
	private ArrayList<Review> moreList = new ArrayList<Review>();
	/**
	 * At most one of these is expected to be set while a request is in flight; each is reset once
	 * its result is handled.
	 */
	private boolean isRefresh = false, isLoadingMore = false;
	/**
	 * 1-based page number sent with each request.
	 */
	private int page = 1;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// -1 means the request returned null.
			case -1:
				if (MyUtil.netIsConnect(CommentListAct.this)) {
					mToast.showToast("请求服务器失败");
				}
				// Undo the increment made in onFooterRefresh so the next pull asks for the same
				// page again, e.g. a failed load of page 3 puts page back to 2.
				if (isLoadingMore) {
					mPullToRefreshView.onFooterRefreshComplete();
					isLoadingMore = false;
					page--;
				}
				if (isRefresh) {
					mPullToRefreshView.onHeaderRefreshComplete();
					dataList.clear();
					isRefresh = false;
				}
				// With nothing to show, the list is hidden and the error panel becomes tappable,
				// routing to showRefreshView through onClick.
				if (dataList.size() == 0) {
					layout_loading.setOnClickListener(CommentListAct.this);
					mPullToRefreshView.setVisibility(View.GONE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(getString(R.string.net_error_again));
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.VISIBLE);
				}

				break;

			case 1:
				// msg.obj is non-null here because getServiceData only sends 1 for a non-null
				// result.
				listInfo = (ReviewList) msg.obj;
				layout_loading.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);

				// The server reports success as the string "0"; any other code is shown and passed
				// to dealRequestResult.
				if (listInfo.getError_code().equals("0")) {

					updateViews();

				} else {
					mToast.showToast(listInfo.getError_description());
					MyUtil.dealRequestResult(CommentListAct.this,
							listInfo.getError_code());
					if (isLoadingMore) {
						mPullToRefreshView.onFooterRefreshComplete();
						isLoadingMore = false;
						page--;
					}
					if (isRefresh) {
						mPullToRefreshView.onHeaderRefreshComplete();
						dataList.clear();
						adapter.notifyDataSetChanged();
						isRefresh = false;
					}
				}

				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_comment);

		// getExtras() must not be null; a missing shop_id key reads as 0.
		shop_id = getIntent().getExtras().getLong("shop_id");
		initViews();
		getServiceData();

	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);

		findViewById(R.id.comment_img_back).setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.comment_pull_refresh_view);
		listView = (ListView) findViewById(R.id.comment_listview);

		adapter = new CommentAdapter(this, listView, this.dataList, "hasPic");
		listView.setAdapter(adapter);

		// The loading panel stays up until the first response hides it in the handler.
		layout_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);

	}

	@Override
	protected void updateViews() {
		moreList = listInfo.getReviews();
		// On a header refresh the old rows are dropped before the new page is appended, so page 1
		// replaces the list instead of duplicating it.
		if (isRefresh) {
			mPullToRefreshView.onHeaderRefreshComplete();
			dataList.clear();
			isRefresh = false;
		}
		if (isLoadingMore) {
			mPullToRefreshView.onFooterRefreshComplete();
			isLoadingMore = false;
		}
		dataList.addAll(moreList);
		// The header listener is only attached after a successful load, so pull-down does nothing
		// until the first page has arrived.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// A next cursor of 0 marks the last page; removing the footer listener stops pull-up from
		// requesting further pages.
		if (listInfo.getNext_cursor() != 0) {
			mPullToRefreshView.setOnFooterRefreshListener(this);
		} else {
			mPullToRefreshView.setOnFooterRefreshListener(null);
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void getServiceData() {
		// The request runs off the UI thread. The result is carried in the message and reported to
		// handler as 1 when a response arrived, or -1 when it is null.
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// shop_id and page are read when the task runs on the worker thread, after
				// onFooterRefresh or onHeaderRefresh has already adjusted page.
				ReviewList result = ShopApiService.getInstance().getCommentList(
						shop_id, page);
				Message msg = new Message();
				msg.what = -1;
				msg.obj = result;
				if (result != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);

			}
		});

	}

	/**
	 * @Description: 重新加载数据
	 */
	private void showRefreshView() {
		// Puts the loading panel back into its spinner state before repeating the current request.
		mPullToRefreshView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_img_back:
			finish();
			break;

		case R.id.loading_layout:
			showRefreshView();
			break;

		default:
			break;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Incremented before the request; the handler decrements it again if the load fails.
		page++;
		isLoadingMore = true;
		getServiceData();

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isRefresh = true;
		// Resetting page means the next response is treated as the first page and replaces
		// dataList in updateViews.
		page = 1;
		getServiceData();

	}

	/**
	 * Row adapter over dataList that inflates item_comment and caches its child views in Holder
	 * tags.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Review at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return dataList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder;

			// New rows are inflated only when no recycled view is supplied; recycled rows reuse
			// their tagged Holder.
			if (convertView == null) {
				convertView = View.inflate(CommentListAct.this,
						R.layout.item_comment, null);

				holder = new Holder();

				holder.tv_name = (TextView) convertView
						.findViewById(R.id.commentItem_tv_name);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.commentItem_tv_date);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.commentItem_tv_content);
				holder.gridView = (GridView) convertView
						.findViewById(R.id.commentItem_gridview);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// 用户名
			String str_name = dataList.get(position).getUser().getNick_name();
			str_name = str_name.equals("") ? "" : str_name;

			holder.tv_name.setText(str_name);

			// 评论时间
			holder.tv_date.setText(dataList.get(position).getReview_time());

			// 评论内容
			String str_content = dataList.get(position).getContent();
			// Empty content hides the text view; it is explicitly made visible again in the other
			// branch because rows are recycled.
			if (str_content.equals("")) {
				holder.tv_content.setVisibility(View.GONE);

			} else {
				holder.tv_content.setText(str_content);
				holder.tv_content.setVisibility(View.VISIBLE);

			}

			// grid view,插入图片

			if (dataList.get(position).getPictures() != null
					&& dataList.get(position).getPictures().size() > 0) {

				// A fresh GridAdapter is built on every bind, so a recycled row never keeps the
				// previous review's pictures.
				GridAdapter adapter = new GridAdapter(CommentListAct.this,
						dataList.get(position).getPictures());

				holder.gridView.setAdapter(adapter);
				holder.gridView.setVisibility(View.VISIBLE);
			} else {
				holder.gridView.setVisibility(View.GONE);
			}

			return convertView;
		}

		class Holder {
			TextView tv_name, tv_date, tv_content;
			GridView gridView;

		}

	}

}
