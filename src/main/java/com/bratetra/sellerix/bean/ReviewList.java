/*
 * Carries one page of Review entries with next_cursor, previus_cursor and total_number as ints.
 * The list starts empty, and each int reads 0 until set.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ReviewList extends BaseBean {
	private ArrayList<Review> reviews = new ArrayList<Review>();
	private int next_cursor;
	private int previus_cursor;
	private int total_number;

	public ArrayList<Review> getReviews() {
		return reviews;
	}

	public void setReviews(ArrayList<Review> reviews) {
		this.reviews = reviews;
	}

	public int getNext_cursor() {
		return next_cursor;
	}

	public void setNext_cursor(int next_cursor) {
		this.next_cursor = next_cursor;
	}

	/**
	 * The accessor names repeat the field spelling previus_cursor exactly.
	 */
	public int getPrevius_cursor() {
		return previus_cursor;
	}

	public void setPrevius_cursor(int previus_cursor) {
		this.previus_cursor = previus_cursor;
	}

	public int getTotal_number() {
		return total_number;
	}

	public void setTotal_number(int total_number) {
		this.total_number = total_number;
	}

}
