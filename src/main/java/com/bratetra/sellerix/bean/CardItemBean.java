/*
 * Serializable record of one saved bank card: its id, the nested BankItemBean, and the card number
 * and card type, both kept as strings.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class CardItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private BankItemBean bank;
	private String card_number;
	private String card_type;

	public long getId() {
		return id;
	}

	public BankItemBean getBank() {
		return bank;
	}

	public String getCard_number() {
		return card_number;
	}

	public String getCard_type() {
		return card_type;
	}
}
