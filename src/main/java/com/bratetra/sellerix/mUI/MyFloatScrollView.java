/*
 * Reports a ScrollView's vertical offset to one listener while it is touched, and keeps reporting
 * after the finger lifts until the scroll stops. Each touch event reports the current offset and
 * stores it in lastScrollY. On ACTION_UP a message is posted to the handler, which reads
 * getScrollY every 5 ms for as long as it differs from lastScrollY.
 */
package com.bratetra.sellerix.mUI;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 监听滚动条位置
 * 
 */
public class MyFloatScrollView extends ScrollView {
    private OnScrollListener onScrollListener;
    private int lastScrollY;
    
    public MyFloatScrollView(Context context) {
        this(context, null);
    }

    public MyFloatScrollView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public MyFloatScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }
    
    /**
     * Polling loop: suppose lastScrollY is 100 when the finger lifts and a fling reads 140; the
     * handler stores 140 and reschedules. When two reads agree, say 160 twice, no message is
     * posted, and the final onScroll(160) ends the loop.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int scrollY = MyFloatScrollView.this.getScrollY();
            
             // 此时的距离和记录下的距离不相等，在隔5毫秒给handler发个消息  
            if (lastScrollY != scrollY) {
            	lastScrollY = scrollY;
                handler.sendMessageDelayed(handler.obtainMessage(), 5);  
            }
            if (onScrollListener != null) {
            	onScrollListener.onScroll(scrollY);
            }
        }
    };
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollListener != null) {
            // The assignment also seeds lastScrollY for the handler, but only when a listener is
            // set, so polling after the lift compares against the offset at the last touch event.
            onScrollListener.onScroll(lastScrollY = this.getScrollY());
        }
 
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            handler.sendMessageDelayed(handler.obtainMessage(), 5);
            break;
        }
        return super.onTouchEvent(ev);
    }
    
    public interface OnScrollListener {
        public void onScroll(int scrollY);
    }
}
