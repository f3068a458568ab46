// Stand-in for the AMap location SDK's fix (a device stand-in, see README): an Android Location
// from the host's LocationManager, with the city name taken from a setting.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	private final String city;

	public AMapLocation(Location location, String city) {
		super(location);
		this.city = city;
		// LocationHelper reads the "desc" extra as the address line.
		Bundle extras = new Bundle();
		extras.putString("desc", city);
		setExtras(extras);
	}

	public String getCity() {
		return city;
	}
}
