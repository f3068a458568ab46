/*
 * Response bean for one page of shop goods whose entries are HuiShopProducts, each with a validity
 * flag. The list starts empty.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class StroeGoods extends BaseBean {
	private ArrayList<HuiShopProducts> hproducts = new ArrayList<HuiShopProducts>();
	private int next_cursor;

	public ArrayList<HuiShopProducts> getHproducts() {
		return hproducts;
	}

	public int getNext_cursor() {
		return next_cursor;
	}
}
