/*
 * Response bean for one shop's full detail, which repeats many of Shop's basic fields. Besides
 * identity, contact and location values, it carries text sections, a float score, counters and
 * flags. It also holds lists of services, reviews, products and supported cards, a
 * Promotion_Activity and a Program in sellerix_shop. None of the lists is initialised, so each is
 * null until filled.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ShopDetail extends BaseBean {
	private long id;
	/**
	 * Two identifiers: id is a long and sellerix_id a String, and nothing here derives one from
	 * the other.
	 */
	private String sellerix_id;
	private long segment_id;
	private String name;
	private String address;
	private String telephone;
	private String small_image;
	private String big_image;
	private double distance;
	private long love_num;
	private double x_axis;
	private double y_axis;
	private int others;
	private String summary;
	private String special;
	private String special_offer;
	private float score;
	/**
	 * review_num is an int while love_num is a long, so the two counters do not share a range.
	 */
	private int review_num;
	private boolean is_vip;
	private boolean is_mobilepay;
	private boolean is_handle_huicoin;
	private ArrayList<MerchentService> services;
	private ArrayList<Review> reviews;
	/**
	 * Each ProductDetail points back to a ShopDetail through its shop field, so the two types nest
	 * inside each other, and how deep they go depends only on the data filled in.
	 */
	private ArrayList<ProductDetail> products;
	/**
	 * Supported cards reuse Category, so each has an id, a label, images and its own child list.
	 */
	private ArrayList<Category> support_cards;
	private Promotion_Activity promotion_activity;
	private Program sellerix_shop;

	public long getId() {
		return id;
	}

	public String getSellerix_id() {
		return sellerix_id;
	}

	public long getSegment_id() {
		return segment_id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getSmall_image() {
		return small_image;
	}

	public String getBig_image() {
		return big_image;
	}

	public double getDistance() {
		return distance;
	}

	public long getLove_num() {
		return love_num;
	}

	public double getX_axis() {
		return x_axis;
	}

	public double getY_axis() {
		return y_axis;
	}

	public int getOthers() {
		return others;
	}

	public String getSummary() {
		return summary;
	}

	public String getSpecial() {
		return special;
	}

	public String getSpecial_offer() {
		return special_offer;
	}

	public float getScore() {
		return score;
	}

	public int getReview_num() {
		return review_num;
	}

	public boolean isIs_vip() {
		return is_vip;
	}

	public boolean isIs_mobilepay() {
		return is_mobilepay;
	}

	public boolean isIs_handle_huicoin() {
		return is_handle_huicoin;
	}

	public ArrayList<MerchentService> getServices() {
		return services;
	}

	public ArrayList<Review> getReviews() {
		return reviews;
	}

	public ArrayList<ProductDetail> getProducts() {
		return products;
	}

	public ArrayList<Category> getSupport_cards() {
		return support_cards;
	}

	public Promotion_Activity getPromotion_activity() {
		return promotion_activity;
	}

	public Program getSellerix_shop() {
		return sellerix_shop;
	}
}
