/*
 * Response bean for one page of meals. The list starts empty, and next_cursor is the int cursor
 * returned with it.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class MealList extends BaseBean {
	private ArrayList<Meal> mealList = new ArrayList<Meal>();
	private int next_cursor;

	public ArrayList<Meal> getMealList() {
		return mealList;
	}

	public int getNext_cursor() {
		return next_cursor;
	}
}
