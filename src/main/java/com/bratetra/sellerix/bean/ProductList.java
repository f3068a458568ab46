/*
 * Response bean for one page of products. The list starts empty, and next_cursor is the int cursor
 * returned with it.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ProductList extends BaseBean {
	private ArrayList<Product> products = new ArrayList<Product>();
	private int next_cursor;

	public ArrayList<Product> getProducts() {
		return products;
	}

	public int getNext_cursor() {
		return next_cursor;
	}
}
