/*
 * Holds a user's id, login_name, nick_name, sellerix_id and avator, together with md5_key, a pay
 * password flag, pay_md5_key and an isSetPwd flag. It is Serializable with a fixed
 * serialVersionUID, so every non-transient field, both key strings included, is written when a
 * User is serialized.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

public class User extends BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id, login_name, sellerix_id and nick_name are package-private, so code in this package can
	 * bypass the setters.
	 */
	long id;
	String login_name;
	private String md5_key;
	private boolean has_pay_password;
	private String pay_md5_key;
	/**
	 * 用户头像
	 */
	private String avator;
	String sellerix_id;
	/**
	 * The getter isSetPwd and the setter setSetPwd form the bean property setPwd; the is prefix on
	 * the field is not part of the property name.
	 */
	private boolean isSetPwd;

	public boolean isSetPwd() {
		return isSetPwd;
	}

	public void setSetPwd(boolean isSetPwd) {
		this.isSetPwd = isSetPwd;
	}

	public String getAvator() {
		return avator;
	}

	public void setAvator(String avator) {
		this.avator = avator;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getNick_name() {
		return nick_name;
	}

	public void setNick_name(String nick_name) {
		this.nick_name = nick_name;
	}

	String nick_name;

	public String getMd5_key() {
		return md5_key;
	}

	public void setMd5_key(String md5_key) {
		this.md5_key = md5_key;
	}

	public boolean isHas_pay_password() {
		return has_pay_password;
	}

	public void setHas_pay_password(boolean has_pay_password) {
		this.has_pay_password = has_pay_password;
	}

	public String getPay_md5_key() {
		return pay_md5_key;
	}

	public void setPay_md5_key(String pay_md5_key) {
		this.pay_md5_key = pay_md5_key;
	}

	public String getSellerix_id() {
		return sellerix_id;
	}

	public void setSellerix_id(String sellerix_id) {
		this.sellerix_id = sellerix_id;
	}

}
