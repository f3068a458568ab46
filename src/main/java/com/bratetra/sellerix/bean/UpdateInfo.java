/*
 * Describes an update check result: update_type, one of the UPDATE_ constants, plus a package url,
 * info text, a version, an activate int and a separate url field. The accessors for the first
 * three use other names: needUpdate maps to update_type, packageUrl to update_url and info to
 * update_info.
 */
package com.bratetra.sellerix.bean;

public class UpdateInfo {
	public static final int UPDATE_NONE=0;
	public static final int UPDATE_PACKAGE=1;
	public static final int UPDATE_DATA=2;

	/**
	 * Starts at UPDATE_NONE; update_url starts null, while the info and version strings start
	 * non-null.
	 */
	private int update_type=UPDATE_NONE;
	private String update_url=null;
	private String update_info="";
	private String update_version = "";
	private int activate=0;
	private String url;
	
	public int getNeedUpdate() {
		return update_type;
	}

	public void setNeedUpdate(int needUpdate) {
		this.update_type = needUpdate;
	}

	public String getPackageUrl() {
		return update_url;
	}

	public void setPackageUrl(String packageUrl) {
		this.update_url = packageUrl;
	}

	public String getInfo() {
		return update_info;
	}

	public void setInfo(String info) {
		this.update_info = info;
	}

	public int getActivate() {
		return activate;
	}

	public String getUpdate_version() {
		return update_version;
	}

	public void setUpdate_version(String update_version) {
		this.update_version = update_version;
	}

	public void setActivate(int activate) {
		this.activate = activate;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
