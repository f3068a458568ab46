/*
 * Carries VoucherItemInfo entries with an int next_cursor starting at 0 and a totalNum. It is
 * Serializable and extends BaseBean.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class VoucherListInfo extends BaseBean implements Serializable {
	private ArrayList<VoucherItemInfo> vouchers = new ArrayList<VoucherItemInfo>();
	private int next_cursor = 0;
	private int totalNum;

	public int getNext_cursor() {
		return next_cursor;
	}

	public void setNext_cursor(int next_cursor) {
		this.next_cursor = next_cursor;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public ArrayList<VoucherItemInfo> getVouchers() {
		return vouchers;
	}

	/**
	 * Appends to the live list, the same one getVouchers returns, so entries added through either
	 * path show up in both.
	 */
	public void addVoucher(VoucherItemInfo voucher) {
		this.vouchers.add(voucher);
	}
}
