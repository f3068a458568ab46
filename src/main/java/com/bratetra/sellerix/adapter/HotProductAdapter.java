/*
 * List adapter that shows each ProductDetail as its service title and a price in yuan. Data
 * arrives through setData, which keeps the given list rather than copying it. The list field
 * starts empty, so the adapter can be attached before any data comes.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.bean.ProductDetail;
import com.bratetra.sellerix.util.MyUtil;

import java.util.ArrayList;

/**
 * 商家详情页的热卖商品列表：每行显示商品（其服务的标题）和价格。价格单位是分，显示为元。
 */
public class HotProductAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ProductDetail> list = new ArrayList<ProductDetail>();

	public HotProductAdapter(Context context) {
		this.context = context;
	}

	/** 商家没有商品时为 null，按空列表处理 */
	public void setData(ArrayList<ProductDetail> list) {
		// setData does not refresh the view itself, so the caller still has to call
		// notifyDataSetChanged afterwards.
		this.list = list == null ? new ArrayList<ProductDetail>() : list;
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
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_shop_detail_hop_product, null);
		}
		ProductDetail product = list.get(position);
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_hop_product_name);
		TextView tv_price = (TextView) convertView.findViewById(R.id.tv_hop_product_price);
		// A product with no service shows an empty name, which also clears any title left behind
		// in a recycled row.
		tv_name.setText(product.getService() == null ? "" : product.getService().getTitle());
		// Prices are whole fen: 1250 becomes 12.5 before MyUtil formats it and 元 is appended.
		tv_price.setText(MyUtil.getNumberFormat(product.getPrice() / 100.0) + "元");
		return convertView;
	}
}
