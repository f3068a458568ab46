/*
 * Shows a full-screen pager of large pictures. The picture list and the starting index come from
 * the intent extras "pics" and "index". initViews builds one page and one indicator dot per
 * picture, then hands the prebuilt pages to a PagerAdapter that adds and removes them by position.
 * Selecting a page updates currentShowIndex and marks only its dot, and tapping any page closes
 * the screen.
 */
package com.sellerix.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.draratix.R;
import com.bratetra.sellerix.bean.FunList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FunBigPicAct extends BaseAct{

	ImageLoader imageLoader;
	
	ViewPager viewPager;
	LinearLayout layout_points;
	
	/**
	 * Empty unless the "pics" extra is present; each element gives one page and one dot.
	 */
	ArrayList<FunList.Fan.Picture> pictures = new ArrayList<FunList.Fan.Picture>();  //图片集合
	/**
	 * Filled in the same order as pictures, so the position of each page matches its picture.
	 */
	private List<View> views = null;  //动态添加的view
	private ArrayList<ImageView> img_points =  new ArrayList<ImageView>();
	/**
	 * Taken from the "index" extra and then kept in step with the selected page.
	 */
	private int currentShowIndex = 0;   //当前显示

	MyViewPagerAdapter viewPagerAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fun_bigpic);
		
		imageLoader = ImageLoader.getInstance();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("index"))
				currentShowIndex = bundle.getInt("index");
		}
		if (bundle != null) {
			if (bundle.containsKey("pics"))
				pictures = (ArrayList<FunList.Fan.Picture>) bundle.get("pics");
		}
		initViews();
	}

	@Override
	protected void initViews() {
		
		viewPager =  (ViewPager) findViewById(R.id.funBigPic_viewPager);
		layout_points =  (LinearLayout) findViewById(R.id.funBigPic_layout_points);
		
		views = new ArrayList<View>();
		// The loop adds one view and one dot for each picture, so views, img_points and pictures
		// end up the same size.
		for(final FunList.Fan.Picture pic : pictures){
			
			View view = View.inflate(this, R.layout.item_fun_bigpic, null);
			final ImageView imageView = (ImageView) view.findViewById(R.id.item_funBigPic_img);
			final ProgressBar pb = (ProgressBar) view.findViewById(R.id.item_funBigPic_pb);
			
			// The spinner shows while the big image loads and hides on completion or failure; a
			// cancelled load leaves it as it is.
			imageLoader.displayImage(pic.getBig_image(), imageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String arg0, View arg1) {
					pb.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
					pb.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
					pb.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {
				}
			});
			
			
			// dot
			ImageView img_point = new ImageView(this);
			img_point.setImageResource(R.drawable.point_selector);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// A left margin of 14 pixels separates each dot from the one before it.
			params.setMargins(14, 0, 0, 0);
			img_points.add(img_point);
			layout_points.addView(img_point,params);
			
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					FunBigPicAct.this.finish();
				}
			});
			
			views.add(view);
		}
		
		viewPagerAdapter = new MyViewPagerAdapter();
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// 设置选中点
				currentShowIndex = position;
				// Exactly one dot is selected: the one at the new position.
				for (int i = 0; i < img_points.size(); i++) {
					if(i== currentShowIndex){
						img_points.get(i).setSelected(true);
					}else{
						img_points.get(i).setSelected(false);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		
		// The index must fall inside the dot list; with an empty picture list, this get has no
		// element to return.
		img_points.get(currentShowIndex).setSelected(true);
		viewPager.setCurrentItem(currentShowIndex);
	}

	@Override
	protected void updateViews() {

		
	}

	@Override
	protected void getServiceData() {

		
	}
	
	class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the view itself, so identity comparison is enough.
			return arg0 == arg1;
		}

		/**
		 * Removes the prebuilt view for this position; it stays in views and can be added again
		 * later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

	}
}
