/*
 * Merchant summary nested in Product: a name, a shipping string and an is_song boolean flag.
 */
package com.bratetra.sellerix.bean;

public class SellerixMerchant {
	private String name;
	private String shipping;
	private boolean is_song;

	public String getName() {
		return name;
	}

	public String getShipping() {
		return shipping;
	}

	public boolean isIs_song() {
		return is_song;
	}
}
