/*
 * Describes one value card: a string id, count, recharge and gift as longs, a card_code, and its
 * Segment, Category and MerchentService. It extends BaseBean and is Serializable with a fixed
 * serialVersionUID, so serializing it also writes segment, category and service.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class ValueCardItemInfo extends BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The id is a String here, while MemberCardBean and Segment use long ids.
	 */
	private String id;
	/**
	 * count, recharge and gift are longs, so they hold whole units only and read 0 until set.
	 */
	private long count;
	private long recharge;
	private long gift;
	// 卡号
	private String card_code = "";
	private Segment segment;
	private Category category;
	private MerchentService service;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getRecharge() {
		return recharge;
	}

	public void setRecharge(long recharge) {
		this.recharge = recharge;
	}

	public long getGift() {
		return gift;
	}

	public void setGift(long gift) {
		this.gift = gift;
	}

	public String getCard_code() {
		return card_code;
	}

	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}

	public Segment getSegment() {
		return segment;
	}

	public void setSegment(Segment segment) {
		this.segment = segment;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public MerchentService getService() {
		return service;
	}

	public void setService(MerchentService service) {
		this.service = service;
	}

}
