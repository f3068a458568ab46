/*
 * Adds a single read-only url string to whatever BaseBean carries.
 */
package com.bratetra.sellerix.bean;

public class Version extends BaseBean {
	private String url;

	public String getUrl() {
		return url;
	}
}
