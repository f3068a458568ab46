/*
 * Shows an array of Area objects as list rows, building each row in code instead of inflating a
 * layout. One flag chooses a parent style (left-aligned 18sp text with margins) or a child style
 * (centred 16sp text). The index passed at construction marks the row to highlight. The array
 * cannot be replaced after construction.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetra.sellerix.bean.Area;

public class AreaAdapter extends BaseAdapter {
	
	private Area[] areas;
	Context context;
	boolean isParent;
	private int current_selcet;
	
	public AreaAdapter(Context context,int current_selcet, Area[] areas, boolean isParent)
	{
		this.areas = areas;
		this.context = context;
		this.isParent = isParent;
		this.current_selcet = current_selcet;
	}
	
	@Override
	public int getCount() {
		return areas.length;
	}

	@Override
	public Area getItem(int position) {
		return areas[position];
	}

	@Override
	public long getItemId(int position) {
		// Uses the Area's own id rather than the position.
		return areas[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh layout is built on every call, and convertView is never reused.
		LinearLayout layout = new LinearLayout(context);
		TextView tv = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if(isParent)
		{
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// LayoutParams margins are in pixels, not sp or dp.
			params.leftMargin = 20;
			params.topMargin = 30;
			params.bottomMargin = 30;
		}else
		{
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			params.topMargin = 20;
			params.bottomMargin = 20;
		}
			
		tv.setText(getItem(position).getLabel());
		if(!isParent)
		{
			// The highlight also needs the index to be above 0, so an index of 0 highlights no
			// row; e.g. current_selcet 2 gives only row 2 white text on a yellow background.
			if(current_selcet == position && current_selcet > 0)
			{
				tv.setTextColor(Color.parseColor("#ffffff"));
				layout.setBackgroundColor(Color.parseColor("#ffcc00"));
			}
			else
			{
				tv.setTextColor(Color.WHITE);
				layout.setBackgroundColor(Color.parseColor("#00000000"));
			}
				
		}
		else
		{
				if(current_selcet == position && current_selcet > 0)
				{
					tv.setTextColor(Color.parseColor("#000000"));
					layout.setBackgroundColor(Color.parseColor("#e1e1e1"));
				}			
				else
				{
					tv.setTextColor(Color.parseColor("#000000"));
					layout.setBackgroundColor(Color.parseColor("#e1e1e1"));			
				}
		}
		layout.addView(tv, params);
		return layout;
	}

}
