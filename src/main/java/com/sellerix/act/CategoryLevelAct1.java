/*
 * Shows a two-pane category picker: the left list holds the top-level categories passed in the
 * intent, and the right list holds the children of the selected one. Choosing a category with no
 * children, or a row in the right list, starts SelectAct with a top-level label, a sub-level label
 * and a position. onCreate reads the starting index and list and drops the entry at index 1, then
 * initViews preselects that index. onItemClick rebuilds the right pane in the same way when
 * another left entry is tapped. The str_category and str_category_level fields are shared by every
 * right-pane listener and are overwritten on each tap.
 */
package com.sellerix.act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.adapter.CategoryParentListAdapter;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.util.MyUtil;

import java.util.ArrayList;

//主要是显示粗类目
public class CategoryLevelAct1 extends BaseAct implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView lv_childcategory;
	private CategoryParentListAdapter adapter_category;// 父类目
	private CategoryChlidListAdapter adapter_category_child;// 子类目
	private ArrayList<Category> categories;// 类目信息
	private int position;// 点击的类目
	private String str_category;// 点击的粗类目
	String str_category_level = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_category);
		// The extras must exist and carry "position"; it is later used as an index into the list
		// after index 1 has been removed, so it must fall within the shortened list.
		position = getIntent().getExtras().getInt("position");// 接收点击的哪个类目
		categories = (ArrayList<Category>) getIntent().getExtras().get(
				"categories");// 接受类目信息
		// Removes the second entry only when there are at least two, so a list of 5 becomes 4 and
		// every later entry moves down one index; lists of 0 or 1 are left as they are.
		if (categories != null && categories.size() > 1) {
			categories.remove(1);
		}
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.category_img_back).setOnClickListener(this);
		findViewById(R.id.search_page_layout_search).setOnClickListener(this);
		ListView lv_category = (ListView) findViewById(R.id.category_lv);// 父类目
		adapter_category = new CategoryParentListAdapter(this, categories);// 初始化父类目
		lv_category.setAdapter(adapter_category);
		lv_category.setOnItemClickListener(this);
		lv_childcategory = (ListView) findViewById(R.id.category_child_lv);// 初始化子类目
		lv_childcategory.setVisibility(View.VISIBLE);
		// Highlighting, scrolling and refreshing together make the left pane open with the
		// passed-in category selected and in view.
		adapter_category.setCurrentSelect(position);// 当前选择那个粗类目，把其选中状态改变
		lv_category.setSelection(position);//执行到某项
		adapter_category.notifyDataSetChanged();// 刷新数据，使父类目列表改变选中粗类目
		// 右子类目
		if (categories.get(position).getChild_categories() == null) {
			if (categories.get(position).getId() == -1) {
				lv_childcategory.setVisibility(View.VISIBLE);
			} else {
				lv_childcategory.setVisibility(View.INVISIBLE);
				Intent it = new Intent(CategoryLevelAct1.this, SelectAct.class);
				String str_category = categories.get(position).getLabel();
				it.putExtra("str_category", str_category);
				it.putExtra("str_category_level", "");
				it.putExtra("child_category_position", position);
				startActivity(it);
			}
		} else {
			lv_childcategory.setVisibility(View.VISIBLE);
			adapter_category_child = new CategoryChlidListAdapter(this,
					categories.get(position).getChild_categories());
			// The value -1 matches no row index in getView, so no sub-category is highlighted
			// until the user taps one.
			adapter_category_child.setCurrentSelect(-1);
			lv_childcategory.setAdapter(adapter_category_child);
			adapter_category_child.notifyDataSetChanged();
			// The parameter position shadows the field: CategoryLevelAct1.this.position is the
			// left-pane index, and the bare position is the tapped right-pane row.
			lv_childcategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					adapter_category_child.setCurrentSelect(position);
					adapter_category_child.notifyDataSetChanged();
					// For the id -1 entry, a tapped child that has its own children sends its
					// label as both extras with position 0. A leaf child is mapped to its real
					// parent through MyUtil, which supplies the parent label and the leaf's index
					// among that parent's children. If no parent is found, str_category keeps its
					// previous value and the tapped row index is sent.
					if (categories.get(
							CategoryLevelAct1.this.position).getId() == -1) {
						Category category = categories.get(
								CategoryLevelAct1.this.position)
								.getChild_categories().get(position);
						if (category.getChild_categories() != null) {
							// This assigns only the local parameter, which is the value put into
							// "child_category_position".
							position = 0;
							str_category = category.getLabel();
							str_category_level = str_category;
						} else {
							Category category_temp = MyUtil.getParentCategory(
									categories, category);
							str_category_level = category.getLabel();
							if (category_temp != null) {
								str_category = category_temp.getLabel();
								position = MyUtil.getCategoryPosition(
										category_temp.getChild_categories(),
										str_category_level);
							}
						}
					} else {
						str_category = categories.get(
								CategoryLevelAct1.this.position).getLabel();
						// Row 0 stands for the whole category. Under a category "A", tapping row 0
						// sends "A" for both extras, while tapping row 3 sends "A" and the label
						// of child 3.
						if (position != 0) {
							str_category_level = categories.get(
									CategoryLevelAct1.this.position)
									.getChild_categories().get(position)
									.getLabel();
						} else {
							str_category_level = str_category;
						}
					}
					Intent it = new Intent(CategoryLevelAct1.this,
							SelectAct.class);
					it.putExtra("str_category", str_category);// 点击的粗类目
					it.putExtra("str_category_level", str_category_level);// 点击的粗类目里面的细类目
					it.putExtra("child_category_position", position);// 点击的粗类目里面的细类目
					startActivity(it);
				}
			});
		}
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_img_back:// 返回
			finish();
			break;
		case R.id.search_page_layout_search:// 跳到搜索页面
			startActivity(new Intent(this, SearchCategoryAct.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only taps on the left list are handled; the right list gets its own listener below.
		switch (parent.getId()) {
		case R.id.category_lv:// 左子类目
			adapter_category.setCurrentSelect(position);// 当前选择的粗类目
			adapter_category.notifyDataSetChanged();// 刷新父类目选中
			// Unlike initViews, there is no id -1 check here, so any childless entry hides the
			// right pane and opens SelectAct. Its label is held in a local variable and sent as
			// "str_category".
			if (categories.get(position).getChild_categories() == null) {
				lv_childcategory.setVisibility(View.INVISIBLE);
				Intent it = new Intent(CategoryLevelAct1.this, SelectAct.class);
				String str_category_level = categories.get(position).getLabel();
				it.putExtra("str_category", str_category_level);
				it.putExtra("str_category_level", "");
				it.putExtra("child_category_position", position);
				startActivity(it);
			} else {
				lv_childcategory.setVisibility(View.VISIBLE);
				adapter_category_child = new CategoryChlidListAdapter(this,
						categories.get(position).getChild_categories());
				adapter_category_child.setCurrentSelect(-1);
				lv_childcategory.setAdapter(adapter_category_child);
				adapter_category_child.notifyDataSetChanged();
				// The inner listener captures the tapped left index as position and names the
				// right-pane row pos, so the two indexes are not confused.
				lv_childcategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						adapter_category_child.setCurrentSelect(pos);
						adapter_category_child.notifyDataSetChanged();
						if (categories.get(
								position).getId() == -1) {
							Category category = categories.get(
									position)
									.getChild_categories().get(pos);
							if (category.getChild_categories() != null) {
								pos = 0;
								str_category = category.getLabel();
								str_category_level = str_category;
							} else {
								Category category_temp = MyUtil.getParentCategory(
										categories, category);
								str_category_level = category.getLabel();
								if (category_temp != null) {
									str_category = category_temp.getLabel();
									pos = MyUtil.getCategoryPosition(
											category_temp.getChild_categories(),
											str_category_level);
								}
							}
						} else {
							str_category = categories.get(
									position).getLabel();
							if (pos != 0) {
								str_category_level = categories.get(
										position)
										.getChild_categories().get(pos)
										.getLabel();
							} else {
								str_category_level = str_category;
							}
						}
						Intent it = new Intent(CategoryLevelAct1.this,
								SelectAct.class);
						it.putExtra("str_category", str_category);// 点击的粗类目
						it.putExtra("str_category_level", str_category_level);// 点击的粗类目里面的细类目
						it.putExtra("child_category_position", pos);// 点击的粗类目里面的细类目
						startActivity(it);
					}
				});
			}
			break;

		default:
			break;
		}

	}

	// ---------细类目的列表适配器-----------
	public class CategoryChlidListAdapter extends BaseAdapter {

		private Context context;
		/**
		 * This defaults to 0, which would highlight row 0; both callers set -1 before showing the
		 * list.
		 */
		private int current_selcet;
		private ArrayList<Category> lists;
		/**
		 * A single holder field is reused across getView calls and reassigned on each one, so it
		 * always points at the row currently being bound.
		 */
		ViewHolder holder;

		public CategoryChlidListAdapter(Context context,
				ArrayList<Category> lists) {
			this.context = context;
			this.lists = lists;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its ViewHolder as its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.layout_child_category_listiem, null);
				holder = new ViewHolder();

				holder.tv = (TextView) convertView
						.findViewById(R.id.layout_child_category_tv_name);
				holder.layout_bg = (RelativeLayout) convertView
						.findViewById(R.id.layout_child_category_layout);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
				// The background must be cleared in the else branch because a recycled row may
				// still show the highlight from the row it last displayed.
				if (current_selcet == position) {
					holder.layout_bg.setBackgroundColor(Color.parseColor("#f5f5f5"));
				}else {
					holder.layout_bg.setBackgroundResource(0);
				}
				holder.tv.setText(lists.get(position).getLabel());

			return convertView;
		}

		/**
		 * This only stores the index; the caller must call notifyDataSetChanged for rows to
		 * repaint.
		 */
		public void setCurrentSelect(int current_selcet) {
			this.current_selcet = current_selcet;
		}

		// 添加盛放控件的类
		private class ViewHolder {
			private RelativeLayout layout_bg;
			private TextView tv;
		}
	}
}
