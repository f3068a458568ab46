/*
 * Response bean for one product. It holds an id, count, long price, value and shops, the main
 * MerchentService, lists of services, nested products and reviews, and its ShopDetail.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ProductDetail extends BaseBean {
	private long id;
	private long count;
	/**
	 * The price is in fen, as HotProductAdapter shows: it divides by 100.0, so 1250 displays as
	 * 12.5.
	 */
	private long price;
	private int value;
	private int shops;
	private MerchentService service;
	/**
	 * These lists are not initialised, so each is null until filled; HotProductAdapter.setData
	 * turns a null list into an empty one.
	 */
	private ArrayList<MerchentService> services;
	private ArrayList<ProductDetail> products;
	private ArrayList<Review> reviews;
	private ShopDetail shop;

	public long getId() {
		return id;
	}

	public long getCount() {
		return count;
	}

	public long getPrice() {
		return price;
	}

	public int getValue() {
		return value;
	}

	public int getShops() {
		return shops;
	}

	public MerchentService getService() {
		return service;
	}

	public ArrayList<MerchentService> getServices() {
		return services;
	}

	public ArrayList<ProductDetail> getProducts() {
		return products;
	}

	public ArrayList<Review> getReviews() {
		return reviews;
	}

	public ShopDetail getShop() {
		return shop;
	}
}
