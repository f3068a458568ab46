/*
 * Lets the user pick a city and stores the choice through AreaHelper. The choice can come from a
 * server-loaded list, a grid of hot cities or the located city. onCreate reads the intent flags,
 * builds the views, may start a location fix, then fetches the city list on a worker thread.
 * Results come back to the main thread as Handler messages, which either fill the list and grid or
 * run checkCity. A lettered side bar jumps the list through alphaIndexer and sections, which the
 * list adapter builds, and a floating letter overlay added at start is removed before each
 * finish().
 */
package com.sellerix.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.AreasBean;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.mUI.MyLetterListView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoseCityAct2 extends BaseAct implements View.OnClickListener {
	private static final int MSG_LOCATION = 2;
	private ListAdapter adapter;
	private ListView listView;
	private MyGridView gridView;
	private RotateAnimation animation;
	/**
	 * Subset of areaList whose isHot() is true, refilled by updateViews and backing the grid
	 * adapter.
	 */
	ArrayList<Area> hot_area = new ArrayList<Area>();
	private TextView tv_more, tv_current, tv_city;
	private String[] sections;// 存放存在的汉语拼音首字母
	private MyLetterListView letterListView;// 右侧边栏导航区域
	private OverlayThread overlayThread; // 显示首字母对话框
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private TextView overlay; // 对话框首字母textview

	private ImageView img_back, img_refresh;

	/**
	 * Replaced wholesale on the worker thread in getServiceData and may become null there, which
	 * the handler and onClick check.
	 */
	private AreasBean areaList = new AreasBean();
	/**
	 * Located city name with 市 cut off; while it is empty, taps on the current-city label do
	 * nothing.
	 */
	private String locatCityName = "";
	/**
	 * Set whenever the intent carries an "isFirstOpen" key, whatever its value; it hides the back
	 * button, starts a fresh location fix and sends each selection on to MainAct.
	 */
	private boolean isFirstOpen = false;

	private LocationHelper locationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chose_city);
		overlayThread = new OverlayThread();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("isFirstOpen")) {
				isFirstOpen = true;
			}
			if (bundle.containsKey("locatCity")) {
				locatCityName = bundle.getString("locatCity");
			}
		}
		// initViews must run after the flag is read, since it branches on isFirstOpen, and before
		// startLocation, which may write to tv_current.
		initViews();
		if (isFirstOpen) {
			startLocation();
		}

		getServiceData();
	}

	/**
	 * 初始化控件
	 */
	@Override
	protected void initViews() {
		initOverlay();
		img_refresh = (ImageView) findViewById(R.id.choice_city_refresh);
		// One full turn about the view's centre every 2000 ms, repeated until stopAnim cancels it.
		animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(Integer.MAX_VALUE);
		img_refresh.setAnimation(animation);
		animation.start();

		tv_more = (TextView) findViewById(R.id.choice_city_tv_morecity);
		tv_more.setOnClickListener(this);

		tv_current = (TextView) findViewById(R.id.chose_city_tv_current);
		tv_current.setOnClickListener(this);
		// On first open the label waits for checkCity; otherwise the cached location is used at
		// once, and the label is hidden when there is none.
		if (isFirstOpen) {
			tv_current.setText("正在获取您的位置...");
		} else {
			if (!setCurrentCity()) {
				tv_current.setVisibility(View.GONE);
			}
		}

		tv_city = (TextView) findViewById(R.id.chose_city_tv_name);
		if (AreaHelper.getChoseCityName().equals("")) {
			tv_city.setText("选择城市");
		}else {
			tv_city.setText("当前城市-" + AreaHelper.getChoseCityName());
		}

		img_back = (ImageView) findViewById(R.id.chose_city_btn_back);
		img_back.setOnClickListener(this);
		if (isFirstOpen) {
			img_back.setVisibility(View.GONE);
		} else {
			img_back.setVisibility(View.VISIBLE);
		}

		alphaIndexer = new HashMap<String, Integer>();
		listView = (ListView) findViewById(R.id.chose_city_listView);
		letterListView = (MyLetterListView) findViewById(R.id.chose_city_LetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

		gridView = (MyGridView) findViewById(R.id.choose_city_grid_hot);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name is the label and the code is getName(); the list rows and the
				// current-city label make the same three writes.
				AreaHelper.setChoseCityName(hot_area.get(position).getLabel());
				AreaHelper.setChooseCityId(hot_area.get(position).getId());
				AreaHelper.setChooseCityCode(hot_area.get(position).getName());
				MyUtil.setPushMessages(getApplicationContext());
				setResult(1);
				// removeOverlay comes before finish() because isFinishing() is true afterwards,
				// and removeOverlay would then skip the removal.
				removeOverlay();
				if (isFirstOpen) {
					Intent it = new Intent(ChoseCityAct2.this, MainAct.class);
					it.putExtra("is_first_open", true);
					startActivity(it);
				}

				finish();
			}
		});

	}

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable or touchable, so touches fall through to the list below; the translucent
		// wrap-content window only shows the letter.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private void removeOverlay() {
		if (!isFinishing()) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(overlay);
		}
	}

	/**
	 * 更新控件
	 */
	@Override
	protected void updateViews() {
		adapter = new ListAdapter();
		listView.setAdapter(adapter);

		// Cleared first so a repeated successful load does not duplicate hot cities.
		hot_area.clear();
		for (int i = 0; i < areaList.getCities().size(); i++) {
			if (areaList.getCities().get(i).isHot()) {
				hot_area.add(areaList.getCities().get(i));
			}
		}
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = View.inflate(ChoseCityAct2.this, R.layout.search_griditem, null);
				TextView tv = (TextView) view.findViewById(R.id.search_griditem_tv);
				tv.setText(hot_area.get(position).getLabel());
				return view;
			}

			@Override
			public long getItemId(int position) {
				return hot_area.get(position).getId();
			}

			@Override
			public Area getItem(int position) {
				return hot_area.get(position);
			}

			@Override
			public int getCount() {
				return hot_area.size();
			}
		});
	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", true);
		// The network call runs off the main thread and only the Handler touches views; msg.what
		// is 1 only for a non-null list with at least one city.
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				areaList = ApiService.getInstance().getCityList();
				Message msg = new Message();
				msg.what = -1;
				if (areaList != null && areaList.getCities().size() != 0) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, MSG_LOCATION included, dismisses the progress dialog.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case -1:
				if (MyUtil.netIsConnect(ChoseCityAct2.this)) {
					mToast.showToast("连接服务器失败...");
				}
				// 继续执行下一分支，提示获取城市列表失败
			case 1:
				// The check is repeated because case -1 falls through to here; for -1 the list
				// toast always shows, after the server toast only when the network is up.
				if (areaList == null || areaList.getCities().size() == 0) {
					mToast.showToast("获取城市列表失败");
				} else {
					updateViews();
				}
				break;
			case MSG_LOCATION:
				checkCity();
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chose_city_btn_back:
			removeOverlay();
			finish();
			break;
		case R.id.chose_city_tv_current:
			if (!locatCityName.equals("")) {
				// If the list never loaded, a tap reloads it instead of selecting, and the user
				// must tap again once it arrives.
				if (areaList == null || areaList.getCities() == null) {
					getServiceData();
				} else {
					setResult(1);
					AreaHelper.setChoseCityName(locatCityName);
					// Both lookups compare the cut name with list labels exactly; with no match
					// the id becomes 0 and the code "100000".
					AreaHelper.setChooseCityId(getChooseCityId(locatCityName));
					AreaHelper.setChooseCityCode(getChooseCityCode(locatCityName));
					MyUtil.setPushMessages(getApplicationContext());

					removeOverlay();
					if (isFirstOpen) {
						Intent it = new Intent(ChoseCityAct2.this, MainAct.class);
						it.putExtra("is_first_open", true);
						startActivity(it);
					}

					finish();
				}
			}
			break;
		case R.id.choice_city_tv_morecity:
			// Scrolls to the top and toggles between VISIBLE and INVISIBLE, so the list keeps its
			// layout space while hidden.
			listView.setSelection(0);
			int status = listView.getVisibility();
			if (status == View.VISIBLE) {
				listView.setVisibility(View.INVISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		removeOverlay();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		removeOverlay();
		if (locationHelper != null) {
			locationHelper.cancelLocation();
		}
		super.onDestroy();
	}

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ListAdapter() {
			inflater = LayoutInflater.from(ChoseCityAct2.this);

			// Rebuilt with each adapter, so a reload replaces old positions. Example: first words
			// A, A, B give alphaIndexer {A=0, B=2} and sections [A, null, B]; only the start of
			// each group is filled. If a letter recurs after another, its later start overwrites
			// the earlier one.
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[areaList.getCities().size()];
			for (int i = 0; i < areaList.getCities().size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = areaList.getCities().get(i).getFirst_word();
				// 上一个汉语拼音首字母，如果不存在为“#”
				String previewStr = (i - 1) >= 0 ? areaList.getCities().get(i - 1).getFirst_word() : "#";
				if (!previewStr.equals(currentStr)) {
					alphaIndexer.put(currentStr, i);
					sections[i] = currentStr;
				}
			}

		}

		@Override
		public int getCount() {
			return areaList.getCities().size();
		}

		@Override
		public Object getItem(int position) {
			return areaList.getCities().get(position);
		}

		@Override
		public long getItemId(int position) {
			return areaList.getCities().get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The holder is kept in the view tag so recycled rows skip the findViewById calls.
				convertView = inflater.inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.divider = convertView.findViewById(R.id.chooseCity_view_divider);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(areaList.getCities().get(position).getLabel());
			// A new listener is set on each bind, capturing this row's position so a recycled row
			// selects its current city.
			holder.name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AreaHelper.setChoseCityName(areaList.getCities().get(position).getLabel());
					AreaHelper.setChooseCityId(areaList.getCities().get(position).getId());
					AreaHelper.setChooseCityCode(areaList.getCities().get(position).getName());
					MyUtil.setPushMessages(getApplicationContext());
					setResult(1);
					removeOverlay();
					if (isFirstOpen) {
						Intent it = new Intent(ChoseCityAct2.this, MainAct.class);
						it.putExtra("is_first_open", true);
						startActivity(it);
					}

					finish();
				}
			});

			String currentStr = areaList.getCities().get(position).getFirst_word();
			String previewStr = (position - 1) >= 0 ? areaList.getCities().get(position - 1).getFirst_word() : "#";
			// Uses the same rule as the constructor, so a header letter and divider appear exactly
			// at the positions stored in alphaIndexer.
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.divider.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			View divider;
			TextView alpha;
			TextView name;
		}

	}

	/**
	 * 侧边导航监听
	 */
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Touching the bar shows the list again if the more-cities toggle hid it; letters with
			// no cities do nothing more.
			listView.setVisibility(View.VISIBLE);
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				listView.setSelection(position);
				// The entry of sections at an alphaIndexer position always holds a letter, since
				// the constructor writes both together.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Dropping the pending hide restarts the 1.5 s countdown, so the overlay stays up
				// while the finger keeps moving.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}
	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			// Runs on the main thread because the Handler posts it.
			overlay.setVisibility(View.GONE);

		}
	}

	private void startLocation() {
		if (locationHelper == null) {
			locationHelper = new LocationHelper(this);
		}
		// When startLocation returns false the label shows the failure while the spinner keeps
		// turning.
		if (!locationHelper.startLocation(new LocationHelper.LocationCallback() {
			@Override
			public void setLocation(AMapLocation aMapLocation) {
				// Location stops after the first fix. The message moves the work to the main
				// thread, where checkCity reads the location the helper kept.
				locationHelper.cancelLocation();
				handler.sendEmptyMessage(MSG_LOCATION);

			}
		})) {
			tv_current.setText("定位失败");
		}
	}

	/**
	 * Runs on the main thread through MSG_LOCATION. Like setCurrentCity, cuts the city name at 市
	 * when it is present, e.g. "杭州市" becomes "杭州", so it can match list labels. Only a non-null
	 * city changes the text and stops the spinner.
	 */
	private void checkCity() {
		if (locationHelper != null && locationHelper.getCurrentLocation() != null) {
			String locationInfo = locationHelper.getCurrentLocation().getCity();
			if (locationInfo != null) {
				int end = locationInfo.indexOf("市");
				locatCityName = end >= 0 ? locationInfo.substring(0, end) : locationInfo;
				tv_current.setText(locatCityName + "");
				stopAnim();
				tv_current.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopAnim() {
		animation.cancel();
		img_refresh.setAnimation(null);
		// Hidden after cancelling, since the spinner only marks a pending location.
		img_refresh.setVisibility(View.INVISIBLE);
	}

	private long getChooseCityId(String name) {
		// Linear scan; if labels repeat, the first match wins.
		for (int i = 0; i < areaList.getCities().size(); i++) {
			if (areaList.getCities().get(i).getLabel().equals(name)) {
				return areaList.getCities().get(i).getId();
			}
		}
		return 0;
	}

	private String getChooseCityCode(String name) {
		for (int i = 0; i < areaList.getCities().size(); i++) {
			if (areaList.getCities().get(i).getLabel().equals(name)) {
				return areaList.getCities().get(i).getName();
			}
		}
		return "100000";
	}

	private boolean setCurrentCity() {
		// Reads the static location kept from an earlier fix rather than starting a new one; false
		// lets initViews hide the label.
		if (LocationHelper.currentLocation != null) {
			String locationInfo = LocationHelper.currentLocation.getCity();
			if (locationInfo != null) {
				int index = locationInfo.indexOf("市");
				locatCityName = index >= 0 ? locationInfo.substring(0, index) : locationInfo;
				tv_current.setVisibility(View.VISIBLE);
				tv_current.setText(locatCityName + "");
				stopAnim();
				return true;
			}
		}
		return false;
	}

}
