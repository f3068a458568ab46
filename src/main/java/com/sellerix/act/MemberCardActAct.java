/*
 * Shows the member-card activity web page with its own layout.
 */
package com.sellerix.act;

import com.draratix.R;

/**
 * 会员卡活动详情网页（extra "title"、"url"）
 */
public class MemberCardActAct extends ActivityDetailAct {

	@Override
	protected int getLayoutId() {
		return R.layout.act_membercard_act;
	}
}
