/*
 * Shows a paged list of meal orders fetched from UserApiService, with pull-down refresh, pull-up
 * loading of later pages, and a loading panel that retries when tapped. Each fetch runs on
 * Manager.singleThread and stores its reply in the shared listInfo field. It then posts a message
 * to handler, which on the main thread either calls updateViews or shows the failure panel. The
 * isRefresh and isLoadingMore flags are set before a fetch and tell updateViews whether to replace
 * dataList or append to it. MyAdapter draws dataList, and tapping a row opens Web_CommonAct for
 * that meal.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerix.act.Web_CommonAct;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Meal;
import com.bratetra.sellerix.bean.MealList;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 功能：菜单列表
 */
public class MenuList_Fragment extends Fragment implements
		View.OnClickListener, PullToRefreshView.OnFooterRefreshListener,
		AdapterView.OnItemClickListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Message codes sent from the worker thread to handler; they only need to differ from each
	 * other.
	 */
	private static final int MSG_SERVICEDATA_OK = 0x002;
	private static final int MSG_SERVICEDATA_ERROR = -0x002;
	/**
	 * Threshold in milliseconds, compared in timeState with the difference of two Date.getTime
	 * values; 86400000 ms is 24 hours.
	 */
	private static final long TIME_STATY = 86400000;
	// 当前页
	private int currentPageIndex = 1;
	/**
	 * Set by onFooterRefresh before a fetch and cleared when the reply arrives, so the footer
	 * spinner is stopped and the new page is appended rather than replacing the list.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Set by onHeaderRefresh so that updateViews stops the header spinner once the reply arrives.
	 */
	private boolean isRefresh = false;
	/**
	 * Written on the worker thread and read by handler after the message arrives; each fetch
	 * overwrites it.
	 */
	private MealList listInfo;
	private MyToast mToast;
	private ListView listView;
	private MyAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout layout_loading;
	private ProgressBar progressbar_loading;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	private ArrayList<Meal> moreList = new ArrayList<Meal>();
	/**
	 * moreList holds only the latest page, while dataList accumulates every shown row and backs
	 * both the adapter and onItemClick.
	 */
	private ArrayList<Meal> dataList = new ArrayList<Meal>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = new MyToast(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews starts the first fetch, so page 1 begins loading as soon as the view is built.
		View view = View.inflate(getActivity(), R.layout.frag_order, null);
		initViews(view);
		return view;
	}

	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * 初始化数据
	 */
	private void getServiceData() {
		// The blocking request runs off the main thread, and the result returns through handler
		// because views may only be changed on the main thread.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// currentPageIndex is read when the task runs, so the page requested is the value
				// at that moment.
				listInfo = UserApiService.getInstance().getMenuList(
						currentPageIndex);
				Message msg = new Message();
				// Defaults to the error code; only a non-null reply becomes OK, and the server's
				// own error codes are checked later in handler.
				msg.what = MSG_SERVICEDATA_ERROR;
				if (listInfo != null) {
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that builds the fragment, which
	 * lets handleMessage touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_OK: { // 数据获取完毕，开始显示
				// "0" means success; any other code shows the server's description and passes the
				// code to MyUtil.dealRequestResult.
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					// Stops the footer spinner even on failure, so that pull-up can be started
					// again.
					if (isLoadingMore) {
						isLoadingMore = false;
						mPullToRefreshView.onFooterRefreshComplete();
					}
					layout_loading.setVisibility(View.VISIBLE);
					mPullToRefreshView.setVisibility(View.GONE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(listInfo.getError_description());
					tv_loading_fail.setVisibility(View.VISIBLE);
					MyUtil.dealRequestResult(getActivity(),
							listInfo.getError_code());
				}
			}
				break;
			case MSG_SERVICEDATA_ERROR: {
				// Reached when the request returned null.
				MyUtil.netIsConnect(getActivity());
				if (isLoadingMore) {
					isLoadingMore = false;
					mPullToRefreshView.onFooterRefreshComplete();
				}
				layout_loading.setVisibility(View.VISIBLE);
				mPullToRefreshView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				tv_loading_fail.setVisibility(View.VISIBLE);
			}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 刷新提示视图
	 */
	private void showRefreshView() {
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		// A retry always starts over from page 1.
		currentPageIndex = 1;
		getServiceData();
	}

	private void initViews(View view) {
		layout_loading = (LinearLayout) view
				.findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) view
				.findViewById(R.id.loading_tv_fail);
		// Makes the whole loading panel work as a retry button through onClick.
		layout_loading.setOnClickListener(this);
		tv_loading_info = (TextView) view
				.findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) view
				.findViewById(R.id.loading_progress_loading);
		mPullToRefreshView = (PullToRefreshView) view
				.findViewById(R.id.order_pull_refresh_view);
		// Only the header listener is attached here; updateViews attaches the footer listener once
		// a page reports that more data exists.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		listView = (ListView) view.findViewById(R.id.order_listview);
		listView.setOnItemClickListener(this);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// The list stays hidden behind the loading panel until the first successful reply.
		mPullToRefreshView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		getServiceData();
	}

	private void updateViews() {
		layout_loading.setVisibility(View.GONE);
		mPullToRefreshView.setVisibility(View.VISIBLE);
		// A pull-down refresh drops the old rows before page 1 is added again.
		if (isRefresh) {
			mPullToRefreshView.onHeaderRefreshComplete();
			dataList.clear();
			isRefresh = false;
		}
		// When loading more, rows are appended; on a first load, retry or refresh, dataList is
		// cleared so that page 1 replaces it.
		if (isLoadingMore) {
			isLoadingMore = false;
			mPullToRefreshView.onFooterRefreshComplete();
		} else {
			dataList.clear();
		}
		// An empty or missing page leaves the footer listener as it was.
		if ((listInfo.getMealList() != null)
				&& (listInfo.getMealList().size() != 0)) {
			// 用来判断最后一页
			if (listInfo.getNext_cursor() != 0) {
				// A non-zero cursor keeps pull-up enabled; zero detaches the listener so no page
				// after the last is requested.
				mPullToRefreshView.setOnFooterRefreshListener(this);
			} else {
				mPullToRefreshView.setOnFooterRefreshListener(null);
			}
			moreList = listInfo.getMealList();
			dataList.addAll(moreList);
		}
		adapter.notifyDataSetChanged();
	}

	// 转化时间的显示
	private String timeState(String time) {
		try {
			// The time must match "yyyy-MM-dd HH:mm"; a parse failure or a null time falls into
			// the catch and returns "".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = sdf.parse(time);
			long date_now = new Date().getTime();
			long date_orderCreate = date.getTime();
			// Times older than a day give the text between the first '-' and the space, which is
			// "MM-dd" for this pattern; newer times give the part from the space on.
			if (date_now - date_orderCreate > TIME_STATY && time.contains(" ")
					&& time.contains("-")) {
				return time.substring(time.indexOf("-") + 1,
						time.indexOf(" "));
			} else {
				if (time.contains(" ")) {
					// The result keeps its leading space, for example " 14:20".
					return time.substring(time.indexOf(" "));
				} else {
					return "";
				}
			}

		} catch (Exception e) {
			return "";
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			showRefreshView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page number advances before the fetch, and isLoadingMore makes the reply append to
		// dataList.
		currentPageIndex++;
		isLoadingMore = true;
		getServiceData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes dataList directly, the same list the adapter counts.
		Meal meal = dataList.get(pos);
		Intent it = new Intent(getActivity(), Web_CommonAct.class);
		it.putExtra("meal_id", meal.getId() + "");
		it.putExtra("title", "菜单详情");
		startActivity(it);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// While the refresh is running, the loading panel replaces the list.
		layout_loading.setVisibility(View.VISIBLE);
		progressbar_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
		tv_loading_info.setText("努力加载中...");
		currentPageIndex = 1;
		isRefresh = true;
		// Clearing this flag makes the reply replace the list instead of appending to it.
		isLoadingMore = false;
		getServiceData();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// The row's views are looked up once when it is inflated and then reused through the
			// tag on recycled rows.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.listitem_menu, null);
				holder = new Holder();
				holder.tv_desNum = (TextView) convertView
						.findViewById(R.id.order_item_tv_desnum);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.order_item_tv_name);
				holder.tv_service = (TextView) convertView
						.findViewById(R.id.order_item_tv_service);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.order_item_tv_time);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_name.setText(StringUtil.getLengthString(dataList.get(
					position).getMerchantName(), 25));
			// This plain text is replaced by the styled text set a few lines below.
			holder.tv_service.setText(MyUtil.getNumberFormat(dataList.get(
					position).getTotalFee())
					+ "元");
			String str_pay = "金额："
					+ MyUtil.getNumberFormat(dataList.get(position)
							.getTotalFee()) + "元," + dataList.get(position).getCount()
					+ "道菜";// 价钱
			SpannableStringBuilder style = new SpannableStringBuilder(str_pay);
			// Index 3 skips the three-character label "金额："; the end is where "元," begins.
			// For "金额：12.5元,3道菜" the red span is 3..7, exactly "12.5", whatever the count.
			style.setSpan(new ForegroundColorSpan(Color.RED), 3,
					str_pay.indexOf("元,"),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置指定位置的文字颜色
			holder.tv_service.setText(style);
			holder.tv_time.setText(timeState(dataList.get(position)
					.getCreateTime()));
			float realSize = 99;

			if (dataList.get(position).getType() == 2) {
				// Type 2 rows show a fixed label, and the last setTextSize call, in sp, decides
				// the size.
				holder.tv_desNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize);
				holder.tv_desNum.setText("外送");
				holder.tv_desNum.setTextSize(30);
			} else if (dataList.get(position).getType() == 1) {
				String desNum = dataList.get(position).getDeskNo();
				// Integer division shrinks longer desk numbers, so "12" gives 30 and "123" gives
				// 20.
				int textSize = 60 / desNum.length();
				holder.tv_desNum.setTextSize(textSize);
				holder.tv_desNum.setText(desNum);
			}
			return convertView;
		}

		class Holder {
			TextView tv_desNum;
			TextView tv_name;
			TextView tv_service;
			TextView tv_time;
		}
	}
}
