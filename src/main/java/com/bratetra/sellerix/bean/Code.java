/*
 * Response bean that adds a single code string to BaseBean's result fields.
 */
package com.bratetra.sellerix.bean;

public class Code extends BaseBean {
	private String code;

	public String getCode() {
		return code;
	}
}
