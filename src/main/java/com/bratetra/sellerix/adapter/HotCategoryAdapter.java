/*
 * Grid adapter that shows one category label per cell, reading straight from the list passed to
 * its constructor. getItemId returns the category's own id rather than its position.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.Category;

import java.util.ArrayList;

/**
 * 搜索页热门分类格子：每格显示分类名。持有调用者的列表，列表变了调用 notifyDataSetChanged。
 */
public class HotCategoryAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Category> categories;

	/**
	 * categories must not be null, because getCount calls size() on it directly.
	 */
	public HotCategoryAdapter(Context context, ArrayList<Category> categories) {
		this.context = context;
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return categories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a view is inflated only when none is handed in, and the label is set
		// on every call so a reused cell never keeps an earlier name.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.layout_category_hot_item, null);
		}
		((TextView) convertView.findViewById(R.id.layout_category_hot_tv_name)).setText(categories.get(position)
				.getLabel());
		return convertView;
	}
}
