/*
 * Shows a paged list of the user's orders, fetched by UserApiService.getOrder(0, page) on
 * Manager.singleThread and handed back to the UI thread through handler messages. The first fetch
 * starts in initViews. A tap on the loading panel retries, a pull on the header reloads page 1,
 * and a pull on the footer fetches the next page. updateViews uses the isRefresh and isLoadingMore
 * flags to decide whether the result replaces or extends dataList, which MyAdapter renders. Row
 * buttons and item clicks start other activities, with fields of the tapped Order as extras.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerix.act.AddCommentAct;
import com.sellerix.act.CashCouponsOrderAct;
import com.sellerix.act.HuicoinRechargeAct;
import com.sellerix.act.OrderPayAct;
import com.sellerix.act.PayResultAct;
import com.sellerix.act.ValueCardOrderAct;
import com.sellerix.act.Web_CommonAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.Order;
import com.bratetra.sellerix.bean.OrderList;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.mUI.PullToRefreshView;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderList_Fragment extends Fragment implements View.OnClickListener,
        PullToRefreshView.OnFooterRefreshListener, AdapterView.OnItemClickListener,
        PullToRefreshView.OnHeaderRefreshListener {

    /**
     * Holds the most recent page's orders: updateViews reassigns it from listInfo and then appends
     * it to dataList.
     */
    private ArrayList<Order> moreList = new ArrayList<Order>();
    /**
     * Rows shown by MyAdapter. It is replaced on a first load or header refresh and appended to on
     * load-more. Every adapter and click handler indexes into it by list position.
     */
    private ArrayList<Order> dataList = new ArrayList<Order>();
    /**
     * Last response from getOrder. It is written on the worker thread before the message is sent,
     * then read by handleMessage and updateViews on the UI thread.
     */
    private OrderList listInfo;
    private static final int MSG_SERVICEDATA_ERROR = -2;
    private static final int MSG_SERVICEDATA_OK = 2;

    /**
     * One-based page number passed to getOrder. onFooterRefresh increments it; onHeaderRefresh and
     * a failed load-more reset it to 1.
     */
    private int currentPageIndex = 1;

    /**
     * Set by onFooterRefresh. It makes updateViews append instead of replace, and makes both
     * result paths complete the footer animation.
     */
    private boolean isLoadingMore = false;
    private boolean isRefresh = false;
    private LinearLayout layout_loading;
    private ProgressBar progressbar_loading;
    private TextView tv_loading_info;
    private TextView tv_loading_fail;

    private MyAdapter adapter;
    private PullToRefreshView mPullToRefreshView;
    private ListView listView;
    private MyToast mToast;

    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, the age threshold used by timeState.
     */
    private final static long TIME_STATY = 24 * 60 * 60 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mToast = new MyToast(getActivity());

    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, and initViews then wires the widgets and starts a
        // fetch, so each new view creation triggers a load.
        View view = View.inflate(getActivity(), R.layout.frag_order, null);
        initViews(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
    }

    /**
     * A null response becomes MSG_SERVICEDATA_ERROR. Any non-null response becomes
     * MSG_SERVICEDATA_OK, even when the server reports an error code, which the handler then
     * checks.
     */
    private void getServiceData() {

        Manager.singleThread.execute(new Runnable() {

            @Override
            public void run() {
                // currentPageIndex is read when the task runs on the single worker thread, not
                // when the task is queued.
                listInfo = UserApiService.getInstance().getOrder(0,
                        currentPageIndex);
                Message msg = new Message();
                msg.what = MSG_SERVICEDATA_ERROR;
                if (listInfo != null) {
                    msg.what = MSG_SERVICEDATA_OK;
                }
                // The handler is created with the no-argument constructor, so it is bound to the
                // looper of the thread that built the fragment, where handleMessage can touch
                // views.
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Used by a tap on the loading panel. It resets the panel to its spinner state and refetches
     * without changing currentPageIndex or the flags.
     */
    private void showRefreshView() {

        progressbar_loading.setVisibility(View.VISIBLE);
        tv_loading_info.setText("努力加载中...");
        layout_loading.setVisibility(View.VISIBLE);
        tv_loading_fail.setVisibility(View.GONE);
        getServiceData();
    }

    /**
     * Receives fetch results on the UI thread and switches between the loading panel and the list.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SERVICEDATA_ERROR:
                    MyUtil.netIsConnect(getActivity());

                    // A failed load-more ends the footer animation and falls back to page 1. For
                    // example, if page 3 fails, the index becomes 1, so a tap-to-retry fetches
                    // page 1, and because isLoadingMore is now false, that result replaces
                    // dataList.
                    if (isLoadingMore) {
                        isLoadingMore = false;
                        currentPageIndex = 1;
                        mPullToRefreshView.onFooterRefreshComplete();
                    }
                    // Both failure paths hide the list and leave the loading panel showing the
                    // failure text. The panel is clickable, so a tap retries through
                    // showRefreshView.
                    layout_loading.setVisibility(View.VISIBLE);
                    mPullToRefreshView.setVisibility(View.GONE);
                    progressbar_loading.setVisibility(View.GONE);
                    tv_loading_info.setText(R.string.net_error);
                    tv_loading_fail.setVisibility(View.VISIBLE);
                    break;

                case MSG_SERVICEDATA_OK:
                    // A non-null response only counts as success when error_code is exactly "0".
                    // Any other code shows the server's error_description instead of the list.
                    if (listInfo.getError_code().equals("0")) {
                        updateViews();
                    } else {

                        if (isLoadingMore) {
                            isLoadingMore = false;
                            currentPageIndex = 1;
                            mPullToRefreshView.onFooterRefreshComplete();
                        }
                        layout_loading.setVisibility(View.VISIBLE);
                        mPullToRefreshView.setVisibility(View.GONE);
                        progressbar_loading.setVisibility(View.GONE);
                        tv_loading_info.setText(listInfo.getError_description());
                        tv_loading_fail.setVisibility(View.VISIBLE);

                        // The error code is also handed to MyUtil.dealRequestResult for any
                        // further handling that code does.
                        MyUtil.dealRequestResult(getActivity(), listInfo.getError_code());
                    }
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * The list is hidden and the loading panel shown before the first fetch, so the handler's
     * result is what swaps them.
     */
    private void initViews(View view) {

        layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
        tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
        layout_loading.setOnClickListener(this);

        tv_loading_info = (TextView) view.findViewById(R.id.loading_tv_info);
        progressbar_loading = (ProgressBar) view.findViewById(R.id.loading_progress_loading);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.order_pull_refresh_view);
        // Only the header listener is set here. The footer listener is attached or removed in
        // updateViews, depending on whether more pages exist.
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        listView = (ListView) view.findViewById(R.id.order_listview);
        listView.setOnItemClickListener(OrderList_Fragment.this);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        mPullToRefreshView.setVisibility(View.GONE);
        layout_loading.setVisibility(View.VISIBLE);
        getServiceData();
    }

    /**
     * For a header refresh, isRefresh is true, so the header animation ends and dataList is
     * cleared. isLoadingMore is false, so it is cleared again and page 1 is added. For a load-more
     * of page 2, neither flag clears the list, so page 2 is appended after page 1.
     */
    private void updateViews() {

        layout_loading.setVisibility(View.GONE);
        mPullToRefreshView.setVisibility(View.VISIBLE);

        // 下拉刷新完成
        if (isRefresh) {
            mPullToRefreshView.onHeaderRefreshComplete();
            dataList.clear();
            isRefresh = false;
        }

        // 加载更多完成
        if (isLoadingMore) {
            isLoadingMore = false;
            mPullToRefreshView.onFooterRefreshComplete();
        } else {
            // Any result that is not a load-more replaces the list, so both the first load and a
            // retry start from empty.
            dataList.clear();
        }

        // An empty page only refreshes the adapter and returns before the footer listener is
        // touched, so whatever footer setting the previous page left stays in place.
        if (listInfo.getOrders() == null || listInfo.getOrders().size() == 0) {
            // the list may have been cleared above
            adapter.notifyDataSetChanged();
            return;
        }

        // A non-zero next_cursor enables pulling the footer. Zero removes the listener, so
        // onFooterRefresh cannot fire past the last page.
        if (listInfo.getNext_cursor() != 0) {
            mPullToRefreshView.setOnFooterRefreshListener(this);
        } else {
            mPullToRefreshView.setOnFooterRefreshListener(null);
        }

        moreList = listInfo.getOrders();
        dataList.addAll(moreList);

        adapter.notifyDataSetChanged();

    }

    /**
     * Parses the time with the pattern "yyyy-MM-dd HH:mm". If the order is more than 86,400,000 ms
     * old and the text has both '-' and ' ', it returns the text between the first '-' and the
     * first space, which is the month-day part. Otherwise it returns everything from the first
     * space onward. Any exception, such as unparseable or null text, yields an empty string.
     */
    private String timeState(String time) {

        String s = "";
        try {

            SimpleDateFormat FfulYMDWithNoSplit = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = FfulYMDWithNoSplit.parse(time);

            // 当前时间
            Date date_now = new Date();
            long date_now_long = date_now.getTime();
            long date_orderCreate_long = date.getTime();
            // older than a day: show the month-day part, otherwise the time part
            if ((date_now_long - date_orderCreate_long) > TIME_STATY && time.contains(" ") && time.contains("-")) {
                s = time.substring(time.indexOf("-") + 1, time.indexOf(" "));
            } else {
                if (time.contains(" ")) {

                    // The substring starts at the space itself, so the returned time keeps a
                    // leading space.
                    s = time.substring(time.indexOf(" "));
                }

            }

        } catch (Exception e) {

        }

        return s;

    }

    /**
     * Reads dataList directly, so getCount is its size, and each row binds from
     * dataList.get(position).
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return dataList.size();
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Holder holder;
            // Recycled rows reuse the Holder stored in the view tag, avoiding repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.listitem_order, null);
                holder = new Holder();

                holder.img_photo = (ImageView) convertView.findViewById(R.id.order_item_img_shop);
                holder.tv_name = (TextView) convertView.findViewById(R.id.order_item_tv_name);
                holder.tv_value = (TextView) convertView.findViewById(R.id.order_item_tv_value);
                holder.tv_service = (TextView) convertView.findViewById(R.id.order_item_tv_service);
                holder.tv_pay = (TextView) convertView.findViewById(R.id.order_item_tv_pay);
                holder.tv_time = (TextView) convertView.findViewById(R.id.order_item_tv_time);
                holder.tv_comment = (TextView) convertView.findViewById(R.id.order_item_tv_comment);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            // Listeners are set on every bind so they capture the row's current position. This
            // request goes through the activity with request code 1516, so its result reaches the
            // activity rather than this fragment.
            holder.tv_comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    long shop_id = dataList.get(position).getShop_id();

                    Intent commentIt = new Intent(getActivity(), AddCommentAct.class);
                    commentIt.putExtra("shop_id", shop_id);
                    getActivity().startActivityForResult(commentIt, 1516);

                }
            });

            // Only orders that are not finished show the pay button.
            if (dataList.get(position).isFinished()) {
                holder.tv_pay.setVisibility(View.GONE);
            } else {
                holder.tv_pay.setText("继续支付");
                holder.tv_pay.setVisibility(View.VISIBLE);
            }

            int delivery_state = dataList.get(position).getDelivery_state();
            dataList.get(position).getOrder_state();
            // The comment button appears only when delivery_state equals 10.
            if (10 == delivery_state) {
                holder.tv_comment.setVisibility(View.VISIBLE);
            } else {
                holder.tv_comment.setVisibility(View.GONE);
            }

            String str_name = "";
            String strImageUrl = "";
            // The name and image are chosen by type. Type 3 gets a fixed label and no image URL.
            // Types 6 and 7 use the shop when present. Anything else uses the segment when
            // present. If none match, both stay empty strings.
            if (dataList.get(position).getType() == 3) {

                str_name = "汇币充值";
            } else if (dataList.get(position).getType() == 6
                    && dataList.get(position).getShop() != null) {
                str_name = dataList.get(position).getShop().getName();
                strImageUrl = dataList.get(position).getShop().getSmall_image();
            } else if (dataList.get(position).getType() == 7
                    && dataList.get(position).getShop() != null) {
                str_name = dataList.get(position).getShop().getName();
                strImageUrl = dataList.get(position).getShop().getSmall_image();
            } else if (dataList.get(position).getSegment() != null) {
                str_name = dataList.get(position).getSegment().getName();
                strImageUrl = dataList.get(position).getSegment().getSmall_image();
            }

            // The name is shortened with StringUtil.getLengthString to 25, and the description to
            // 8.
            holder.tv_name.setText(StringUtil.getLengthString(str_name, 25));
            holder.tv_value.setText(MyUtil.getNumberFormat(dataList.get(position).getFinal_fee()) + "元");
            if (dataList.get(position).getDescription() != null) {
                holder.tv_service.setText(StringUtil.getLengthString(
                        dataList.get(position).getDescription(), 8));
            } else {
                holder.tv_service.setText("");
            }
            holder.tv_time.setText(timeState(dataList.get(position).getCreate_time()));

            // 先设置图片的Tag
            holder.img_photo.setTag(strImageUrl);

            // 设置图片默认的Bitmap
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.default_listitem_img);
            // The default image's width and height are the target size that every loaded bitmap is
            // scaled to.
            final Bitmap defaultBitmap = bd.getBitmap();

            // Type 3 shows a bundled image scaled to the default size and starts no network load.
            if (dataList.get(position).getType() == 3) {
                BitmapDrawable bd2 = (BitmapDrawable) getResources().getDrawable(R.drawable.order_huicoin);
                Bitmap huicoinBitmap = bd2.getBitmap();
                holder.img_photo.setImageBitmap(ImageHelper.getMyWidthBitmap(huicoinBitmap,
                        defaultBitmap.getWidth(), defaultBitmap.getHeight()));
            } else {
                holder.img_photo.setImageBitmap(defaultBitmap);
                // A non-null return with positive width is shown at once. Otherwise the row keeps
                // the default image until imageLoaded delivers a bitmap.
                Bitmap bitmap = ImageHelper.loadBitmap(strImageUrl, new ImageHelper.ImageCallback() {

                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl) {

                        bitmap = ImageHelper.getMyWidthBitmap(bitmap, defaultBitmap.getWidth(),
                                defaultBitmap.getHeight());
                        ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });

                // 有本地缓存图片加载本地缓存的
                if (bitmap != null && bitmap.getWidth() > 0) {

                    bitmap = ImageHelper.getMyWidthBitmap(bitmap, defaultBitmap.getWidth(),
                            defaultBitmap.getHeight());
                    holder.img_photo.setImageBitmap(bitmap);
                }
                if (dataList.get(position).getType() == 3) {
                    BitmapDrawable bd2 = (BitmapDrawable) getResources().getDrawable(R.drawable.order_huicoin);
                    Bitmap huicoinBitmap = bd2.getBitmap();
                    holder.img_photo.setImageBitmap(huicoinBitmap);
                }
            }

            // The pay button opens a different activity for types 2, 1, 3, and 6 or 7, each with
            // its own extras. Other types do nothing. Results return to this fragment with request
            // code 1.
            holder.tv_pay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int serviceType = dataList.get(position).getType();

                    // 充值卡购买
                    if (serviceType == 2) {

                        Intent it = new Intent(getActivity(), ValueCardOrderAct.class);
                        it.putExtra("orderId", dataList.get(position).getId());
                        it.putExtra("value", dataList.get(position).getFinal_fee());
                        // Types 2, 1 and 3 read getItem_detail, while the type 6 and 7 branch does
                        // not.
                        it.putExtra("gift", dataList.get(position).getItem_detail().getGift());

                        startActivityForResult(it, 1);
                    }
                    // 现金券购买
                    else if (serviceType == 1) {

                        Intent it = new Intent(getActivity(), CashCouponsOrderAct.class);

                        it.putExtra("value", dataList.get(position).getItem_detail().getValue());
                        it.putExtra("price", dataList.get(position).getItem_detail().getPrice());
                        it.putExtra("count", dataList.get(position).getItem_detail().getCount());
                        it.putExtra("orderId", dataList.get(position).getId());
                        startActivityForResult(it, 1);
                    }
                    // 汇币购买
                    else if (serviceType == 3) {

                        Intent it = new Intent(getActivity(), HuicoinRechargeAct.class);
                        it.putExtra("price", dataList.get(position).getFinal_fee());
                        it.putExtra("order_id", dataList.get(position).getId());
                        it.putExtra("pay_channel", dataList.get(position).getChannel());
                        it.putExtra("huicoin_count", dataList.get(position).getItem_detail().getCount());
                        startActivityForResult(it, 1);
                    } else if (serviceType == 6
                            || serviceType == 7) {

                        Intent it = new Intent(getActivity(), OrderPayAct.class);
                        it.putExtra("shop_id", dataList.get(position).getShop_id());
                        it.putExtra("shop_name", dataList.get(position).getShop() != null
                                ? dataList.get(position).getShop().getName() : "");
                        // 商家支付的金额
                        it.putExtra("pay_num", dataList.get(position).getTotal_fee());
                        it.putExtra("voucher_num", dataList.get(position).getVoucher_fee());
                        it.putExtra("orderId", dataList.get(position).getId());
                        startActivityForResult(it, 1);
                    }
                }
            });

            return convertView;
        }

        class Holder {

            ImageView img_photo;
            TextView tv_name;
            TextView tv_value;
            TextView tv_service;
            TextView tv_pay;
            TextView tv_time;
            TextView tv_comment;
        }
    }

    @Override
    public void onClick(View v) {

        // Only the loading panel is registered with this listener, so a tap on it is the retry
        // path.
        switch (v.getId()) {
            case R.id.loading_layout:
                showRefreshView();
                break;

            default:
                break;
        }
    }

    /**
     * The page index is incremented before the fetch. If the fetch fails, the handler resets the
     * index to 1.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {

        // 加载下一页数据
        currentPageIndex++;
        isLoadingMore = true;
        getServiceData();

    }

    /**
     * Type 7 orders open a web view with the order id. Every other type opens PayResultAct with
     * is_show_dialog false and the order type as pay_type.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

        Order order = dataList.get(pos);
        if (order.getType() == 7) {
            // 打开WebView界面
            Intent it = new Intent(getActivity(), Web_CommonAct.class);
            it.putExtra("order_id", order.getId());
            it.putExtra("title", "订单详情");
            startActivity(it);
        } else {
            Intent it = new Intent(getActivity(), PayResultAct.class);
            it.putExtra("is_show_dialog", false);
            it.putExtra("order_id", order.getId());
            it.putExtra("pay_type", order.getType());
            startActivity(it);
        }

    }

    /**
     * Shows the spinner in place of the list, restarts at page 1, and sets isRefresh while
     * clearing isLoadingMore, so updateViews replaces the list instead of appending.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {

        // 下拉刷新数据
        layout_loading.setVisibility(View.VISIBLE);
        progressbar_loading.setVisibility(View.VISIBLE);
        mPullToRefreshView.setVisibility(View.GONE);
        tv_loading_info.setText("努力加载中...");
        currentPageIndex = 1;
        isRefresh = true;
        isLoadingMore = false;
        getServiceData();
    }

}
