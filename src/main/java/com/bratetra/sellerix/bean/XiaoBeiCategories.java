/*
 * Holds a list of category items, each with an id, label and image string. The list has no
 * initializer, so it stays null until something fills it.
 */
package com.bratetra.sellerix.bean;

import java.util.List;

public class XiaoBeiCategories extends BaseBean {
	private List<CateItem> categories;

	public List<CateItem> getCategories() {
		return categories;
	}

	public static class CateItem {
		private long id;
		private String label;
		private String image;

		public long getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public String getImage() {
			return image;
		}
	}
}
