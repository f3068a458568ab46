/*
 * Lists the vouchers of the segment whose id arrives in the intent and lets the user put one up
 * for sale or take it off sale. onCreate reads segment_id, initViews shows the loading layout, and
 * getServiceData fetches into listInfo on a worker thread before posting to handler. Case 1 calls
 * updateViews, which appends the vouchers to voucherList and refreshes the adapter. Selling opens
 * VoucherSellAct with request code 0, and cancelling goes through a confirm dialog to
 * cancleSellingData, whose reply arrives as message 3 or -3. Both a successful cancel and a return
 * from request 0 call showRefreshView, which clears voucherList and fetches again.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.Category;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.bean.VoucherListInfo;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

/**返券列表
 *
 */
public class VoucherListAct  extends BaseAct implements OnClickListener {
	
	//加载页面
	private LinearLayout layout_loading;
	private TextView tv_loading_info,tv_loading_fail;
	private ProgressBar progressbar_loading;
	//列表
	private ListView listView;
	/**
	 * The adapter reads voucherList directly, so any change to the list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private MyAdapter adapter;
	
	//本页bean
	private ArrayList<VoucherItemInfo> voucherList = new ArrayList<VoucherItemInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_voucherlist);
		Manager.getInstance(this);
		// Bundle.getLong returns 0 when the key is absent, so a missing extra requests segment
		// "0".
		segment_id = getIntent().getExtras().getLong("segment_id");
		initViews();
		getServiceData();
	}
	
	@Override
	protected void initViews() {
		//加载页面
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		
		findViewById(R.id.myvoucherlist_btn_back).setOnClickListener(this);//返回按钮
		listView = (ListView) findViewById(R.id.myvoucherlist_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// Row taps do nothing; interaction happens through each row's img_card and img_sell
		// listeners set in getView.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			}
		});
		
		// The list stays hidden until the first successful response reaches updateViews.
		listView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// The bill button gets its listener only after a successful response, so before that it
		// does nothing.
		findViewById(R.id.myvoucher_btn_tradebill).setOnClickListener(this);//账单按钮
		
		// An empty list with error_code "0" means the segment simply has no vouchers; otherwise
		// the server's error description is shown.
		if(listInfo.getVouchers().size() == 0)
		{
			if(listInfo.getError_code().equals("0")) // 如果error=0，说明没有错误。
				mToast.showToast("暂无返券");
			else
				mToast.showToast(listInfo.getError_description());
		}
		else
		{
			voucherList.addAll(listInfo.getVouchers());
			// The title comes from the first voucher's segment name, cut to 8 characters plus
			// "..." when longer.
			String display_name = voucherList.get(0).getSegment().getName();
			if(display_name.length() > 8)
				display_name = display_name.substring(0, 8) + "...";
			((TextView) findViewById(R.id.myvoucherlist_title_tv_name)).setText(display_name);//title
			adapter.notifyDataSetChanged();
		}
		
	}
	/**
	 * 自定义适配器
	 */
	private class MyAdapter extends BaseAdapter {
		private int current_select = -1;
		@Override
		public int getCount() {
			return voucherList.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Holder holder;
			// Rows are recycled: the child views are looked up once per inflated row and cached in
			// a Holder through the tag.
			if(convertView == null)
			{
				holder = new Holder();
				convertView = View.inflate(VoucherListAct.this, R.layout.item_myvoucher_listitem, null);
				holder.img_card = (ImageView) convertView.findViewById(R.id.myvoucherlist_item_img_card);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.myvoucherlist_item_img_icon);
				holder.tv_name = (TextView) convertView.findViewById(R.id.myvoucherlist_item_tv_name);
				holder.tv_value = (TextView) convertView.findViewById(R.id.myvoucherlist_item_tv_value);
				holder.tv_date = (TextView) convertView.findViewById(R.id.myvoucherlist_item_tv_date);
				holder.tv_selling = (TextView) convertView.findViewById(R.id.myvoucherlist_item_tv_selling);
				holder.img_sell = (ImageView) convertView.findViewById(R.id.myvoucherlist_item_img_sell);
				
				convertView.setTag(holder);
			}else 
				holder = (Holder) convertView.getTag();
			
			holder.img_card.setBackgroundResource(MyUtil.getRelativeLayoutBackground(position));
			
			
			
			//返券名字
			holder.tv_name.setText(voucherList.get(position).getSegment().getName());
			
			//有效期
			String time = voucherList.get(position).getEnd_time();
			
			holder.tv_date.setText("有效期至："+time);
			// 返券面值
			int price = voucherList.get(position).getValue() / 100;
			holder.tv_value.setText(new StringBuilder().append(price).toString());
			
			
			Category category = voucherList.get(position).getCategory();
			//图标icon
			holder.img_icon.setBackgroundResource(MyUtil.getImageIconBackground(category.getLabel()));
			
			//出售此返券
			holder.img_sell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request code 0 makes onActivityResult refresh the list when the sell screen
					// closes; bg_index passes the row position.
					startActivityForResult(new Intent(VoucherListAct.this, VoucherSellAct.class)
							.putExtra("voucher", voucherList.get(position)).putExtra("bg_index", position), 0);
				}
			});
			//卡片点击事件
			holder.img_card.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {//取消出售此返券
					MyDialog dialog = new MyDialog(VoucherListAct.this);
					dialog.show();
					dialog.setTitle("是否取消出售此返券?");
					dialog.setOnBtnOkClickListener("是", new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Cancels by the voucher's id; the dialog closes at once while the
							// request runs behind the progress dialog.
							cancleSellingData(voucherList.get(position).getId());
							dialog.cancel();
						}
					});
					dialog.setOnBtnCancelClickListener("否", new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
				}
			});
			return convertView;
		}
		
		
	}
	
	/**
	 * 使用缓存技术优化Listview
	 */
	private class Holder {
		
		ImageView img_card,img_icon,img_sell;
		TextView tv_name,tv_date,tv_value,tv_selling;
	}
	
	/* 返券列表及取消出售请求结果 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1://获取列表成功
				
				updateViews();

				break;
			case -1://服务器链接失败
				if (MyUtil.netIsConnect(VoucherListAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				// Switches the loading layout into tap-to-retry mode; the tap handler in onClick
				// removes this listener before refreshing.
				layout_loading.setOnClickListener(VoucherListAct.this);
				tv_loading_fail.setVisibility(View.VISIBLE);
				
				listView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				
				break;
			case 3://下架请求返回
				// The progress dialog opened by cancleSellingData is closed in both the 3 and the
				// -3 case.
				MyUtil.dismisProgressDialog();
				BaseBean result = (BaseBean) msg.obj;
				// Only isResult() decides success here; on success the whole list is reloaded so
				// the change shows.
				if (result.isResult()) {
					mToast.showToast("下架成功！");
					showRefreshView();
				}else
				{
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(VoucherListAct.this,
							result.getError_code());
				}
				break;
			case -3://下架错误
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(VoucherListAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			}
		};
	};
	
	/**
	 * Boxed Long, turned into the request string in getServiceData, e.g. 42 becomes "42".
	 */
	private Long segment_id;
	private VoucherListInfo listInfo;
	/*请求返券列表*/
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				
				// Written on the worker thread and read by updateViews only after the what=1
				// message arrives.
				listInfo = ApiService.getInstance().getShopVouchers("" + segment_id);

				Message msg = new Message();
				msg.what = -1;
				if (listInfo != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});

	}
	
	/**
	 * These values match handler cases 3 and -3.
	 */
	protected static final int MSG_CANCLESELL_OK = 3;
	protected static final int MSG_CANCLESELL_ERROR = -3;
	/* 取消出售返券code请求 */
	private void cancleSellingData(Long voucher_id) {
		// Shown before the worker starts; handler closes it whichever way the request ends.
		MyUtil.showProgressDialog(this, getString(R.string.loading), true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				BaseBean result = ApiService.getInstance().cancelSellProduct(voucher_id);

				Message msg = new Message();
				msg.what = MSG_CANCLESELL_ERROR;
				if (result != null) {
					msg.what = MSG_CANCLESELL_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);
			}
		});

	}
	
	
	/**
	 * 显示刷新布局
	 */
	private void showRefreshView() {

		listView.setVisibility(View.GONE);

		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		// Clearing before the refetch keeps updateViews' addAll from duplicating rows.
		voucherList.clear();
		adapter.notifyDataSetChanged();
		getServiceData();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0, used by the sell screen, triggers a reload.
		if(requestCode == 0)
			showRefreshView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myvoucherlist_btn_back:
			finish();
			break;
			/*直接进入划账界面*/
		case R.id.myvoucher_btn_tradebill:
			// The bill needs a loaded voucher; it uses the first voucher's segment id with
			// serviceType 7.
			if(voucherList != null && voucherList.size() !=0)
			{
			
				Intent it = new Intent(VoucherListAct.this, TradeBillAct.class);
				it.putExtra("serviceType", 7);
				it.putExtra("segment_id", voucherList.get(0).getSegment().getId());
				startActivity(it);
				break;
			}
			else
			{
				mToast.showToast("暂无账单信息");
				break;
			}
		case R.id.loading_layout:
			// Removing the listener stops repeated taps during a load from starting several
			// requests; a later failure reattaches it.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		}
	}
}
