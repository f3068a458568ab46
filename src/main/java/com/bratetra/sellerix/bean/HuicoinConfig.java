/*
 * Carries three int settings on top of BaseBean: huicoin_pay_limit, huicoin_convert and
 * huicoin_discount. Each reads 0 until set.
 */
package com.bratetra.sellerix.bean;

public class HuicoinConfig extends BaseBean{
	/**
	 * As ints these hold whole numbers only; a fractional value would need the type changed here
	 * and in the matching accessors.
	 */
	private int huicoin_pay_limit;
	private int huicoin_convert;
	private int huicoin_discount;
	public int getHuicoin_pay_limit() {
		return huicoin_pay_limit;
	}
	public void setHuicoin_pay_limit(int huicoin_pay_limit) {
		this.huicoin_pay_limit = huicoin_pay_limit;
	}
	public int getHuicoin_convert() {
		return huicoin_convert;
	}
	public void setHuicoin_convert(int huicoin_convert) {
		this.huicoin_convert = huicoin_convert;
	}
	public int getHuicoin_discount() {
		return huicoin_discount;
	}
	public void setHuicoin_discount(int huicoin_discount) {
		this.huicoin_discount = huicoin_discount;
	}
	
	
}
