/*
 * Serializable read-only record of a bank, with its id, name and logo string; CardItemBean nests
 * one for each card.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class BankItemBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String logo;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}
}
