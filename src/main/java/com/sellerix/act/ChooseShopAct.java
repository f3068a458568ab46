/*
 * Lets the user pick a branch shop from a server-fetched list and returns the chosen shop's id and
 * name to the calling activity. onCreate reads the request URL and an optional service id from the
 * intent. initViews then either fetches at once or, when segment_id is nonzero, first waits for a
 * location fix. The fetch runs on a background executor and reports through the handler on the UI
 * thread. The handler either shows the list or a tappable failure panel that restarts the fetch,
 * and MyAdapter renders the shared shops list with images loaded asynchronously.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import com.amap.api.location.AMapLocation;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class ChooseShopAct extends BaseAct implements View.OnClickListener {
	/**
	 * Message code for a finished location fix; the handler uses -1 for a failed fetch and 1 for a
	 * received response.
	 */
	private final static int MSG_LOCATION_OK = 2;
	private ListView listView;
	private String str_url;
	private MyAdapter adapter;
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	private ShopList shopList;
	private long service_id;
	private long segment_id;
	private String valecard_id = "";
	private LinearLayout layout_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;

	private LocationHelper locationHelper;

	/**
	 * Created on the UI thread, so messages sent from the fetch thread and the location callback
	 * are handled there and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// No response came back: hide the list and spinner, show the failure text, and make
			// the panel clickable so onClick can retry.
			case -1:
				mToast.showToast(getResources().getString(R.string.net_error));
				listView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(ChooseShopAct.this);
				break;
			case 1:
				layout_loading.setVisibility(View.GONE);
				// An error code of "0" counts as success; any other code only shows the server's
				// description and leaves the list hidden.
				if (shopList.getError_code().equals("0")) {
					updateViews();
				} else {
					mToast.showToast(shopList.getError_description());
				}
				break;
			case MSG_LOCATION_OK:
				getServiceData();
				break;
			default:
				break;
			}

		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_branchlist);
		Manager.getInstance(this);
		locationHelper = new LocationHelper(this);
		Bundle bundle = getIntent().getExtras();
		// The extras bundle must be present; service_id is optional and keeps its default of 0
		// when the key is absent.
		str_url = bundle.getString("url");
		if (bundle.containsKey("service_id")) {
			service_id = bundle.getLong("service_id");
		}
		((TextView) findViewById(R.id.branch_title_tv_title)).setText("选择分店");
		initViews();

	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		listView = (ListView) findViewById(R.id.branch_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.branch_title_btn_back).setOnClickListener(this);
		// Start in the loading state; the list becomes visible only after a successful response
		// reaches updateViews.
		layout_loading.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent();
				// The position indexes the current shops list, which is the same list the adapter
				// draws from.
				intent.putExtra("shop_id", shops.get(position).getId());
				intent.putExtra("shop_name", shops.get(position).getName());
				setResult(0, intent);
				finish();
			}
		});// 店面点击事件
		// With no segment the list is fetched directly; otherwise a location fix is requested
		// first and the fetch follows once it arrives.
		if (segment_id == 0) {
			getServiceData();
		} else {
			startLocation();
		}

	}

	@Override
	protected void updateViews() {
		listView.setVisibility(View.VISIBLE);
		// The adapter reads the shops field on every call, so swapping the reference and notifying
		// is enough to redraw.
		shops = shopList.getShops();
		adapter.notifyDataSetChanged();
	}

	private void startLocation() {
		boolean isOK = locationHelper
				.startLocation(new LocationHelper.LocationCallback() {

					@Override
					public void setLocation(AMapLocation location) {
						// Cancel right after the first fix so later location updates do not
						// trigger further fetches.
						locationHelper.cancelLocation();// 取消定位
						handler.sendEmptyMessage(MSG_LOCATION_OK);

					}
				});
		// If location cannot start, the list is still fetched, just without waiting for a fix.
		if (!isOK) {
			mToast.showToast("定位失败");
			getServiceData();
		}
	}

	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread; shopList is written before the message is sent, so the
				// handler reads it only after the write.
				shopList = ShopApiService.getInstance().getBranchList(str_url,
						service_id, segment_id, valecard_id);
				Message msg = new Message();
				msg.what = (shopList == null) ? -1 : 1;
				handler.sendMessage(msg);
			}
		});
	}

	private void showRefreshView() {
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.branch_title_btn_back:
			finish();
			break;
		case R.id.loading_layout:
			// Detach first so repeated taps during a retry do not start several fetches; the
			// handler's failure branch attaches it again.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		default:
			break;
		}

	}

	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int position) {
			return shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shops.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A fresh row gets its child views looked up once and stored in a Holder tag; recycled
			// rows reuse that Holder.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(ChooseShopAct.this,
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
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			String name = shops.get(position).getName();
			int name_legth = getResources().getInteger(
					R.integer.branchList_name_length);
			// The name is cut by StringUtil.getLengthString to the length held in an integer
			// resource.
			holder.tv_name.setText(StringUtil.getLengthString(name, name_legth));
			if (shops.get(position).getAddress().equals("")) {
				holder.tv_adress.setText("地址：暂无");
			} else {
				holder.tv_adress.setText("地址："
						+ shops.get(position).getAddress());
			}
			if (shops.get(position).getTelephone().equals("")) {
				holder.tv_tel.setText("电话：暂无");
			} else {
				holder.tv_tel
						.setText("电话：" + shops.get(position).getTelephone());
			}

			if (segment_id == 0) {
				holder.tv_distance.setVisibility(View.GONE);
			} else {
				// Distance in metres is truncated to whole metres: 1534 gives 1.534 km and shows
				// "1.53km", 850 shows "850m", and 0 hides the field.
				long distance = (long) shops.get(position).getDistance();
				if (distance == 0) {
					holder.tv_distance.setVisibility(View.GONE);
				} else {
					double kilometer = distance / (double) 1000;
					if (kilometer >= 1) {
						holder.tv_distance.setText(String.format("%.2f",
								kilometer)
								+ "km");
					} else {
						holder.tv_distance
								.setText(String.valueOf(distance) + "m");
					}
				}
			}

			String str_img = shops.get(position).getSmall_image();
			// The URL tag lets the async callback find this ImageView; if the row is recycled for
			// another shop, its tag changes and findViewWithTag no longer matches.
			holder.imageView.setTag(str_img);
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
					R.drawable.default_shop_list);
			final Bitmap defaultBitmap = bd.getBitmap();
			holder.imageView.setImageBitmap(defaultBitmap);
			Bitmap bitmap = ImageHelper.loadBitmap(str_img,
					new ImageHelper.ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String url) {
							Bitmap pic = ImageHelper.getRoundCornerBitmap(
									ChooseShopAct.this, defaultBitmap, bitmap, 2);
							ImageView img_shop = (ImageView) listView
									.findViewWithTag(url);
							if (img_shop != null) {
								img_shop.setImageBitmap(pic);
							}

						}
					});
			// A bitmap returned right away from loadBitmap is shown immediately; otherwise the
			// default image stays until the callback fires.
			if (bitmap != null && bitmap.getWidth() > 0) {
				bitmap = ImageHelper.getRoundCornerBitmap(ChooseShopAct.this,
						defaultBitmap, bitmap, 2);
				holder.imageView.setImageBitmap(bitmap);
			}

			return convertView;
		}

		class Holder {
			TextView tv_name;
			TextView tv_adress;
			TextView tv_tel;
			TextView tv_distance;
			ImageView imageView;
		}
	}

}
