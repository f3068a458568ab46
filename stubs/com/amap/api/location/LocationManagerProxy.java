// Stand-in for the AMap location SDK's manager (a device stand-in, see README). It hands on to
// Android's own LocationManager, so a run or a test sets the position there. The city of a fix
// comes from the system property "draratix.city" (default "北京市").
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private final LocationManager manager;
	private final Map<AMapLocationListener, LocationListener> relays = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	/** "lbs" is the SDK's mixed source: network or GPS, whichever the device has on. */
	private static String[] providers(String provider) {
		if ("lbs".equals(provider)) {
			return new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		}
		return new String[] { provider };
	}

	public boolean isProviderEnabled(String provider) {
		for (String p : providers(provider)) {
			if (manager.isProviderEnabled(p)) {
				return true;
			}
		}
		return false;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener relay = relays.get(listener);
		if (relay == null) {
			relay = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(new AMapLocation(location, System.getProperty("draratix.city", "北京市")));
				}

				@Override
				public void onStatusChanged(String p, int status, Bundle extras) {
					listener.onStatusChanged(p, status, extras);
				}

				@Override
				public void onProviderEnabled(String p) {
					listener.onProviderEnabled(p);
				}

				@Override
				public void onProviderDisabled(String p) {
					listener.onProviderDisabled(p);
				}
			};
			relays.put(listener, relay);
		}
		for (String p : providers(provider)) {
			if (manager.isProviderEnabled(p)) {
				try {
					manager.requestLocationUpdates(p, minTime, minDistance, relay, Looper.getMainLooper());
				} catch (SecurityException e) {
					// Location permission not granted: like a device that gives no fix.
				}
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = relays.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}

	public void destory() {
		for (LocationListener relay : relays.values()) {
			manager.removeUpdates(relay);
		}
		relays.clear();
	}
}
