/*
 * Carries a url string and an int shopCount on top of BaseBean; shopCount reads 0 until set.
 */
package com.bratetra.sellerix.bean;

public class WaterStationCountBean extends BaseBean{
	private String url;
	private int shopCount;
	

	public int getShopCount() {
		return shopCount;
	}

	public void setShopCount(int shopCount) {
		this.shopCount = shopCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
