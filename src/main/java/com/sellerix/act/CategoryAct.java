/*
 * Shows a grid of top-level categories loaded from the server and opens the next screen for the
 * one tapped. getServiceData fetches the list in the background behind a progress dialog. The
 * handler closes the dialog and, on success, calls updateViews, which reshapes the list before the
 * grid redraws. The reshaped list holds hot picks at 0, hotel at 1, then the server's categories
 * from the second one on; the tap handler indexes into this list and passes it on.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategoryAct extends BaseAct implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private GridView gridView;
	private MyAdapter adapter;
	private ImageLoader imageLoader;

	private CategoryList categoryList;
	/**
	 * Grid data source; rebuilt in updateViews and read by the adapter and the click handler.
	 */
	private ArrayList<Category> categories = new ArrayList<Category>();
	ArrayList<Category> childCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_category);
		imageLoader = ImageLoader.getInstance();
		initViews();
	}

	/**
	 * 初始化View
	 */
	@Override
	protected void initViews() {
		findViewById(R.id.category_img_back).setOnClickListener(this);
		findViewById(R.id.search_page_layout_search).setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.category_gridView);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		getServiceData();
	}

	/**
	 * 更新View
	 */
	@Override
	protected void updateViews() {
		// Called only after a successful fetch, so categoryList is set. The server's first
		// category is dropped and two local entries with ids -1 and -2 are inserted; for example,
		// server [A, B, C] becomes [hot, hotel, B, C].
		categories.clear();
		categories.addAll(categoryList.getCategories());
		if (categories.size() > 0) {
			categories.remove(0);
		}
		// 热门
		Category hotCategory = new Category();
		hotCategory.setId(-1);
		hotCategory.setLabel("热门推荐");
		hotCategory.setSummary("热门行业精选");
		// The children of hot picks come from getHotCategory over the list after A is removed and
		// before hot and hotel are added.
		hotCategory.setChild_categories(MyUtil.getHotCategory(categories));
		categories.add(0, hotCategory);
		// 酒店
		Category hotelCategory = new Category();
		hotelCategory.setId(-2);
		hotelCategory.setLabel("酒店");
		hotelCategory.setSummary("快捷订酒店");
		categories.add(1, hotelCategory);

		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取服务器数据
	 */
	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", false);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				Message msg = new Message();
				msg.what = -1;
				if (categoryList != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the progress dialog for both outcomes.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case 1:// 请求成功
				updateViews();
				break;
			case -1:// 请求失败
				// Shows the failure toast only while the network is connected.
				if (MyUtil.netIsConnect(CategoryAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 跳转事件
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long arg3) {
		int pos = position;
		Intent it;
		switch (adapterView.getId()) {
		case R.id.category_gridView:
			// Hotel (-2) opens HotelAct. Other rows send an index one lower than their grid
			// position, except hot picks, which sends 0. With [hot, hotel, B, C], tapping B at
			// position 2 sends 1. The full list, local entries included, is passed along.
			if (categories.get(pos).getId() == -2) {
				startActivity(new Intent(this, HotelAct.class));
				break;
			} else {
				if (categories.get(pos).getId() != -1) { // 若不是热门推荐，位置减一
					pos = position - 1;
				}
				it = new Intent(this, CategoryLevelAct1.class);
				it.putExtra("position", pos);
				it.putExtra("categories", categories);
				startActivity(it);
			}
			break;
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		if (FastDoubleClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.category_img_back:
			finish();
			break;
		case R.id.search_page_layout_search: // 搜索
			startActivity(new Intent(this, SearchCategoryAct.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Adapter
	 */
	private class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId 0; the click handler reads categories directly
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(CategoryAct.this, R.layout.item_category,
						null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.category_item_tv_name);
				holder.tv_note = (TextView) convertView
						.findViewById(R.id.category_item_tv_note);
				holder.img = (ImageView) convertView
						.findViewById(R.id.category_item_img);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_name.setText(categories.get(position).getLabel());
			holder.tv_note.setText(categories.get(position).getSummary());
			// Ids -1 and -2 never get an image set, so they use built-in drawables. Other rows
			// load their image URL with memory and disc caching.
			if (categories.get(position).getId() == -1) { // 热门推荐
				holder.img.setImageResource(R.drawable.category_hot);
			} else if (categories.get(position).getId() == -2) {
				holder.img.setImageResource(R.drawable.category_hotel);
			} else {
				imageLoader.displayImage(categories.get(position).getImage(),
						holder.img, new DisplayImageOptions.Builder().cacheInMemory(true)
								.cacheOnDisc(true).build());
			}
			return convertView;
		}

		class Holder {
			TextView tv_name, tv_note;
			ImageView img;
		}
	}
}
