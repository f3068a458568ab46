/*
 * Plain record of one score entry: an id, a shop name, long consume and count values, and a
 * creation time string.
 */
package com.bratetra.sellerix.bean;

public class ScoreLog {
	private long id;
	private String shop_name;
	private long consume;
	private long count;
	private String create_time;

	public long getId() {
		return id;
	}

	public String getShop_name() {
		return shop_name;
	}

	public long getConsume() {
		return consume;
	}

	public long getCount() {
		return count;
	}

	public String getCreate_time() {
		return create_time;
	}
}
