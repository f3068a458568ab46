// Stand-in for the AMap sample utility (a renderer stand-in, see README).
package com.amapv2.cn.apis.util;

import android.content.Context;

import com.amap.api.maps2d.AMap;

public class AMapUtil {

	/** The map can be used once the fragment has handed one out. */
	public static boolean checkReady(Context context, AMap aMap) {
		return aMap != null;
	}
}
