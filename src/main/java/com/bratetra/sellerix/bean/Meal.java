/*
 * Plain record of one meal entry: id, merchant name, desk number, an int type and count, a double
 * total fee and a creation time string. Unlike most beans here it is not Serializable.
 */
package com.bratetra.sellerix.bean;

public class Meal {
	private long id;
	private String merchantName;
	private String deskNo;
	private int type;
	private int count;
	private double totalFee;
	private String createTime;

	public long getId() {
		return id;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getDeskNo() {
		return deskNo;
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public double getTotalFee() {
		return totalFee;
	}

	public String getCreateTime() {
		return createTime;
	}
}
