/*
 * Shows two swipeable pages under a tab header: the shop page at index 0 and the goods page at
 * index 1. Tab clicks and page swipes both lead to the same header state. The chosen tab's layout
 * and icon are selected and the other's are cleared, and one of two title edit buttons is shown.
 * The order of the fragments list fixes the page indices, so it must match the case numbers in
 * onClick and setCurrentItemLabel.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.fragment.Stroe_Goods_Fragment;
import com.bratetra.sellerix.fragment.Stroe_Shop_Fragment;

import java.util.ArrayList;

public class StoreListAct2 extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{
	private RelativeLayout layout_menuList_goods;
	private RelativeLayout layout_menuList_shop;
	private ImageView img_goods;
	private ImageView img_shop;
	private Fragment stroe_Goods;
	private Fragment stroe_Shop;
	/**
	 * Holds the pager's pages in display order; it is filled once in initViews and read by
	 * ViewPageAdapter.
	 */
	private ArrayList<Fragment> fragments=new ArrayList<Fragment>();
	private ViewPager viewPager;
	private ImageView store_list_title_btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_store_list2);
		
		initViews();
	}

	/**
	 * Must run after setContentView because every view comes from that layout; the fragments are
	 * added before the adapter is attached, so the pager's first getItem calls find them.
	 */
	protected void initViews() {
		layout_menuList_shop=(RelativeLayout)findViewById(R.id.store_layout_menuList_shop);
		img_shop=(ImageView)findViewById(R.id.store_img_shop);
		layout_menuList_goods=(RelativeLayout)findViewById(R.id.store_layout_menuList_goods);
		img_goods=(ImageView)findViewById(R.id.store_img_goods);
		
		layout_menuList_shop.setSelected(true);
		img_shop.setSelected(true);
		layout_menuList_goods.setSelected(false);
		img_goods.setSelected(false);
		
		layout_menuList_shop.setOnClickListener(this);
		layout_menuList_goods.setOnClickListener(this);
		
		viewPager = (ViewPager) findViewById(R.id.storelist_viewPage);
		viewPager.setOnPageChangeListener(this);
		
		stroe_Goods=new Stroe_Goods_Fragment();
	    stroe_Shop=new Stroe_Shop_Fragment();
	    
	    // Shop first and goods second: this order is what makes page 0 the shop and page 1 the
	    // goods.
	    fragments.add(stroe_Shop);
	    fragments.add(stroe_Goods);
		
	    viewPager.setAdapter(new ViewPageAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		
		store_list_title_btn_back=(ImageView) findViewById(R.id.store_list_title_btn_back);
		store_list_title_btn_back.setOnClickListener(this);
	}

	/*
	 * 设置fragment适配器
	 */
	class ViewPageAdapter extends FragmentPagerAdapter{
		public ViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the prebuilt instance instead of creating one, so each position maps to the
		 * fragment object held in the list.
		 */
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Sets the header state directly and then moves the pager; if the page actually changes,
		// onPageSelected applies the same state again.
		case R.id.store_layout_menuList_shop:
			img_shop.setSelected(true);
			layout_menuList_shop.setSelected(true);
			
			img_goods.setSelected(false);
			layout_menuList_goods.setSelected(false);
			
			findViewById(R.id.store_list_title_btn_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.store_list_title_btn_edit2).setVisibility(View.GONE);
			
			viewPager.setCurrentItem(0);
			break;
		case R.id.store_layout_menuList_goods:
			img_shop.setSelected(false);
			layout_menuList_shop.setSelected(false);
			
			img_goods.setSelected(true);
			layout_menuList_goods.setSelected(true);
			
			findViewById(R.id.store_list_title_btn_edit).setVisibility(View.GONE);
			findViewById(R.id.store_list_title_btn_edit2).setVisibility(View.VISIBLE);
			
			viewPager.setCurrentItem(1);
			break;
		// The edit button's current text decides the outcome: when it equals 删除 only the adapter
		// is notified and the activity stays open; any other text closes it.
		case R.id.store_list_title_btn_back:
			TextView tv=(TextView) findViewById(R.id.store_list_title_btn_edit);
			if(tv.getText().equals("删除")){
				viewPager.getAdapter().notifyDataSetChanged();
			}else{
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	
	@Override
	public void onPageSelected(int pos) {
		setCurrentItemLabel(pos);
	}

	/**
	 * Maps a page index to the header state: 0 selects the shop tab and shows the first edit
	 * button, 1 selects the goods tab and shows the second, and other indices change nothing.
	 */
	private void setCurrentItemLabel(int pos) {
		switch (pos) {
		case 0:
			img_shop.setSelected(true);
			layout_menuList_shop.setSelected(true);
			
			img_goods.setSelected(false);
			layout_menuList_goods.setSelected(false);
			
			findViewById(R.id.store_list_title_btn_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.store_list_title_btn_edit2).setVisibility(View.GONE);
			
			break;
		case 1:
			img_shop.setSelected(false);
			layout_menuList_shop.setSelected(false);
			
			img_goods.setSelected(true);
			layout_menuList_goods.setSelected(true);
			
			findViewById(R.id.store_list_title_btn_edit).setVisibility(View.GONE);
			findViewById(R.id.store_list_title_btn_edit2).setVisibility(View.VISIBLE);
			
			break;

		default:
			break;
		}
	}
}
