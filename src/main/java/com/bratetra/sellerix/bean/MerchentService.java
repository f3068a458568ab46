/*
 * Serializable record of one merchant service offer; HotProductAdapter shows its title. It gathers
 * the fields of several offer kinds in one record: discount terms, the reduce trio, send and
 * recover terms, and begin, end, finish and create times with is_current and is_expire flags.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class MerchentService implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private int service_type;
	private String title;
	private String detail;
	private int value;
	/**
	 * discount and is_all are the same pair that ServiceDiscountBean holds on its own.
	 */
	private int discount;
	private boolean is_all;
	private int maxReduce;
	/**
	 * reachConsume and reduceValue match the fields of ServiceFullReduceBean; maxReduce has no
	 * counterpart there.
	 */
	private int reachConsume;
	private int reduceValue;
	private int send_consume;
	/**
	 * send_count is a long here but an int in ServiceVoucherBean, so copying it across needs a
	 * narrowing cast, which changes any value above Integer.MAX_VALUE.
	 */
	private long send_count;
	private int recover_consume;
	private int recover_count;
	private String create_time;
	private String end_time;
	private String begin_time;
	private String finish_time;
	private boolean is_current;
	private boolean is_expire;

	public long getId() {
		return id;
	}

	public int getService_type() {
		return service_type;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public int getValue() {
		return value;
	}

	public int getDiscount() {
		return discount;
	}

	public boolean isIs_all() {
		return is_all;
	}

	public int getMaxReduce() {
		return maxReduce;
	}

	public int getReachConsume() {
		return reachConsume;
	}

	public int getReduceValue() {
		return reduceValue;
	}

	public int getSend_consume() {
		return send_consume;
	}

	public long getSend_count() {
		return send_count;
	}

	public int getRecover_consume() {
		return recover_consume;
	}

	public int getRecover_count() {
		return recover_count;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getBegin_time() {
		return begin_time;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public boolean isIs_current() {
		return is_current;
	}

	public boolean isIs_expire() {
		return is_expire;
	}
}
