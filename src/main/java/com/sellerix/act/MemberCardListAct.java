/*
 * Shows the user's member cards in a list and lets the user open, add or delete a card.
 * getServiceData runs the fetch on Manager.singleThread and posts what 1 with the bean, or -1 when
 * the result is null; the handler then fills memberCrads and calls updateViews, or turns the
 * loading layout into a tap-to-retry panel. Deleting goes through serviceUnbindCard, whose
 * messages 2 and -2 close the progress dialog, and a successful delete fetches the whole list
 * again. memberCrads is only cleared and refilled inside the handler, which then calls updateViews
 * to notify the adapter.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.MemberCardBean;
import com.bratetra.sellerix.bean.MemberCardListBean;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.MemberCardApiService;

import java.util.ArrayList;

/**
 * 会员卡列表显示类
 */
public class MemberCardListAct extends BaseAct implements View.OnClickListener {

    RelativeLayout layout_content;
    View layout_loading;
    ListView listView;
    TextView tv_add;
    MyAdapter adapter;
    /**
     * Backing list read by the adapter and by the click and long-click listeners; the positions
     * those listeners receive are used directly as indexes into it.
     */
    ArrayList<MemberCardBean> memberCrads = new ArrayList<MemberCardBean>();
    private TextView tv_loading_fail;
    private TextView tv_loading_info;
    private ProgressBar progressbar_loading;

    /**
     * What codes for the unbind request; the list fetch uses the bare literals 1 and -1, so these
     * values must stay different from those.
     */
    private static final int MSG_UNBIND_OK = 2;
    private static final int MSG_UNBIND_ERROR = -2;
    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity,
     * and handleMessage runs there and may touch views; the background runnables only send
     * messages to it.
     */
    Handler handler = new Handler() {
        public void handleMessage(final android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UNBIND_OK:
                    MyUtil.dismisProgressDialog();
                    BaseBean result = (BaseBean) msg.obj;
                    // An error_code of "0" means the delete worked; the row is not removed
                    // locally, and the list is fetched again instead.
                    if (result.getError_code().equals("0")) {
                        mToast.showToast("删除成功");
                        getServiceData();
                    } else {
                        mToast.showToast(result.getError_description());
                    }
                    break;
                case MSG_UNBIND_ERROR:
                    MyUtil.dismisProgressDialog();
                    mToast.showToast(getResources().getString(
                            R.string.net_error));
                    break;
                // The list fetch returned null: the content is hidden, the loading layout shows
                // the network error text and the fail hint, and its click listener is armed so a
                // tap reaches onClick and then showRefreshView.
                case -1:
                    mToast.showToast(getResources().getString(
                            R.string.net_error));
                    layout_content.setVisibility(View.GONE);
                    progressbar_loading.setVisibility(View.GONE);
                    tv_loading_info.setText(R.string.net_error);
                    layout_loading.setVisibility(View.VISIBLE);
                    tv_loading_fail.setVisibility(View.VISIBLE);
                    layout_loading.setOnClickListener(MemberCardListAct.this);
                    break;
                case 1:
                    final MemberCardListBean memberCardList = (MemberCardListBean) msg.obj;
                    // A non-zero server code puts the server's description in the loading panel
                    // and passes the code to MyUtil.dealRequestResult. The fail hint is first
                    // shown and then hidden, no retry listener is set, and the return leaves
                    // memberCrads unchanged.
                    if (!memberCardList.getError_code().equals("0")) {
                        layout_content.setVisibility(View.GONE);
                        progressbar_loading.setVisibility(View.GONE);
                        tv_loading_info.setText(memberCardList.getError_description());
                        tv_loading_fail.setVisibility(View.VISIBLE);
                        layout_loading.setVisibility(View.VISIBLE);
                        tv_loading_fail.setVisibility(View.GONE);
                        MyUtil.dealRequestResult(MemberCardListAct.this,
                                memberCardList.getError_code());
                        return;
                    }
                    layout_loading.setVisibility(View.GONE);
                    layout_content.setVisibility(View.VISIBLE);
                    ArrayList<MemberCardBean> cards = memberCardList.getMembercards();
                    // Cleared before refilling so a refetch after an add or a delete replaces the
                    // old cards instead of appending to them; a null card array leaves the list
                    // empty.
                    memberCrads.clear();
                    if (cards != null) {
                        memberCrads.addAll(cards);
                    }
                    updateViews();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_membercard_list);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any positive result code from a started activity triggers a refetch. RESULT_OK is -1 and
        // RESULT_CANCELED is 0, so neither of them refreshes the list; only a positive custom code
        // set by the child, such as 1, does.
        if (resultCode > 0) {
            getServiceData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.layoutTitle_btn_back).setOnClickListener(this);
        layout_loading = findViewById(R.id.loading_layout);
        layout_loading.setVisibility(View.VISIBLE);
        tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
        tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
        progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
        layout_content = (RelativeLayout) findViewById(R.id.memberCardList_layout_content);
        layout_content.setVisibility(View.GONE);
        tv_add = (TextView) findViewById(R.id.memberCardList_tv_add);
        tv_add.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.memberCardList_listView);
        // The adapter is attached while memberCrads is still empty, so the list shows zero rows
        // until message 1 fills it.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        getServiceData();
    }

    @Override
    protected void updateViews() {
        layout_loading.setVisibility(View.GONE);
        layout_content.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        // With no cards, only a toast is shown and no listeners are set. Once set, the listeners
        // stay in place across later calls, and they read memberCrads at click time, so a click
        // always looks up the current data.
        if (memberCrads.size() <= 0) {
            mToast.showToast("您暂无会员卡");
        } else {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                    Intent it = new Intent(MemberCardListAct.this,
                            MemberCardDetailAct.class);
                    // The clicked position is used directly as the index into memberCrads, and the
                    // card's id is passed under the key cardId.
                    it.putExtra("cardId", memberCrads.get(position).getId());
                    startActivity(it);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    final MyDialog dialog = new MyDialog(MemberCardListAct.this);
                    dialog.show();
                    dialog.setTitle("删除此会员卡？");
                    dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The position is captured when the long press happens, but the list
                            // is only read when OK is tapped.
                            serviceUnbindCard(memberCrads.get(position).getId());
                            dialog.cancel();
                        }
                    });
                    dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    // Returning true tells the ListView that the long press was consumed.
                    return true;
                }
            });
        }
    }

    @Override
    protected void getServiceData() {
        // Runs the request off the UI thread. A null response is posted as what -1 with no obj;
        // anything else is posted as what 1 with the bean in obj.
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                MemberCardListBean memberCardList = MemberCardApiService
                        .getInstance().getMemberCardList();
                Message msg = new Message();
                msg.what = -1;
                if (memberCardList != null) {
                    msg.what = 1;
                    msg.obj = memberCardList;
                }
                handler.sendMessage(msg);
            }
        });
    }

    private void serviceUnbindCard(final long card_id) {
        // The dialog is shown before the background call starts; both unbind messages dismiss it.
        MyUtil.showProgressDialog(MemberCardListAct.this, "", true);
        Manager.singleThread.execute(new Runnable() {
            @Override
            public void run() {
                BaseBean result = MemberCardApiService.getInstance()
                        .unbindMemberCard(card_id);
                Message msg = new Message();
                // Starts as the error code; any non-null result is sent as MSG_UNBIND_OK, even one
                // with a non-zero error_code, and the handler checks that code itself.
                msg.what = MSG_UNBIND_ERROR;
                if (result != null) {
                    msg.what = MSG_UNBIND_OK;
                    msg.obj = result;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Puts the loading panel back into its spinner state before fetching again; it is called only
     * from a tap on the loading layout.
     */
    private void showRefreshView() {
        layout_content.setVisibility(View.GONE);
        progressbar_loading.setVisibility(View.VISIBLE);
        tv_loading_info.setText("努力加载中...");
        layout_loading.setVisibility(View.VISIBLE);
        tv_loading_fail.setVisibility(View.GONE);
        getServiceData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutTitle_btn_back:
                finish();
                break;
            case R.id.loading_layout:
                // The listener is cleared before the refetch, so more taps during loading start no
                // extra requests; the handler arms it again only if the fetch returns null.
                layout_loading.setOnClickListener(null);
                showRefreshView();
                break;
            case R.id.memberCardList_tv_add:
                Intent it = new Intent(MemberCardListAct.this,
                        AddMemberCardAct.class);
                // onActivityResult ignores request code 2 and decides only by resultCode.
                startActivityForResult(it, 2);
                break;
        }
    }

    /**
     * Adapter over memberCrads; getItemId returns the row position, not the card id.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberCrads.size();
        }

        @Override
        public MemberCardBean getItem(int arg0) {
            return memberCrads.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row carries its ViewHolder in its tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MemberCardListAct.this,
                        R.layout.item_member_card, null);
                holder.img_shop = (ImageView) convertView
                        .findViewById(R.id.item_memberCard_img);
                holder.img_jiantou = (ImageView) convertView
                        .findViewById(R.id.item_memberCard_img_jiantou);
                holder.tv_score = (TextView) convertView
                        .findViewById(R.id.item_memberCard_tv_score);
                holder.tv_shopName = (TextView) convertView
                        .findViewById(R.id.item_memberCard_tv_shopName);
                holder.tv_type = (TextView) convertView
                        .findViewById(R.id.item_memberCard_tv_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MemberCardBean card = getItem(position);
            holder.img_jiantou
                    .setImageResource(R.drawable.jiantou_right);
            // Stays empty when the card, its segment or its small image is null.
            String strImage = "";
            if (card != null) {
                if (card.getSegment() != null) {
                    if (card.getSegment().getSmall_image() != null) {
                        strImage = card.getSegment().getSmall_image();
                    }
                }
            }
            // The default bitmap is shown first on every row, which also clears any image left on
            // a recycled row. It is also passed to getRoundCornerBitmap along with each loaded
            // image.
            BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.default_membercard_list);
            final Bitmap defualtBitmap = drawable.getBitmap();
            holder.img_shop.setImageBitmap(defualtBitmap);
            // the image URL doubles as the view tag so the async callback can find its row
            holder.img_shop.setTag(strImage);
            // Any bitmap returned here is used at once; the callback instead finds the row by tag,
            // and when no visible row carries that URL any more (for example after the row was
            // recycled for another card), findViewWithTag returns null and the image is dropped.
            Bitmap bitmap = ImageHelper
                    .loadBitmap(strImage, new ImageHelper.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap bitmap, String imageUrl) {
                            Bitmap roundCornerBitmap = ImageHelper.getRoundCornerBitmap(MemberCardListAct.this, defualtBitmap, bitmap);
                            ImageView img_shop = (ImageView) listView
                                    .findViewWithTag(imageUrl);
                            if (img_shop != null) {
                                img_shop.setImageBitmap(roundCornerBitmap);
                            }
                        }
                    });
            // A null bitmap, or one with zero width, leaves the default image in place until the
            // callback fires.
            if (bitmap != null && bitmap.getWidth() > 0) {
                bitmap = ImageHelper.getRoundCornerBitmap(MemberCardListAct.this, defualtBitmap, bitmap);
                holder.img_shop.setImageBitmap(bitmap);
            }
            // Shows an empty name when the card has no segment.
            holder.tv_shopName.setText(card.getSegment() != null ? card.getSegment().getName() : "");
            long score = card.getIntegral_count();
            // Both branches set the visibility because a recycled row keeps its previous state;
            // for example, a score of 120 shows 120 with the points suffix, and 0 hides the view.
            if (score > 0) {
                holder.tv_score.setVisibility(View.VISIBLE);
                holder.tv_score.setText(score + "分");
            } else {
                holder.tv_score.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView img_shop;
            ImageView img_jiantou;
            TextView tv_shopName;
            TextView tv_type;
            TextView tv_score;
        }
    }
}
