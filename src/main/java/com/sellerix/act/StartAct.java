/*
 * Launch screen. When MyUtil.isFirstOpen is false it shows a splash image and leaves after two
 * seconds; otherwise it shows a three-page swipe guide. Leaving opens the city chooser if no city
 * name is stored, or the main screen otherwise. On the guide path with a logged-in user, a token
 * refresh runs in the background and its reply arrives through hander. That reply saves or clears
 * the login, sets isAccessTokenUpdated and calls firstOpen, which coordinates it with reaching the
 * last page.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.LoginInfo;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class StartAct extends BaseAct {

	/**
	 * Delayed message that ends the splash image.
	 */
	public static final int MSG_GO_TO_MAIN = 2;
	protected static final int LOGO_DECODE_OK = 0x0;
	private ImageView imageView;
	private ViewPager viewPager;
	private MyPagerAdapter adapter;
	/**
	 * Set by either token reply, success or failure; firstOpen reads it to stop waiting.
	 */
	private boolean isAccessTokenUpdated = false;
	private boolean isScrollEnd = false;
	private LoginInfo result;
	/**
	 * The guide pages; their count drives getCount and both last-page checks.
	 */
	private int[] imgs = {R.drawable.start_img1, R.drawable.start_img2, R.drawable.start_img3};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.act_start2);

		
		try {

			initViews();
		} catch (OutOfMemoryError e) {
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back on the launch screen ends the whole process at once instead of finishing only this
		// activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			System.exit(0);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending splash exit so it cannot open another screen after destroy.
		hander.removeMessages(MSG_GO_TO_MAIN);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		imageView = (ImageView) findViewById(R.id.start_img);
		if (!MyUtil.isFirstOpen(this)) {
			imageView.setVisibility(View.VISIBLE);
			// The splash waits 2000 ms before hander sends the user onward.
			hander.sendEmptyMessageDelayed(MSG_GO_TO_MAIN, 2000);
		} else {
			imageView.setVisibility(View.GONE);
			MyUtil.setVersionCode(MyUtil.getAppVersionCode(this));		// 存储版本号
			if (MyUtil.isLogined())									// 已登录则刷新token
				getServiceData();
			viewPager = (ViewPager) findViewById(R.id.start_viewpage);
			adapter = new MyPagerAdapter();
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int arg0) {
					// 滑动到最后一个的时候
					if (arg0 == imgs.length - 1) {
						isScrollEnd = true;
						firstOpen();
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

			});
		}

	}

	@Override
	protected void updateViews() {
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				
				
				// A null result is reported as -1, which logs the user out just like a refused
				// refresh.
				result = ApiService.getInstance().getUpdateToken();
				Message msg=new Message();
				msg.what=-1;
				if(result!=null)
					msg.what=1;
				hander.sendMessage(msg);
			}
		});
	}

	/* 启动时经过的界面 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imgs.length;
		}

		/* 即将显示的页面 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(StartAct.this);
			img.setImageResource(imgs[position]);
			img.setScaleType(ImageView.ScaleType.CENTER);
			// The last page can also be tapped to leave, with the same effect as swiping onto it.
			if (position == imgs.length - 1) {
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isScrollEnd = true;
						firstOpen();
					}
				});
			}
			// Inserts at position % 3, but never past the current child count: e.g. position 2
			// with one child attached is appended at index 1.
			if (container.getChildCount() < position % 3) {
				((ViewPager) container).addView(img, ((ViewPager) container).getChildCount());
			} else {
				((ViewPager) container).addView(img, position % 3);
			}
			return img;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		/* 需要删除的页面 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * While a token refresh is pending, this shows a progress dialog and waits for its reply; with no
	 * refresh pending it leaves at once. After it finishes, this leaves only once the guide's end has
	 * been reached.
	 */
	private void firstOpen() {
		if (!isAccessTokenUpdated) {
			if (MyUtil.isLogined()) {
				MyUtil.showProgressDialog(this, "", false);
				return;
			}
			if (AreaHelper.getChoseCityName().equals("")) {
				Intent it = new Intent(StartAct.this, ChoseCityAct.class);
				it.putExtra("isFirstOpen", true);				// 获取城市成功就进入主页
				startActivity(it);
			} else {
				startActivity(new Intent(StartAct.this, MainAct.class));
			}
			finish();
		} else if (isScrollEnd) {
			if (AreaHelper.getChoseCityName().equals("")) {
				Intent it = new Intent(StartAct.this, ChoseCityAct.class);
				it.putExtra("isFirstOpen", true);				// 获取城市成功就进入主页
				startActivity(it);
			} else {
				startActivity(new Intent(StartAct.this, MainAct.class));
			}
			finish();
		}
	}


	Handler hander = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Dismisses the progress dialog on every message, including the splash exit, where
			// none is shown.
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case MSG_GO_TO_MAIN: {
				if (AreaHelper.getChoseCityName().equals("")) {
					Intent it = new Intent(StartAct.this, ChoseCityAct.class);
					it.putExtra("isFirstOpen", true);				// 获取城市成功就进入主页
					startActivity(it);
				} else {
					startActivity(new Intent(StartAct.this, MainAct.class));
				}
				finish();
				break;
			}
			case -1:
				// Set before firstOpen is called so that it skips the waiting branch and leaves
				// once the last page is reached.
				isAccessTokenUpdated = true;
				MyUtil.logout();
				firstOpen();
				break;
			case 1:
				isAccessTokenUpdated = true;
				// A refresh the server refuses clears the login; an accepted one stores the new
				// token and secret.
				if (!result.isResult()) {
					MyUtil.logout();	// 清空登录信息
				} else {
					// 刷新token
					MyUtil.saveAccessTokenAndSignature(
							result.getAccess_token(), result.getAccess_token_secret());
				}
				firstOpen();
				break;
			}
		}
	};

}
