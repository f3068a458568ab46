/*
 * Review listed by ProductDetail and ShopDetail, with an id, content, a review time string, its
 * author and pictures. The pictures list is not initialised, so it is null until filled.
 */
package com.bratetra.sellerix.bean;

import java.util.ArrayList;

public class Review {
	private long id;
	private String content;
	private String review_time;
	private User user;
	/**
	 * Pictures reuse FunList.Fan.Picture, which holds small and big image strings.
	 */
	private ArrayList<FunList.Fan.Picture> pictures;

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getReview_time() {
		return review_time;
	}

	public User getUser() {
		return user;
	}

	public ArrayList<FunList.Fan.Picture> getPictures() {
		return pictures;
	}
}
