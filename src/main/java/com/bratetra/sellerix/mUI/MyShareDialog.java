/*
 * Shows share targets from ShareAdapter in a grid inside a dialog pinned to the bottom of the
 * window, with a cancel button that dismisses it. Tapping a target does nothing until the caller
 * attaches an item listener.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.draratix.R;
import com.bratetra.sellerix.adapter.ShareAdapter;

/**
 * 底部弹出的分享平台九宫格（顺序同 ShareAdapter：微信好友、朋友圈、新浪微博、QQ空间、短信）。
 * setOnGridViewItemClickListener 在 show() 之后调用。
 */
public class MyShareDialog extends AlertDialog {

	/**
	 * Kept so onCreate can build the adapter.
	 */
	private Context context;
	private GridView gridView;

	public MyShareDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		getWindow().setGravity(Gravity.BOTTOM);
		gridView = (GridView) findViewById(R.id.share_dialog_gridView);
		gridView.setAdapter(new ShareAdapter(context));
		findViewById(R.id.share_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * gridView is assigned only in onCreate, which AlertDialog runs on the first show(), so
	 * calling this earlier dereferences null; the listener does not dismiss the dialog itself.
	 */
	public void setOnGridViewItemClickListener(AdapterView.OnItemClickListener listener) {
		gridView.setOnItemClickListener(listener);
	}
}
