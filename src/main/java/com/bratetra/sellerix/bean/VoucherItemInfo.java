/*
 * Describes one voucher: id, count, value, end_time as text, an expiry flag, and linked Segment,
 * Category and MerchentService objects. It is Serializable with a fixed serialVersionUID, and
 * serialization succeeds only if those linked types are serializable too.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class VoucherItemInfo extends BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private int count;
	private int value;
	private String end_time;
	private boolean is_expired;
	private Segment segment;
	private Category category;
	private MerchentService service;

	public long getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public int getValue() {
		return value;
	}

	public String getEnd_time() {
		return end_time;
	}

	public boolean isIs_expired() {
		return is_expired;
	}

	public Segment getSegment() {
		return segment;
	}

	public Category getCategory() {
		return category;
	}

	public MerchentService getService() {
		return service;
	}
}
