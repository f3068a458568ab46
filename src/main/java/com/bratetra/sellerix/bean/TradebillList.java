/*
 * Wraps a list of TradeBillBean records; the list starts empty rather than null.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class TradebillList extends BaseBean {
	private ArrayList<TradeBillBean> bills = new ArrayList<TradeBillBean>();

	public ArrayList<TradeBillBean> getBills() {
		return bills;
	}
}
