/*
 * Shows one shop on a 2D map, with position, name, service text and image URL taken from the
 * intent extras. init gets the map from the fragment, and setUpMap then centres it at zoom 13,
 * places the shop marker and installs the custom info window adapter. The my-location button
 * recentres on the device position captured in onCreate and replaces the shop marker with a
 * location icon; each draw clears the map first. The back button and the back key both clear the
 * map and finish.
 */
package com.sellerix.act;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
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
import com.bratetra.sellerix.common.LocationHelper;

public class MapLocationAct extends FragmentActivity implements AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener{
	private AMap aMap;
	/**
	 * x is used as longitude and y as latitude, since every LatLng here is built as (y, x).
	 */
	private double x;
	private double y;
	/**
	 * Copied once in onCreate from LocationHelper.currentLocation; if no fix exists yet, both stay
	 * 0 and the my-location button centres on (0, 0).
	 */
	private double current_lat;
	private double current_lon;
	private String name,service;
	private String smallImg;//商家小图标
	
	boolean isFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_map);
		Manager.getInstance(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle !=null){
			x= bundle.getDouble("x");
			y= bundle.getDouble("y");
			name = bundle.getString("name");
			service = bundle.getString("service");
			smallImg = bundle.getString("img");
		}

		if(LocationHelper.currentLocation!=null) {
			current_lat =LocationHelper.currentLocation.getLatitude();
			current_lon =LocationHelper.currentLocation.getLongitude();
		}
		findViewById(R.id.map_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearMap();
				finish();
				isFinish = true;
			}
		});
		findViewById(R.id.map_mylocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(aMap!=null){
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(current_lat, current_lon), 13));
					drawaCurrentmarkers();
				}
			}
		});
		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// On first use the map is taken from the R.id.map fragment, and markers are set up only if
		// AMapUtil.checkReady accepts it; otherwise the map stays empty.
		if (aMap == null) {
			aMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (AMapUtil.checkReady(this, aMap)) {
				setUpMap();
			}
		}else{
			setUpMap();
		}
	}

	private void setUpMap() {
		addMarkersToMap();// 往地图上添加marker
		aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		// 监听点击marker事件回调
		aMap.setOnMarkerClickListener(this);
		// 监听点击infowindow窗口事件回调
		aMap.setOnInfoWindowClickListener(this);
	}
	/**
	 * 往地图上添加marker
	 */
	private void addMarkersToMap() {
		// The camera moves before the marker is drawn, both at (y, x), with zoom 13 matching the
		// my-location button.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(y, x), 13));
		drawMyMarkers(y, x);
	}
	
	/**
	 * Clears the shop marker and draws only the device position with the map_mylocation icon,
	 * without a title or snippet.
	 */
	public void drawaCurrentmarkers(){
		clearMap();
		LatLng marker = new LatLng(current_lat, current_lon);
		MarkerOptions current_options = new MarkerOptions();
		current_options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_mylocation));
		current_options.position(marker);
		aMap.addMarker(current_options);
	}
	
	/**
	 * The parameters shadow the fields of the same name; callers pass latitude first.
	 */
	public void drawMyMarkers(double y,double x) {
		clearMap();
		LatLng marker = new LatLng(y,x);
		MarkerOptions options=new MarkerOptions();
		options.title(name);
		options.snippet(service);
		options.position(marker);
		aMap.addMarker(options);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			clearMap();
			finish();
			isFinish = true;
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	/**
	 * Clears the map only when AMapUtil.checkReady accepts aMap, so calls made before the map is
	 * ready do nothing.
	 */
	private void clearMap() {
		if (AMapUtil.checkReady(this, aMap)) {
			aMap.clear();
		}
	}
	
	/**
	 * 对marker标注点点击响应事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the default click handling to the SDK.
		return false;
	}
	/**
	 * 监听点击infowindow窗口事件回调
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Tapping the info window just closes it.
		marker.hideInfoWindow();
	}
	/**
	 * 自定义infowindow窗口的内容
	 */
	
	class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter {
		// 个性化Marker的InfoWindow 视图
		// 如果这个方法返回null，SDK就会应用默认的样式
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
		// 这个方法只有在getInfoWindow(marker)返回null
		// 时才会被调用，定制InfoWindow的窗口内容
		@Override
		public View getInfoContents(Marker marker) {
			//实际的View将作为InfoWindow的内容。
			final View mContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
			
			 // The default bitmap is used only for its size: the shop image loads asynchronously
			 // and is scaled to those dimensions before it is set into the badge view.
			 final Bitmap defualtBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.default_shop_list);
			 ImageHelper.loadBitmap(smallImg,new ImageHelper.ImageCallback() {
				     
					   @Override
					   public void imageLoaded(Bitmap bitmap, String imageUrl) {
					    ImageView imageViewByTag = (ImageView) mContents.findViewById(R.id.badge);
					    imageViewByTag.setImageBitmap(
					    		ImageHelper.getMyWidthBitmap(bitmap, defualtBitmap.getWidth(), defualtBitmap.getHeight()));
					   
					   }
					  });
			
			String title = marker.getTitle();
			TextView titleUi = ((TextView) mContents.findViewById(R.id.title));
			// Each call inflates a fresh view; a null title or snippet is shown as empty text.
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
			return mContents;
		}
	}
}
