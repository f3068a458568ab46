/*
 * Gives every TabHost tab a new empty View, because the visible page content comes from elsewhere.
 */
package com.sellerix.act;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * MainAct 中每个 Tab 的内容：各页由 Fragment 显示（MainAct.showDetails），Tab 只需一个空视图
 */
public class MyTabContent implements TabHost.TabContentFactory {

	private Context context;

	public MyTabContent(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}
}
