/*
 * Shows shops near the user's location as markers on an AMap map, filtered by a two-level category
 * picker. onCreate reads the service type from the intent and the coordinates from LocationHelper,
 * then starts background fetches of the category list and the shop list on Manager.singleThread.
 * Results return to the UI thread through handler: the category fetch posts a runnable that
 * refills categories in place, and the shop fetch sends a message whose success branch replaces
 * merchents and calls init, which redraws every marker. Marker titles are shop names, and the info
 * window and its click both find the shop again by matching that title against merchents.
 * chooseCategoryId and serviceType decide which endpoint and filter the next shop fetch uses.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amapv2.cn.apis.util.AMapUtil;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.PopupWindowListAdapter;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.common.LocationHelper;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

public class NearbyMapAct extends FragmentActivity implements AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener{
	private AMap aMap;
	/**
	 * Stays 0.0, as does current_lat, when LocationHelper has no location, so the camera and
	 * own-location marker then sit at (0, 0).
	 */
	private double current_lon;
	private double current_lat;
	private ShopList listInfo;
	private ArrayList<Shop> merchents;//商家列表
	private TextView tv_category;//分类显示
	private ListView lv_category;//一级分类列表
	private GridView gv_category_child;//二级分类列表
	private CategoryList   categoryList;
	/**
	 * The category adapter wraps this same list object, so it must be refilled in place, never
	 * reassigned, for notifyDataSetChanged to show new data.
	 */
	private ArrayList<Category>  categories = new ArrayList<Category>();
	private PopupWindowListAdapter   adapter_category;  
	private PopupWindowListAdapter   adapter_category_child;  
	/**
	 * Starts at 0; a tap on a category sets it, and the title tap handler reads a nonzero value as
	 * meaning a category was already picked.
	 */
	private long chooseCategoryId;
	/**
	 * Zero selects getShopList in getServiceData; any other value selects getShopCardList and is
	 * forwarded to the shop detail screen.
	 */
	private int serviceType;
	private MyToast   mToast;
	private static final int MSG_SERVICEDATA_OK = 1;
	private static final int MSG_SERVICEDATA_ERROR = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_nearby_map);
		Manager.getInstance(this);
		mToast = new MyToast(this);
		Bundle bundle=getIntent().getExtras();
		// The extra is optional; without it serviceType stays 0 and the plain shop list is
		// requested.
		if (bundle!=null&&bundle.containsKey("chooseServiceType")) {
			serviceType = bundle.getInt("chooseServiceType");
		}

		if(LocationHelper.currentLocation != null){
			current_lat = LocationHelper.currentLocation.getLatitude();
			current_lon = LocationHelper.currentLocation.getLongitude();
		}
		tv_category = (TextView) findViewById(R.id.map_category);
		lv_category = (ListView) findViewById(R.id.map_popup_lv);
		gv_category_child = (GridView) findViewById(R.id.map_popup_gv);
		gv_category_child.setVisibility(View.INVISIBLE);
		// The fetch result is posted to the main looper, so it runs only after onCreate returns,
		// by which time adapter_category below exists.
		serviceGetCategoryList();
		tv_category.setVisibility(View.VISIBLE);
		lv_category.setVisibility(View.GONE);
		adapter_category = new PopupWindowListAdapter(NearbyMapAct.this, categories, 5);
		lv_category.setAdapter(adapter_category);	
		lv_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				adapter_category.setCurrentSelect(position);
				adapter_category.notifyDataSetChanged();
				// A parent without children is picked directly: it sets the filter, refetches
				// shops and closes the picker; a category id of 0 or less shows the fixed
				// catch-all label instead of its own label.
				if (categories.get(position).getChild_categories() == null) {
					chooseCategoryId = categories.get(position).getId();
					tv_category.setText(chooseCategoryId>0 ? categories.get(position).getLabel():"全部");
					gv_category_child.setVisibility(View.INVISIBLE);
					getServiceData();
					lv_category.setVisibility(View.GONE);
				}
				else {
					// A parent with children gets a new grid adapter on every tap, and the child
					// listener captures this position to look the parent up again.
					gv_category_child.setVisibility(View.VISIBLE);
					adapter_category_child = new PopupWindowListAdapter(
							NearbyMapAct.this, categories
							.get(position)
							.getChild_categories(),6);
					gv_category_child.setAdapter(adapter_category_child);
					adapter_category_child.notifyDataSetChanged();
					gv_category_child
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							adapter_category_child
							.setCurrentSelect(arg2);
							adapter_category_child
							.notifyDataSetChanged();
							chooseCategoryId = categories.get(position).getChild_categories().get(arg2).getId();
							tv_category.setText(categories.get(position).getChild_categories().get(arg2).getLabel());
							// A child with id 0 falls back to its parent, e.g. parent id 7 with
							// child id 0 gives chooseCategoryId 7 and the parent's label.
							if (chooseCategoryId == 0) {
								chooseCategoryId = categories.get(position).getId();
								tv_category.setText(categories.get(position).getLabel());
							}
							getServiceData();
							lv_category.setVisibility(View.GONE);
							gv_category_child.setVisibility(View.INVISIBLE);
						}
					});
				}
			}
		});
		tv_category.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The title works as a toggle: a visible list is closed along with the grid, a
				// hidden one is opened.
				if(lv_category.getVisibility() == View.VISIBLE){
					gv_category_child.setVisibility(View.INVISIBLE);
					lv_category.setVisibility(View.GONE);
				}
				else{
					// With no categories loaded yet, the picker stays closed and the category
					// fetch is retried.
					if (categories.size()!=0) {
						lv_category.setVisibility(View.VISIBLE);
						if (chooseCategoryId!=0) {
							gv_category_child.setVisibility(View.VISIBLE);
						}
					}else {
						mToast.showToast("未获取到分类列表");
						serviceGetCategoryList();
					}
				}
			}
		});
		// First shop fetch runs with chooseCategoryId 0, before any category is chosen.
		getServiceData();

		findViewById(R.id.map_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isFinish makes handler ignore a shop result that arrives after the screen is
				// closed.
				clearMap();
				finish();
				isFinish = true;
			}
		});

		findViewById(R.id.map_mylocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(aMap != null){
					//我的位置
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(current_lat, current_lon), 12));
				}
			}
		});
		// Runs before the shop fetch returns, so at first merchents is null and only the
		// own-location marker is drawn.
		init();
	}


	@Override
	public boolean onMarkerClick(Marker arg0) {
		// Returning false leaves the click unconsumed, so the map's default marker handling still
		// runs.
		return false;
	}
	
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The first call pulls the map from the layout fragment and only draws once
		// AMapUtil.checkReady accepts it; later calls from handler reuse the map and redraw.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				setUpMap();
			}
		} else {
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {

		addMarkersToMap();// 往地图上添加marker
        aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
	}

	/**
	 * 往地图上添加marker
	 */
	private void addMarkersToMap() {		
		// Each redraw re-centres the camera on the user's position at zoom 12 before markers are
		// added.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(current_lat, current_lon), 12));

		drawMyMarkers();
	}

	/**
	 * Builds each marker's popup from the shop matching the marker title: badge image, title and
	 * snippet.
	 */
	class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter{
		@Override
		public View getInfoWindow(Marker marker) {
		// Returning null here makes the map keep its own window frame and ask getInfoContents for
		// the inner view.
		return null;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			View mContents = null;
			// Before any shops have loaded this returns null.
			if(merchents != null){
			mContents = getLayoutInflater().inflate( R.layout.custom_info_contents,null);
				String str_name = marker.getTitle();
				String smallImg = "";
				// No break, so with duplicate names the last matching shop's image wins; no match
				// leaves the URL empty.
				for(int i=0;i<merchents.size();i++){
					if(merchents.get(i).getName().equals(str_name)){
						smallImg = merchents.get(i).getSmall_image();
					}
				}
				
				// The default picture is only used for its size: the loaded image is scaled to its
				// width and height.
				final Bitmap defualtBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_map_picture);
				final View view = mContents;

				// The callback writes into the captured view, so the image can appear after this
				// method has already returned it.
				ImageHelper.loadBitmap(smallImg, new ImageHelper.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						((ImageView) view.findViewById(R.id.badge)).setImageBitmap
								(ImageHelper.getMyWidthBitmap(bitmap, defualtBitmap.getWidth(), defualtBitmap.getHeight()));
					}
				});	

				String title = marker.getTitle();
				TextView titleUi = ((TextView) mContents.findViewById(R.id.title));
				// A null title or snippet shows as empty text.
				if (title != null) {
					SpannableString titleText = new SpannableString(title);
					titleUi.setText(titleText);
				} else {
					titleUi.setText("");
				}
				String snippet = marker.getSnippet();
				TextView snippetUi = ((TextView) mContents.findViewById(R.id.snippet));
				if (snippet != null) {
					SpannableString snippetText = new SpannableString(snippet);
					snippetUi.setText(snippetText);
				} else {
					snippetUi.setText("");
				}
			}
			return mContents;
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// No break: each shop whose name equals the marker title starts a detail screen with its
		// id and the current serviceType.
		if(merchents != null){
			String str_name = marker.getTitle();
			for(int i=0;i<merchents.size();i++){
				if(merchents.get(i).getName().equals(str_name)){
					Intent it = new Intent(NearbyMapAct.this, ShopDetailAct2.class);
					it.putExtra("shop_id", merchents.get(i).getId());
					it.putExtra("serviceType", serviceType);
					startActivity(it);
				}
			}
		}
	}



	/**
	 * 绘制商家及当前位置的marker
	 */
	public void drawMyMarkers() {
		// Clears every overlay first, so repeated calls replace the markers rather than adding to
		// them.
		clearMap();
		if(merchents != null){
			
			LatLng marker;
			MarkerOptions markerOption;
			
			int len = merchents.size();
			for(int i=0;i< len;i++){
				
				//按照商家的XY轴经纬度加载maker
				marker = new LatLng(merchents.get(i).getY_axis(), merchents.get(i).getX_axis());	
				markerOption = new MarkerOptions();
				markerOption.title(merchents.get(i).getName());
				MerchentService validService=merchents.get(i).getService();
				// Fallback snippet text, replaced by the service title when that is non-null and
				// non-empty.
				String strSnippet="暂无特权";
				if (validService.getTitle()!=null && !validService.getTitle().equals("")) {
					strSnippet = validService.getTitle();
				}

				Log.e("zzy", "Y_axis     "+merchents.get(i).getY_axis()+"X_axis   "+merchents.get(i).getX_axis());
				markerOption.snippet(strSnippet);
				markerOption.position(marker);			
				aMap.addMarker(markerOption);				
			}
			
			//加载自己当前位置的maker
			marker = new LatLng(current_lat, current_lon);
			MarkerOptions  current_options = new MarkerOptions();
			current_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_mylocation));
			current_options.position(marker);
			aMap.addMarker(current_options);
		}
		else{	
			// No shop list yet: only the own-location marker is drawn; the default icon set first
			// is replaced by the resource icon on the next call.
			MarkerOptions  current_options = new MarkerOptions();
			LatLng marker = new LatLng(current_lat, current_lon);
			current_options.icon(BitmapDescriptorFactory.defaultMarker
					(240.0F));
			current_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_mylocation));
			current_options.position(marker);
			aMap.addMarker(current_options);
			aMap.setOnMarkerClickListener(null);
		}
	}
	
	/**
	 * Set when the screen is left via back, checked by handler before applying shop results.
	 */
	boolean isFinish = false;
	/* 按键Back处理 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key-down is consumed here: it closes an open picker, or else clears the map and
		// finishes; every other event, back key-up included, goes to super.
		boolean result = true; 
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()  == KeyEvent.ACTION_DOWN){

			if(lv_category.getVisibility() == View.VISIBLE){
				lv_category.setVisibility(View.GONE);
				gv_category_child.setVisibility(View.INVISIBLE);
			}
			else{
				clearMap();
				finish();
				isFinish = true;
			}
			
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 清理地图上所有覆盖物
	 */
	private void clearMap() {
		// Only clears when AMapUtil.checkReady accepts aMap.
		if (AMapUtil.checkReady(this, aMap)) {
			aMap.clear();
		}
	}

	/**
	 * 在后台线程获取服务器已激活特权卡列表数据(商家列表)
	 */
	private void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread; with serviceType 0 the shop list request also passes
				// the screen width, otherwise the card list is requested for that type.
				if (serviceType==0) {
					WindowManager wm = getWindowManager();
					int width = wm.getDefaultDisplay().getWidth();
					listInfo = ShopApiService.getInstance().getShopList(
							"", false, false, false, 2, 0, chooseCategoryId, AreaHelper.getChooseCityId(), 0,
							0, 1, true, 50, width);
				}else {
					listInfo=ShopApiService.getInstance().getShopCardList("", serviceType, chooseCategoryId, AreaHelper.getChooseCityId(), 0, 1, true, 50);
				}
				Message msg = new Message();
				// Starts as an error and becomes OK only for a non-null result whose error_code is
				// "0", which then travels in msg.obj.
				msg.what = MSG_SERVICEDATA_ERROR;
				if (listInfo != null
						&& listInfo.getError_code().equals("0")) {
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = listInfo;
				}
				handler.sendMessage(msg);
			}
		});
	}
	/**
	 * 获取分类列表
	 */
	private void serviceGetCategoryList() {
		Manager.singleThread.execute(new Runnable() {			
			@Override
			public void run() {
				final CategoryList result = ApiService.getInstance().getCategoryList();
				// The popup's list changes on the UI thread, with its adapter told, and a retry
				// replaces it rather than adding to it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null result is stored too, but categories keep their old contents
						// unless a non-null category list arrives.
						categoryList = result;
						if (categoryList!=null&&categoryList.getCategories()!=null) {
							categories.clear();
							categories.addAll(categoryList.getCategories());
							adapter_category.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	/**
	 * 线程消息处理
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SERVICEDATA_OK:// 获取服务器数据成功
					// Results that arrive after finishing are dropped.
					if(isFinish){
						break;
					}
					// This request's own list: the field may already hold a later request's result.
					ShopList listInfo = (ShopList) msg.obj;
					if (listInfo.getError_code().equals("0")) {
						// An empty result only shows a toast, leaving the previous shops and
						// markers in place.
						if (listInfo.getShops()==null||listInfo.getShops().size()==0) {
							mToast.showToast("暂无信息");
						} else {
							// A fresh list replaces the old one so the info-window lookups see
							// only this result before init redraws.
							merchents = new ArrayList<Shop>();
							merchents.addAll(listInfo.getShops());
							init();
						}
					} else {
						mToast.showToast(listInfo.getError_description());
					}
					break;
				case MSG_SERVICEDATA_ERROR:// 网络请求失败
					// Failures are only reported while MyUtil.netIsConnect says a network is up.
					if (MyUtil.netIsConnect(NearbyMapAct.this)) {
						mToast.showToast("请求服务器失败...");
					}
					break;
			}
		}
	};	
	

}
