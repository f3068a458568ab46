/*
 * Carries an order_id string and a final_fee double on top of BaseBean; both fields are declared
 * after their accessors.
 */
package com.bratetra.sellerix.bean;

public class OrderId extends BaseBean {
	
	
	public double getFinal_fee() {
		return final_fee;
	}

	public void setFinal_fee(double final_fee) {
		this.final_fee = final_fee;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	private String order_id;
	private double final_fee;
	
}
