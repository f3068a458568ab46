/*
 * Holds a list of Area entries named cities, which stays null until setCities is called.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class AreasBean {
	private ArrayList<Area> cities;

	public ArrayList<Area> getCities() {
		return cities;
	}

	public void setCities(ArrayList<Area> cities) {
		this.cities = cities;
	}

}
