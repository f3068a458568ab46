/*
 * Promotion entry with an int id, a label, a subtitle and an image string; Program holds a list of
 * them.
 */
package com.bratetra.sellerix.bean;

public class PromotionItem {
	private int id;
	private String label;
	private String subTitle;
	private String image;

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getImage() {
		return image;
	}
}
