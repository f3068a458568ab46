/*
 * Fills a grid of shop products from a list the caller owns. Each cell shows a logo, a title, a
 * price and, when it is positive, a bracketed market price; tapping a cell opens Web_CommonAct
 * with that product's id. Cells reuse views through a viewHolder kept in the tag. A logo bitmap
 * returned at once is cropped with MyUtil.cuttingBitmap and shown, while a later callback shows it
 * only if the holder's image view still carries the same URL tag.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerix.act.Web_CommonAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.bratetra.sellerix.bean.Product;
import com.bratetra.sellerix.mUI.MyGridView;
import com.bratetra.sellerix.util.MyUtil;

import java.util.ArrayList;

/**
 * 小辉商城adapter
 */
public class SelleRixShopGvAdapter extends BaseAdapter {

    private ArrayList<Product> dataList;
    private Context context;
    private MyGridView gv;
    
    public SelleRixShopGvAdapter(Context context,ArrayList<Product> dataList,MyGridView gv) {
        this.context = context;
        this.dataList = dataList;
        this.gv = gv;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return dataList==null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself, not the Product, so callers of getItem receive an
        // Integer.
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final viewHolder holder;
        if(convertView==null){
            holder = new viewHolder();
            convertView = View.inflate(context, R.layout.shop_details_item_gv, null);
            holder.item_image = (ImageView) convertView.findViewById(R.id.shop_item_image);
            holder.item_title = (TextView) convertView.findViewById(R.id.shop_item_title);
            holder.item_price = (TextView) convertView.findViewById(R.id.shop_item_price);
            holder.item_oPrice = (TextView) convertView.findViewById(R.id.shop_item_oPrice);
            convertView.setTag(holder);
        }else{
            holder = (viewHolder) convertView.getTag();
        }
        final Product product = dataList.get(position);
       
        String url = product.getLogo();
        holder.item_image.setTag(url);
        // Clearing the image first stops a recycled cell from showing the previous product's
        // picture while the new one loads.
        holder.item_image.setImageDrawable(null);
        try {
            Bitmap bitmap = ImageHelper.loadBitmap(url, new ImageHelper.ImageCallback() {  
                
                @Override
                public void imageLoaded(Bitmap bitmap, String url) {  
                    // The check compares against the holder's current tag, so if the cell was
                    // rebound to another product in the meantime, the late bitmap is dropped.
                    if(bitmap!=null && bitmap.getWidth()>0 && url!=null && url.equals(holder.item_image.getTag())){
                        try {
                            Bitmap bt = MyUtil.cuttingBitmap(bitmap);
                            if(bt!=null && bt.getWidth()>0){
                                holder.item_image.setImageBitmap(bt);
                            }
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }  
            });
            // A bitmap is shown here only when a non-empty one is returned straight away. The cell
            // stays empty when the image is missing or zero-width, until the callback delivers it.
            if(bitmap!=null && bitmap.getWidth()>0){
                Bitmap bt = MyUtil.cuttingBitmap(bitmap);
                if(bt!=null && bt.getWidth()>0){
                    holder.item_image.setImageBitmap(bt); 
                }
            } 
        } catch (OutOfMemoryError e) {
        }
        holder.item_title.setText(product.getTitle()); 
        // The price is divided by 100.00 and turned into a double string; if MyUtil.is2Number
        // rejects that string, one 0 is appended, so for example 12.5 would become 12.50.
        String price = String.valueOf(product.getPrice()/100.00);
        if(!MyUtil.is2Number(price)){
            price = price+"0";
        }
        holder.item_price.setText("￥ "+price);
        // A zero or negative market price hides the view, and the else branch sets it VISIBLE
        // again because a recycled cell may still be GONE.
        if(product.getMarket_price()<=0){
            holder.item_oPrice.setVisibility(View.GONE);
        }else{
            holder.item_oPrice.setVisibility(View.VISIBLE);
            String markPrice = String .valueOf(product.getMarket_price()/100.00);
            if(!MyUtil.is2Number(markPrice)){
                markPrice = markPrice+"0";
            }
            holder.item_oPrice.setText("(￥ "+markPrice+")");
        }
        // A new listener is set on every bind so the captured position matches the cell's current
        // product.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHuiSHop(position);
            }
        });
        return convertView;
    }
     
    class viewHolder{
        ImageView item_image;
        TextView item_title;
        TextView item_price;
        TextView item_oPrice;
    }
    
    //点击事件跳转到h5页面
    private void startHuiSHop(int position){
        Intent it = new Intent(context,Web_CommonAct.class);
        it.putExtra("product_id", dataList.get(position).getId());
        context.startActivity(it);
    }
}
