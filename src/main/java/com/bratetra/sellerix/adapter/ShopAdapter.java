/*
 * Binds a list of shops to rows that show a logo, name, address, one promotion line and a
 * distance. The adapter keeps the caller's list by reference and reads it on each getView call.
 * Logos come through ImageHelper.loadBitmap. A usable bitmap returned at once is drawn straight
 * away. Otherwise a callback later looks up the image view by its URL tag inside the ListView and
 * draws a rounded-corner image there. Because of this lookup, a callback for a row that was
 * recycled to show another shop finds nothing and does not draw.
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
import com.bratetra.sellerix.bean.ServiceDiscountBean;
import com.bratetra.sellerix.bean.ServiceFullReduceBean;
import com.bratetra.sellerix.bean.ServiceVoucherBean;
import com.bratetra.sellerix.bean.Shop;

import java.util.ArrayList;

/**
 * 商户搜索结果adapter
 */
public class ShopAdapter extends BaseAdapter {
	/**
	 * Searched with findViewWithTag in image callbacks to locate the row that still shows a given
	 * image URL.
	 */
	private ListView listView;
	private ArrayList<Shop> list = new ArrayList<Shop>();
	private Context context;

	public ShopAdapter(Context context, ArrayList<Shop> list,ListView listView) {
		this.context = context;
		// The caller's list is kept, not copied, which replaces the empty list made at the field.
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
		// Row id is the shop's own id, not its position.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {

			convertView = View.inflate(context, R.layout.listitem_page_home,
					null);
			holder = new ViewHolder();
			holder.img_shop = (ImageView) convertView
					.findViewById(R.id.searchPage_item_img_shop);
			holder.img_youhui = (ImageView) convertView
					.findViewById(R.id.searchPage_item_img_youxuan);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_name);
			holder.img_fullSingle = (ImageView) convertView
					.findViewById(R.id.searchPage_item_img_service);
			holder.tv_serviceContent = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_serviceContent);
			holder.tv_address = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_address);
			holder.tv_distance = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_distance);
			holder.tv_zhe = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_zhe);
			holder.tv_service_huicoin = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_service_huicoin);
			holder.tv_service_mobile = (TextView) convertView
					.findViewById(R.id.searchPage_item_tv_service_mobile);
			holder.img_song = (ImageView) convertView
					.findViewById(R.id.searchPage_item_img_song);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Visibility is set in both branches because recycled views keep the state of earlier
		// rows.
		if (list.get(position).isIs_vip()) {
			holder.img_youhui.setVisibility(View.VISIBLE);
		} else {
			holder.img_youhui.setVisibility(View.GONE);
		}
		if (list.get(position).isIs_song()) {
			holder.img_song.setVisibility(View.VISIBLE);
		} else {
			holder.img_song.setVisibility(View.GONE);
		}

		String str_img = list.get(position).getSmall_image();
		// The URL tag ties the image view to this shop. When the view is reused, the tag changes,
		// so an older callback no longer finds it.
		holder.img_shop.setTag(str_img);


		// The placeholder is drawn first and is also passed to getRoundCornerBitmap together with
		// the loaded image.
		BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_shop_list);
		final Bitmap defaultBitmap = bd.getBitmap();
		holder.img_shop.setImageBitmap(defaultBitmap);
		final Bitmap bitmap = ImageHelper.loadBitmap(str_img,new ImageHelper.ImageCallback(){
			@Override
			public void imageLoaded(final Bitmap  bitmap, final String imageUrl) {
				Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(context,defaultBitmap,bitmap,2);
				ImageView img_shop = (ImageView)listView.findViewWithTag(imageUrl);
				if (img_shop != null)
					img_shop.setImageBitmap(roundCornerBitmap);
			}
		});
		// Only a non-null bitmap with a width above zero is drawn here; any other result is left
		// to the callback.
		if(bitmap != null&&bitmap.getWidth()>0){
			Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(context,defaultBitmap,bitmap,2);
			holder.img_shop.setImageBitmap(roundCornerBitmap);
		}
		
		
		int name_length = context.getResources().getInteger(R.integer.homePage_name_length);
		holder.tv_name.setText(StringUtil.getLengthString(list.get(position)
				.getName(), name_length));
		
		String str_address = list.get(position).getAddress();
		int address_length = context.getResources().getInteger(R.integer.homePage_address_length);
		str_address = StringUtil.getLengthString(str_address, address_length);
		holder.tv_address.setText(str_address);

		ServiceDiscountBean serviceDiscount = list.get(position)
				.getServiceDiscount();
		ServiceFullReduceBean serviceFullReduceBean = list.get(position)
				.getServiceFullReduce();
		ServiceVoucherBean serviceVoucherBean = list.get(position)
				.getServiceVoucher();

		// Reset first so the marker can show only in the discount case when is_all is set.
		holder.img_fullSingle.setVisibility(View.GONE);
		// Promotions are checked in a fixed order: discount, then full-reduce, then voucher, then
		// recommend count. Only the first that applies is shown. A discount of zero falls through
		// to the next case.
		if (serviceDiscount != null && list.get(position).isDiscount()
				&& serviceDiscount.getDiscount() != 0) {

			// The discount is divided by ten, so 85 shows as 8.5 followed by 折.
			holder.tv_serviceContent.setText((serviceDiscount.getDiscount() / 10.0) + "折");
			if (serviceDiscount.isIs_all()) {
				holder.img_fullSingle.setVisibility(View.VISIBLE);
			} else {
				holder.img_fullSingle.setVisibility(View.GONE);
			}
		} else if (serviceFullReduceBean != null
				&& list.get(position).isFullReduce()) {
			// Amounts use integer division by 100, so 9950 becomes 99 and the remainder is
			// dropped.
			int reachConsume = serviceFullReduceBean.getReachConsume() / 100;
			int reduceValue = serviceFullReduceBean.getReduceValue() / 100;
			holder.tv_serviceContent.setText("满" + reachConsume + "减"
					+ reduceValue);
		} else if (serviceVoucherBean != null
				&& list.get(position).isVoucher()) {
			// The voucher count is shown as is. Value and threshold are divided by 100 like the
			// full-reduce amounts.
			int send_count = serviceVoucherBean.getSend_count();			
			int value = serviceVoucherBean.getValue() / 100;
			int send_consume = serviceVoucherBean.getSend_consume() / 100;
			holder.tv_serviceContent.setText("满" + send_consume + "送" + value
					+ "元返券" + send_count + "张");
		} else {
			// Used when no promotion applies or its bean is null.
			holder.tv_serviceContent.setText(list
					.get(position)
					.getLove_num() + "人推荐");
		}

		// The cast to long drops any fraction. A distance of zero hides the field.
		long distance = (long) list.get(position).getDistance();

		if (distance != 0) {
			holder.tv_distance.setVisibility(View.VISIBLE);
			// Values are treated as meters. For example, 850 shows as 850m, 2500 as 2.50km, and
			// 123456 as 123km (whole kilometers above 100 km). String.format uses the default
			// locale, so the decimal separator may differ.
			double distance_kilometer=distance/1000.0;
			if(distance_kilometer>=1.0){
				if(distance_kilometer>100.0){
					holder.tv_distance.setText(distance / 1000 + "km");
				}else{
					holder.tv_distance.setText(String.format("%.2f", distance_kilometer) + "km");
				}
			
			}else{
				holder.tv_distance.setText(distance + "m");
			}
		} else {
			holder.tv_distance.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds a row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {
		ImageView img_youhui;
		ImageView img_shop;
		ImageView img_fullSingle;
		TextView tv_service_mobile;
		TextView tv_service_huicoin;
		TextView tv_name;
		TextView tv_serviceContent;
		TextView tv_address;
		TextView tv_distance;
		TextView tv_zhe;
		ImageView img_song;
	}
}
