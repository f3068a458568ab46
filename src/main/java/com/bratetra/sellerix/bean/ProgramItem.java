/*
 * One labelled group with an id, a label, an int count and its Product list. The list is not
 * initialised, so it is null until filled.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ProgramItem {
	private long id;
	private String label;
	private int count;
	private ArrayList<Product> products;

	public long getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getCount() {
		return count;
	}

	public ArrayList<Product> getProducts() {
		return products;
	}
}
