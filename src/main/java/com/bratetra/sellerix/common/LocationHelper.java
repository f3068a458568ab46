/*
 * Wraps the AMap location manager so that callers can start and stop location updates and read the
 * most recent fix. startLocation registers this object for "lbs" updates and stores the caller's
 * callback. Each AMapLocation update is passed to that callback, logged, and saved in the static
 * currentLocation, which getCurrentLocation and getLocationInfo read. cancelLocation stops
 * updates, while destory also releases the manager.
 */
package com.bratetra.sellerix.common;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.bratetra.sellerix.util.MLog;

/**
 * 获取当前地址信息
 * 
 */
public class LocationHelper implements AMapLocationListener {

	private LocationManagerProxy mAMapLocManager = null;
	/**
	 * Static, so every instance shares one last fix, and destory leaves it in place.
	 */
	public static AMapLocation currentLocation = null;

	private static final String TAG = "LocationHelper";

	LocationCallback locationCallback;

	/**
	 * 位置监听回调接口
	 * 
	 */
	public interface LocationCallback {
		public void setLocation(AMapLocation location);
	}

	public LocationHelper(Context mContext) {
		mAMapLocManager = LocationManagerProxy.getInstance(mContext);
	}

	public AMapLocation getCurrentLocation() {
		return currentLocation;
	}

	public void cancelLocation() {
		if (null != mAMapLocManager) {
			mAMapLocManager.removeUpdates(this);
		}
	}

	public String getLocationInfo() {
		String info = "";
		if (currentLocation != null) {
			Bundle bundle = currentLocation.getExtras();
			// Before the first fix this returns the empty string; after that it returns the "desc"
			// extra of the last fix.
			info = bundle.getString("desc");
		}
		return info;
	}


	public void destory() {
		if (mAMapLocManager != null) {
			mAMapLocManager.removeUpdates(this);
			mAMapLocManager.destory();
		}
		// Once this is null, startLocation returns false and cancelLocation does nothing.
		mAMapLocManager = null;
	}


	public boolean startLocation(LocationCallback cc) {
		if (mAMapLocManager != null && mAMapLocManager.isProviderEnabled("lbs")) {
			// Requests updates at most every 5 * 1000 = 5000 ms and after 10 metres of movement,
			// with this object as the listener.
			mAMapLocManager.requestLocationUpdates("lbs", 5 * 1000, 10, this);
			// The callback is replaced only when registration succeeds, so a failed start keeps
			// the previous callback.
			this.locationCallback = cc;
			return true;
		} else {
			MLog.e("startLocation", "error");
			return false;
		}
	}

	/**
	 * The plain Android Location callbacks are empty, because updates are handled by the
	 * AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (locationCallback != null) {
			// The callback runs before currentLocation is updated, so calling getCurrentLocation
			// inside setLocation still returns the previous fix.
			locationCallback.setLocation(aMapLocation);
		}
		MLog.e(TAG, "位置：" + aMapLocation.getExtras().getString("desc"));
		currentLocation = aMapLocation;
	}

}
