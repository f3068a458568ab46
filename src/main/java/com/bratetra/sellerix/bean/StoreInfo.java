/*
 * Carries two flags on top of BaseBean, is_favorited and is_reviewed, read through isIs_ getters;
 * both are false until set.
 */
package com.bratetra.sellerix.bean;

public class StoreInfo extends BaseBean {
	private boolean is_favorited;
	private boolean is_reviewed;

	public boolean isIs_favorited() {
		return is_favorited;
	}

	public void setIs_favorited(boolean is_favorited) {
		this.is_favorited = is_favorited;
	}

	public boolean isIs_reviewed() {
		return is_reviewed;
	}

	public void setIs_reviewed(boolean is_reviewed) {
		this.is_reviewed = is_reviewed;
	}

}
