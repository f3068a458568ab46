/*
 * Response bean that adds an access token and its secret, both strings, to BaseBean's result
 * fields.
 */
package com.bratetra.sellerix.bean;

public class LoginInfo extends BaseBean {
	private String access_token;
	private String access_token_secret;

	public String getAccess_token() {
		return access_token;
	}

	public String getAccess_token_secret() {
		return access_token_secret;
	}
}
