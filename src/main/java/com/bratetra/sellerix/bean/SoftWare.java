/*
 * Plain record of one software entry: a label, a summary, a logo, and two separate link strings,
 * url and client_url.
 */
package com.bratetra.sellerix.bean;

public class SoftWare {
	private String label;
	private String summary;
	private String logo;
	private String url;
	private String client_url;

	public String getLabel() {
		return label;
	}

	public String getSummary() {
		return summary;
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}

	public String getClient_url() {
		return client_url;
	}
}
