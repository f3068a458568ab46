/*
 * Fixed five-cell adapter for choosing a share target, where each cell pairs a logo and a title
 * taken from two constant arrays at the same index. getItem gives the resolved title string and
 * getItemId the position itself.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratix.R;

/**
 * 分享平台格子，位置固定：0 微信好友，1 朋友圈，2 新浪微博，3 QQ空间，4 短信（调用者按位置选平台）。
 */
public class ShareAdapter extends BaseAdapter {

	/**
	 * LOGOS and TITLES are parallel arrays. getCount uses LOGOS.length, so both must keep the same
	 * length and order, or the positions the caller relies on shift.
	 */
	private static final int[] LOGOS = { R.drawable.share_wechant, R.drawable.share_wxfriend, R.drawable.share_sina,
			R.drawable.share_qzone, R.drawable.share_message };
	private static final int[] TITLES = { R.string.wechat, R.string.wechatmoments, R.string.sinaweibo, R.string.qzone,
			R.string.shortmessage };

	private Context context;

	public ShareAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return LOGOS.length;
	}

	@Override
	public Object getItem(int position) {
		return context.getString(TITLES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.shareto_friend_item, null);
		}
		((ImageView) convertView.findViewById(R.id.item_share_img_logo)).setImageResource(LOGOS[position]);
		((TextView) convertView.findViewById(R.id.item_share_tv_title)).setText(TITLES[position]);
		return convertView;
	}
}
