/*
 * Serializable list entry for one order, as held by OrderList. It has a string id, an int type and
 * channel, order and delivery states, and the shop both as shop_id and as a nested Shop. It also
 * has its Segment, a description, a creation time and a finished flag.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private int type;
	private int channel;
	private long shop_id;
	private Shop shop;
	private Segment segment;
	private String description;
	private String create_time;
	private int order_state;
	private int delivery_state;
	private boolean finished;
	/**
	 * Fees are doubles, while Product and ProductDetail keep prices as longs, so moving values
	 * between them needs a type conversion.
	 */
	private double total_fee;
	private double final_fee;
	private double voucher_fee;
	private ItemDetail item_detail;

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getChannel() {
		return channel;
	}

	public long getShop_id() {
		return shop_id;
	}

	public Shop getShop() {
		return shop;
	}

	public Segment getSegment() {
		return segment;
	}

	public String getDescription() {
		return description;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getOrder_state() {
		return order_state;
	}

	public int getDelivery_state() {
		return delivery_state;
	}

	public boolean isFinished() {
		return finished;
	}

	public double getTotal_fee() {
		return total_fee;
	}

	public double getFinal_fee() {
		return final_fee;
	}

	public double getVoucher_fee() {
		return voucher_fee;
	}

	public ItemDetail getItem_detail() {
		return item_detail;
	}
}
