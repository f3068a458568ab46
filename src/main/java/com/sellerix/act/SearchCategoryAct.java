/*
 * Search screen with a merchant/product type selector, a keyboard search action and a grid of hot
 * categories. getServiceData fetches the full category list on Manager.singleThread; on success
 * the handler keeps it in allCategories, appends the hot subset chosen by MyUtil.getHotCategory to
 * categories and refreshes the adapter. A keyboard search opens SearchResultAct or
 * SearchProductResultAct depending on chooseSearchType, which the popup's two entries set. A grid
 * tap works out the category's parent and child position and opens SelectAct.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.HotCategoryAdapter;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.CategoryList;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

public class SearchCategoryAct extends BaseAct implements View.OnClickListener {

	// 搜索类型
	/** 商家 */
	public static final int SEARCH_TYPE_MERCHANT = 1;
	/** 商品 */
	public static final int SEARCH_TYPE_PRODUCT = 2;

	private final int MSG_SERVICEDATA_OK = 1;
	private final int MSG_SERVICEDATA_ERROR = -1;

	/** 搜索内容 */
	private EditText edt_searh;
	private TextView typeTv;

	// popupwindow
	private PopupWindow popupWindowType;
	private int chooseSearchType;

	/** 分类 */
	private GridView gridView;

	private CategoryList categoryList;
	private ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Set only on the main thread once the fetch succeeds. It stays null before that, and grid
	 * taps look up parent categories in it.
	 */
	private ArrayList<Category> allCategories;
	private HotCategoryAdapter hotCategoryAdapter;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SERVICEDATA_OK:
				// categoryList is read here after the worker has assigned it; the worker posts OK
				// only when categoryList and its categories are both non-null.
				allCategories = categoryList.getCategories();
				categories.addAll(MyUtil.getHotCategory(allCategories));
				updateViews();
				break;
			case MSG_SERVICEDATA_ERROR:
				if (MyUtil.netIsConnect(SearchCategoryAct.this)) {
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
		setContentView(R.layout.act_search_category);
		chooseSearchType = SEARCH_TYPE_MERCHANT;

		findViewById(R.id.layout_cancel_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 搜索内容
		edt_searh = (EditText) findViewById(R.id.layout_search_edt);
		edt_searh.clearFocus();

		// 搜索时点击搜索
		edt_searh
				.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean flag = false;
						// 搜索按钮
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							flag = true;
							String key = edt_searh.getText().toString().trim();
							if (key != null && !key.equals("")) {
								Intent it;
								// Any type other than merchant goes to the product result screen;
								// only searchText is passed, with no category.
								if (chooseSearchType == SEARCH_TYPE_MERCHANT) {
									// 查询商家
									it = new Intent(SearchCategoryAct.this,
											SearchResultAct.class);
								} else {
									// 查询商品
									it = new Intent(SearchCategoryAct.this,
											SearchProductResultAct.class);
								}
								it.putExtra("searchText", key);
								startActivity(it);
							} else {
								mToast.showToast("请输入搜索内容");
								edt_searh.setFocusable(true);
								flag = false;
							}
						}
						return flag;
					}
				});

		// 分类
		gridView = (GridView) findViewById(R.id.hot_gridView);
		// The adapter wraps the same list the handler fills, so updateViews only needs to
		// notify it.
		hotCategoryAdapter = new HotCategoryAdapter(this, categories);
		gridView.setAdapter(hotCategoryAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				String str_category = "";
				int child_category_position = pos;
				String str_category_level = "";
				Category category = categories.get(pos);
				// A category with children is treated as top level: its label becomes
				// str_category, the child position is 0 and the level is empty. Otherwise the
				// tapped label becomes str_category_level, its parent's label becomes
				// str_category, and the position is its index among the parent's children.
				if (category.getChild_categories() != null) {
					child_category_position = 0;
					str_category = category.getLabel();
				} else {
					str_category_level = category.getLabel();
					// 查询二级分类的父分类
					Category tempCategory = MyUtil.getParentCategory(
							allCategories, category);
					// If no parent is found, str_category stays empty and child_category_position
					// keeps the grid position pos.
					if (tempCategory != null) {
						str_category = tempCategory.getLabel();
						child_category_position = MyUtil.getCategoryPosition(
								tempCategory.getChild_categories(),
								str_category_level);
					}
				}

				Intent it = new Intent(SearchCategoryAct.this,
						SelectAct.class);
				it.putExtra("str_category", str_category);
				it.putExtra("child_category_position", child_category_position);
				it.putExtra("str_category_level", str_category_level);
				startActivity(it);
			}
		});

		// popupwindow
		initPopupWindow();
		typeTv = (TextView) findViewById(R.id.layout_type_btn);
		typeTv.setOnClickListener(this);

		getServiceData();
	}

	private void initPopupWindow() {
		View popLayout = View.inflate(this, R.layout.search_category_pop_item,
				null);
		popLayout.setFocusableInTouchMode(true);

		// Created focusable with outside touches enabled; the merchant and product entries send
		// their clicks to this activity's onClick.
		popupWindowType = new PopupWindow(popLayout, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindowType.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.search_type_bg));
		popupWindowType.setOutsideTouchable(true);
		popupWindowType.setFocusable(true);
		popLayout.findViewById(R.id.search_type_merchant).setOnClickListener(
				this);
		popLayout.findViewById(R.id.search_type_product).setOnClickListener(
				this);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void updateViews() {
		hotCategoryAdapter.notifyDataSetChanged();
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				categoryList = ApiService.getInstance().getCategoryList();
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if (categoryList != null && categoryList.getCategories() != null) {
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onBackPressed() {
		//如果按返回键后Toast提示没有消失
		mToast.CancleToast();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_type_btn://搜索类型
			if (popupWindowType.isShowing()) {
				popupWindowType.dismiss();
			} else {
				// Shown 15 pixels below the type button. Each time it is shown, a touch listener
				// on the popup content dismisses it and returns true, which consumes that touch.
				popupWindowType.showAsDropDown(v, 0, 15);
				popupWindowType.update();
				popupWindowType.getContentView().setOnTouchListener(
						new View.OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								popupWindowType.setFocusable(false);
								popupWindowType.dismiss();
								return true;
							}
						});
			}
			break;
		case R.id.search_type_merchant:
			if (popupWindowType.isShowing()) {
				popupWindowType.dismiss();
			}
			// Choosing a type updates both chooseSearchType, which the keyboard search reads, and
			// the button label.
			chooseSearchType = SEARCH_TYPE_MERCHANT;
			typeTv.setText("商家");
			break;
		case R.id.search_type_product:
			if (popupWindowType.isShowing()) {
				popupWindowType.dismiss();
			}
			chooseSearchType = SEARCH_TYPE_PRODUCT;
			typeTv.setText("商品");
			break;
		default:
			break;
		}
	}
}
