/*
 * Base for activities: creates the shared MyToast, initialises Manager with the application
 * context on both create and resume, and declares the getServiceData, updateViews and initViews
 * hooks that subclasses implement.
 */
package com.sellerix.act;

import android.app.Activity;
import android.os.Bundle;

import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.mUI.MyToast;

/**
 * 基本activity类，封装了提示方法和数据更新接口
 * */
public abstract class BaseAct extends Activity {

	protected MyToast mToast;

	protected static final int MSG_SERVICEDATA_OK = 1;
	protected static final int MSG_SERVICEDATA_ERROR = -1;

	protected abstract void getServiceData(); // 获取网络数据接口

	protected abstract void updateViews(); // 更新界面

	protected abstract void initViews(); // 初始化控件

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mToast = new MyToast(this);
		// 初始化manager，子线程请求服务器
		Manager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// 初始化manager，子线程请求服务器
		Manager.getInstance(getApplicationContext());
		super.onResume();
	}


}
