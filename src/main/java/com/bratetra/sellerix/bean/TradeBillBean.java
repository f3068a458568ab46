/*
 * Holds one trade bill record: id, label, servie_type, shop name, description, a double count and
 * the creation time as text. It has getters only, so values are set directly on the fields.
 */
package com.bratetra.sellerix.bean;

public class TradeBillBean {
	private long id;
	private int label;
	private int servie_type;
	private String shop_name;
	private String description;
	private double count;
	private String create_time;

	public long getId() {
		return id;
	}

	public int getLabel() {
		return label;
	}

	public int getServie_type() {
		return servie_type;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getDescription() {
		return description;
	}

	public double getCount() {
		return count;
	}

	public String getCreate_time() {
		return create_time;
	}
}
