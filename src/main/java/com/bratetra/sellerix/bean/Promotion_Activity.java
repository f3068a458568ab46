/*
 * Single promotion attached to a ShopDetail: an int id, a title and an int value.
 */
package com.bratetra.sellerix.bean;

public class Promotion_Activity {
	private int id;
	private String title;
	private int value;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getValue() {
		return value;
	}
}
