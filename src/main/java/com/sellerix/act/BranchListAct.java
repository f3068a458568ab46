/*
 * Lists branch shops fetched page by page from the URL and ids passed in the intent, with
 * pull-down refresh and pull-up paging. When segment_id is 0, the first page is requested at once;
 * otherwise a location fix is taken first and its arrival starts the request. Each request runs on
 * Manager.singleThread and posts code 1 with a ShopList, or -1 for a null result, to handler. The
 * handler uses the isRefresh and isLoadingMore flags to decide whether to reset the list, append
 * to it or roll back the page number. allShops accumulates the loaded pages and backs both the
 * adapter and row clicks.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.ImageHelper.ImageCallback;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.bean.SupportService;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnFooterRefreshListener;
import com.bratetra.sellerix.mUI.PullToRefreshView.OnHeaderRefreshListener;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

/**
 * 分店列表
 */
public class BranchListAct extends BaseAct implements OnClickListener,
		OnHeaderRefreshListener, OnFooterRefreshListener {

	private ListView listView;
	// 加载数据
	private LinearLayout layout_loading;
	private PullToRefreshView mPullToRefreshView;
	private ProgressBar progressbar_loading;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	// 商户列表数据
	private ShopList shopList;

	/**
	 * shops holds only the latest page; allShops accumulates every page since the last refresh.
	 */
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	private ArrayList<Shop> allShops = new ArrayList<Shop>();

	// 上一页传递的参数
	private long service_id; // 服务ID
	private long segment_id; // 行业或商圈ID
	private String valecard_id = ""; // 优惠劵ID
	private String str_title; // 标题
	private String str_url;
	private MyAdapter adapter;
	/**
	 * The page to request next: after pages 1 and 2 load, a pull for page 3 that fails leaves page
	 * at 2, so the next pull asks for page 3 again.
	 */
	private int page = 1;
	private LocationHelper locationHelper;
	/**
	 * These flags tell the handler what kind of request is pending; when both are false, the
	 * request is the initial or retry load.
	 */
	private boolean isLoadingMore = false;
	private boolean isRefresh = false;
	// 定位成功
	private static final int MSG_LOCATION_OK = 2;

	/**
	 * Codes 1 and -1 come from getServiceData and code 2 from the location callback.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOCATION_OK:
				// 重新请求数据
				getServiceData();
				break;
			case 1:
				// 数据获取成功
				shopList = (ShopList) msg.obj;
				layout_loading.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);

				// Only error_code "0" is treated as data; any other code closes the pending pull
				// and undoes its effects.
				if (shopList.getError_code().equals("0")) {// 请求成功
					updateViews();
				} else {// 请求失败
					mToast.showToast(shopList.getError_description());
					if (isLoadingMore) {
						mPullToRefreshView.onFooterRefreshComplete();
						isLoadingMore = false;
						// Undoes the increment made in onFooterRefresh.
						page--;
					}

					if (isRefresh) {
						mPullToRefreshView.onHeaderRefreshComplete();
						// A refresh rejected by the server empties the list instead of keeping
						// stale pages.
						shops.clear();
						allShops.clear();
						adapter.notifyDataSetChanged();
						isRefresh = false;
					}
				}

				break;
			case -1:
				mToast.showToast(getResources().getString(R.string.net_error));
				// The full-screen retry panel appears only for the initial or retry load; a failed
				// pull keeps the current rows and just closes its indicator.
				if (!isLoadingMore && !isRefresh) {
					// 网络不好
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(R.string.net_error);
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_fail.setVisibility(View.VISIBLE);
					// 添加点击事件
					layout_loading.setOnClickListener(BranchListAct.this);
				}
				// 上拉刷新过程中数据加载失败
				if (isLoadingMore) {
					mPullToRefreshView.onFooterRefreshComplete();
					isLoadingMore = false;
					page--;
				}

				// 下拉刷新过程中数据加载失败
				if (isRefresh) {
					mPullToRefreshView.onHeaderRefreshComplete();
					isRefresh=false;
				}
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_branchlist);
		Manager.getInstance(this);
		locationHelper = new LocationHelper(this);
		// 获取上一页传递过来的数据
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras, because bundle is used without a null check; url and title
		// are always read, the ids only when present.
		str_url = bundle.getString("url");

		// When their keys are absent, service_id and segment_id stay 0 and valecard_id stays
		// empty.
		if (bundle.containsKey("service_id")) {
			service_id = bundle.getLong("service_id");
		}
		if (bundle.containsKey("segment_id")) {
			segment_id = bundle.getLong("segment_id");
		}
		if (bundle.containsKey("valecard_id")) {
			valecard_id = bundle.getString("valecard_id");
		}

		str_title = bundle.getString("title");
		if (str_title != null && !str_title.equals("")) {
			((TextView) findViewById(R.id.branch_title_tv_title))
					.setText(str_title);
		}

		initViews();
	}

	@Override
	protected void initViews() {

		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.branchList_pull_refresh_view);
		// Only the header listener is attached here; updateViews enables paging later.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		listView = (ListView) findViewById(R.id.branch_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.branch_title_btn_back).setOnClickListener(this);
		layout_loading.setVisibility(View.VISIBLE);
		mPullToRefreshView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				Intent intent = new Intent(BranchListAct.this,
						ShopDetailAct2.class);
				intent.putExtra("shop_id", allShops.get(position).getId());
				startActivity(intent);
			}
		});
		// A segment_id of 0 needs no location, so the first page is requested at once.
		if (segment_id == 0) {
			getServiceData();
		} else {
			startLocation();
		}

	}

	// 定位
	private void startLocation() {
		// If startLocation returns false, the list still loads without waiting for a fix.
		if (!locationHelper
				.startLocation(new LocationHelper.LocationCallback() {

					@Override
					public void setLocation(AMapLocation location) {
						// The fix itself is not read here; it stops location updates and triggers
						// the request on the main thread.
						locationHelper.cancelLocation();
						handler.sendEmptyMessage(MSG_LOCATION_OK);
					}
				})) {
			mToast.showToast("定位失败");
			getServiceData();
		}

	}

	@Override
	protected void updateViews() {
		listView.setVisibility(View.VISIBLE);
		//下拉刷新
		if (isRefresh) {
			// A successful refresh discards all loaded pages before the new first page is
			// appended.
			mPullToRefreshView.onHeaderRefreshComplete();
			shops.clear();
			allShops.clear();
			isRefresh = false;
		}
		//上拉加载更多
		if (isLoadingMore) {
			mPullToRefreshView.onFooterRefreshComplete();
			isLoadingMore = false;
		}
		// With a first page of 15 shops and a second of 15, allShops ends with 30 entries.
		shops = shopList.getShops();
		allShops.addAll(shops);
		// The footer listener is attached only while next_cursor is non-zero; when next_cursor is
		// 0 it is cleared, which ends paging.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		//设置是否加载更多
		if (shopList.getNext_cursor() != 0) {
			mPullToRefreshView.setOnFooterRefreshListener(this);
		} else {
			mPullToRefreshView.setOnFooterRefreshListener(null);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {

				// The page size is 15. The result travels in the message and the handler stores
				// it in shopList when the message arrives.
				ShopList result = ShopApiService.getInstance().getBranchList(str_url,
						service_id, segment_id, valecard_id, page, 15);
				Message msg = new Message();
				// The message defaults to -1 and becomes 1 carrying the ShopList only for a
				// non-null result.
				msg.what = -1;
				if (result != null) {
					msg.what = 1;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});

	}

	/** 显示刷新界面 */
	private void showRefreshView() {
		// 显示正在加载内容
		mPullToRefreshView.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		// Both flags are false here, so a failure shows the retry panel again.
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.branch_title_btn_back:
			finish();
			break;
		case R.id.loading_layout:
			// 刷新加载
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		}

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allShops.size();
		}

		@Override
		public Object getItem(int position) {
			return allShops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return allShops.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder;

			if (convertView == null) {

				holder = new Holder();
				convertView = View.inflate(BranchListAct.this,
						R.layout.item_branchlist, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.branch_item_tv_name);
				holder.tv_adress = (TextView) convertView
						.findViewById(R.id.branch_item_tv_adress);
				holder.tv_tel = (TextView) convertView
						.findViewById(R.id.branch_item_tv_tel);
				holder.tv_distance = (TextView) convertView
						.findViewById(R.id.branch_item_tv_distance);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.brach_item_image);
				holder.imageSong = (ImageView) convertView
						.findViewById(R.id.brach_item_img_song);
				holder.tv_hui_coin = (TextView) convertView
						.findViewById(R.id.brach_item_tv_huicoin);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (allShops.get(position).isIs_song()) {
				holder.imageSong.setVisibility(View.VISIBLE);
			} else {
				holder.imageSong.setVisibility(View.GONE);
			}

			// A missing support_service hides the hui-coin label, just as a false
			// is_handle_huicoin does.
			SupportService support_service = allShops.get(position).getSupport_service();
			if (support_service != null) {
				if (support_service.isIs_handle_huicoin()) {
					holder.tv_hui_coin.setVisibility(View.VISIBLE);
				} else {
					holder.tv_hui_coin.setVisibility(View.GONE);
				}
			}else {
				holder.tv_hui_coin.setVisibility(View.GONE);
			}
			
			// 获取商户名称
			String name = allShops.get(position).getName();
			int name_legth = getResources().getInteger(
					R.integer.branchList_name_length);
			holder.tv_name.setText(StringUtil.getLengthString(name, name_legth));

			// 获取商户地址
			if (allShops.get(position).getAddress().equals("")) {
				holder.tv_adress.setText("地址：暂无");
			} else {
				holder.tv_adress.setText("地址："
						+ allShops.get(position).getAddress());
			}

			// 获取商户电话
			if (allShops.get(position).getTelephone().equals("")) {
				holder.tv_tel.setText("电话：暂无");
			} else {
				holder.tv_tel.setText("电话："
						+ allShops.get(position).getTelephone());
			}

			// 判断是否有行业定位或商圈定位
			if (segment_id == 0) {
				// Distance is shown only for segment lists, which request a location, and only
				// when it is non-zero.
				holder.tv_distance.setVisibility(View.GONE);
			} else {
				// 获取距离，1000米以上以km显示
				long distance2 = (long) allShops.get(position).getDistance();
				// The distance is truncated to whole metres: 850 shows "850m", 1534 shows "1.53km"
				// and exactly 1000 shows "1.00km".
				if (distance2 == 0) {
					holder.tv_distance.setVisibility(View.GONE);
				} else {
					holder.tv_distance.setVisibility(View.VISIBLE);
					double distance_double = distance2 / 1000.0;
					if (distance_double >= 1) {
						holder.tv_distance.setText(String.format("%.2f",
								distance_double) + "km");
					} else {
						holder.tv_distance.setText(distance2 + "m");
					}
				}
			}

			// 1.获取服务端商户图片链接
			String str_img = allShops.get(position).getSmall_image();
			// The callback finds this row by the URL tag through listView.findViewWithTag; if the
			// row has scrolled away or been rebound to another URL, nothing matches and the image
			// is dropped.
			holder.imageView.setTag(str_img);
			// 初始化图片
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
					R.drawable.default_shop_list);

			final Bitmap defaultBitmap = bd.getBitmap();
			// The default picture is set first so a recycled row never shows the previous shop's
			// image; it is also passed to getRoundCornerBitmap.
			holder.imageView.setImageBitmap(defaultBitmap);
			Bitmap bitmap = ImageHelper.loadBitmap(str_img, new ImageCallback() {

				@Override
				public void imageLoaded(Bitmap bitmap, String string) {
					Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(
							BranchListAct.this, defaultBitmap, bitmap,
							2);
					ImageView img_shop = (ImageView) listView
							.findViewWithTag(string);
					if (img_shop != null) {
						img_shop.setImageBitmap(roundCornerBitmap);
					}
				}
			});
			// A bitmap returned at once is rounded the same way as in the callback and replaces
			// the default immediately.
			if (bitmap != null && bitmap.getWidth() > 0) {

				bitmap = ImageHelper.getRoundCornerBitmap(
						BranchListAct.this, defaultBitmap, bitmap,
						2);
				holder.imageView.setImageBitmap(bitmap);

			}
			return convertView;
		}

		class Holder {
			TextView tv_name, tv_adress, tv_tel, tv_distance, tv_hui_coin;
			ImageView imageView, imageSong;
		}

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances before the request; the handler steps it back if the load fails.
		page = page + 1;
		isLoadingMore = true;
		getServiceData();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		isRefresh = true;
		// Refresh restarts at page 1; old rows are cleared when the new page arrives or when the
		// server reports an error, and a network failure keeps them.
		page = 1;
		getServiceData();
	}
}
