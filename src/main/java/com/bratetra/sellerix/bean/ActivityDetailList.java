/*
 * Wraps a list of ActivityDetail objects; the list starts empty, so it is null only after
 * setActivities(null).
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class ActivityDetailList extends BaseBean{
	private ArrayList<ActivityDetail> activities = new ArrayList<ActivityDetail>();

	public ArrayList<ActivityDetail> getActivities() {
		return activities;
	}

	public void setActivities(ArrayList<ActivityDetail> activities) {
		this.activities = activities;
	}
}
