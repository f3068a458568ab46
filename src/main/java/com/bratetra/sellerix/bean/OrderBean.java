/*
 * Response bean for a single order that carries BaseBean's result fields. It shares id, channel,
 * fees, finished, item detail, segment and shop with Order, but it lacks Order's type and state
 * fields. In their place it adds a code, a finish time, an int discount, info and tn strings and a
 * nested VoucherItemInfo.
 */
package com.bratetra.sellerix.bean;

public class OrderBean extends BaseBean {
	private String id;
	private int channel;
	private String code;
	private String create_time;
	private String finish_time;
	private int discount;
	private double total_fee;
	private double final_fee;
	private double voucher_fee;
	private boolean finished;
	private String info;
	private String tn;
	private ItemDetail item_detail;
	private Segment segment;
	private Shop shop;
	private VoucherItemInfo voucher;

	public String getId() {
		return id;
	}

	public int getChannel() {
		return channel;
	}

	public String getCode() {
		return code;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public int getDiscount() {
		return discount;
	}

	public double getTotal_fee() {
		return total_fee;
	}

	public double getFinal_fee() {
		return final_fee;
	}

	public double getVoucher_fee() {
		return voucher_fee;
	}

	public boolean isFinished() {
		return finished;
	}

	public String getInfo() {
		return info;
	}

	public String getTn() {
		return tn;
	}

	public ItemDetail getItem_detail() {
		return item_detail;
	}

	public Segment getSegment() {
		return segment;
	}

	public Shop getShop() {
		return shop;
	}

	public VoucherItemInfo getVoucher() {
		return voucher;
	}
}
