/*
 * Holds eight independent boolean flags, each false until set, read through isIs_ getters and
 * written through setIs_ setters. It implements Serializable so it can travel inside a serialized
 * Segment, and it has the same flags as HPSupportService except is_membercard.
 */
package com.bratetra.sellerix.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding, removing
 * or renaming a member changes that id and can stop older serialized data from being read.
 */
public class SupportService implements Serializable {
	private boolean is_huicointong;

	private boolean is_cashcoupon;
	private boolean is_integral;
	private boolean is_voucher;
	private boolean is_valuecard;
	private boolean is_memberbao;
	private boolean is_seqcard;
	private boolean is_handle_huicoin;

	public boolean isIs_huicointong() {
		return is_huicointong;
	}

	public void setIs_huicointong(boolean is_huicointong) {
		this.is_huicointong = is_huicointong;
	}

	public boolean isIs_cashcoupon() {
		return is_cashcoupon;
	}

	public void setIs_cashcoupon(boolean is_cashcoupon) {
		this.is_cashcoupon = is_cashcoupon;
	}

	public boolean isIs_integral() {
		return is_integral;
	}

	public void setIs_integral(boolean is_integral) {
		this.is_integral = is_integral;
	}

	public boolean isIs_voucher() {
		return is_voucher;
	}

	public void setIs_voucher(boolean is_voucher) {
		this.is_voucher = is_voucher;
	}

	public boolean isIs_memberbao() {
		return is_memberbao;
	}

	public void setIs_memberbao(boolean is_memberbao) {
		this.is_memberbao = is_memberbao;
	}

	public boolean isIs_seqcard() {
		return is_seqcard;
	}

	public void setIs_seqcard(boolean is_seqcard) {
		this.is_seqcard = is_seqcard;
	}

	public boolean isIs_valuecard() {
		return is_valuecard;
	}

	public void setIs_valuecard(boolean is_valuecard) {
		this.is_valuecard = is_valuecard;
	}

	public boolean isIs_handle_huicoin() {
		return is_handle_huicoin;
	}

	public void setIs_handle_huicoin(boolean is_handle_huicoin) {
		this.is_handle_huicoin = is_handle_huicoin;
	}

}
