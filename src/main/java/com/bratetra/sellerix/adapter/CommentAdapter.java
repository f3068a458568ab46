/*
 * Renders a list of Review items as comment rows: the reviewer's avatar drawn round, the nickname,
 * the time, the text and an optional grid of attached pictures. A holder caches the row's views on
 * inflation and is reused through the view's tag. Avatars load through ImageHelper, and the URL is
 * stored as the image view's tag so the async callback can find the matching row in the ListView.
 * The type string controls pictures: "hasPic" shows them in a grid, and "noPic" hides the grid and
 * puts a picture icon after a shortened text.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.bratetra.sellerix.bean.Review;
import com.bratetra.sellerix.util.Text2Image;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Review> datalist;
	private ListView listView;
	private String type;

	public CommentAdapter(Context context, ListView listView,
			ArrayList<Review> datalist, String type) {
		this.context = context;
		this.datalist = datalist;
		this.listView = listView;
		this.type = type;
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
		TextView tv_name, tv_time, tv_content;
		ImageView img_photo;
		GridView gridView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_comment, null);
			holder = new Holder();
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.commentItem_tv_name);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.commentItem_tv_date);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.commentItem_tv_content);
			holder.img_photo = (ImageView) convertView
					.findViewById(R.id.commentItem_img_photo);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.commentItem_gridview);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// The default photo is shown first and is also passed into every rounding call together
		// with the loaded image.
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.defalut_comment_photo);
		final Bitmap bt = bd.getBitmap();    
		final String str_url = datalist.get(position).getUser().getAvator();
		holder.img_photo.setImageBitmap(bt);
		// Tagging by URL lets the callback find the view for this avatar; findViewWithTag returns
		// the first view with that tag, or null once no row shows it.
		holder.img_photo.setTag(str_url);
		Bitmap bitmap = ImageHelper.loadBitmap(datalist.get(position).getUser().getAvator(), new ImageHelper.ImageCallback(){
			 @Override
			 public void imageLoaded(Bitmap bitmap, String imageUrl)
			 {	
				Bitmap resultBitmap = ImageHelper.getRoundBitmap(bt, bitmap);
				ImageView img = (ImageView)listView.findViewWithTag(str_url);
			    if(img!=null && resultBitmap!=null){
			    	img.setImageBitmap(resultBitmap);
			    }
			 }
		});
		// A bitmap returned at once is rounded and shown right away; otherwise the placeholder
		// stays until the callback supplies one.
		if(bitmap!=null)
		{
			Bitmap resultBitmap = ImageHelper.getRoundBitmap(bt, bitmap);
			holder.img_photo.setImageBitmap(resultBitmap);
		}
		
		holder.tv_name.setText(datalist.get(position).getUser().getNick_name());
		holder.tv_time.setText(datalist.get(position).getReview_time());
		String str_content = datalist.get(position).getContent();
		// Empty text hides the TextView, and non-empty text shows it again, because recycled rows
		// may have been hidden.
		if(str_content.equals(""))
		{
			holder.tv_content.setVisibility(View.GONE);
		}
		else
		{
			holder.tv_content.setText(str_content);
			holder.tv_content.setVisibility(View.VISIBLE);
		}
		
		if (datalist.get(position).getPictures() != null
				&& datalist.get(position).getPictures().size() > 0) {
				
				GridAdapter adapter = new GridAdapter(context, datalist.get(
						position).getPictures());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.gridView.setLayoutParams(params);
				holder.gridView.setAdapter(adapter);
				holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
					}
				});
				if(type.equals("hasPic")){
					
					holder.gridView.setVisibility(View.VISIBLE);
					
				}else if(type.equals("noPic")){
					
					holder.gridView.setVisibility(View.GONE);
					// Text longer than 30 characters keeps its first 29 plus "..."; e.g. 40
					// characters become 32, then 34 with the two spaces, and the icon covers index
					// 33 (the last space), leaving one space before it.
					if(str_content.length()>30)
					{
						str_content = str_content.substring(0,29) + "...";
					}
										
					str_content += "  ";
					holder.tv_content.setText(str_content);
					// This makes the view visible even when the content was empty, so the icon
					// still shows on its own.
					holder.tv_content.setVisibility(View.VISIBLE);
					// show a picture icon in place of the trailing character
					Drawable d = context.getResources().getDrawable(R.drawable.comment_pic);
					Text2Image.text2Image(holder.tv_content, str_content.length()-1, str_content.length(), d);
				}
		}
		else
		{
			// A review without pictures hides the grid, so a recycled row does not show the
			// previous review's images.
			holder.gridView.setVisibility(View.GONE);
		}
			
		return convertView;
	}
}
