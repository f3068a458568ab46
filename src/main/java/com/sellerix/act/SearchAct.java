/*
 * Search entry screen with a free-text box and a grid of categories loaded from the server.
 * onCreate wires the views and starts getServiceData, which fetches the category list on
 * Manager.singleThread, appends it to categories and posts an OK or ERROR message. The handler
 * then either sets the grid adapter through updateViews or shows a failure toast. A text search
 * and a category tap both lead to SearchResultAct through intentToSearchResult, which also
 * forwards chooseServiceType.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

public class SearchAct extends BaseAct {

	private final int MSG_SERVICEDATA_OK = 1;
	private final int MSG_SERVICEDATA_ERROR = -1;

	/** 搜索 */
	private EditText edt_searh;
	/** 分类 */
	private GridView gridView;

	private CategoryList categoryList;
	private ArrayList<Category> categories = new ArrayList<Category>();

	/**
	 * Stays 0 unless the launching intent carries a "chooseServiceType" extra; it is passed
	 * unchanged to the result screen.
	 */
	int chooseServiceType;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				updateViews();
				break;
			case MSG_SERVICEDATA_ERROR:
				// The failure toast appears only while the network is connected, so an offline
				// device shows nothing here.
				if (MyUtil.netIsConnect(SearchAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			default:
				break;
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("chooseServiceType")) {
			chooseServiceType = bundle.getInt("chooseServiceType");
		}
		findViewById(R.id.search_btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 搜索内容
		edt_searh = (EditText) findViewById(R.id.layout_search_edt);
		edt_searh.clearFocus();
		findViewById(R.id.layout_search_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String searchText = edt_searh.getText().toString()
								.trim();
						// The trimmed text must be non-empty and at most 50 characters; a
						// free-text search passes -1 as the category.
						if ("".equals(searchText)) {
							mToast.showToast("请输入关键字");
						} else if (edt_searh.getText().toString().trim()
								.length() > 50) {
							mToast.showToast("最多可输入50字");
						} else {
							intentToSearchResult(searchText, -1);
						}
					}
				});
		// 分类
		gridView = (GridView) findViewById(R.id.search_gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards the list lookup below in case categories is still empty.
				if (categories.size() != 0) {
					intentToSearchResult(categories.get(position).getLabel(),
							categories.get(position).getId());
				}
			}
		});

		getServiceData();
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void updateViews() {
		// Each call sets a new adapter over the shared categories list. getItemId returns the
		// category id, and getView inflates a fresh item view on every call instead of reusing
		// convertView.
		gridView.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				convertView = View.inflate(SearchAct.this,
						R.layout.search_griditem, null);
				TextView tv = (TextView) convertView
						.findViewById(R.id.search_griditem_tv);
				tv.setText(categories.get(position).getLabel());
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return categories.get(position).getId();
			}

			@Override
			public Category getItem(int position) {
				return categories.get(position);
			}

			@Override
			public int getCount() {
				return categories.size();
			}
		});
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				// The list is appended only on success, and before the message is sent, so the
				// handler always sees the filled list.
				if (categoryList != null && categoryList.getCategories() != null) {
					msg.what = MSG_SERVICEDATA_OK;
					categories.addAll(categoryList.getCategories());
				}
				handler.sendMessage(msg);
			}
		});
	}

	private void intentToSearchResult(String searchText, long searchCategory) {
		Intent it = new Intent(this, SearchResultAct.class);
		it.putExtra("searchText", searchText);
		it.putExtra("searchCategory", searchCategory);
		it.putExtra("chooseServiceType", chooseServiceType);
		startActivity(it);
	}

	@Override
	public void onBackPressed() {
		//如果按返回键后Toast提示没有消失
		mToast.CancleToast();
		super.onBackPressed();
	}
}
