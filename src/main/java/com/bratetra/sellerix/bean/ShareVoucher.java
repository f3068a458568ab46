/*
 * Response bean that adds a string id and a unique_code string to BaseBean's fields.
 */
package com.bratetra.sellerix.bean;

public class ShareVoucher extends BaseBean {
	private String id;
	private String unique_code;

	public String getId() {
		return id;
	}

	public String getUnique_code() {
		return unique_code;
	}
}
