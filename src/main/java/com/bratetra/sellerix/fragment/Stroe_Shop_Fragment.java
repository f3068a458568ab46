/*
 * Shows a paged list of shops fetched with getStoreList, and offers an edit mode where rows can be
 * ticked and their ids sent to cancelStoreShop. Each network call runs on Manager.singleThread and
 * reports back by posting a message code to handler, which updates the views on the handler's
 * thread. Both paths share state: shops, checkedlist and delShopId hold the rows and the
 * selection, and listInfo, currentpage and isLoadingmore track paging. Scrolling to the bottom
 * asks for the next page; a finished page is either appended or replaces the list, depending on
 * isLoadingmore.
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerix.act.ShopDetailAct2;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.huiyinfeng.util.StringUtil;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.ArrayList;

public class Stroe_Shop_Fragment extends Fragment{
	
	/**
	 * Rows shown by the adapter; checkedlist holds one tick state per row, indexed by the same
	 * position, and delShopId holds the ids currently ticked.
	 */
	ArrayList<Shop> shops = new ArrayList<Shop>();
	ArrayList<Boolean> checkedlist = new ArrayList<Boolean>();
	ArrayList<Long> delShopId = new ArrayList<Long>();
	StoreListAdapter adapter;
	/**
	 * Latest page response; the worker thread writes it and the handler and the scroll listener
	 * read it.
	 */
	ShopList listInfo;
	
	LinearLayout layout_loading;
	ProgressBar progressbar_loading;
	TextView tv_loading_info,tv_loading_fail;
	ListView listView;
	private View foot;
	private Button btn_del;
	private MyToast mToast;
	
	/**
	 * isLoadingmore is true while a next-page request is pending, and updateViews uses it to
	 * choose between appending and replacing.
	 */
	boolean isEdit = false;
	private boolean isLoadingmore = false;
	/**
	 * One-based page number sent with every list request; it is rolled back when a load-more
	 * request fails.
	 */
	private int currentpage = 1;
	int width;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_store_shop, null);
		
		//取得手机屏幕宽度
		WindowManager wm = getActivity().getWindowManager();
		// Screen width in pixels, passed to getStoreList with each page request.
		width = wm.getDefaultDisplay().getWidth();
		initViews(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mToast = new MyToast(getActivity());
		Manager.getInstance(getActivity());
	}
	
	protected void initViews(View view) {
		layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
		progressbar_loading = (ProgressBar) view.findViewById(R.id.loading_progress_loading);
		tv_loading_info = (TextView) view.findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
		
		// The title buttons belong to the hosting activity, so its layout must already contain
		// these ids when onCreateView runs.
		btn_del = (Button)Stroe_Shop_Fragment.this.getActivity().findViewById(R.id.store_list_title_btn_edit);
		btn_del.setOnClickListener(onClickListener);
		Stroe_Shop_Fragment.this.getActivity().findViewById(R.id.store_list_title_btn_back).setOnClickListener(onClickListener);
		
		foot =View.inflate(getActivity(), R.layout.listfoot, null);
		listView = (ListView)view.findViewById(R.id.store2_list_lv);
		listView.setOnScrollListener(new ScrollListener());
		listView.addFooterView(foot);
		// Kept hidden until the first non-empty page reaches updateViews.
		listView.setVisibility(View.INVISIBLE);
		adapter = new StoreListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // the footer row has no shop behind it
                if(position >= shops.size()){
                    return;
                }
                // Only ids above zero open the detail screen; any other id shows a toast instead.
                if(shops.get(position).getId()>0){
                    Intent it = new Intent(getActivity(),ShopDetailAct2.class);
                    it.putExtra("shop_id", shops.get(position).getId());
                    startActivity(it);
                }else{
                    mToast.showToast("暂无详情");
                }
            }
        });
		
		getServiceData();
	}
	
	/**
	 * Called only for a successful, non-empty page.
	 */
	protected void updateViews(){
		listView.setVisibility(View.VISIBLE);
		// A fresh load (first page, retry or reload after deletion) replaces the rows and their
		// tick states, while a load-more appends to them.
		if(!isLoadingmore){
			shops.clear();
			checkedlist.clear();
		}
		
		// A next cursor of zero means there is no further page, so the footer and the scroll
		// listener are removed to stop further requests.
		if(listInfo.getNext_cursor() == 0){
			listView.removeFooterView(foot);
			listView.setOnScrollListener(null);
		}
		shops.addAll(listInfo.getShops());
		adapter.notifyDataSetChanged();
		// Cleared so the next scroll to the bottom can request again.
		isLoadingmore = false;
	}
	
	/**
	 * 请求网络数据
	 */
	protected void getServiceData(){
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread; the handler later reads the same listInfo field
				// instead of msg.obj.
				listInfo = UserApiService.getInstance().getStoreList(currentpage,width);
				Message msg = new Message();
				// Defaults to the error code, so a null response is reported as a failure.
				msg.what = MSG_SERVICEDATA_ERROR;
				if(listInfo != null){
					msg.what = MSG_SERVICEDATA_OK;
					msg.obj = listInfo;
				}
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 取消收藏
	 */
	String shopIdArray = "";
	private BaseBean result;
	private void deleteStoreList(){
		// The dialog is dismissed in the handler for both the success and the error message.
		MyUtil.showProgressDialog(getActivity(), getString(R.string.loading), false);
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				result = UserApiService.getInstance().cancelStoreShop(shopIdArray);
				Message msg = new Message();
				msg.what = MSG_CANCLE_ERROR;
				if(result != null){
					msg.what = MSG_CANCLE_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * One listener serves the retry layout, the back button and the edit/delete button.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		public void onClick(View paramView) {
			switch (paramView.getId()) {
			case R.id.loading_layout:
				// Detached so repeated taps cannot start extra requests; the handler reattaches it
				// after the next failure.
				layout_loading.setOnClickListener(null);
				refreshListview();
				break;
			
			case R.id.store_list_title_btn_back://返回
				// Back first leaves edit mode; only a press outside edit mode closes the activity.
				if(isEdit){
					btn_del.setText("编辑");
					isEdit = false;
					adapter.notifyDataSetChanged();
				}else{
					getActivity().finish();
				}
				break;
				
			case R.id.store_list_title_btn_edit://编辑/删除
				if(shops.size() == 0){
					mToast.showToast("您还没有收藏");
					break;
				}
				if(isEdit){
					// In edit mode with nothing ticked, the button just leaves edit mode.
					if(delShopId.size()==0){
						isEdit = false;
						btn_del.setText("编辑");
						adapter.notifyDataSetChanged();
						break;
					}
					StringBuffer sBuffer = new StringBuffer();
					for (int i = 0; i < delShopId.size(); i++) {
						sBuffer.append(delShopId.get(i)).append(",");
					}
					// Joins the ids and drops the trailing comma, e.g. ids 12 and 40 give "12,40,"
					// and then "12,40"; delShopId is non-empty here, so the cut is always valid.
					shopIdArray = sBuffer.toString().substring(0,sBuffer.toString().length()-1);
					deleteStoreList();
					break;
				}
				// Every path through the edit-mode branch breaks, so this test is always true when
				// reached.
				if(!isEdit){
					btn_del.setText("删除");
					isEdit = true;
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	/**
	 * A Handler built with no Looper argument is bound to the thread that constructs the fragment,
	 * and messages from the worker runnables are processed there.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// On failure the loading layout turns into a tap-to-retry area.
			case MSG_SERVICEDATA_ERROR:
				listView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				tv_loading_info.setText(tv_loading_info.getContext().getString(R.string.net_error_again));
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(onClickListener);
				break;
				
			case MSG_SERVICEDATA_OK:
				layout_loading.setVisibility(View.GONE);
				// An error code of "0" means success; an empty page only shows a toast and drops
				// the footer, leaving any rows already shown as they were.
				if(listInfo.getError_code().equals("0")){
					if(listInfo.getShops().size() == 0){
						mToast.showToast("您暂未收藏商店");
						listView.removeFooterView(foot);
					}
					else{
						updateViews();
					}
				}else{
					listView.removeFooterView(foot);
					mToast.showToast(listInfo.getError_description());
					MyUtil.dealRequestResult(getActivity(), listInfo.getError_code());
					// Steps the page number back so the next scroll asks for the page that failed
					// again.
					if (isLoadingmore) {
						currentpage = currentpage - 1;
						isLoadingmore = false;
					}
				}
				
				MyUtil.setStoreListChanged(false);
				break;
				
			case MSG_CANCLE_ERROR:
				MyUtil.dismisProgressDialog();
				// The server-failure toast is shown only while the device reports a network
				// connection.
				if (MyUtil.netIsConnect(getActivity())) {
					mToast.showToast("请求服务器失败...");
				}
				break;
				
			case MSG_CANCLE_OK:
				MyUtil.dismisProgressDialog();
				// After a successful cancel, all selection and paging state is reset and the list
				// is reloaded from page 1.
				if(result.isResult()){
					btn_del.setText("编辑");
					isEdit = false;
					mToast.showToast("删除成功");
					checkedlist.clear();
					delShopId.clear();
					shopIdArray = "";
					currentpage = 1;
					shops.clear();
					// A last page may have removed the footer earlier; the count check keeps it
					// from being added twice.
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(foot);
					}
					// Reattached because updateViews removes the scroll listener when the last
					// page is reached.
					listView.setOnScrollListener(new ScrollListener());
					refreshListview();
				}else{
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(getActivity(), result.getError_code());
				}
				break;
				
			}
		};
	};
	
	/**
	 * Counts only the shops; the footer is added by the ListView itself. getItemId returns the
	 * shop id rather than the position.
	 */
	private class StoreListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return shops.size();
		}

		@Override
		public Object getItem(int position) {
			return shops.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shops.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so every field set below must be set on each call, including the
			// visibility of optional views.
			if(convertView == null){
				convertView = View.inflate(getActivity(), R.layout.listitem_page_home, null);
				holder = new ViewHolder();
				holder.img_shop = (ImageView)convertView.findViewById(R.id.searchPage_item_img_shop);
				holder.img_youxuan = (ImageView)convertView.findViewById(R.id.searchPage_item_img_youxuan);
				
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.searchPage_item_check_del);
				holder.tv_name = (TextView)convertView.findViewById(R.id.searchPage_item_tv_name);
				holder.img_fullSingle = (ImageView)convertView.findViewById(R.id.searchPage_item_img_service);
				holder.tv_serviceContent = (TextView)convertView.findViewById(R.id.searchPage_item_tv_serviceContent);
				holder.tv_address = (TextView)convertView.findViewById(R.id.searchPage_item_tv_address);
				holder.tv_distance = (TextView)convertView.findViewById(R.id.searchPage_item_tv_distance);
				holder.tv_zhe = (TextView)convertView.findViewById(R.id.searchPage_item_tv_zhe);
				holder.tv_service1 = (TextView)convertView.findViewById(R.id.searchPage_item_tv_service_huicoin);
				holder.tv_service2 = (TextView)convertView.findViewById(R.id.searchPage_item_tv_service_mobile);
				holder.img_song = (ImageView)convertView.findViewById(R.id.searchPage_item_img_song);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(shops.get(position).isIs_vip()){
				holder.img_youxuan.setVisibility(View.VISIBLE);
			}else{
				holder.img_youxuan.setVisibility(View.GONE);
			}
			
			if(shops.get(position).getService().isIs_all()){
				holder.img_fullSingle.setVisibility(View.VISIBLE);
			}else{
				holder.img_fullSingle.setVisibility(View.GONE);
			}
			
			if(shops.get(position).isIs_song()){
				holder.img_song.setVisibility(View.VISIBLE);
			}else{
				holder.img_song.setVisibility(View.GONE);
			}
			
			String image_url = shops.get(position).getSmall_image();
			
			
			// The URL tag lets the async callback find the view still showing this URL; a recycled
			// row now tagged with another URL is not found, so a stale image is dropped.
			holder.img_shop.setTag(image_url);
			// The default image is shown first, and its size is the target size for scaling the
			// loaded bitmap.
			BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.default_shop_list);	
			final Bitmap defaultBitmap = bd.getBitmap();
			holder.img_shop.setImageBitmap(defaultBitmap);
			try {
				Bitmap bitmap = ImageHelper.loadBitmap(image_url, new ImageHelper.ImageCallback() {
					
					@Override
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						Bitmap myWidthBitmap = ImageHelper.getMyWidthBitmap(bitmap, defaultBitmap.getWidth(), defaultBitmap.getHeight());

						ImageView imageView = (ImageView)listView.findViewWithTag(imageUrl);
						if(imageView != null  && myWidthBitmap != null && myWidthBitmap.getWidth() > 0){
							imageView.setImageBitmap(myWidthBitmap);
						}
					}
				});
				// A usable bitmap returned directly is applied at once; otherwise the image
				// arrives later through the callback.
				if(bitmap != null && bitmap.getWidth() > 0){
					bitmap = ImageHelper.getMyWidthBitmap(bitmap, defaultBitmap.getWidth(), defaultBitmap.getHeight());
					holder.img_shop.setImageBitmap(bitmap);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			holder.tv_name.setText(StringUtil.getLengthString(shops.get(position).getName(), 10));
			
			String str_address = StringUtil.getLengthString(shops.get(position).getAddress(), 8);
			holder.tv_address.setText(str_address);
			
			int discount = shops.get(position).getService().getDiscount();
			// A discount of zero shows the recommendation count instead; otherwise the value is
			// divided by ten, e.g. 85 shows "8.5" beside the 折 label.
			if(discount == 0){
				holder.tv_zhe.setText(shops.get(position).getLove_num()+"人推荐");
				holder.tv_serviceContent.setVisibility(View.GONE);
			}else{
				holder.tv_zhe.setText("折");
				holder.tv_serviceContent.setVisibility(View.VISIBLE);
				holder.tv_serviceContent.setText(new StringBuilder().append(discount/10.0).toString());
			}
			
			
			// Both service labels are reset to hidden before being shown again, so a recycled row
			// keeps no labels from the shop it showed earlier.
			holder.tv_service1.setVisibility(View.GONE);
			holder.tv_service2.setVisibility(View.GONE);
			
			if(shops.get(position).getSupport_service().isIs_handle_huicoin()){
				holder.tv_service1.setVisibility(View.VISIBLE);
			}
			if(shops.get(position).isIs_mobilepay()){
				holder.tv_service2.setVisibility(View.VISIBLE);
			}
			
			// The cast drops any fraction. For example, 850 shows "850m", 2340 shows "2.34km",
			// 123456 shows "123km" through integer division, and 0 hides the label.
			long distance = (long) shops.get(position).getDistance();
			if(distance != 0){
				holder.tv_distance.setVisibility(View.VISIBLE);
				double d = distance/1000.0;
				if(d >= 1){
					if(d > 100){
						holder.tv_distance.setText(new StringBuilder().append(distance/1000).append("km").toString());
					}else{
						holder.tv_distance.setText(new StringBuilder().append(String.format("%.2f", d)).append("km").toString());
					}
				}else{
					holder.tv_distance.setText(new StringBuilder().append(distance).append("m").toString());
				}
			}else{
				holder.tv_distance.setVisibility(View.GONE);
			}
			
			if(isEdit){
				final Long shopId;
				
				// Pads checkedlist with false until it has one entry per shop, which also covers
				// rows appended by a load-more.
				for (int i = 0; i < shops.size(); i++) {
					if(checkedlist.size()<i+1){
						checkedlist.add(false);
					}
				}
				
				shopId = shops.get(position).getId();
				holder.checkBox.setVisibility(View.VISIBLE);
				// The listener is replaced before setChecked below, so a state change fired on a
				// recycled row is checked against this row's position and id, not the row it
				// showed before. A change that only restores the stored state is ignored.
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(checkedlist.get(position) == isChecked){
							return;
						}
						checkedlist.set(position, isChecked);
						if(isChecked){
							delShopId.add(shopId);
						}else{
							// shopId is a Long, so remove(Object) is chosen and the first equal id
							// is removed, not an index.
							delShopId.remove(shopId);
						}
					}
				});
				
				// setChecked fires the new listener only when the state changes, and that listener
				// ignores a change that matches checkedlist.
				if(checkedlist.get(position)){
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
			}else{
				holder.checkBox.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Caches the child views of one row so that a recycled row skips findViewById.
		 */
		class ViewHolder{
			ImageView img_shop,img_youxuan,img_fullSingle,img_song;
			TextView tv_name,tv_serviceContent,tv_address,tv_distance,tv_zhe,tv_service1,tv_service2;
			CheckBox checkBox;
		}
		
	}
	
	/**
	 * 刷新店铺列表数据
	 */
	private void refreshListview(){
		// Re-requests currentpage as it stands, with the spinner shown and the list hidden until
		// the handler answers.
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}
	
	/**
	 * 上拉加载监听器
	 *
	 */
	class ScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Updated on every scroll; the footer is counted in both values, so they are equal only
		 * when the last row is visible.
		 */
		int lastindex = 0;
		int totalcount = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastindex = firstVisibleItem + visibleItemCount;
			totalcount = totalItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// For example, 10 shops plus the footer make 11 items; with items 5 to 10 visible,
			// lastindex is 11 and matches the total, so page 2 is requested once scrolling stops.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& (totalcount == lastindex)) {
				if (listInfo.getNext_cursor() == 0) {
					return;
				}
				// Prevents a second request while one is pending; updateViews or the error branch
				// clears the flag.
				if (!isLoadingmore) {
					currentpage = currentpage + 1;
					isLoadingmore = true;
					getServiceData();
				}
			}
		}
	}
	
	/**
	 * Positive codes mark success and negative codes mark failure, one pair for the list request
	 * and one for the cancel request.
	 */
	protected static final int MSG_SERVICEDATA_OK = 1;
	protected static final int MSG_SERVICEDATA_ERROR = -1;
	private static final int MSG_CANCLE_OK = 2;
	private static final int MSG_CANCLE_ERROR = -2;
}
