/*
 * Shows the water station web page with its own layout.
 */
package com.sellerix.act;

import com.draratix.R;

/**
 * 送水站网页（首页送水入口，extra "url"）
 */
public class WaterStationWebAct extends ActivityDetailAct {

	@Override
	protected int getLayoutId() {
		return R.layout.act_water_web;
	}
}
