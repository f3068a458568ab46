// Stand-in for the AMap 2D map's marker icon (a renderer stand-in, see README): a drawable
// resource id, 0 for the default marker.
package com.amap.api.maps2d.model;

public class BitmapDescriptor {

	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
