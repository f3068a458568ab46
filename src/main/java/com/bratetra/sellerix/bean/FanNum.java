/*
 * Carries a single int fan_num on top of BaseBean, which reads 0 until set.
 */
package com.bratetra.sellerix.bean;

public class FanNum extends BaseBean {
	private int fan_num;

	public int getFan_num() {
		return fan_num;
	}

	public void setFan_num(int fan_num) {
		this.fan_num = fan_num;
	}

}
