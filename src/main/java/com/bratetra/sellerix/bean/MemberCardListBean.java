/*
 * Wraps a list of MemberCardBean entries and is Serializable. The list starts empty and is
 * package-private, so code in the same package can reach it directly.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class MemberCardListBean extends BaseBean implements Serializable {

	ArrayList<MemberCardBean> membercards = new ArrayList<MemberCardBean>();

	public ArrayList<MemberCardBean> getMembercards() {
		return membercards;
	}

	public void setMembercards(ArrayList<MemberCardBean> membercards) {
		this.membercards = membercards;
	}
}
