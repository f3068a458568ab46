/*
 * Carries a single check_code string on top of BaseBean; it is null until set.
 */
package com.bratetra.sellerix.bean;

public class CheckCode extends BaseBean {
	private String check_code;

	public String getCheck_code() {
		return check_code;
	}

	public void setCheck_code(String check_code) {
		this.check_code = check_code;
	}

}
