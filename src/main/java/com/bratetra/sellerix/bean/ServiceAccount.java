/*
 * Carries per-account counts on top of BaseBean: huicoin_count as a double, and the cashcoupon,
 * bankcard, valuecard, voucher and membercard counts as longs. Each reads 0 until set.
 */
package com.bratetra.sellerix.bean;

public class ServiceAccount extends BaseBean {
	/**
	 * Unlike the other counts this is a double, so it can hold fractions, matching the double
	 * count in HuiCoinCountBean.
	 */
	private double huicoin_count;
	private long cashcoupon_count ;
	private long bankcard_count ;
	private long valuecard_count;
	private long voucher_count;
	private long membercard_count ;

	public long getMembercard_count() {
		return membercard_count;
	}

	public void setMembercard_count(long membercard_count) {
		this.membercard_count = membercard_count;
	}

	public double getHuicoin_count() {
		return huicoin_count;
	}

	public void setHuicoin_count(double huicoin_count) {
		this.huicoin_count = huicoin_count;
	}

	public long getVoucher_count() {
		return voucher_count;
	}

	public void setVoucher_count(long voucher_count) {
		this.voucher_count = voucher_count;
	}

	/**
	 * The cashcoupon getter and setter sit apart, with the bankcard accessors between them.
	 */
	public long getCashcoupon_count() {
		return cashcoupon_count;
	}

	public long getBankcard_count() {
		return bankcard_count;
	}

	public void setBankcard_count(long bankcard_count) {
		this.bankcard_count = bankcard_count;
	}

	public void setCashcoupon_count(long cashcoupon_count) {
		this.cashcoupon_count = cashcoupon_count;
	}

	public long getValuecard_count() {
		return valuecard_count;
	}

	public void setValuecard_count(long valuecard_count) {
		this.valuecard_count = valuecard_count;
	}

}
