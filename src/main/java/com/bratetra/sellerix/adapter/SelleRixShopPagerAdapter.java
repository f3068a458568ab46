/*
 * Pages shop products three at a time in a ViewPager: page p shows the items at indices 3p, 3p+1
 * and 3p+2 in its left, center and right slots, and hides any slot past the end of the list. Each
 * slot shows a logo and a price, and tapping its image opens Web_CommonAct with a title and the
 * product id. ImageHelper.loadBitmap supplies the logos: a bitmap returned at once is cropped with
 * MyUtil.cuttingBitmap, and a later callback looks up the ImageView in the ViewPager by its URL
 * tag. instantiateItem builds each page fresh and destroyItem removes it, with no view reuse.
 */
package com.bratetra.sellerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerix.act.Web_CommonAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.bratetra.sellerix.bean.Product;
import com.bratetra.sellerix.util.MyUtil;

import java.util.ArrayList;

/**
 * 小辉商城adapter
 */
public class SelleRixShopPagerAdapter extends PagerAdapter {


    private ArrayList<Product> dataList;
    private Context context;
    private ViewPager viewPager;
    
    public SelleRixShopPagerAdapter(Context context,ArrayList<Product> dataList,ViewPager viewPager) {
        this.context = context;
        this.dataList = dataList;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        // This is size/3 rounded up, with at least one page: 7 items give 6/3+1 = 3 pages and 6
        // items give 5/3+1 = 2. An empty list gives -1/3+1 = 1 because Java integer division
        // rounds toward zero, so it still shows one page with all slots hidden.
        return (dataList.size() - 1) / 3 + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned; nothing is kept for reuse.
        container.removeView((View) object);
    }

    /**
     * 每页显示三个商品，不足三个时隐藏多余的位置
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = View.inflate(context, R.layout.item_micoshop, null);
        ImageView img_left = (ImageView) view.findViewById(R.id.item_mircoshop_img_left);
        ImageView img_center = (ImageView) view.findViewById(R.id.item_mircoshop_img_center);
        ImageView img_right = (ImageView) view.findViewById(R.id.item_mircoshop_img_right);
        
        TextView tv_left = (TextView) view.findViewById(R.id.item_mircoshop_tv_left);
        TextView tv_center = (TextView) view.findViewById(R.id.item_mircoshop_tv_center);
        TextView tv_right = (TextView) view.findViewById(R.id.item_mircoshop_tv_right);
        
        // A slot is filled only while the list is longer than its index; for example, with 4 items
        // page 1 fills only its left slot, index 3.
        if(dataList.size()>position*3){
            img_left.setVisibility(View.VISIBLE);
            tv_left.setVisibility(View.VISIBLE);
            final String url = dataList.get(position*3).getLogo();
            // The tag is set before the load so the callback can find this ImageView by URL in the
            // ViewPager.
            img_left.setTag(url);
            Bitmap bitmap = ImageHelper.loadBitmap(url, new ImageHelper.ImageCallback() {  
                
                @Override
                public void imageLoaded(Bitmap bitmap, String loadedUrl) {  
                    // The lookup uses the captured url rather than loadedUrl; if no view in the
                    // pager carries that tag, nothing is drawn.
                    ImageView img = (ImageView) viewPager.findViewWithTag(url);
                    if(bitmap!=null && bitmap.getWidth()>0){
                        if(img!=null){
                            img.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
                        }
                    }
                }  
            }); 
            if(bitmap!=null && bitmap.getWidth()>0){
                img_left.setImageBitmap(MyUtil.cuttingBitmap(bitmap)); 
            } 
            // The price is the raw value over 100.00, appended as a double; for example 1250 shows
            // ￥ 12.5, with no padding to two decimals.
            tv_left.setText("￥ "+dataList.get(position*3).getPrice()/100.00); 
        }else{
            img_left.setVisibility(View.GONE);
            tv_left.setVisibility(View.GONE);
        }
        if(dataList.size()>position*3+1){
            img_center.setVisibility(View.VISIBLE);
            tv_center.setVisibility(View.VISIBLE);
            tv_center.setText("￥ "+dataList.get(position*3+1).getPrice()/100.00); 
            final String url = dataList.get(position*3+1).getLogo();
            img_center.setTag(url);
            Bitmap bitmap = ImageHelper.loadBitmap(url, new ImageHelper.ImageCallback() {  
                
                @Override
                public void imageLoaded(Bitmap bitmap, String loadedUrl) {  
                    ImageView img = (ImageView) viewPager.findViewWithTag(url);
                    if(bitmap!=null && bitmap.getWidth()>0){
                        if(img!=null){
                            img.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
                        }
                    }
                }  
            });  
            if(bitmap!=null && bitmap.getWidth()>0){
                img_center.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
            }
        }else{
            img_center.setVisibility(View.GONE);
            tv_center.setVisibility(View.GONE);
        }
        if(dataList.size()>position*3+2){
            img_right.setVisibility(View.VISIBLE);
            tv_right.setVisibility(View.VISIBLE);
            tv_right.setText("￥ "+dataList.get(position*3+2).getPrice()/100.00); 
            final String url = dataList.get(position*3+2).getLogo();
            img_right.setTag(url);
           Bitmap bitmap =  ImageHelper.loadBitmap(url, new ImageHelper.ImageCallback() {  
                 
                @Override
                public void imageLoaded(Bitmap bitmap, String loadedUrl) { 
                    ImageView img = (ImageView) viewPager.findViewWithTag(url);
                    if(bitmap!=null && bitmap.getWidth()>0){
                        if(img!=null){
                            img.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
                        }
                    }
                }  
            }); 
            if(bitmap!=null && bitmap.getWidth()>0){
                img_right.setImageBitmap(MyUtil.cuttingBitmap(bitmap));
            }
        }else{
            img_right.setVisibility(View.GONE);
            tv_right.setVisibility(View.GONE);
        } 
       // Listeners are set on all three images even when a slot is hidden; a GONE view takes no
       // space in the layout, so it receives no taps.
       img_left.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            startHuiSHop(position*3);
        }
    });
       img_right.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            startHuiSHop(position*3+2);
        }
    });
       img_center.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            startHuiSHop(position*3+1);
        }
    });
        // The page is inserted at index position % 3, or appended when the pager has fewer
        // children than that index; for example, position 5 targets index 2, and with only one
        // child the page is appended at index 1.
        if (container.getChildCount() < position % 3) {
            ((ViewPager) container).addView(view, ((ViewPager) container).getChildCount());
        } else {
            ((ViewPager) container).addView(view, position % 3);
        }
        return view;
    }
    //点击事件跳转到h5页面
    private void startHuiSHop(int position){
        Intent it = new Intent(context,Web_CommonAct.class);
        // Besides the product id, this passes a fixed title extra to the page it opens.
        it.putExtra("title", "商品详情");
        it.putExtra("product_id", dataList.get(position).getId());
        context.startActivity(it);
    } 
}
