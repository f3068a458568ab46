/*
 * Serializable discount terms held by Shop: an int discount and the is_all flag, the same pair
 * that MerchentService carries.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class ServiceDiscountBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int discount;
	private boolean is_all;

	public int getDiscount() {
		return discount;
	}

	public boolean isIs_all() {
		return is_all;
	}
}
