/*
 * Serializable voucher terms held by Shop: send_consume, send_count and value ints, whereas
 * MerchentService keeps send_count as a long.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class ServiceVoucherBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int send_consume;
	private int send_count;
	private int value;

	public int getSend_consume() {
		return send_consume;
	}

	public int getSend_count() {
		return send_count;
	}

	public int getValue() {
		return value;
	}
}
