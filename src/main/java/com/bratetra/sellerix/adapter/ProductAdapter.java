/*
 * Binds product search results to list rows. Each row shows the title, the merchant name cut to a
 * length taken from an integer resource, shipping text, price, a struck-through market price,
 * distance and a product image. Rows are reused through a ViewHolder kept in the view's tag. The
 * image starts as the default shop bitmap, and ImageHelper.loadBitmap either returns a bitmap at
 * once or calls back later. The callback finds the row by its URL tag in the ListView given to the
 * constructor, so the image lands only on a view that still carries that URL.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.SellerixMerchant;
import com.bratetra.sellerix.bean.Product;
import com.bratetra.sellerix.util.MyUtil;

import java.util.ArrayList;

/**
 * 产品adapter
 */
public class ProductAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<Product> list;
	/**
	 * Used only to find the ImageView whose tag equals a loaded URL.
	 */
	private ListView listView;
	
	public ProductAdapter(Context context, ArrayList<Product> list, ListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the product itself, so getItemId identifies the item rather than its
		// position.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView = View.inflate(context, R.layout.search_product_listitem, null);
			holder = new ViewHolder();
			holder.img_product = (ImageView) convertView.findViewById(R.id.searchPage_item_img_product);
			holder.img_song = (ImageView) convertView.findViewById(R.id.searchPage_item_img_service_song);
			holder.tv_name = (TextView) convertView.findViewById(R.id.searchPage_item_tv_name);
			holder.tv_shop_name = (TextView) convertView.findViewById(R.id.searchPage_item_tv_shopname);
			holder.tv_price = (TextView) convertView.findViewById(R.id.searchPage_item_tv_price);
			holder.tv_old_price = (TextView) convertView.findViewById(R.id.searchPage_item_tv_old_price);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.searchPage_item_tv_distance);
			holder.tv_express = (TextView) convertView.findViewById(R.id.searchPage_item_tv_express);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		SellerixMerchant merchant = list.get(position).getMerchant();
		// A missing merchant hides the badge and clears the shop name and shipping text, so a
		// recycled row keeps none of the previous product's merchant data.
		if(merchant!=null){
			// When isIs_song is true the badge is shown and the name limit comes from
			// searchResult_length; otherwise it comes from product_name_length.
			if(merchant.isIs_song()){
				holder.img_song.setVisibility(View.VISIBLE);
				int name_length = context.getResources().getInteger(R.integer.searchResult_length);
				holder.tv_shop_name.setText(StringUtil.getLengthString(merchant.getName(), name_length));
			}else{
				holder.img_song.setVisibility(View.GONE);
				int name_length = context.getResources().getInteger(R.integer.product_name_length);
				holder.tv_shop_name.setText(StringUtil.getLengthString(merchant.getName(), name_length));
			}
			
			holder.tv_express.setText(merchant.getShipping());
		}else{
			holder.img_song.setVisibility(View.GONE);
			holder.tv_shop_name.setText("");
			holder.tv_express.setText("");
		}
		// The price is divided by 100.0 before MyUtil formats it; for example 1999 becomes 19.99.
		holder.tv_price.setText("￥" + MyUtil.getNumberFormat(list.get(position).getPrice() / 100.0));
		
		if(list.get(position).getMarket_price()>0){
			holder.tv_old_price.setText("￥" + MyUtil.getNumberFormat(list.get(position).getMarket_price() / 100.0));
			// Strikethrough is added to the paint's other flags. The else branch only empties the
			// text, so the flag stays on the recycled view.
			holder.tv_old_price.getPaint().setFlags(holder.tv_old_price.getPaint().getFlags() | Paint. STRIKE_THRU_TEXT_FLAG );
		}else{
			holder.tv_old_price.setText("");
		}
		
		String str_img = list.get(position).getLogo();
		// The tag must be set before loading starts, because the callback locates this view by it.
		holder.img_product.setTag(str_img);
		
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_shop_list);
		final Bitmap defaultBitmap = bd.getBitmap();
		holder.img_product.setImageBitmap(defaultBitmap);
		// A non-null result with positive width is used at once; otherwise the callback may
		// deliver the image later. Both paths round the corners over the default bitmap.
		Bitmap bitmap = ImageHelper.loadBitmap(str_img, new ImageHelper.ImageCallback() {
			
			@Override
			public void imageLoaded(Bitmap bitmap, String url) {
				//2是角的大小
				Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(context, defaultBitmap, bitmap, 2);
				ImageView img_product = (ImageView) listView.findViewWithTag(url);
				if(img_product!=null){
					img_product.setImageBitmap(roundCornerBitmap);
				}
			}
		});
		if(bitmap!=null && bitmap.getWidth()>0){
			//2是角的大小
			bitmap = ImageHelper.getRoundCornerBitmap(context, defaultBitmap, bitmap, 2);
			holder.img_product.setImageBitmap(bitmap);
		}
		holder.tv_name.setText(list.get(position).getTitle());
		// The distance is in metres and truncated to a whole number; zero clears the distance text.
		long distance = (long) list.get(position).getDistance();
		// For example, 800 shows 800m; 1500 gives d = 1.5 and shows 1.50km; 150000 gives d = 150,
		// which is over 100, so it shows 150km using whole-kilometre integer division.
		if(distance!=0){
			double d = (double)distance/1000;
			if(d>=1){
				if(d>100){
					
					holder.tv_distance.setText(distance/1000 + "km");
				}else{
					holder.tv_distance.setText(String.format("%.2f", d) + "km");
				}
			}else{
				holder.tv_distance.setText(distance+ "m");
			}
		}else{
			holder.tv_distance.setText("");
		}
		
		return convertView;
	}
	
	class ViewHolder{
		ImageView img_product, img_song;
		TextView tv_shop_name,tv_name, tv_price, tv_old_price, tv_distance,tv_express;
	}

}
