/*
 * Shows review pictures as thumbnails in a grid and opens a full-size viewer on tap. Each cell
 * loads its small image through ImageHelper and applies MyUtil.cuttingBitmap before display. The
 * URL kept in the ImageView's tag stops a late load from landing in a recycled cell. A tap sends
 * the tapped index and the whole picture list to FunBigPicAct.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sellerix.act.FunBigPicAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.bratetra.sellerix.bean.FunList;
import com.bratetra.sellerix.util.MyUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FunList.Fan.Picture> datalist;
	private ImageLoader imageLoader;
	

    
	public GridAdapter(Context context, ArrayList<FunList.Fan.Picture> datalist) {
		this.context = context;
		this.datalist = datalist;
		
	}

	@Override
	public int getCount() {
		return datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class Holder {
		ImageView image;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_comment_img, null);
			holder = new Holder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.item_comment_img);
			convertView.setTag(holder);
		   }
			  else
		    {
				 holder = (Holder) convertView.getTag();
		    }
		
		final Holder holder1 = holder;
		final String url = datalist.get(position).getSmall_image();
		holder.image.setTag(url);
		// Clearing the image first stops a recycled cell from showing the previous picture while
		// this one loads.
		holder.image.setImageBitmap(null);
		Bitmap bitmap = ImageHelper.loadBitmap(url, new ImageHelper.ImageCallback(){
			 @Override
			 public void imageLoaded(Bitmap bitmap, String imageUrl)
			 {
				 // The tag check drops a result when its cell has since been rebound to another
				 // URL.
				 if(bitmap!=null && bitmap.getWidth()>0 && url != null && url.equals(holder1.image.getTag())){
					 
				     holder1.image.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
				 }
			 }
		});
		
	    if(bitmap!=null && bitmap.getWidth()>0){
	    	holder.image.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
	    }
	    holder.image.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
							
			Intent it = new Intent(context, FunBigPicAct.class);
			it.putExtra("index", position);
			// This goes through the Serializable overload, so every Picture in the list must be
			// serializable when the intent is sent.
			it.putExtra("pics", datalist);
			context.startActivity(it);
		  }
	    });	
			
		return convertView;
	}

}
