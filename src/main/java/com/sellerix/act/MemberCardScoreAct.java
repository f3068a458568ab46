/*
 * Shows the points history of one card, together with its remaining balance. The card id comes
 * from the cardId extra and stays 0 when that extra is missing. getServiceData fetches a
 * ScoreLogList off the UI thread and posts what 1 or -1. The handler adds the logs, stores the
 * balance and calls updateViews, or on failure turns the loading layout into a tappable retry
 * panel.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.ScoreLog;
import com.bratetra.sellerix.bean.ScoreLogList;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.MemberCardApiService;

import java.util.ArrayList;

/**
 * 会员卡积分详细
 */
public class MemberCardScoreAct extends BaseAct implements View.OnClickListener {

	long cardId;
	
	ListView listView;
	TextView tv_remain;
	MyAdapter adapter;
	long remain_count;
	ArrayList<ScoreLog> logs = new ArrayList<ScoreLog>();
	
	private LinearLayout layout_loading;
	private TextView tv_loading_fail;
	private TextView tv_loading_info;
	private ProgressBar progressbar_loading;
	
	/**
	 * Every failure path arms the retry listener on the loading layout. In the server-error
	 * branch, the info text is set twice, and the server's description is the text that stays.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case -1:
				mToast.showToast(getResources().getString(R.string.net_error));
				listView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(R.string.net_error);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				tv_remain.setVisibility(View.GONE);
				layout_loading.setOnClickListener(MemberCardScoreAct.this);
				break;
			case 1:
				ScoreLogList list = (ScoreLogList)msg.obj;
				if(!list.getError_code().equals("0")){
					listView.setVisibility(View.GONE);
					tv_remain.setVisibility(View.GONE);
					progressbar_loading.setVisibility(View.GONE);
					tv_loading_info.setText(R.string.net_error);
					layout_loading.setVisibility(View.VISIBLE);
					tv_loading_info.setText(list.getError_description());
					tv_loading_fail.setVisibility(View.VISIBLE);
					layout_loading.setOnClickListener(MemberCardScoreAct.this);
					MyUtil.dealRequestResult(MemberCardScoreAct.this, list.getError_code());
					break;
				}
				// The logs are appended to, not replaced. A fetch starts only from initViews or
				// after a tap that follows a failure, and failures leave logs empty, so the list
				// is filled at most once.
				logs.addAll(list.getLogs());
				remain_count = list.getIntegral_count();
				updateViews();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and initViews is run before super.onCreate, so the first fetch has
		// already been queued when the base class's onCreate runs.
		setContentView(R.layout.act_membercard_score);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			if(bundle.containsKey("cardId")){
				cardId = bundle.getLong("cardId");
			}
		}
		initViews();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		findViewById(R.id.memberCardScore_title_btn_back).setOnClickListener(this);
		tv_remain = (TextView) findViewById(R.id.memberCardScore_tv_remain);
		listView = (ListView) findViewById(R.id.memberCardScore_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		layout_loading.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		tv_remain.setVisibility(View.GONE);
		getServiceData();
	}
	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		tv_remain.setVisibility(View.VISIBLE);
		// An empty history shows a toast and skips the adapter notify, but the balance line is
		// still made visible and filled in.
		if(logs.size()<=0){
			mToast.showToast("暂无相关积分记录");
		}else{
			adapter.notifyDataSetChanged();
		}
		tv_remain.setText("积分余额："+remain_count);
	}
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				ScoreLogList list = MemberCardApiService.getInstance().getMemberCardScoreList(cardId);
				Message msg = new Message();
				msg.what = -1;
				if(list!=null){
					msg.what = 1;
					msg.obj = list;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	private void showRefreshView() {
		tv_remain.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.memberCardScore_title_btn_back:
			finish();
			break;
		}
	}
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return logs.size();
		}

		@Override
		public ScoreLog getItem(int position) {
			return logs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Unlike the card list, the item id here is the log's own id.
			return	logs.get(position).getId();
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(MemberCardScoreAct.this,
						R.layout.item_membercard_score, null);
				holder.tv_shopName = (TextView) convertView
						.findViewById(R.id.item_memberCardScore_tv_shopName);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.item_memberCardScore_tv_time);
				holder.tv_consume = (TextView) convertView
						.findViewById(R.id.item_memberCardScore_tv_consume);
				holder.tv_count = (TextView) convertView
						.findViewById(R.id.item_memberCardScore_tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ScoreLog log = getItem(index);
			String strShopName = log.getShop_name();
			String strTime = log.getCreate_time();
			long consume = log.getConsume();
			String strConsume = "";
			// Zero or negative amounts show nothing; integer division drops the remainder, so a
			// consume of 1999 is shown as 19.
			if(consume>0){
				// consume is in cents
				strConsume = "消费"+consume/100+"元";
			}
			long count = log.getCount();
			String strCount = "";
			// Zero or negative counts leave the points text empty.
			if(count>0){
				strCount = "积"+count+"分";
			}
			// Missing names or times fall back to empty text, so a recycled row never keeps an old
			// value.
			holder.tv_shopName.setText(StringUtil.isNotNull(strShopName)?strShopName:"");
			holder.tv_time.setText(StringUtil.isNotNull(strTime)?strTime:"");
			holder.tv_consume.setText(strConsume);
			holder.tv_count.setText(strCount);
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_shopName;
			TextView tv_time;
			TextView tv_consume;
			TextView tv_count;
		}
	}
}
