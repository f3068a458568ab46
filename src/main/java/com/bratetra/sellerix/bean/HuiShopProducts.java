package com.bratetra.sellerix.bean;

/** A product of the shop's goods list, which also says whether it can still be bought. */
public class HuiShopProducts extends Product {
	private boolean valid;

	public boolean isValid() {
		return valid;
	}
}
