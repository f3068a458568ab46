/*
 * Common result fields for response beans: a result flag plus an error code and description, both
 * strings. Many beans in this package extend it.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String error_code;
	private String error_description;
	private boolean result;

	public String getError_code() {
		return error_code;
	}

	public String getError_description() {
		return error_description;
	}

	public boolean isResult() {
		return result;
	}
}
