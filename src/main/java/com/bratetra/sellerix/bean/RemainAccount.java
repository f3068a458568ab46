/*
 * Response bean that adds a long balance and an expiry string to BaseBean's fields.
 */
package com.bratetra.sellerix.bean;

public class RemainAccount extends BaseBean {
	private long balance;
	private String expire_dt;

	public long getBalance() {
		return balance;
	}

	public String getExpire_dt() {
		return expire_dt;
	}
}
