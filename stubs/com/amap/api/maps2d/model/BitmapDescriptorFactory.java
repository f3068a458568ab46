// Stand-in for the AMap 2D map's icon factory (a renderer stand-in, see README).
package com.amap.api.maps2d.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}

	/** The hue colours nothing in the stand-in's list: the default marker has no icon. */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(0);
	}
}
