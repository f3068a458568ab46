/*
 * Response bean for one page of orders. The list starts empty, and next_cursor is the int cursor
 * returned with it.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class OrderList extends BaseBean {
	private ArrayList<Order> orders = new ArrayList<Order>();
	private int next_cursor;

	public ArrayList<Order> getOrders() {
		return orders;
	}

	public int getNext_cursor() {
		return next_cursor;
	}
}
