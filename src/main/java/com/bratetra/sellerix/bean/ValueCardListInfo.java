/*
 * Carries one page of ValueCardItemInfo entries and a next_cursor that is a boolean here, unlike
 * the int cursors in ReviewList and VoucherListInfo. The list starts empty.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ValueCardListInfo extends BaseBean {
	private boolean next_cursor;
	private ArrayList<ValueCardItemInfo> valuecards = new ArrayList<ValueCardItemInfo>();

	public boolean isNext_cursor() {
		return next_cursor;
	}

	public void setNext_cursor(boolean next_cursor) {
		this.next_cursor = next_cursor;
	}

	public ArrayList<ValueCardItemInfo> getValuecards() {
		return valuecards;
	}

	public void setValuecards(ArrayList<ValueCardItemInfo> valuecards) {
		this.valuecards = valuecards;
	}

}
