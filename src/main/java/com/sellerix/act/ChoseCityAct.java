/*
 * Lets the user pick a city: the city list is fetched from ApiService on a background thread and
 * passed to the main thread through the Handler, which then fills a hot-city grid in the list
 * header and an alphabetical full list with a letter side bar. Picking from the grid, the full
 * list or the located-city label writes name, id and code to AreaHelper, calls
 * MyUtil.setPushMessages, sets result 1 and finishes, also starting MainAct on a first open. A
 * floating overlay TextView added to the WindowManager shows the touched letter and is removed
 * before the activity ends. Location is requested only on a first open; otherwise the last fix
 * held in LocationHelper fills the current-city label.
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

public class ChoseCityAct extends BaseAct implements View.OnClickListener {

	private ListView listView;
	private ImageView img_back;
	private ImageView img_refresh;
	private RotateAnimation animation;
	private TextView tv_city;
	private TextView tv_more;
	private TextView tv_current;
	/**
	 * Cities flagged hot, rebuilt by updateViews; grid positions index straight into this list.
	 */
	ArrayList<Area> hot_area = new ArrayList<Area>();
	private MyGridView gridView;

	private ListAdapter adapter;
	private TextView overlay;
	private MyLetterListView letterListView;
	private OverlayThread overlayThread;

	/**
	 * Replaced by the worker thread's result, so it can become null when getCityList returns null;
	 * onClick checks for that.
	 */
	private AreasBean areaList = new AreasBean();
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	/**
	 * Sized to the city count, but only the first index of each letter run is filled and the rest
	 * stay null; lookups come through alphaIndexer, so they land on a filled slot.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母

	/**
	 * Empty means no located city yet, and a tap on the current-city label is then ignored.
	 */
	private String locatCityName = "";
	/**
	 * Set by the mere presence of the extra, whatever its value; it hides the back button, starts
	 * location and launches MainAct after a pick.
	 */
	private boolean isFirstOpen = false;
	/**
	 * Tracks whether the full-list adapter is attached, so the "more cities" label works as a
	 * toggle.
	 */
	private boolean isMoreCityClick = false;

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
		// initViews must run before startLocation, which writes its failure text into tv_current.
		initViews();
		if (isFirstOpen) {
			startLocation();
		}
		// 获取城市列表
		getServiceData();
	}

	@Override
	protected void initViews() {
		initOverlay();
		View headView = View.inflate(this,
				R.layout.layout_chose_city_header, null);
		img_refresh = (ImageView) headView
				.findViewById(R.id.choice_city_refresh);
		// Spins about its own centre, one turn per 2 s, repeating until stopAnim cancels it.
		animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);
		animation.setRepeatCount(Integer.MAX_VALUE);
		img_refresh.setAnimation(animation);
		animation.start();
		tv_more = (TextView) headView.findViewById(R.id.choice_city_tv_morecity);
		tv_more.setOnClickListener(this);
		tv_current = (TextView) headView.findViewById(R.id.chose_city_tv_current);
		tv_current.setOnClickListener(this);
		if (isFirstOpen) {
			tv_current.setText("正在获取您的位置...");
		} else {
			// Without a first open, only a cached location can fill the label; with none, the
			// label is hidden.
			if (!setCurrentCity()) {
				tv_current.setVisibility(View.GONE);
			}
		}
		
		tv_city = (TextView) findViewById(R.id.chose_city_tv_name);
		if (AreaHelper.getChoseCityName().equals("")) {
			tv_city.setText("选择城市");
		} else {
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
		// The header is attached before any adapter, and a null adapter leaves only the header, so
		// the full list stays hidden until the toggle or a letter touch attaches it.
		listView.addHeaderView(headView);
		listView.setAdapter(null);
		letterListView = (MyLetterListView) findViewById(R.id.chose_city_LetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		gridView = (MyGridView) headView.findViewById(R.id.choose_city_grid_hot);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// position indexes hot_area, the same list the grid adapter reads.
						AreaHelper.setChoseCityName(hot_area.get(position).getLabel());
						AreaHelper.setChooseCityId(hot_area.get(position).getId());
						AreaHelper.setChooseCityCode(hot_area.get(position).getName());
						MyUtil.setPushMessages(getApplicationContext());
						setResult(1);
						// Must precede finish(), because removeOverlay does nothing once the
						// activity is finishing.
						removeOverlay();
						if(isFirstOpen){
							Intent it = new Intent(ChoseCityAct.this, MainAct.class);
							it.putExtra("is_first_open", true);
							startActivity(it);
						}
						finish();
					}

				});
	}

	private void initOverlay() {

		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so the overlay floats above the list without taking
		// touches; it starts invisible.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private void removeOverlay() {
		// Removes only while the activity is not yet finishing. The pick and back paths call it
		// before finish(), and onDestroy covers a destroy without finish.
		if (!ChoseCityAct.this.isFinishing()) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeView(overlay);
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
		super.onDestroy();
	}

	@Override
	protected void updateViews() {
		// Each new adapter rebuilds alphaIndexer and sections from the current areaList, while the
		// list itself stays detached until shown.
		adapter = new ListAdapter();
		listView.setAdapter(null);
		// 热门城市数据筛选
		hot_area.clear();
		// For example, cities A(hot), B, C(hot) leave hot_area as [A, C], shown as grid cells 0
		// and 1.
		for (int i = 0; i < areaList.getCities().size(); i++) {
			if (areaList.getCities().get(i).isHot()) {
				hot_area.add(areaList.getCities().get(i));
			}
		}
		// 热门城市适配器
		gridView.setAdapter(new BaseAdapter() {

					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = View.inflate(ChoseCityAct.this,
								R.layout.search_griditem, null);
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
    protected void getServiceData()
    {
        MyUtil.showProgressDialog(this, "", true);

        Manager.singleThread.execute(new Runnable()
        {

            @Override
            public void run()
            {
                // Runs on Manager.singleThread; the Handler was created with the activity on the
                // main thread, so handleMessage and the view updates run there.
                areaList = ApiService.getInstance().getCityList();
                Message msg = new Message();// 消息(一个消息对象，经过什么样的处理，显示什么内容)
                msg.what = -1;
                // what stays -1 for a null result or an empty list and becomes 1 only when at
                // least one city arrived.
                if (areaList != null && areaList.getCities().size() != 0)
                {
                    msg.what = 1;
                }
                handler.sendMessage(msg);
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chose_city_btn_back:
			removeOverlay();
			this.finish();
			break;
		case R.id.chose_city_tv_current:
			if (!locatCityName.equals("")) {
				// With no list yet, tapping refetches instead of selecting, and the user has to
				// tap again.
				if (areaList == null || areaList.getCities() == null) {
					
					getServiceData();
				} else {
					setResult(1);
					AreaHelper.setChoseCityName(locatCityName);
					// Id and code are found by label match; without a match they fall back to 0
					// and "100000".
					AreaHelper.setChooseCityId(getChooseCityId(locatCityName));
					AreaHelper.setChooseCityCode(getChooseCityCode(locatCityName));
					MyUtil.setPushMessages(getApplicationContext());
					removeOverlay();
					if(isFirstOpen){
						Intent it = new Intent(ChoseCityAct.this, MainAct.class);
						it.putExtra("is_first_open", true);
						startActivity(it);
					}
					finish();
				}
			}
			break;
		case R.id.choice_city_tv_morecity:
			if (isMoreCityClick) {
				listView.setAdapter(null);
				isMoreCityClick = false;
			} else {
				listView.setAdapter(adapter);
				isMoreCityClick = true;
			}
			break;
		}
	}

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ListAdapter() {
			inflater = LayoutInflater.from(ChoseCityAct.this);

			// Example: first words A, A, B give alphaIndexer {A:0, B:2} and sections [A, null, B].
			// The list is expected to be grouped by letter, since a letter that reappears later
			// would overwrite its index with the later run.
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
			// Returns 0 rather than throwing when no list has been loaded.
			return (areaList != null && areaList.getCities() != null) ? areaList
					.getCities().size() : 0;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows reuse their ViewHolder, so every field below must be reset on each
			// bind.
			if (convertView == null) {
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
			// A new listener is made on each bind, capturing this position so that a recycled row
			// selects the city it now shows.
			holder.name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					AreaHelper.setChoseCityName(areaList.getCities().get(position).getLabel());
					AreaHelper.setChooseCityId(areaList.getCities().get(position).getId());
					AreaHelper.setChooseCityCode(areaList.getCities().get(position).getName());
					MyUtil.setPushMessages(getApplicationContext());
					setResult(1);
					removeOverlay();
					if(isFirstOpen){
						Intent it = new Intent(ChoseCityAct.this, MainAct.class);
						it.putExtra("is_first_open", true);
						startActivity(it);
					}
					finish();
				}
			});
			String currentStr = areaList.getCities().get(position).getFirst_word();
			// Row 0 is compared with "#", so it always shows its letter header unless its own
			// first word is "#".
			String previewStr = (position - 1) >= 0 ? areaList.getCities().get(position - 1).getFirst_word() : "#";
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
			TextView alpha;
			TextView name;
			View divider;
		}

	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Attaches the full list first, so the jump lands even when the list was collapsed.
			listView.setAdapter(adapter);
			isMoreCityClick = true;
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				// Adds the header count because the header takes list index 0; for example, letter
				// B at index 2 with one header selects row 3.
				listView.setSelection(position + listView.getHeaderViewsCount());
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Clearing the pending hide restarts the 1.5 s timer on every new letter touch.
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	// 设置overlay不可见
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			// Posted to the Handler, so it runs on the main thread; it is a Runnable that is never
			// started as a thread.
			overlay.setVisibility(View.GONE);
		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the progress dialog for every message, the location message 2 included.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			// With the network connected, this shows the server error. Offline there is no break,
			// so control falls into case 1, where the null or empty list shows the list-failure
			// toast.
			case -1: {
				if (MyUtil.netIsConnect(ChoseCityAct.this)) {
					mToast.showToast("连接服务器失败...");
					break;
				}
			}
			case 1:
				if ((areaList == null) || areaList.getCities().size() == 0) {
					mToast.showToast("获取城市列表失败");
				} else {
					updateViews();
				}
				break;
			// Value 2 is MSG_LOCATION, sent by the location callback.
			case 2:
				checkCity();
				break;
			default:
				break;
			}
		}
	};

	private LocationHelper locationHelper;
	private static final int MSG_LOCATION = 2;

	/**
	 * 开始定位
	 */
	private void startLocation() {
		if (locationHelper == null) {
			// 定位
			locationHelper = new LocationHelper(this);
		}
		boolean isStartLocation = locationHelper.startLocation(new LocationHelper.LocationCallback() {
			
			@Override
			public void setLocation(AMapLocation location) {
				// Stops updates after the first fix and hands off to the Handler, so checkCity
				// reads the fix on the main thread.
				locationHelper.cancelLocation();
				handler.sendEmptyMessage(MSG_LOCATION);
			}
		});
		
		// On a failed start the label shows the failure text and the refresh icon keeps spinning.
		if (!isStartLocation) {
			tv_current.setText("定位失败");
		}
	}

	/**
	 * 显示定位到的城市
	 */
	private void checkCity() {
		// Reads the fix back from the helper rather than from the callback argument.
		if (locationHelper != null && locationHelper.getCurrentLocation() != null) {
			String locationInfo = locationHelper.getCurrentLocation().getCity();
			if (locationInfo != null) {
				// Like setCurrentCity, cuts at 市 only when it is present.
				int end = locationInfo.indexOf("市");
				locatCityName = end >= 0 ? locationInfo.substring(0, end) : locationInfo;
				tv_current.setText("" + locatCityName);
				stopAnim();
				tv_current.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopAnim() {
		animation.cancel();
		// Detaching the animation as well as cancelling it, then hiding the icon, keeps it from
		// being redrawn spinning.
		img_refresh.setAnimation(null);
		img_refresh.setVisibility(View.INVISIBLE);
	}

	/**
	 * Linear search returning the first city whose label equals name; for example "Beijing" with
	 * no match gives 0.
	 */
	private long getChooseCityId(String name) {
		long id = 0;
		for (int i = 0; i < areaList.getCities().size(); i++) {
			if (areaList.getCities().get(i).getLabel().equals(name)) {
				id = areaList.getCities().get(i).getId();
				return id;
			}
		}
		return id;
	}

	private String getChooseCityCode(String name) {
		String code = "100000";
		for (int i = 0; i < areaList.getCities().size(); i++) {
			if (areaList.getCities().get(i).getLabel().equals(name)) {
				code = areaList.getCities().get(i).getName();
				return code;
			}
		}
		return code;
	}

	/**
	 * Uses the static fix held by LocationHelper from an earlier lookup; for example "杭州市" becomes
	 * "杭州". It returns whether the label was filled, and initViews hides the label on false.
	 */
	private boolean setCurrentCity() {
		boolean found = false;
		if (LocationHelper.currentLocation != null) {
			String locationInfo = LocationHelper.currentLocation.getCity();
			if (locationInfo != null) {
				// 去掉末尾的“市”，没有时保留原名
				int end = locationInfo.indexOf("市");
				locatCityName = end >= 0 ? locationInfo.substring(0, end) : locationInfo;
				tv_current.setVisibility(View.VISIBLE);
				tv_current.setText("" + locatCityName);
				stopAnim();
				found = true;
			}
		}
		return found;
	}
}
