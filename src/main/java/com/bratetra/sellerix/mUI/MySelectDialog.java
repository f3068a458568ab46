/*
 * Shows a list picker dialog whose type, TYPE_BANKCARD_NAME or TYPE_BANKCARD_TYPE, decides both
 * the list height and how each row's text is taken from the data. The caller creates the dialog
 * and then calls setDatas, setTitle and the item-click setter, all of which need the views bound
 * in onCreate. Type 1 expects BankItemBean elements and shows their names; type 2 expects Strings.
 * Any other type, including the 0 left by the context-only constructor, keeps the layout height
 * and shows rows without text.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.BankItemBean;

import java.util.ArrayList;

public class MySelectDialog extends AlertDialog {
	
	ListView listView;
	TextView tv_title;
	/**
	 * 1，银行卡名称选择 2，银行卡支付类型选择
	 */
	int type;
	/**
	 * 默认空ArrayList
	 */
	ArrayList<?> datas = new ArrayList<Object>();
	Context context;
	
	
	/**
	 * These constants are the only type values that onCreate and the adapter check.
	 */
	public static final int TYPE_BANKCARD_NAME = 1;
	public static final int TYPE_BANKCARD_TYPE = 2;

	public MySelectDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public MySelectDialog(Context context,int type) {
		super(context);
		this.context = context;
		this.type = type;
	}
	
	public MySelectDialog(Context context,int theme,int type) {
		super(context,theme);
		this.context = context;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myselectdialog);
		tv_title = (TextView) findViewById(R.id.mySelectDialog_tv_title);
		listView = (ListView) findViewById(R.id.mySelectDialog_listView);
		// The cast assumes the list view's parent is a LinearLayout.
		android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
		// Only the bank-name list gets a fixed height from resources; other types keep the height
		// set in the layout file.
		if(type == TYPE_BANKCARD_NAME){
			int height = 
					(int) context.getResources().getDimension(R.dimen.height_myselectdialog_listview);
			params.height = height;
			listView.setLayoutParams(params);
		}
	}

	public void setTitle(String title){
		tv_title.setText(title);
	}
	
	public void setOnListViewItemClickListener(AdapterView.OnItemClickListener listener){
		listView.setOnItemClickListener(listener);
	}
	
	/**
	 * Each call installs a new adapter that reads this field, so passing a list here refreshes the
	 * rows. Changing the same list without calling this method sends no change notification.
	 */
	public void setDatas(ArrayList<?> datas){
		this.datas = datas;
		listView.setAdapter(new MyAdapter());
	}
	
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Before setDatas this is the default empty list, so an adapter built from it shows 0
			// rows.
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new TextView for every row: fixed item height, a shared background, 22sp
			// dark grey text, vertically centered, with 30px left padding.
			TextView title = new TextView(context);
			AbsListView.LayoutParams param = 
					new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							(int) context.getResources().getDimension(R.dimen.height_all_detail_listItem));
			title.setLayoutParams(param);
			title.setBackgroundResource(R.drawable.window_kuang_bg_center);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			title.setGravity(Gravity.CENTER_VERTICAL);
			title.setTextColor(Color.parseColor("#434343"));
			title.setPadding(30, 0, 0, 0);
			if(type == TYPE_BANKCARD_NAME){
				// A type 1 list holding anything other than BankItemBean throws ClassCastException
				// here.
				String name = ((BankItemBean)datas.get(position)).getName();
				title.setText(name);
			}else if(type == TYPE_BANKCARD_TYPE){
				String name = ((String)datas.get(position));
				title.setText(name);
			}
			return title;
		}
		
	}

}
