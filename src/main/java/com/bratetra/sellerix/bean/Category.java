/*
 * Serializable category node shown by HotCategoryAdapter, which displays its label and uses its id
 * as the row id. Besides text and three image strings it has a hot flag. Id, label, summary and
 * children have setters, so categories can also be assembled in code.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String label;
	private String summary;
	private String image;
	private String logo;
	private String picture;
	private boolean hot;
	/**
	 * child_categories is not initialised, so a category without children may hold null here; code
	 * walking the tree should test for null as well as for an empty list.
	 */
	private ArrayList<Category> child_categories;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getImage() {
		return image;
	}

	public String getLogo() {
		return logo;
	}

	public String getPicture() {
		return picture;
	}

	public boolean isHot() {
		return hot;
	}

	public ArrayList<Category> getChild_categories() {
		return child_categories;
	}

	public void setChild_categories(ArrayList<Category> child_categories) {
		this.child_categories = child_categories;
	}
}
