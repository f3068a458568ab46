/*
 * Serves every popup list through one adapter, whose int type is fixed in the constructor and
 * decides how each item of the untyped list is cast and labelled. Distance items are String, the
 * category and map-category types and their children are Category, area items are Area and sort
 * items are OrderBy. getView reuses rows through a ViewHolder, then applies the text colour, the
 * highlight for the row equal to the selected index, and finally the label and optional logo.
 * Callers choose the highlighted row with setCurrentSelect and must refresh the list for the
 * change to show.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.OrderBy;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 所有Popupwindow的adapter，分类进去判断
 */
public class PopupWindowListAdapter extends BaseAdapter {

	public static final int TYPE_ORDER_BY = 0;
	public static final int TYPE_CATEGORY = 1;
	public static final int TYPE_DISTANCE = 2;
	public static final int TYPE_CATEGORY_CHILD = 3;
	public static final int TYPE_AREA = 4;
	public static final int TYPE_MAP_CATEGORY = 5;
	public static final int TYPE_MAP_CATEGORY_CHILD = 6;

	/**
	 * A single holder field is overwritten on every getView call, and each call uses only the
	 * value it has just set.
	 */
	ViewHolder holder;
	private Context context;
	private int type;
	private ArrayList<?> lists;
	/**
	 * Index of the highlighted row; as an int field it starts at 0, so the first row is
	 * highlighted until setCurrentSelect is called.
	 */
	private int current_selcet;
	ImageLoader imageLoader;

	public PopupWindowListAdapter(Context context, ArrayList<?> lists, int type) {
		this.context = context;
		this.lists = lists;
		this.type = type;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.layout_category_listiem, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.layout_category_tv_name);
			holder.img_logo = (ImageView) convertView.findViewById(R.id.layout_category_img_logo);
			holder.layout_bg = (RelativeLayout) convertView.findViewById(R.id.layout_category_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only the two map types are greater than TYPE_AREA, so they get white text and all other
		// types a fixed dark colour; the selected map-child branch below overrides this for its
		// own row.
		if (type > TYPE_AREA) {
			holder.tv.setTextColor(Color.parseColor("#ffffff"));
		} else {
			holder.tv.setTextColor(Color.parseColor("#434343"));
		}

		// The selected row gets a background chosen by type, and every other row has its
		// background cleared with resource 0, which removes any highlight a recycled row carried
		// from an earlier position.
		if (current_selcet == position) {
			if (type == TYPE_CATEGORY_CHILD) {
				holder.layout_bg.setBackgroundColor(Color.parseColor("#f5f5f5"));
			} else if (type == TYPE_DISTANCE) {
				holder.layout_bg.setBackgroundColor(Color.parseColor("#f8b551"));
			} else if (type == TYPE_MAP_CATEGORY_CHILD) {
				holder.tv.setTextColor(Color.parseColor("#000000"));
				holder.layout_bg.setBackgroundColor(Color.parseColor("#d2d2d2"));
			} else if (type == TYPE_MAP_CATEGORY) {
				holder.layout_bg.setBackgroundColor(Color.parseColor("#39cccf"));
				holder.layout_bg.setBackgroundResource(R.drawable.popup_tv_select);
			} else if (type == TYPE_CATEGORY) {
				holder.layout_bg.setBackgroundResource(R.drawable.popup_tv_select);
			} else if (type == TYPE_AREA) {
				holder.layout_bg.setBackgroundResource(R.drawable.popup_tv_select);
			} else if (type == TYPE_ORDER_BY) {
				holder.layout_bg.setBackgroundResource(R.drawable.popup_tv_select);
			}
		} else {
			holder.layout_bg.setBackgroundResource(0);
		}

		if (type == TYPE_DISTANCE) {// 距离

			holder.img_logo.setVisibility(View.GONE);
			holder.tv.setText((String) lists.get(position));

		} else if (type == TYPE_CATEGORY || type == TYPE_MAP_CATEGORY) {// 分类

			holder.img_logo.setVisibility(View.VISIBLE);
			// Position 0 of a category list shows the built-in all icon instead of loading a
			// picture, yet it still casts that item to Category for its label, so these lists need
			// a Category at index 0 as well.
			if (position == 0) {
				holder.img_logo.setImageResource(R.drawable.frag_search_category_all);
			} else {
				// Pictures go through the shared ImageLoader with memory and disc caching turned
				// on; a new options object is built on each bind.
				imageLoader.displayImage(((Category) getItem(position)).getPicture(), holder.img_logo,
						new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build());
			}
			holder.tv.setText(((Category) getItem(position)).getLabel());

		} else if (type == TYPE_CATEGORY_CHILD || type == TYPE_MAP_CATEGORY_CHILD) {// 分类子类目

			holder.img_logo.setVisibility(View.GONE);
			holder.tv.setText(((Category) getItem(position)).getLabel());

		} else if (type == TYPE_AREA) {// 区域

			holder.img_logo.setVisibility(View.GONE);
			holder.tv.setText(((Area) getItem(position)).getLabel());

		} else if (type == TYPE_ORDER_BY) {// 排序

			holder.img_logo.setVisibility(View.GONE);
			holder.tv.setText(((OrderBy) getItem(position)).getName());

		}
		return convertView;
	}

	/**
	 * This only stores the index and does not redraw the list.
	 */
	public void setCurrentSelect(int current_selcet) {
		this.current_selcet = current_selcet;
	}

	private class ViewHolder {
		private TextView tv;
		private ImageView img_logo;
		private RelativeLayout layout_bg;
	}
}
