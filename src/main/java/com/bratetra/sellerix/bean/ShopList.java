/*
 * Response bean for one page of shops. The list starts empty, and next_cursor is the int cursor
 * returned with it.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ShopList extends BaseBean {
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	private int next_cursor;

	public ArrayList<Shop> getShops() {
		return shops;
	}

	public int getNext_cursor() {
		return next_cursor;
	}
}
