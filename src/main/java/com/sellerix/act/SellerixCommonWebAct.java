/*
 * Shows general web pages such as the user agreement, with its own layout.
 */
package com.sellerix.act;

import com.draratix.R;

/**
 * 汇贝通用网页：关于、用户协议等（extra "title"、"url"）
 */
public class SellerixCommonWebAct extends ActivityDetailAct {

	@Override
	protected int getLayoutId() {
		return R.layout.act_userprotocol;
	}
}
