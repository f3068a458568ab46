/*
 * Describes one segment: its id, name, logo, small_image, summary, shop_num, card_type and
 * is_valuecard flag, plus the Shop, MerchentService and SupportService objects it refers to. It is
 * Serializable with a fixed serialVersionUID, and its object fields are serialized along with it.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class Segment implements Serializable {
	/**
	 * Fixing this at 1L keeps the stream id the same when fields change, but incompatible changes
	 * still fail when older serialized data is read.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private boolean is_valuecard;
	/**
	 * Java serialization also writes shop, service and support_service. Each of them that is
	 * non-null must be Serializable at run time, or writeObject throws NotSerializableException;
	 * SupportService is.
	 */
	private Shop shop;
	private MerchentService service;
	private String name;
	private String logo;
	private String small_image;
	private int shop_num;
	private String summary;
	private SupportService support_service;
	private int card_type;

	public int getShop_num() {
		return shop_num;
	}

	public void setShop_num(int shop_num) {
		this.shop_num = shop_num;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Shop getShop() {
		return shop;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public SupportService getSupport_service() {
		return support_service;
	}

	public void setSupport_service(SupportService support_service) {
		this.support_service = support_service;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MerchentService getService() {
		return service;
	}

	public void setService(MerchentService service) {
		this.service = service;
	}

	public boolean isIs_valuecard() {
		return is_valuecard;
	}

	public void setIs_valuecard(boolean is_valuecard) {
		this.is_valuecard = is_valuecard;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	/**
	 * Static accessor that returns the fixed serialVersionUID.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getSmall_image() {
		return small_image;
	}

	public void setSmall_image(String small_image) {
		this.small_image = small_image;
	}

	public int getCard_type() {
		return card_type;
	}

	public void setCard_type(int card_type) {
		this.card_type = card_type;
	}

}
