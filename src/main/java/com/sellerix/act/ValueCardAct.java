/*
 * Shows the logged-in user's stored-value cards as a paged list with pull-to-refresh. onCreate
 * sends a user who is not logged in to LoginAct first, and only a result code of 1 goes on to
 * initViews. getServiceData loads page current_page on a worker thread and posts 1 or -1 to
 * handler, and on a non-empty page updateViews merges it into mydataList, which backs the adapter.
 * The isRefresh and isLoadingmore flags record which gesture started the request, so updateViews
 * knows whether to replace or append rows and which indicator to close. Tapping a card opens its
 * detail screen with request code 2, and returning from it reloads from page 1.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.ValueCardItemInfo;
import com.bratetra.sellerix.bean.ValueCardListInfo;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

/**
 * 储值卡列表
 */
public class ValueCardAct extends BaseAct implements View.OnClickListener,
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Request code for LoginAct, checked in onActivityResult.
	 */
	private final int REQUEST_INTENT_TO_LOGIN = 1;
	private ListView listView;
	private LinearLayout layout_loading;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	private ProgressBar progressbar_loading;
	private ValueCardListInfo listInfo;
	private MyAdapter adapter;
	/**
	 * mydataList is what the adapter shows. moredataList is a staging list that is emptied after
	 * each merge.
	 */
	private ArrayList<ValueCardItemInfo> mydataList = new ArrayList<ValueCardItemInfo>();
	private ArrayList<ValueCardItemInfo> moredataList = new ArrayList<ValueCardItemInfo>();
	/**
	 * Set by header refresh or a return from the detail screen. Old rows stay until the new page
	 * arrives and updateViews clears them.
	 */
	private boolean isRefresh = false;
	private boolean isLoadingmore = false;
	/**
	 * Starts at 1, so the first request asks for page 1. Header refresh and returns from the
	 * detail screen reset it to 1.
	 */
	private int current_page = 1;
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Sent when getValueCardList returned null. The list is hidden and the loading panel
			// becomes a retry button.
			case -1:
				if (MyUtil.netIsConnect(ValueCardAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(ValueCardAct.this);
				break;
			case 1:
				layout_loading.setVisibility(View.GONE);
				// An empty or missing card list skips updateViews, so mydataList keeps its rows
				// and only the pull indicators are closed.
				if (listInfo.getValuecards() == null
						|| listInfo.getValuecards().size() == 0) {
					if (isRefresh) {
						mPullToRefreshView.onHeaderRefreshComplete();
						mPullToRefreshView.setOnHeaderRefreshListener(ValueCardAct.this);
					}
					if (isLoadingmore) {
						mPullToRefreshView.onFooterRefreshComplete();
						isLoadingmore = false;
					}
					// Error code "0" with no cards means the user has none, which is shown as an
					// empty list.
					if (listInfo.getError_code().equals("0")) {
						layout_loading.setVisibility(View.GONE);
						mPullToRefreshView.setVisibility(View.VISIBLE);
						mToast.showToast("暂无信息");
					} else {
						mToast.showToast(listInfo.getError_description());
						MyUtil.dealRequestResult(ValueCardAct.this,
								listInfo.getError_code());
					}
				} else {
					updateViews();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_valuecard);
		Manager.getInstance(this);
		// 检测是否有登录
		if (!MyUtil.isLogined()) {
			startActivityForResult(new Intent(ValueCardAct.this, LoginAct.class),
					REQUEST_INTENT_TO_LOGIN);
		} else {
			initViews();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_INTENT_TO_LOGIN) {
			// Only result code 1 from LoginAct counts as logged in. Any other result closes this
			// screen.
			if (resultCode == 1) {
				initViews();
			} else {
				finish();
			}
		} else if (requestCode == 2) {
			isRefresh = true;
			current_page = 1;
			showRefreshView();
		}
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		findViewById(R.id.valuecard_btn_back).setOnClickListener(this);
		findViewById(R.id.valuecard_btn_tradebill).setOnClickListener(this);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.valuecard_pull_refresh_view);
		listView = (ListView) findViewById(R.id.valuecard_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ValueCardAct.this,
						ValueCardDetailAct.class);
				// position indexes mydataList directly, because the adapter's getItem returns
				// null.
				intent.putExtra("valuecard_id", mydataList.get(position).getId());
				startActivityForResult(intent, 2);
			}
		});
		// 加载和刷新的view
		mPullToRefreshView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		// 获取信息
		getServiceData();
	}

	@Override
	protected void updateViews() {
		mPullToRefreshView.setVisibility(View.VISIBLE);
		if (isRefresh) {
			isRefresh = false;
			// The list is cleared only here, on the response to a refresh, which avoids an empty
			// flash while loading.
			mydataList.clear();
			mPullToRefreshView.onHeaderRefreshComplete();
		}
		if (isLoadingmore) {
			mPullToRefreshView.onFooterRefreshComplete();
			isLoadingmore = false;
		}
		// The footer listener is attached only while the server reports a next page. It is
		// removed once there is none.
		if (listInfo.isNext_cursor()) {
			mPullToRefreshView.setOnFooterRefreshListener(this);
		} else {
			mPullToRefreshView.setOnFooterRefreshListener(null);
		}
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// Example: page 1 holds 10 cards, and a footer pull loads page 2 with 10 more, so the list
		// grows to 20. A header pull then clears the list and refills it with page 1's 10.
		moredataList.addAll(listInfo.getValuecards());
		mydataList.addAll(moredataList);
		moredataList.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// current_page is read when the task runs, so it must be set before getServiceData
				// is called.
				listInfo = ApiService.getInstance().getValueCardList(
						current_page);
			
				Message msg = new Message();
				// Defaults to failure, so a null list takes the retry path.
				msg.what = -1;
				if (listInfo != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	private void showRefreshView() {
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
		case R.id.loading_layout:// 重新加载
			// Detached during the reload. The -1 handler attaches it again if the reload fails.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.valuecard_btn_back:// 返回
			this.finish();
			break;
		case R.id.valuecard_btn_tradebill:// 交易记录
			Intent it = new Intent(this, TradeBillAct.class);
			it.putExtra("serviceType", 5);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		isLoadingmore = true;
		// Moves to the next page before fetching. The footer listener exists only while
		// isNext_cursor was true.
		current_page += 1;
		getServiceData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isRefresh = true;
		// Starts again at page 1. updateViews clears the old rows when the response arrives.
		current_page = 1;
		getServiceData();
	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mydataList.size();
		}

		/**
		 * Returns no data. Item clicks read mydataList instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Holder holder;
			// Inflates and caches the views only for a new row. A recycled row reuses its Holder
			// from the tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(ValueCardAct.this,
						R.layout.item_valuecard_listitem, null);
				holder.img_bg = (ImageView) convertView
						.findViewById(R.id.vaulecard_item_img_bg);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.vaulecard_item_tv_name);
				holder.tv_value = (TextView) convertView
						.findViewById(R.id.vaulecard_item_tv_value);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Backgrounds cycle blue, green, yellow by position % 3.
			switch (position % 3) {
			case 0:
				holder.img_bg
						.setBackgroundResource(R.drawable.member_itemlist_bg_blue);
				break;
			case 1:
				holder.img_bg
						.setBackgroundResource(R.drawable.member_itemlist_bg_green);
				break;
			case 2:
				holder.img_bg
						.setBackgroundResource(R.drawable.member_itemlist_bg_yellow);
				break;
			}
			String strName = mydataList.get(position).getSegment()
					.getName();
			holder.tv_name.setText(StringUtil.getLengthString(strName, 8));
			// count is divided by 100.0 before formatting and followed by "元", so 12345 becomes
			// 123.45 before getNumberFormat.
			holder.tv_value.setText(MyUtil
					.getNumberFormat(mydataList.get(position)
							.getCount() / 100.0) + "元");
			return convertView;
		}

		class Holder {
			ImageView img_bg;
			TextView tv_name;
			TextView tv_value;
		}
	}
}
