/*
 * Binds a list of Category items to rows inflated from a parent-category layout, each showing a
 * label, a summary and a logo. One selected row gets a white background. The selected index starts
 * at 0 and changes only through setCurrentSelect. Logos load through ImageLoader, except for a
 * category with id -1, which uses a bundled drawable.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.Category;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategoryParentListAdapter extends BaseAdapter {
	
	private ArrayList<Category> lists;
	private Context context;
	/**
	 * Reassigned on every getView call, so it holds only the holder of the row bound most
	 * recently.
	 */
	ViewHolder holder;
	private int current_selcet;
	ImageLoader imageLoader;

	public CategoryParentListAdapter(Context context, ArrayList<Category> lists) {
		this.context = context;
		this.lists = lists;
		imageLoader = ImageLoader.getInstance();
	}
	@Override
	public int getCount() {
		return lists.size();
	}

	@Override
	public Object getItem(int position) {

		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.layout_parent_category_listiem, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.layout_category_tv_name);
			holder.tvNote = (TextView) convertView.findViewById(R.id.layout_category_tv_note);
			holder.img_logo = (ImageView) convertView.findViewById(R.id.layout_category_img_logo);
			holder.layout_bg = (RelativeLayout) convertView.findViewById(R.id.layout_category_layout);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may still carry the white background from an earlier position, so the
		// else branch clears it with resource 0.
		if(current_selcet == position)
		{
			holder.layout_bg.setBackgroundColor(Color.parseColor("#ffffff"));
		}			
		else
		{	
			holder.layout_bg.setBackgroundResource(0);	
		}
		holder.tvName.setText(lists.get(position).getLabel());
		holder.tvNote.setText(lists.get(position).getSummary());
		if(lists.get(position).getId()==-1)
		{
			holder.img_logo.setImageResource(R.drawable.category_hot);
		}else
		{
			// The loader is asked to cache these images both in memory and on disk.
			imageLoader.displayImage(lists.get(position).getImage(), holder.img_logo, 
					new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build());
		}
		return convertView;
	}
	
	private class ViewHolder {
		private ImageView img_logo;
		private TextView tvName, tvNote;
		private RelativeLayout layout_bg;
	}
	
	/**
	 * Only stores the index; getView reads it, so the list must be redrawn, e.g. through
	 * notifyDataSetChanged, before the change shows.
	 */
	public void setCurrentSelect(int current_selcet)
	{
		this.current_selcet = current_selcet;
	}

}
