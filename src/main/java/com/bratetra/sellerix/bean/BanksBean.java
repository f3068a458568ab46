/*
 * Carries a BankItemBean list on top of BaseBean; the list stays null until setBanks is called.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class BanksBean extends BaseBean {
	private ArrayList<BankItemBean> banks;

	public ArrayList<BankItemBean> getBanks() {
		return banks;
	}

	public void setBanks(ArrayList<BankItemBean> banks) {
		this.banks = banks;
	}

}
