/*
 * Response bean holding saved bank cards as CardItemBean entries; the list starts empty, not null.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MyBankCardListBean extends BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<CardItemBean> cards = new ArrayList<CardItemBean>();

	public ArrayList<CardItemBean> getCards() {
		return cards;
	}
}
