/*
 * Serializable shop summary used in ShopList, Order and OrderBean, with identity, contact, image,
 * distance, love count, axis values, several flags and nested service data. Offer terms appear
 * twice: as the discount, fullReduce and voucher booleans, and as the serviceDiscount,
 * serviceFullReduce and serviceVoucher objects.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class Shop implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String address;
	private String telephone;
	private String small_image;
	private double distance;
	private long love_num;
	private double x_axis;
	private double y_axis;
	private boolean is_vip;
	private boolean is_song;
	private boolean is_mobilepay;
	/**
	 * These flags are stored apart from the matching service objects below, and nothing here keeps
	 * the two in step, so check an object for null before reading it.
	 */
	private boolean discount;
	private boolean fullReduce;
	private boolean voucher;
	private MerchentService service;
	private SupportService support_service;
	private ServiceDiscountBean serviceDiscount;
	private ServiceFullReduceBean serviceFullReduce;
	private ServiceVoucherBean serviceVoucher;

	public long getId() {
		return id;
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

	public boolean isIs_vip() {
		return is_vip;
	}

	public boolean isIs_song() {
		return is_song;
	}

	public boolean isIs_mobilepay() {
		return is_mobilepay;
	}

	public boolean isDiscount() {
		return discount;
	}

	public boolean isFullReduce() {
		return fullReduce;
	}

	public boolean isVoucher() {
		return voucher;
	}

	public MerchentService getService() {
		return service;
	}

	public SupportService getSupport_service() {
		return support_service;
	}

	public ServiceDiscountBean getServiceDiscount() {
		return serviceDiscount;
	}

	public ServiceFullReduceBean getServiceFullReduce() {
		return serviceFullReduce;
	}

	public ServiceVoucherBean getServiceVoucher() {
		return serviceVoucher;
	}
}
