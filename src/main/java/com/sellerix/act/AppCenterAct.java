/*
 * Lists applications from the server. Tapping one launches the installed package named by its
 * client_url, or otherwise offers to open its url with an ACTION_VIEW intent. getAppList runs on
 * Manager.singleThread and posts 1 (response received) or -1 (null) to handler. The handler either
 * fills the list through updateViews or turns the loading layout into a tap-to-retry panel. The
 * adapter reads dataList directly, so updateViews replaces dataList on success and showRefreshView
 * clears it before a retry.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.SoftWare;
import com.bratetra.sellerix.bean.SoftWareList;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

/**
 * 应用中心
 */
public class AppCenterAct extends BaseAct implements View.OnClickListener {
	private MyAdapter adapter;
	private ListView listView;
	private LinearLayout layout_loading;
	private TextView  tv_loading_fail;
	private ProgressBar progressbar_loading;
	private TextView tv_loading_info;
	/**
	 * Backing list for MyAdapter. updateViews replaces this reference with the server's list
	 * instead of copying items into it.
	 */
	private ArrayList<SoftWare> dataList = new ArrayList<SoftWare>();
	/**
	 * Latest server response. The worker thread writes it, and the handler reads it on the main
	 * thread after the message arrives.
	 */
	private SoftWareList listInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_applaction);
		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading=(LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info=(TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail=(TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading=(ProgressBar) findViewById(R.id.loading_progress_loading);
		findViewById(R.id.applaction_title_btn_back).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.applaction_listview);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The item's client_url serves as the package name to look up, and url as the
				// download address.
				checkToInstallPackage(dataList.get(position).getClient_url(),dataList.get(position).getUrl());
			}
			
		});
		// Both the list and the loading panel start hidden; the loading panel appears only after a
		// failure or a retry tap.
		listView.setVisibility(View.GONE);
		layout_loading.setVisibility(View.GONE);
		getServiceData();
	}

	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		// A null or empty software list only shows a toast and leaves dataList unchanged, so the
		// now-visible list shows whatever it already held.
		if (listInfo.getSoftwares() != null
				&& listInfo.getSoftwares().size() != 0) {
			dataList = listInfo.getSoftwares();
			adapter.notifyDataSetChanged();
		} else {
			mToast.showToast("暂无应用");
		}
	}

	/**
	 * 获取应用列表
	 */
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				listInfo = ApiService.getInstance().getAppList();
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
	 * 检查是否安装了某程序,跳转
	 */
	private void checkToInstallPackage(String packageName,final String url) {
		
		if(MyUtil.isPaceageExist(this, packageName)){			
			Intent intent =getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
		}else{
			
			// The dialog is shown first and then given its title, message and buttons. Each button
			// cancels it, and the OK button opens the download address first.
			final MyDialog dialog=new MyDialog(this);
			dialog.show();
			dialog.setTitle("您尚未安装此应用");
			dialog.setMessage("是否现在去下载？");
			dialog.setOnBtnOkClickListener("确定", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
					startActivity(i);
					dialog.cancel();
				}
			});
			dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				if (MyUtil.netIsConnect(AppCenterAct.this)) {
					mToast.showToast("请求服务器失败");
				}
				// On failure the loading layout becomes the retry target: its click reaches this
				// activity's onClick, which calls showRefreshView for R.id.loading_layout.
				layout_loading.setOnClickListener(AppCenterAct.this);
				listView.setVisibility(View.GONE);	
				tv_loading_fail.setVisibility(View.VISIBLE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);		
				break;
			case 1:
				// Error code "0" means success. Any other code is shown as a toast and the loading
				// panel is hidden, while the list stays hidden.
				if (listInfo.getError_code().equals("0")) {
					updateViews();
				} else {
					mToast.showToast(listInfo.getError_description());
					layout_loading.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Puts the panel back into its spinner state, empties the adapter's data and fetches again.
	 * The click listener on layout_loading stays set, so a tap while loading starts another fetch.
	 */
	private void showRefreshView() {
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);		
		tv_loading_fail.setVisibility(View.GONE);
		dataList.clear();		
		getServiceData();		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.applaction_title_btn_back:
			finish();
			break;
		case R.id.loading_layout:			
			showRefreshView();
			break;
		default:
			break;
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the SoftWare; the item click listener reads
			// dataList directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a new row is inflated and its Holder stored as the tag only when
			// convertView is null.
			if (convertView == null) {
				convertView = View
						.inflate(AppCenterAct.this,
								R.layout.listitem_applaction, null);
				holder = new Holder();
				holder.img_logo = (ImageView) convertView
						.findViewById(R.id.appItem_img_log);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.appItem_tv_name);
				holder.tv_desc = (TextView) convertView
						.findViewById(R.id.appItem_tv_desc);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// 加载应用logo
			String strLogoImageUrl=dataList.get(position).getLogo();
			// Tagging the ImageView with its logo URL lets the async callback find the row with
			// findViewWithTag. If the row has since been recycled for a different URL, the lookup
			// returns null and the image is dropped.
			holder.img_logo.setTag(strLogoImageUrl);
			// The default logo is set first, so a recycled row never keeps the previous item's
			// icon while the new one loads.
			holder.img_logo.setImageResource(R.drawable.default_app_logo);
			Bitmap bitmap = ImageHelper.loadBitmap(
					strLogoImageUrl, new ImageHelper.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap bitmap, String imageUrl) {
							// Loaded images are scaled to the width and height of the default logo
							// bitmap, so every row's icon is the same size.
							BitmapDrawable bd = (BitmapDrawable) getResources()
									.getDrawable(R.drawable.default_app_logo);
							Bitmap defaultBitnap = bd.getBitmap();
							Bitmap myWidthBitmap = ImageHelper
									.getMyWidthBitmap(bitmap,
											defaultBitnap.getWidth(),
											defaultBitnap.getHeight());
							ImageView imageView = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (imageView != null) {
								imageView.setImageBitmap(myWidthBitmap);
							}
						}
					});

			// If loadBitmap returns a usable bitmap at once, it is scaled the same way and shown
			// immediately rather than waiting for the callback.
			if (bitmap != null && bitmap.getWidth() > 0) {
				BitmapDrawable bd = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.default_app_logo);
				Bitmap defaultBitnap = bd.getBitmap();
				bitmap = ImageHelper.getMyWidthBitmap(bitmap,
						defaultBitnap.getWidth(), defaultBitnap.getHeight());
				holder.img_logo.setImageBitmap(bitmap);
			}
			holder.tv_name.setText(dataList.get(position).getLabel());
			if(dataList.get(position).getSummary().equals("")){
				
			}
			holder.tv_desc.setText(dataList.get(position).getSummary());

			return convertView;
		}

		class Holder {
			ImageView img_logo;
			TextView tv_name;
			TextView tv_desc;
		}
	}

}
