/*
 * Carries one page of CashcouponsItemInfo entries plus two paging values, previous_course as an
 * int and next_course as a boolean. The list starts empty, not null.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class CashcouponslistInfo extends BaseBean {
	private ArrayList<CashcouponsItemInfo> cashcoupons = new ArrayList<CashcouponsItemInfo>();
	private int previous_course;
	private boolean next_course;

	public ArrayList<CashcouponsItemInfo> getCashcoupons() {
		return cashcoupons;
	}

	public void setCashcoupons(ArrayList<CashcouponsItemInfo> cashcoupons) {
		this.cashcoupons = cashcoupons;
	}

	/**
	 * This boolean getter uses the get prefix rather than is, and JavaBeans introspection accepts
	 * either for a boolean property.
	 */
	public boolean getNext_course() {
		return next_course;
	}

	public void setNext_course(boolean next_course) {
		this.next_course = next_course;
	}

	public int getPrevious_course() {
		return previous_course;
	}

	public void setPrevious_course(int previous_course) {
		this.previous_course = previous_course;
	}

}
