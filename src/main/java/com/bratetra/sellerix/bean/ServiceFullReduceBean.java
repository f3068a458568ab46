/*
 * Serializable terms held by Shop: reachConsume and reduceValue ints, which match the same-named
 * fields in MerchentService.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class ServiceFullReduceBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int reachConsume;
	private int reduceValue;

	public int getReachConsume() {
		return reachConsume;
	}

	public int getReduceValue() {
		return reduceValue;
	}
}
