/*
 * Customizes the authorization page. onCreate sets the title and, only for Sina Weibo, adds a
 * pre-checked toggle row to the body layout, then slides the row and the web body up into place.
 * As a PlatformActionListener, each callback puts backListener back on the platform and forwards
 * to it. For action 1, errors and cancels pass through; every other outcome becomes onComplete
 * with action 1 and a null result. onResize hides the row when the page height drops sharply.
 */
package cn.sharesdk.onekeyshare;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;
import cn.sharesdk.framework.utils.R;
import cn.sharesdk.sina.weibo.SinaWeibo;

import java.util.HashMap;

/** 新浪微博处理 */
public class MyShareAdapter extends AuthorizeAdapter implements
		View.OnClickListener, PlatformActionListener {

	/**
	 * Created only in initUi, so it stays null for other platforms; onResize checks for that.
	 */
	private CheckedTextView ctvFollow;
	/**
	 * Put back on the platform by every callback below; while it is null, the callbacks forward
	 * nothing.
	 */
	private PlatformActionListener backListener;


	public void onCreate() {
		// 设置对整体标题布局的操作
		
		getTitleLayout().getTvTitle().setText("分享"); // 将标题设置为"分享"

		String platName = getPlatformName();
		if (SinaWeibo.NAME.equals(platName)) { // 设置对新浪微博不同布局的操作
			initUi(platName);
		}
	}

	private void initUi(String platName) {
		ctvFollow = new CheckedTextView(getActivity()); // 实例化一个CheckedTextView


		// Starts checked; onClick flips the state on each tap.
		ctvFollow.setChecked(true);
		int dp_10 = R.dipToPx(getActivity(), 10);
		ctvFollow.setCompoundDrawablePadding(dp_10);
		ctvFollow.setCompoundDrawablesWithIntrinsicBounds(com.draratix.R.drawable.auth_cb,
				0, 0, 0);
		ctvFollow.setGravity(Gravity.CENTER_VERTICAL);
		ctvFollow.setPadding(dp_10, dp_10, dp_10, dp_10);
		ctvFollow.setTextColor(0xff909090);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
				);
		ctvFollow.setLayoutParams(lp);

		// Assumes the body view's first child is a LinearLayout; the row is appended after its
		// existing children.
		LinearLayout llBody = (LinearLayout) getBodyView().getChildAt(0);
		llBody.addView(ctvFollow);

		ctvFollow.setOnClickListener(this);
		// A zero spec is UNSPECIFIED, giving the row's natural height before layout, which becomes
		// the slide distance: at 60 px, both views start 60 px lower and reach their place after
		// 1000 ms.
		ctvFollow.measure(0, 0);
		int height = ctvFollow.getMeasuredHeight();
		TranslateAnimation ta = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0);
		ta.setDuration(1000);
		getWebBody().startAnimation(ta);
		ctvFollow.startAnimation(ta);
	}

	public void onError(Platform plat, int action, Throwable t) {
		if (action == 1) {
			plat.setPlatformActionListener(backListener);
			if (backListener != null) {
				backListener.onError(plat, action, t);
			}

		} else {
			plat.setPlatformActionListener(backListener);
			if (backListener != null)
				backListener.onComplete(plat, 1, null);
		}
	}

	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		if (action == 6) {
			plat.setPlatformActionListener(backListener);
			if (backListener != null)
				backListener.onComplete(plat, 1, null);
		} else {
			plat.setPlatformActionListener(backListener);
			if (backListener != null)
				backListener.onComplete(plat, 1, null);
		}
	}

	public void onCancel(Platform plat, int action) {
		plat.setPlatformActionListener(backListener);
		if (action == 1) {
			if (backListener != null) {
				backListener.onCancel(plat, action);
			}
		} else {
			if (backListener != null)
				backListener.onComplete(plat, 1, null);
		}
	}

	public void onClick(View v) {
		CheckedTextView ctv = (CheckedTextView) v;
		ctv.setChecked(!ctv.isChecked());
	}

	/** 界面尺寸变化时调用；高度明显变小（如弹出键盘）时隐藏勾选框 */
	public void onResize(int w, int h, int oldw, int oldh) {
		if (ctvFollow != null) {
			// Example: oldh 1200 and h 700 differ by 500, so the row is hidden; a drop of 100 or
			// less, or any growth, shows it again.
			if (oldh - h > 100) {
				ctvFollow.setVisibility(View.GONE);
			} else {
				ctvFollow.setVisibility(View.VISIBLE);
			}
		}
	}
}
