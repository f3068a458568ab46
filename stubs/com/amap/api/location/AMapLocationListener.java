// Stand-in for the AMap location SDK's listener (a device stand-in, see README).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
