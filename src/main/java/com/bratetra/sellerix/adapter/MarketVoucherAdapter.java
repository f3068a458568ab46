/*
 * Feeds a list of voucher rows from a list of VoucherItemInfo that the caller owns: getCount and
 * getItem read that list directly, and getView either inflates a row or reuses one, caching its
 * views in a Holder stored as the row's tag. Each bind fills the end date, segment name, count,
 * value, a category icon and a background chosen by row position through MyUtil.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.util.MyUtil;

import java.util.ArrayList;

/**
 * 优惠券
 */
public class MarketVoucherAdapter extends BaseAdapter {

    private Context context;
    /**
     * The adapter keeps the caller's list reference, so later changes to that list show up once
     * the list is refreshed.
     */
    private ArrayList<VoucherItemInfo> myVoucherInfo;

    public MarketVoucherAdapter(Context context, ArrayList<VoucherItemInfo> myVoucherInfo) {
        super();
        this.context = context;
        this.myVoucherInfo = myVoucherInfo;
    }

    @Override
    public int getCount() {
        return myVoucherInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return myVoucherInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell vouchers apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row is available: the layout is inflated and its
        // views looked up once, then reused through the tag on later binds.
        if (convertView == null) {
            holder = new Holder();
            convertView = View.inflate(context, R.layout.item_market_list, null);
            holder.img_icon = (ImageView) convertView.findViewById(R.id.market_item_img_icon);
            holder.tv_name = (TextView) convertView.findViewById(R.id.market_item_tv_name);
            holder.tv_value = (TextView) convertView.findViewById(R.id.market_item_tv_value);
            holder.tv_date = (TextView) convertView.findViewById(R.id.market_item_tv_date);
            holder.tv_price = (TextView) convertView.findViewById(R.id.market_item_tv_price);
            holder.img_bg = (ImageView) convertView.findViewById(R.id.market_item_img_bg);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        String time = myVoucherInfo.get(position).getEnd_time();

        holder.tv_date.setText("有效期至："+time);

        holder.tv_name.setText(myVoucherInfo.get(position).getSegment().getName());
        
        // The count assigns to a long without a cast, so it is integral and dividing by 100
        // truncates; for example 250 becomes 2 and 99 becomes 0.
        long price = myVoucherInfo.get(position).getCount()/100;
        
        holder.tv_value.setText(price + "");

        holder.tv_price.setText(myVoucherInfo.get(position).getValue() + "");

        String category = myVoucherInfo.get(position).getCategory().getLabel();

        holder.img_icon.setBackgroundResource(MyUtil.getImageIconBackground(category));
        
        // The background depends only on the row index, not on the voucher, so it stays with the
        // position when items move.
        holder.img_bg.setBackgroundResource(MyUtil.getRelativeLayoutBackground(position));
        return convertView;
    }

    class Holder {
        ImageView img_icon;
        ImageView img_bg;
        TextView tv_name;
        TextView tv_value;

        TextView tv_date;
        TextView tv_price;

    }

}
