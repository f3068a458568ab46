/*
 * Serializable read-only record of one activity entry: creation and end times as strings, an image
 * and a url, a title and an int postion.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class ActivityDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String create_time;
	private String end_time;
	private String image;
	private int postion;
	private String title;
	private String url;

	public String getCreate_time() {
		return create_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getImage() {
		return image;
	}

	public int getPostion() {
		return postion;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
