/*
 * Lists four payment methods for a recharge screen. Each row is built from four parallel arrays
 * (channel id, title, icon, description) that share the row index. The caller stores the chosen
 * row with setCurrentSelect, and getView then marks only that row as selected.
 * getCurrentSelectPayChannel turns the stored row back into a channel id through getItemId. When
 * the two-argument constructor gets true, the first row's layout is hidden.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratix.R;
import com.bratetra.sellerix.mUI.MyToast;

/**
 * 惠币充值方式界面
 */
public class RechargeAdapter extends BaseAdapter {
	
	MyToast mToast;
	/**
	 * Channel id for each row; getItemId returns the entry at the row position, so row 1 yields
	 * 13. This array must keep the same length and order as the three arrays below, since getCount
	 * uses only the titles' length.
	 */
	private int[] payChannelId = { 16, 13, 4, 10 };
	private int[] dataTitleList = { 
								   R.string.pay_style_huicoin,
								   R.string.pay_style_weichat,
								   R.string.pay_style_alipay_client,
								   R.string.pay_style_uniompay};
	
	private int[] dataImage = { R.drawable.pay_style_huicoin,
			R.drawable.pay_style_weichat, 
			R.drawable.pay_style_alipay,
			R.drawable.pay_style_uniompay };
	private int[] dataContent = { R.string.pay_content_huicoint,
			R.string.pay_content_weichat, R.string.pay_content_alipay_client,
			R.string.pay_content_uniompay };
	
	private Context context;
	private boolean isHuiCoinPay = false; //是不是惠币支付
	
	/**
	 * A value of -1 means nothing is chosen, so no row is marked. Call getCurrentSelectPayChannel
	 * only after a valid row has been set, because -1 would index outside payChannelId and throw.
	 */
	private int checked_position = -1; // 选中的值
	
	public RechargeAdapter(Context context) {
		this.context = context;
		mToast = new MyToast(context);
	}
	
	public RechargeAdapter(Context context,boolean isHuiCoinPay) {
		this.isHuiCoinPay = isHuiCoinPay;
		this.context = context;
		mToast = new MyToast(context);
	}

	@Override
	public int getCount() {
		return dataTitleList.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed row index, not an array entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return payChannelId[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context,R.layout.item_huicoin_recharge, null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.huibi_recharge_item_layout);
			holder.img_icon = (ImageView) convertView.findViewById(R.id.huibi_recharge_item_img_icon);
			holder.tv_title = (TextView) convertView.findViewById(R.id.huibi_recharge_item_tv_title);
			holder.tv_content = (TextView) convertView.findViewById(R.id.huibi_recharge_item_tv_content);
			holder.check_btn = (ImageView) convertView.findViewById(R.id.huibi_recharge_item_checkbtn);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both branches set visibility because a recycled row may still carry the state of another
		// position.
		if(isHuiCoinPay&&position==0){
			holder.layout.setVisibility(View.GONE);
		}else{
			holder.layout.setVisibility(View.VISIBLE);
		}
		holder.img_icon.setBackgroundResource(dataImage[position]);
		holder.tv_title.setText(dataTitleList[position]);
		holder.tv_content.setText(dataContent[position]);
		// The first row never shows its description line, whichever constructor was used.
		if(position == 0){
			holder.tv_content.setVisibility(View.GONE);
		}
		else{
			holder.tv_content.setVisibility(View.VISIBLE);	
		}
		if (checked_position == position){
			holder.check_btn.setSelected(true);
		}
		else{
			holder.check_btn.setSelected(false);
		}
		return convertView;
	}

	class Holder {
		LinearLayout layout;
		ImageView img_icon;
		TextView tv_title;
		TextView tv_content;
		ImageView check_btn;

	}

	public void setCurrentSelect(int current_selcet) {
		this.checked_position = current_selcet;
	}
	
	public int getCurrentSelectPayChannel()
	{
		// Maps the stored row to its channel id; for example, checked row 2 returns 4.
		return (int)getItemId(checked_position);
	}
	
}
