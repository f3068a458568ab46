/*
 * Reveals the header and footer by scrolling the container itself, not by resizing its children.
 * Interception waits until a vertical drag passes the touch slop toward an edge the content cannot
 * scroll past, then records the direction in mMode and follows the finger at half speed. A release
 * past the edge view's height sets mRefreshing, parks the scroll, and calls the listener. Further
 * pulls are blocked until the matching complete method scrolls back to 0.
 */
package com.bratetra.sellerix.mUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;

/**
 * 下拉刷新、上拉加载的容器。布局里的内容控件（列表、滚动视图等）放在它里面，它在内容的上方
 * 放一个头部（refresh_header），在下方放一个尾部（refresh_footer），两者平时都在可见区域之外。
 * 内容已到顶部时向下拉超过头部高度再松开，调用头部监听；已到底部时向上拉超过尾部高度再松开，
 * 调用尾部监听。监听为 null 时那一侧不能拉。刷新结束由调用者用 onHeaderRefreshComplete /
 * onFooterRefreshComplete 复位。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Which edge the current gesture is pulling; reset to MODE_NONE on every down and release.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_PULL_DOWN = 1;
	private static final int MODE_PULL_UP = 2;

	private View mHeaderView;
	private View mFooterView;
	private ImageView mHeaderImage;
	private ImageView mFooterImage;
	private ProgressBar mHeaderProgress;
	private ProgressBar mFooterProgress;
	private TextView mHeaderText;
	private TextView mFooterText;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	/**
	 * Minimum finger travel before a move counts as a pull, so taps and small jitters still reach
	 * the content.
	 */
	private int mTouchSlop;
	private int mMode = MODE_NONE;
	/**
	 * mDownY is where the finger went down; mStartY is where the pull was recognized and serves as
	 * the zero point for the offset.
	 */
	private float mDownY;
	private float mStartY;
	/**
	 * True from a refresh trigger until a complete method runs; startPull refuses new pulls
	 * meanwhile.
	 */
	private boolean mRefreshing = false;

	public PullToRefreshView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after the XML children are added, so inserting at index 0 and appending places the
		// content between header and footer; the view must be inflated from XML so that these
		// fields are set before layout or touch.
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		addView(mHeaderView, 0);
		addView(mFooterView);
		resetHeader();
		resetFooter();
	}

	/**
	 * 头部和尾部按自身高度量；内容控件依次竖排，占满本控件（带权重的分剩下的高度）。
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Header and footer get an unspecified height so they take their natural height, and they
		// stay out of contentHeight because they sit outside the bounds.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int used = getPaddingTop() + getPaddingBottom();
		int contentHeight = 0;
		float weights = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mHeaderView || child == mFooterView) {
				measureChild(child, widthMeasureSpec, unspecified);
			} else if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.weight > 0) {
					weights += lp.weight;
				} else {
					// Fixed-height content is measured against the space already used, so each
					// later child sees less room.
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, used);
					used += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
					contentHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				}
			}
		}
		if (weights > 0) {
			// Weighted children share what is left in proportion to weight, e.g. 1000px with a
			// 200px fixed child and weights 1 and 3 leaves 800px, split into 200px and 600px with
			// margins taken out of each share.
			int rest = Math.max(0, height - used);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (child != mHeaderView && child != mFooterView && child.getVisibility() != GONE && lp.weight > 0) {
					int h = Math.max(0, (int) (rest * lp.weight / weights) - lp.topMargin - lp.bottomMargin);
					measureChildWithMargins(child, widthMeasureSpec, 0,
							MeasureSpec.makeMeasureSpec(h + lp.topMargin + lp.bottomMargin, MeasureSpec.EXACTLY), 0);
					contentHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
				}
			}
		}
		// Without an exact height, the view wraps its content plus padding.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			height = contentHeight + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * 头部放在顶边之上，尾部放在底边之下，拉动时用 scrollTo 把它们移进来。
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mHeaderView || child == mFooterView || child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			top += lp.topMargin;
			int left = getPaddingLeft() + lp.leftMargin;
			// Content children stack down from the top padding with their margins; widths stay at
			// their measured size.
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			top += child.getMeasuredHeight() + lp.bottomMargin;
		}
		// The header spans -headerHeight..0 and the footer height..height+footerHeight, both
		// outside the visible box until the container scrolls; both use the full width and ignore
		// padding.
		mHeaderView.layout(0, -mHeaderView.getMeasuredHeight(), width, 0);
		mFooterView.layout(0, height, width, height + mFooterView.getMeasuredHeight());
	}

	/** 内容控件：头部、尾部之外的第一个子控件 */
	private View getContentView() {
		// Returns the first such child even if it is GONE.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeaderView && child != mFooterView) {
				return child;
			}
		}
		return null;
	}

	private boolean isContentAtTop() {
		View content = getContentView();
		// No content counts as being at the edge; canScrollVertically(-1) is false when the
		// content cannot scroll further up, so it is showing its top.
		return content == null || !content.canScrollVertically(-1);
	}

	private boolean isContentAtBottom() {
		View content = getContentView();
		return content == null || !content.canScrollVertically(1);
	}

	/** 按移动距离判断能否开始拉动，能则记下模式和起点 */
	private boolean startPull(float y) {
		if (mRefreshing) {
			return false;
		}
		// Positive dy means the finger moved down; e.g. with a slop of 8, moving 10px down over
		// content already at its top starts a pull-down, while the same move over scrolled content
		// leaves the gesture to the content.
		float dy = y - mDownY;
		if (dy > mTouchSlop && mOnHeaderRefreshListener != null && isContentAtTop()) {
			mMode = MODE_PULL_DOWN;
		} else if (dy < -mTouchSlop && mOnFooterRefreshListener != null && isContentAtBottom()) {
			mMode = MODE_PULL_UP;
		} else {
			return false;
		}
		// Offsets are measured from here, not from mDownY, so the header starts appearing from 0
		// instead of jumping by the slop.
		mStartY = y;
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false on down lets the child take the gesture, while the down position is
			// still recorded for the slop check.
			mDownY = ev.getY();
			mMode = MODE_NONE;
			return false;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true the child receives a cancel and the remaining moves come to
			// onTouchEvent.
			return startPull(ev.getY());
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		// A down arrives here only when no child consumed it; returning true keeps the following
		// moves coming here.
		case MotionEvent.ACTION_DOWN:
			mDownY = y;
			mMode = MODE_NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			// A drag that has not yet qualified is swallowed without moving anything.
			if (mMode == MODE_NONE && !startPull(y)) {
				return true;
			}
			// 拉动距离减半，显得有阻力
			int offset = (int) Math.max(0, (mMode == MODE_PULL_DOWN ? y - mStartY : mStartY - y) / 2);
			// The offset is clamped at 0, so dragging back past the start point keeps the edge
			// view hidden rather than revealing the other one; e.g. mStartY 100 and y 300 give
			// 100px, and with an 80px header the release label shows and the arrow turns 180
			// degrees.
			if (mMode == MODE_PULL_DOWN) {
				// A negative scroll moves the content down and brings the header, laid out above
				// the top, into view.
				scrollTo(0, -offset);
				mHeaderText.setText(offset >= mHeaderView.getHeight() ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
				mHeaderImage.setRotation(offset >= mHeaderView.getHeight() ? 180 : 0);
			} else {
				scrollTo(0, offset);
				mFooterText.setText(offset >= mFooterView.getHeight() ? R.string.pull_to_refresh_footer_release_label
						: R.string.pull_to_refresh_footer_pull_label);
				mFooterImage.setRotation(offset >= mFooterView.getHeight() ? 180 : 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Mode is copied and cleared first, so the next gesture starts fresh whichever branch
			// runs.
			int mode = mMode;
			mMode = MODE_NONE;
			if (mode == MODE_PULL_DOWN) {
				// The scroll actually reached decides, not the finger's travel; the listener is
				// checked again because it may have been cleared during the drag.
				if (-getScrollY() >= mHeaderView.getHeight() && mOnHeaderRefreshListener != null) {
					headerRefreshing();
				} else {
					// Too short: snap back and restore the pull label and upright arrow.
					scrollTo(0, 0);
					resetHeader();
				}
			} else if (mode == MODE_PULL_UP) {
				if (getScrollY() >= mFooterView.getHeight() && mOnFooterRefreshListener != null) {
					footerRefreshing();
				} else {
					scrollTo(0, 0);
					resetFooter();
				}
			}
			return true;
		default:
			return true;
		}
	}

	private void headerRefreshing() {
		mRefreshing = true;
		// Parks the scroll at exactly the header height, so the whole header shows while
		// refreshing.
		scrollTo(0, -mHeaderView.getHeight());
		mHeaderImage.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		// The listener runs synchronously on the touch thread, after the header already shows the
		// refreshing state.
		mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	private void footerRefreshing() {
		mRefreshing = true;
		scrollTo(0, mFooterView.getHeight());
		mFooterImage.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	private void resetHeader() {
		mHeaderImage.setRotation(0);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
	}

	private void resetFooter() {
		mFooterImage.setRotation(0);
		mFooterImage.setVisibility(View.VISIBLE);
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
	}

	/** 头部刷新完毕，收起头部 */
	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		// The scroll always returns to 0, but only the header views are reset.
		scrollTo(0, 0);
		resetHeader();
	}

	/** 尾部加载完毕，收起尾部 */
	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
		resetFooter();
	}

	/** null 时不能下拉刷新 */
	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		// Takes effect on the next pull; a drag already in progress is also checked on release.
		mOnHeaderRefreshListener = listener;
	}

	/** null 时不能上拉加载（如已到最后一页） */
	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}
}
