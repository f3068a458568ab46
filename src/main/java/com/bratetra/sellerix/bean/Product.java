/*
 * Plain product summary: id, title, logo, a long price and market price, a double distance and the
 * SellerixMerchant that offers it. HuiShopProducts extends it with a validity flag.
 */
package com.bratetra.sellerix.bean;

public class Product {
	private long id;
	private String title;
	private String logo;
	private long price;
	private long market_price;
	private double distance;
	private SellerixMerchant merchant;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLogo() {
		return logo;
	}

	public long getPrice() {
		return price;
	}

	public long getMarket_price() {
		return market_price;
	}

	public double getDistance() {
		return distance;
	}

	public SellerixMerchant getMerchant() {
		return merchant;
	}
}
