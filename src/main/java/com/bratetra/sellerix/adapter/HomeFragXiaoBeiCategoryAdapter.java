/*
 * Fills a grid of category tiles, each with a label and an image, and opens a web screen for the
 * tapped category. Each tile's click listener captures its CateItem and starts Web_CommonAct with
 * isShare set and the category id as a string. The image comes from ImageHelper and is applied to
 * the bound holder and also to whichever view in the grid carries the same URL tag. Any exception
 * during loading is caught and ignored.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerix.act.Web_CommonAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.bratetra.sellerix.bean.XiaoBeiCategories;
import com.bratetra.sellerix.mUI.MyGridView;

import java.util.List;

public class HomeFragXiaoBeiCategoryAdapter extends BaseAdapter{
	private Context context;
	private List<XiaoBeiCategories.CateItem> datas;
	private MyGridView myGridView;
	public HomeFragXiaoBeiCategoryAdapter(Context context,List<XiaoBeiCategories.CateItem> datas,MyGridView myGridView){
		this.context=context;
		this.datas=datas;
		this.myGridView=myGridView;
	}
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the CateItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			holder=new ViewHolder();
			convertView=View.inflate(context, R.layout.layout_home_frag_gv_item, null);
			holder.tv=(TextView) convertView.findViewById(R.id.home_frag_gv_item_tv);
			holder.img=(ImageView) convertView.findViewById(R.id.home_frag_gv_item_img);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		final XiaoBeiCategories.CateItem item=datas.get(position);
		// A new listener replaces the old one on each bind, so a recycled tile opens the category
		// it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(context, Web_CommonAct.class);	
				// Starts at -1 and then takes the item's id; e.g. id 12 is sent as "12".
				long categoryId=-1;
				if(!TextUtils.isEmpty(""+item.getId())){
					categoryId=item.getId();
				}
				
				it.putExtra("isShare", true);
				it.putExtra("categoryId", String.valueOf(categoryId));
				
				context.startActivity(it);
			}
		});
		holder.tv.setText(item.getLabel());
		final String img_url = item.getImage();
		holder.img.setTag(img_url);
		try {
			// Only the bitmap that loadBitmap returns directly is used here; the callback body is
			// empty.
			Bitmap bitmap = ImageHelper.loadBitmap(img_url,
						new ImageHelper.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String url) {
					}
				});
			if (bitmap != null && bitmap.getWidth() > 0) {
				holder.img.setImageBitmap(bitmap);
			}
			// Finds the first grid child tagged with this URL, which may be a different tile that
			// shares the same image.
			ImageView img = (ImageView) myGridView
						.findViewWithTag(img_url);
			if (img != null && bitmap != null && bitmap.getWidth() > 0) {
				img.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
		}
		return convertView;
	}
	class ViewHolder{
		private TextView tv;
		private ImageView img;
	}

	
}
