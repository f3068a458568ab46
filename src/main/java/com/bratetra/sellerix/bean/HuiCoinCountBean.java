/*
 * Carries a count as a double, a has_pay_password flag and a pay_md5_key string on top of
 * BaseBean, with the fields declared after their accessors. User holds the same flag and key pair.
 */
package com.bratetra.sellerix.bean;

public class HuiCoinCountBean extends BaseBean {
	public double getCount() {
		return count;
	}

	public void setCount(double count) {
		this.count = count;
	}

	public boolean isHas_pay_password() {
		return has_pay_password;
	}

	public void setHas_pay_password(boolean has_pay_password) {
		this.has_pay_password = has_pay_password;
	}

	public String getPay_md5_key() {
		return pay_md5_key;
	}

	public void setPay_md5_key(String pay_md5_key) {
		this.pay_md5_key = pay_md5_key;
	}

	private double count;
	private boolean has_pay_password;
	private String pay_md5_key;

}
