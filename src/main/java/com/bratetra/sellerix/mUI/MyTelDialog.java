/*
 * Lists the given phone numbers in a dialog and, when one is tapped, closes the dialog and passes
 * the trimmed number to MyUtil.intentToPhone. TelAdapter reads the same telNums array the click
 * handler indexes, so list positions and array indices line up.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.util.MyUtil;

/**
 * 商家有多个电话时的选择框：列出全部号码，点哪个就拨哪个（打开拨号界面）。
 */
public class MyTelDialog extends AlertDialog {

	private Context context;
	/**
	 * Must be non-null; an empty array shows an empty list.
	 */
	private String[] telNums;

	public MyTelDialog(Context context, String[] telNums) {
		super(context);
		this.context = context;
		this.telNums = telNums;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_telnum);
		ListView listView = (ListView) findViewById(R.id.telnum_listview);
		listView.setAdapter(new TelAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes first, then dials with surrounding whitespace trimmed, e.g. " 12345 "
				// becomes "12345".
				dismiss();
				MyUtil.intentToPhone(context, telNums[position].trim());
			}
		});
	}

	/**
	 * A non-static inner class, so it reads telNums and context directly; item ids are just
	 * positions.
	 */
	class TelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return telNums.length;
		}

		@Override
		public Object getItem(int position) {
			return telNums[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the list has no recycled row to reuse.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_telnum, null);
			}
			((TextView) convertView.findViewById(R.id.telnum_tv_tel)).setText(telNums[position].trim());
			return convertView;
		}
	}
}
