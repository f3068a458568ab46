/*
 * Response bean wrapping a list of categories; the list starts empty rather than null.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class CategoryList extends BaseBean {
	private ArrayList<Category> categories = new ArrayList<Category>();

	public ArrayList<Category> getCategories() {
		return categories;
	}
}
