/*
 * Response bean for one cash coupon. It carries BaseBean's result fields plus an id, a count, an
 * end time, a long price, an int value and nested Segment and MerchentService objects.
 */
package com.bratetra.sellerix.bean;

public class CashcouponsItemInfo extends BaseBean {
	private long id;
	private int count;
	private String end_time;
	private long price;
	private int value;
	private Segment segment;
	private MerchentService service;

	public long getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public String getEnd_time() {
		return end_time;
	}

	public long getPrice() {
		return price;
	}

	public int getValue() {
		return value;
	}

	public Segment getSegment() {
		return segment;
	}

	public MerchentService getService() {
		return service;
	}
}
