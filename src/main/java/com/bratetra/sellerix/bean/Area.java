/*
 * Holds one area entry with id, name, label, first_word, a priority kept as text, x_axis and
 * y_axis as doubles, and a hot flag. Until set, the id reads 0, the flag reads false and the
 * strings are null.
 */
package com.bratetra.sellerix.bean;

public class Area {
	private long id;
	private String priority;
	private String first_word;
	private String label;
	private double x_axis;
	private double y_axis;
	private String name;
	private boolean hot;

	/**
	 * isHot and setHot form the boolean property hot, though the id accessors sit between the
	 * getter and the setter.
	 */
	public boolean isHot() {
		return hot;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setHot(boolean hot) {
		this.hot = hot;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getFirst_word() {
		return first_word;
	}

	public void setFirst_word(String first_word) {
		this.first_word = first_word;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public double getX_axis() {
		return x_axis;
	}

	public void setX_axis(double x_axis) {
		this.x_axis = x_axis;
	}

	public double getY_axis() {
		return y_axis;
	}

	public void setY_axis(double y_axis) {
		this.y_axis = y_axis;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
