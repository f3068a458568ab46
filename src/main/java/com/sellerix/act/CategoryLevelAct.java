/*
 * Shows a category's child categories in a grid and opens SelectAct with the chosen level. The
 * parent name and the child list arrive as intent extras. Row 0 stands for the whole parent
 * category, both when drawn and when tapped.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.Category;

import java.util.ArrayList;

public class CategoryLevelAct extends BaseAct implements View.OnClickListener {

	private GridView gridView;
	private MyAdapter adapter;

	private TextView tv_name;
	private String str_category;

	private ArrayList<Category> categories = new ArrayList<Category>();
	String str_category_level = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_categorylevel);
		// Both extras are required: getExtras must not be null, and categories must be a list for
		// getCount to read its size.
		str_category = this.getIntent().getExtras().getString("category_name");
		categories = (ArrayList<Category>) this.getIntent().getExtras()
				.get("category_child");
		initViews();
	}

	/**
	 * 初始化View
	 */
	@Override
	protected void initViews() {
		findViewById(R.id.category_level_img_back).setOnClickListener(this);
		findViewById(R.id.category_level_tv_all).setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.category_level_gridView);
		tv_name = (TextView) findViewById(R.id.category_level_tv_name);
		tv_name.setText(str_category);
		adapter = new MyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent it = new Intent(CategoryLevelAct.this, SelectAct.class);

				// Row 0 sends the parent name as the level, and other rows send their own label.
				// The position goes along too, so SelectAct receives 0 for the parent row.
				if (position != 0) {
					str_category_level = categories.get(position).getLabel();
				} else {
					str_category_level = str_category;
				}
				it.putExtra("str_category", str_category);
				it.putExtra("str_category_level", str_category_level);
				it.putExtra("child_category_position", position);
				startActivity(it);
			}
		});
	}

	/**
	 * The screen needs no server data, because everything it shows comes from the intent.
	 */
	@Override
	protected void updateViews() {
	}

	@Override
	protected void getServiceData() {
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_level_img_back:
			finish();
			break;
		// All opens SelectAct with the literal category 全部, position 0 and an empty level,
		// whatever this screen's category is.
		case R.id.category_level_tv_all:
			Intent it = new Intent(this, SelectAct.class);
			it.putExtra("str_category", "全部");
			it.putExtra("child_category_position", 0);
			it.putExtra("str_category_level", "");
			startActivity(it);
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
				convertView = View.inflate(CategoryLevelAct.this,
						R.layout.item_category_level, null);
				holder = new Holder();
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.category_level_tv_name);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			String str_text = categories.get(position).getLabel();
			// Row 0 shows its label followed by the parent name; for example, label "All " and
			// parent "Food" give "All Food".
			if (position == 0) {
				str_text = str_text + str_category;
			}
			holder.tv_name.setText(str_text);
			return convertView;
		}

		class Holder {
			TextView tv_name;
		}
	}
}
