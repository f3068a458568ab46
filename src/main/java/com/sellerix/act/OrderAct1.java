/*
 * Hosts three list fragments in a ViewPager under a three-tab header of layouts and icons. A tab
 * tap only moves the pager, and the pager's onPageSelected callback then updates the header's
 * selected states, so taps and swipes share one path. Page indices tie everything together:
 * fragmentList order, the indices in onClick and the cases in setCurrentItemLabel must all agree
 * on 0, 1 and 2.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratix.R;
import com.bratetra.sellerix.fragment.AppointmentList_Fragment;
import com.bratetra.sellerix.fragment.MenuList_Fragment;
import com.bratetra.sellerix.fragment.OrderList_Fragment;

import java.util.ArrayList;

public class OrderAct1 extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
    private RelativeLayout  layout_orderList,layout_menuList,layout_appointmentList;
    private ImageView  img_orderList,img_menuList,img_appointmentList;
    private ViewPager orderViewPager;
    /**
     * Its order fixes the page index of each fragment, and the adapter serves pages straight from
     * it.
     */
    private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
    private Fragment orderFragment,menuFragment,appointFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order);
        initViews();
    }

    protected void initViews() {
        findViewById(R.id.order_img_back).setOnClickListener(this);

        layout_orderList=(RelativeLayout) findViewById(R.id.order_layout_orderList);
        img_orderList=(ImageView) findViewById(R.id.order_img_orderList);
        layout_menuList=(RelativeLayout) findViewById(R.id.order_layout_menuList);
        img_menuList=(ImageView) findViewById(R.id.order_img_menuList);
        layout_appointmentList=(RelativeLayout) findViewById(R.id.order_layout_appointmentList);
        img_appointmentList=(ImageView) findViewById(R.id.order_img_appointmentList);


        // Header starts in the page 0 state by hand, matching setCurrentItem(0) below, instead of
        // waiting for a page callback.
        layout_orderList.setSelected(true);
        img_orderList.setSelected(true);
        layout_menuList.setSelected(false);
        img_menuList.setSelected(false);
        layout_appointmentList.setSelected(false);
        img_appointmentList.setSelected(false);

        layout_menuList.setOnClickListener(this);
        layout_orderList.setOnClickListener(this);
        layout_appointmentList.setOnClickListener(this);

        orderViewPager=(ViewPager) findViewById(R.id.order_viewPage);
        // Registered before the adapter is set, so pager changes from here on reach
        // onPageSelected.
        orderViewPager.setOnPageChangeListener(this);

        orderFragment=new OrderList_Fragment();
        menuFragment=new MenuList_Fragment();
        appointFragment=new AppointmentList_Fragment();

        fragmentList.add(orderFragment);
        fragmentList.add(menuFragment);
        fragmentList.add(appointFragment);

        // Pages use the activity's support fragment manager; the prebuilt instances in
        // fragmentList are what getItem hands out.
        orderViewPager.setAdapter(new MyViewPageAdapter(
                getSupportFragmentManager()));
        orderViewPager.setCurrentItem(0);
    }
    // ViewPage适配器
    public class MyViewPageAdapter extends FragmentPagerAdapter {

        /**
         * FragmentPagerAdapter asks getItem only for positions without an attached fragment, so
         * each list instance is created once in initViews and reused.
         */
        public MyViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragmentList.get(pos);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_img_back:// 返回
                finish();
                break;
            case R.id.order_layout_orderList:
                // Only the pager moves here; the header follows through onPageSelected once the
                // page changes.
                orderViewPager.setCurrentItem(0,true);
                break;
            case R.id.order_layout_menuList:
                orderViewPager.setCurrentItem(1,true);
                break;
            case R.id.order_layout_appointmentList:
                orderViewPager.setCurrentItem(2,true);
                break;
        }
    }

    /*
     * 导航条颜色处理
     */
    private void setCurrentItemLabel(int pos) {
        // Each case marks exactly one tab's layout and icon selected and clears the other two; any
        // other index leaves the header unchanged.
        switch (pos) {
            case 0:
                img_orderList.setSelected(true);
                layout_orderList.setSelected(true);
                layout_menuList.setSelected(false);
                img_menuList.setSelected(false);
                img_appointmentList.setSelected(false);
                layout_appointmentList.setSelected(false);
                break;
            case 1:
                img_menuList.setSelected(true);
                img_orderList.setSelected(false);
                layout_menuList.setSelected(true);
                layout_orderList.setSelected(false);
                img_appointmentList.setSelected(false);
                layout_appointmentList.setSelected(false);
                break;
            case 2:
                img_appointmentList.setSelected(true);
                layout_appointmentList.setSelected(true);
                img_menuList.setSelected(false);
                img_orderList.setSelected(false);
                layout_menuList.setSelected(false);
                layout_orderList.setSelected(false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Passing through to super lets FragmentActivity forward results to the fragment that
        // started the request.
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Required by OnPageChangeListener; scroll progress needs no header update.
     */
    @Override
    public void onPageScrollStateChanged(int pos) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int pos) {

    }

    @Override
    public void onPageSelected(int pos) {
        // Runs on both swipes and tab taps, keeping the header in step with the visible page.
        setCurrentItemLabel(pos);
    }
}
