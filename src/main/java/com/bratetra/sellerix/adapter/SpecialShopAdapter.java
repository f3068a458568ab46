/*
 * Binds a list of shops to rows that show the name, a label chosen from the adapter's service
 * type, a marker for shops whose service has type 1, the distance, the address and an image. The
 * image is scaled to the size of the placeholder drawable. A usable bitmap from
 * ImageHelper.loadBitmap is drawn at once. Otherwise the placeholder stays until a callback finds
 * the view by its URL tag in the ListView and replaces it.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.bratetra.sellerix.bean.MerchentService;
import com.bratetra.sellerix.bean.Shop;

import java.util.ArrayList;

public class SpecialShopAdapter extends BaseAdapter {

	/**
	 * Gives the same label to every row: 9 and 10 each pick their own text, and any other value
	 * picks the third.
	 */
	private int serviceType;
	private ArrayList<Shop> dataList;
	private Context context;
	ListView listView;

	public SpecialShopAdapter(Context context, ArrayList<Shop> dataList,
			int serviceType,ListView listView) {
		this.context = context;
		this.dataList = dataList;
		this.serviceType = serviceType;
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the shop.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = View.inflate(context,R.layout.listitem_sepcial_shop, null);
			holder = new Holder();
			holder.img = (ImageView) convertView.findViewById(R.id.specialShop_item_img_shop);
			holder.img_youxuan = (ImageView) convertView.findViewById(R.id.specialShop_item_img_youhui);
			holder.tv_name = (TextView) convertView.findViewById(R.id.specialShop_item_tv_name);
			holder.tv_distance = (TextView) convertView.findViewById(R.id.specialShop_item_tv_distance);
			holder.tv_serviceName = (TextView) convertView.findViewById(R.id.specialShop_item_tv_service);
			holder.tv_address = (TextView) convertView.findViewById(R.id.specialShop_item_tv_address);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		if(serviceType == 9){
			holder.tv_serviceName.setText("豫商卡受理商户");
		}
		else if(serviceType == 10){
			holder.tv_serviceName.setText("华瑞卡受理商户");
		}
		else{
			holder.tv_serviceName.setText("市民卡受理商户");
		}
		
		// Names are limited with length 13 and addresses below with length 10. These are fixed
		// numbers, whereas ShopAdapter reads its limits from integer resources.
		holder.tv_name.setText(StringUtil.getLengthString(dataList.get(position).getName(),13));
		MerchentService service = dataList.get(position).getService();
		// A null service hides the marker, as does any type other than 1.
		if(service!=null&&service.getService_type() == 1){
			holder.img_youxuan.setVisibility(View.VISIBLE);
		}
		else{
			holder.img_youxuan.setVisibility(View.GONE);
		}

		// Uses the same distance rules as ShopAdapter: for example, 850 shows as 850m, 2500 as
		// 2.50km, and anything above 100 km in whole kilometers.
		long distance = (long) dataList.get(position).getDistance();
		if (distance == 0) {
			holder.tv_distance.setVisibility(View.GONE);
		} else {
			holder.tv_distance.setVisibility(View.VISIBLE);
			double distance_kilometer = distance / 1000.0;
			if (distance_kilometer >= 1.0) {
				if (distance_kilometer > 100.0) {
					holder.tv_distance.setText(distance / 1000 + "km");
				} else {
					holder.tv_distance.setText(String.format("%.2f",
							distance_kilometer) + "km");
				}
			} else {
				holder.tv_distance.setText(distance + "m");
			}
		}
		
		holder.tv_address.setText(StringUtil.getLengthString(dataList.get(position).getAddress(), 10));
		
		String imageUrl = dataList.get(position).getSmall_image();
		// The tag lets the callback match this view to its URL. A recycled view with a new tag is
		// skipped by older callbacks.
		holder.img.setTag(imageUrl);
		final Bitmap bitmap = ImageHelper.loadBitmap(imageUrl,new ImageHelper.ImageCallback() {
					@Override
					public void imageLoaded(final Bitmap bitmap, final String imageUrl) {
						// 设置图片
						ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
						if (imageView != null) {
							// The placeholder is decoded only for its width and height, which
							// become the target size for getMyWidthBitmap.
							BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_listitem_img);
							Bitmap bt = bd.getBitmap();
							Bitmap roundCornerBitmap = ImageHelper.getMyWidthBitmap(bitmap,bt.getWidth(),bt.getHeight());
							imageView.setImageBitmap(roundCornerBitmap);
						}
					}
				});
		
		// Requires a non-null bitmap with a width above zero. Any other result shows the
		// placeholder.
		if(bitmap != null&&bitmap.getWidth()>0){
			BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_listitem_img);
			Bitmap bt = bd.getBitmap();
			Bitmap roundCornerBitmap = ImageHelper.getMyWidthBitmap(bitmap,bt.getWidth(),bt.getHeight());
			holder.img.setImageBitmap(roundCornerBitmap);
		} else {
			// Setting the placeholder here is needed because a recycled view may still show
			// another shop's image.
			holder.img.setImageResource(R.drawable.default_listitem_img);
		}
		
		
		return convertView;
	}

	/**
	 * Caches a row's child views, which are found once when the row is inflated.
	 */
	class Holder {
		ImageView img;
		ImageView img_youxuan;
		TextView tv_name;
		TextView tv_serviceName;
		TextView tv_distance;
		TextView tv_address;
		
	}
}
