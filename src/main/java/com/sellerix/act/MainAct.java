/*
 * Hosts a four-tab bottom bar whose tabs swap fragments in one shared container, and offers to
 * switch city when the device's location differs from the saved choice. onCreate first opens an
 * order detail page if launched with push extras, then loads areas, starts location, builds the
 * tabs and hides any fragments already registered under a tab tag. Each tab change goes through
 * showDetails, which shows, reuses or rebuilds the fragment keyed by the tab's label. The flags
 * set in onActivityResult and in the city dialog decide whether a fragment is rebuilt. Location
 * results reach checkCity through the Handler, which runs them on the main thread.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.fragment.Find_Fragment;
import com.bratetra.sellerix.fragment.HomePage_Fragment;
import com.bratetra.sellerix.fragment.Mine_Fragment;
import com.bratetra.sellerix.fragment.Shop_Fragment;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class MainAct extends FragmentActivity {
	/**
	 * Static so other code can reach the tab bar; it is reassigned every time onCreate runs.
	 */
	public static TabHost tabHost;
	/**
	 * tabitemImg and tabitemText are parallel by index: entry i gives a tab's icon and label, and
	 * the label string also serves as the tab tag and the fragment tag.
	 */
	final int[] tabitemImg = { R.drawable.tabitem_sellerix_selector,
			R.drawable.tabitem_search_selector,
			R.drawable.tabitem_find_selector,
			R.drawable.tabitem_mine_selector };
	
	final int[] tabitemText = { R.string.tab_sellerix, R.string.tab_shop,R.string.tab_find, R.string.tab_mine};

	Fragment currentFragment;
	/**
	 * Overridden by the "showIndex" extra and passed to setCurrentTab, so it must stay within
	 * 0..3.
	 */
	int showIndex = 0;//首次加载的fragment
	/**
	 * Set by result code 1 or an accepted city switch; the next showDetails call for the shop tab
	 * then rebuilds Shop_Fragment and clears it.
	 */
	private boolean isCityChange = false;//是否切换城市
	
	/**
	 * When true, the next showDetails call for the home tab rebuilds HomePage_Fragment with the
	 * new locatCityName.
	 */
	private boolean isLocationChange = false;//是否重新加载HomePageFragment
	private boolean isFanChange = false;
	
	/**
	 * The located city with its last character removed; handed to HomePage_Fragment as
	 * "locationCityName".
	 */
	private String locatCityName ="";//定位获取的城市名
	private boolean is_first_open = false;//是否首次开启程序
	/**
	 * Set in onDestroy so that a late location result does not show a dialog on a finished
	 * activity.
	 */
	private boolean isDestory = false;
	
	
	public static final int MSG_LOCATION = 0x02;//定位完成
	protected static final int MSG_SERVICEDATA_OK = 1;

	protected static final int MSG_SERVICEDATA_ERROR = -1;
	/**
	 * Cleared in onDestroy only while it still points at this instance, so a newer MainAct is not
	 * wiped.
	 */
	public static MainAct instance;
	

	private LocationHelper locationHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		//由推送消息打开时，跳转到订单详情
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			// Both push keys must be present; only the order id is forwarded, and MainAct keeps
			// setting itself up beneath the detail page.
			if(bundle.containsKey("Jpush_orderId") && bundle.containsKey("Jpush_mType")) {
				String orderId = bundle.getString("Jpush_orderId");
				Intent mit = new Intent(MainAct.this, Web_CommonAct.class);
				mit.putExtra("order_id", orderId);
				mit.putExtra("title", "订单详情");
				mit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mit);
			}
		}
	
		setContentView(R.layout.main);
		
		Manager.getInstance(getApplicationContext());
	
		// checkCity skips the comparison while AreaHelper.areas is null or empty, so the areas are
		// requested before location starts.
		AreaHelper.getAreas();
		//开始定位
		startLocation();
	    if (bundle != null) {
			if (bundle.containsKey("showIndex")) {
				this.showIndex = bundle.getInt("showIndex");
			}
			if (bundle.containsKey("is_first_open")) {
				this.is_first_open = bundle.getBoolean("is_first_open");
			}
		}
	    
		//首次打开程序，启动程序时请求一次
		if(is_first_open) {
			serviceGetnewUser();
		}
		
		tabHost = (TabHost) this.findViewById(R.id.tabhost);
		tabHost.setup();

		// 动态新建4个Tab栏
		TabHost.TabSpec tSpecHome = null;

		// The loop bound of 4 matches the length of both tab arrays.
		for (int i = 0; i < 4; i++) {
			LinearLayout itemLayout = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.tabitem, null, false);
			TextView tab_tv = (TextView) itemLayout.findViewById(R.id.tabTv);
			ImageView tab_img = (ImageView) itemLayout
					.findViewById(R.id.tabImage);
			tab_tv.setText(getString(tabitemText[i]));
			tab_img.setBackgroundResource(tabitemImg[i]);

			tSpecHome = tabHost.newTabSpec(getString(tabitemText[i]));
			tSpecHome.setIndicator(itemLayout);
			tSpecHome.setContent(new MyTabContent(getBaseContext()));
			tabHost.addTab(tSpecHome);
		}
		
		
		tabHost.setup();
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				showDetails(tabId);
			}
		});
		
		//初始化Fragment
		currentFragment = null;
		// Fragments restored under a tab tag, for example after recreation, are hidden so that
		// only the one showDetails picks is visible; currentFragment is null, so showDetails has
		// nothing stale to hide.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int tagResId : tabitemText) {
			Fragment fragment =  getSupportFragmentManager().findFragmentByTag(getString(tagResId));
			if (fragment != null)
				ft.hide(fragment);
		}
		ft.commit();

		// setCurrentTab does not notify the listener when the index is already current, and tab 0
		// becomes current as soon as the first tab is added, so index 0 needs a direct showDetails
		// call.
		tabHost.setCurrentTab(showIndex);
		if (showIndex == 0) {
			showDetails(getString(tabitemText[showIndex]));
		}

	}
	
	@Override
	protected void onResume() {
		Manager.getInstance(getApplicationContext());
		super.onResume();
	}

	 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	/**
	 * 输入fragment的tag即可显示对应的fragment
	 * 
	 * @param tag
	 */
	public void showDetails(String tag) {
		// Tags are the tab label strings, as set in onCreate and in ft.add below.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);

		// The previous fragment is hidden before any other step, so only one fragment shows in
		// realtabcontent.
		if (currentFragment != null) {
			ft.hide(currentFragment);
		}

		// A new fragment is built when none exists or MyUtil reports the cache cleared; the old
		// one is removed first so the tag is not added twice. Only the home branch resets the
		// cache-clear flag.
		if (fragment == null || MyUtil.isCacheClear()) {
			if (fragment != null) {
				ft.remove(fragment);
			}
			if (tag.equals(getString(R.string.tab_sellerix))) {
				MyUtil.setCacheClear(false);
				Bundle bundle = new Bundle();
				bundle.putString("locationCityName", locatCityName);
				fragment = new HomePage_Fragment();	
				fragment.setArguments(bundle);
			} else if (tag.equals(getString(R.string.tab_shop))) {
				isCityChange = false;
				fragment = new Shop_Fragment();
			} else if (tag.equals(getString(R.string.tab_mine))) {
				fragment = new Mine_Fragment();
			} else if (tag.equals(getString(R.string.tab_find))) {
				fragment = new Find_Fragment();
			} 
			ft.add(R.id.realtabcontent, fragment, tag);
			// commitAllowingStateLoss lets this run from callbacks such as the city dialog even
			// after the state has been saved.
			ft.commitAllowingStateLoss();
		} else {
			if (tag.equals(getString(R.string.tab_mine))) {
				// A login change is consumed here: Mine_Fragment is replaced once and the flag is
				// reset, so later selections just show it.
				if(MyUtil.isLoginStatusChange()){
					ft.remove(fragment);
					fragment = new Mine_Fragment();
					ft.add(R.id.realtabcontent, fragment, tag);
					MyUtil.setLoginStatusChange(false);
				}else{
					ft.show(fragment);
				}
			} else if(tag.equals(getString(R.string.tab_shop))){
				// For example, after the city dialog is accepted, selecting the shop tab finds
				// isCityChange true, swaps in a new Shop_Fragment and resets the flag.
				if(isCityChange) {
					ft.remove(fragment);
					fragment = new Shop_Fragment();
					ft.add(R.id.realtabcontent, fragment, tag);
					isCityChange = false;
				}else {
					ft.show(fragment);
				}
			}else if (tag.equals(getString(R.string.tab_sellerix))) {
				if(isLocationChange){
					ft.remove(fragment);
					fragment = new HomePage_Fragment();
					Bundle bundle = new Bundle();
					bundle.putString("locationCityName", locatCityName);
					fragment.setArguments(bundle);
					ft.add(R.id.realtabcontent, fragment, tag);
					isLocationChange = false;
				}else {
					ft.show(fragment);
				}
			}else {
				ft.show(fragment);
			}

			ft.commitAllowingStateLoss();
		}
		// Remembered so that the next call hides it.
		currentFragment = fragment;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back-key down press is consumed and asks for confirmation; only the OK button shuts
		// down Manager and finishes. Key-up events go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			final MyDialog dialog = new MyDialog(MainAct.this);
			dialog.show();
			dialog.setTitle("确定退出？");
			dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Manager.getInstance(getApplicationContext()).shutDown();
					dialog.cancel();

					MainAct.this.finish();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code returning result 1 marks a city change; Shop_Fragment is rebuilt only
		// the next time showDetails handles the shop tab.
		if(resultCode==1){
			isCityChange = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/***
	 * 得到新用户标识
	 */
	private void serviceGetnewUser() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				ApiService.getInstance().getNewUser();
			}
		});
	}
	
	/***
	 * 开始定位
	 */
	private void startLocation() {
		// The helper is reused across calls; the callback cancels further updates after the first
		// fix and posts MSG_LOCATION so checkCity runs on the Handler's thread.
		if(locationHelper==null) {
			locationHelper = new LocationHelper(this);
		}
		locationHelper.startLocation(new LocationHelper.LocationCallback() {
			
			@Override
			public void setLocation(AMapLocation location) {
				locationHelper.cancelLocation();
				Message msg = new Message();
				msg.what = MSG_LOCATION; 
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Created with no looper argument while the activity is being built, so messages are handled
	 * on the main thread, where dialogs can be shown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MainAct.MSG_LOCATION:
				checkCity();
				break;
			default:

				break;
			}
		};
	};
	
	//检查城市
	private void checkCity() {
		if(locationHelper!=null) {
			if(AreaHelper.areas!=null && AreaHelper.areas.size()>0 && locationHelper.getCurrentLocation()!=null) {
					String locationInfo = locationHelper.getCurrentLocation().getCity();
				    if(locationInfo!=null && locationInfo.length()>0) {
					    // Drops the final character, so "杭州市" becomes "杭州" before the area lookup.
					    locatCityName =  locationInfo.substring(0, locationInfo.length()-1);//去除尾部‘市’
					    final long currentCityId = AreaHelper.getAreaIdByName(locatCityName);//获取当前城市Id
					    long chooseCityId = AreaHelper.getChooseCityId();
					    // Prompts only when the name maps to a positive id that differs from the
					    // saved choice; a match or a non-positive id ends the check silently.
					    if(currentCityId>0 && currentCityId!=chooseCityId){
					    	final MyDialog dialog = new MyDialog(MainAct.this);
							if (!isDestory) {
								dialog.show();
								String strTitle = "检测到您的所在城市为"+locatCityName+",是否切换到该城市?";
								dialog.setTitle(strTitle);
								dialog.setOnBtnOkClickListener("切换", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
										AreaHelper.setChooseCityId(currentCityId);
										AreaHelper.setChoseCityName(locatCityName);
										AreaHelper.setChooseCityCode(AreaHelper.getAreaCodeByName(locatCityName));
										MyUtil.setPushMessages(MainAct.this);
									
										// Both flags are set so that home and shop rebuild; only
										// the currently selected tab is rebuilt now, and the other
										// is rebuilt on its next selection.
										isLocationChange = true;
										isCityChange = true;
										
										// The tab currently selected in the tab bar is
										// redisplayed.
										showDetails(tabHost.getCurrentTabTag());
									}
								});
								dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.cancel();
									}
								});
							}
					    }
				    }
				}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Location updates are cancelled so that no further results reach the Handler after
		// destruction.
		isDestory = true;
		if (locationHelper != null) {
			locationHelper.cancelLocation();
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
