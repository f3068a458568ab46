/*
 * Serializable line detail for an order, held by both Order and OrderBean: an int count and value,
 * and a double gift and price.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class ItemDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private int count;
	private double gift;
	private double price;
	private int value;

	public int getCount() {
		return count;
	}

	public double getGift() {
		return gift;
	}

	public double getPrice() {
		return price;
	}

	public int getValue() {
		return value;
	}
}
