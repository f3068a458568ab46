/*
 * Describes one member card on top of BaseBean: its Segment, ActivityDetail, service, card_code,
 * id and integral_count. The class is Serializable, so the segment, activity and service objects
 * are written along with it.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class MemberCardBean extends BaseBean implements Serializable {

	/**
	 * Every field except service is package-private, so code in this package can read and write
	 * them without the accessors.
	 */
	Segment segment;
	/**
	 * This is a Long rather than a long, so it is null until set, and unboxing it into a long
	 * while it is null throws NullPointerException.
	 */
	Long integral_count;
	String card_code;
	ActivityDetail activity;
	long id;
	private MerchentService service;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Segment getSegment() {
		return segment;
	}

	public void setSegment(Segment segment) {
		this.segment = segment;
	}

	public Long getIntegral_count() {
		return integral_count;
	}

	public void setIntegral_count(Long integral_count) {
		this.integral_count = integral_count;
	}

	public String getCard_code() {
		return card_code;
	}

	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}

	public ActivityDetail getActivity() {
		return activity;
	}

	public void setActivity(ActivityDetail activity) {
		this.activity = activity;
	}

	public MerchentService getService() {
		return service;
	}

	public void setService(MerchentService service) {
		this.service = service;
	}
}
