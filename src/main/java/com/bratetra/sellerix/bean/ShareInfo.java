/*
 * Response bean with name, logo and url strings. Unlike most beans here, all three have setters,
 * so it can be filled in code as well as read.
 */
package com.bratetra.sellerix.bean;

public class ShareInfo extends BaseBean {
	private String name;
	private String logo;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
