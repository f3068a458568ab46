/*
 * Wraps a list of SoftWare entries on top of BaseBean; the list starts empty, not null.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class SoftWareList extends BaseBean {
	private ArrayList<SoftWare> softwares = new ArrayList<SoftWare>();

	public ArrayList<SoftWare> getSoftwares() {
		return softwares;
	}

	public void setSoftwares(ArrayList<SoftWare> softwares) {
		this.softwares = softwares;
	}

}
