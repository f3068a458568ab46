/*
 * Loads the user's stored products from the server a page at a time into a list, opens a product's
 * detail page on tap, and lets the user tick entries and remove them in one request. Each network
 * call runs on Manager.singleThread and writes its response into a field (stroeGoods or result).
 * It then posts a message code to handler, which reads that field and updates the views on the
 * main thread. ScrollListener requests the next page when the user stops at the bottom, and
 * handler passes that page to updateViews, which appends it to goods. The title button toggles
 * edit mode, in which StoreGoodsAdapter shows checkboxes whose states live in checkedlist and
 * whose product ids gather in delShopId.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellerix.act.Web_CommonAct;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.ImageHelper.ImageCallback;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.HuiShopProducts;
import com.bratetra.sellerix.bean.StroeGoods;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.ArrayList;

public class Stroe_Goods_Fragment extends Fragment implements OnClickListener {

	/**
	 * Codes posted from the worker threads to handler: 1 and -1 report the list fetch, 2 and -2
	 * the delete call, positive for a response and negative for a null one.
	 */
	protected static final int MSG_SERVICEDATA_OK = 1;
	protected static final int MSG_SERVICEDATA_ERROR = -1;
	private static final int MSG_CANCLE_OK = 2;
	private static final int MSG_CANCLE_ERROR = -2;

	ListView listView;
	ProgressBar progressbar_loading;
	TextView tv_loading_info;
	LinearLayout layout_loading;
	TextView tv_loading_fail;
	private MyToast mToast;
	private Button btn_del;
	private StoreGoodsAdapter adapter;
	private View foot;
	/**
	 * Response of the last delete request, set by the worker thread before MSG_CANCLE_OK is posted
	 * and read by handler.
	 */
	private BaseBean result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mToast = new MyToast(getActivity());
		Manager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.frag_store_goods, null);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		layout_loading = (LinearLayout) view.findViewById(R.id.loading_layout);
		progressbar_loading = (ProgressBar) view
				.findViewById(R.id.loading_progress_loading);
		tv_loading_info = (TextView) view
				.findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) view.findViewById(R.id.loading_tv_fail);
		// The button is looked up in the host activity, not in the fragment's own view, so the
		// activity's layout must already be in place when onCreateView runs.
		btn_del = (Button) getActivity().findViewById(R.id.store_list_title_btn_edit2);
		btn_del.setOnClickListener(this);
		
		foot = View.inflate(getActivity(), R.layout.listfoot, null);

		listView = (ListView) view
				.findViewById(R.id.frag_store_goods_listview);
		listView.setOnScrollListener(new ScrollListener());
		// The footer stays attached while more pages may exist; it is removed on an empty or
		// failed page or once the next cursor is 0, and re-added after a successful delete.
		listView.addFooterView(foot);
		// The list stays hidden until updateViews shows it with the first non-empty page.
		listView.setVisibility(View.INVISIBLE);
		adapter = new StoreGoodsAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer view has no product behind it
				if (position >= goods.size()) {
					return;
				}
				// An invalid product only shows a toast; a valid one opens Web_CommonAct with a
				// title and the product id as extras.
				if(!goods.get(position).isValid()){
					mToast.showToast("此商品已失效");
				}else{
					long goodsId = goods.get(position).getId();
					Intent it = new Intent(getActivity(), Web_CommonAct.class);
					it.putExtra("title", "商品详情");
					it.putExtra("product_id", goodsId);
					startActivity(it);
				}

			}
		});
		getServiceData();
	}

	/**
	 * checkedlist is indexed by adapter position in step with goods; delShopId holds the ids
	 * currently ticked, in the order they were ticked.
	 */
	ArrayList<Boolean> checkedlist = new ArrayList<Boolean>();
	ArrayList<Long> delShopId = new ArrayList<Long>();
	boolean isEdit = false;
	/**
	 * Set in onDestroy so handler skips calls that need an attached activity, such as getString,
	 * when a response arrives late.
	 */
	private boolean isDestory = false;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// stroeGoods was assigned by the worker before this message was sent; an error code of
			// "0" means success, and an empty page only removes the footer and leaves goods as
			// they were.
			case MSG_SERVICEDATA_OK:
				layout_loading.setVisibility(View.GONE);
				if (stroeGoods.getError_code().equals("0")) {
					if (stroeGoods.getHproducts().size() == 0) {
						listView.removeFooterView(foot);
					} else {
						updateViews();
					}
				} else {
					listView.removeFooterView(foot);
					mToast.showToast(stroeGoods.getError_description());
					if (!isDestory)
						MyUtil.dealRequestResult(getActivity(),
								stroeGoods.getError_code());
					// A failed next page rolls the counter back so the next scroll asks for the
					// same page again: page 3 fails, currentpage returns to 2, and the next bottom
					// scroll requests 3 again.
					if (isLoadingmore) {
						currentpage -= 1;
						isLoadingmore = false;
					}
				}
				MyUtil.setStoreListChanged(false);
				break;
			// A null response hides the list and turns the loading panel into a retry target;
			// tapping it reaches the loading_layout case in onClick, which calls refreshListview.
			case MSG_SERVICEDATA_ERROR:
				listView.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				if (!isDestory)
					tv_loading_info.setText(getString(R.string.net_error_again));
				tv_loading_fail.setVisibility(View.VISIBLE);
				layout_loading.setVisibility(View.VISIBLE);
				layout_loading.setOnClickListener(Stroe_Goods_Fragment.this);
				break;
			case MSG_CANCLE_OK:
				MyUtil.dismisProgressDialog();
				// After a successful delete all state is reset: edit mode off, selections cleared,
				// page 1, goods emptied, and the footer and scroll listener restored (updateViews
				// may have removed them on the last page) before reloading from the first page.
				if (result.isResult()) {
					btn_del.setText("编辑");
					isEdit = false;
					mToast.showToast("删除成功");
					checkedlist.clear();
					delShopId.clear();
					shopIdArray = "";
					currentpage = 1;
					goods.clear();
					if (listView.getFooterViewsCount() == 0)
						listView.addFooterView(foot);
					listView.setOnScrollListener(new ScrollListener());
					refreshListview();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(getActivity(),result.getError_code());
				}
				break;
			case MSG_CANCLE_ERROR:
				MyUtil.dismisProgressDialog();
				if (!isDestory)
					if(MyUtil.netIsConnect(getActivity()))
						mToast.showToast("请求服务器失败...");
				break;
			}
		}
	};

	/**
	 * Runs only for a successful, non-empty page. A first load or refresh replaces goods, a
	 * load-more appends, and a next cursor of 0 removes the footer and scroll listener so no
	 * further page is requested.
	 */
	protected void updateViews() {
		listView.setVisibility(View.VISIBLE);

		if (!isLoadingmore) {
			goods.clear();
		}
		if (stroeGoods.getNext_cursor() == 0) {
			listView.removeFooterView(foot);
			listView.setOnScrollListener(null);
		}
		goods.addAll(stroeGoods.getHproducts());
		adapter.notifyDataSetChanged();
		isLoadingmore = false;
	}

	private void getServiceData() {
		WindowManager wm = getActivity().getWindowManager();
		// The screen width is read on the main thread and sent with the page number in the
		// request.
		final int width = wm.getDefaultDisplay().getWidth();
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				// The response is kept in the field rather than the message; a null result means
				// the request failed and leaves the code at MSG_SERVICEDATA_ERROR.
				stroeGoods = UserApiService.getInstance().getStoreGoodsList(
						currentpage,width);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if (stroeGoods != null) {
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Sends shopIdArray as built in onClick; the progress dialog opened here is dismissed by
	 * handler in both outcomes.
	 */
	protected void deleteStoreList() {
		MyUtil.showProgressDialog(getActivity(), getString(R.string.loading),
				false);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				result = UserApiService.getInstance().cancelStoreGoods(
						shopIdArray);
				Message msg = new Message();
				msg.what = MSG_CANCLE_ERROR;
				if (result != null) {
					msg.what = MSG_CANCLE_OK;
				}
				handler.sendMessage(msg);

			}
		});
	}

	@Override
	public void onDestroy() {
		isDestory = true;
		super.onDestroy();
	}

	/**
	 * Puts the loading panel back into its spinner state and fetches currentpage, so callers set
	 * the page number first.
	 */
	private void refreshListview() {
		listView.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	StroeGoods stroeGoods;
	/**
	 * True while an appending fetch is in flight; it blocks duplicate scroll requests and tells
	 * updateViews to append rather than replace.
	 */
	private boolean isLoadingmore = false;;
	private int currentpage = 1;
	String shopIdArray = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:
			layout_loading.setOnClickListener(null);
			refreshListview();
			break;
		case R.id.store_list_title_btn_back:
			if (isEdit) {
				btn_del.setText("编辑");
				isEdit = false;
				adapter.notifyDataSetChanged();
			} else {
				getActivity().finish();
			}
			break;
		case R.id.store_list_title_btn_edit2:
			// With no products loaded, the button only shows a toast and edit mode is not entered.
			if(goods.size()==0){
				mToast.showToast("您还没有收藏");
				break;
			}
			if (isEdit) {
				// Leaving edit mode with nothing ticked just restores the button without sending a
				// request.
				if(delShopId.size()==0){
					isEdit = false;
					btn_del.setText("编辑");
					adapter.notifyDataSetChanged();
					break;
				}
				// Ids are joined with commas and the trailing comma cut off: ids 5 and 9 give
				// "5,9," and then "5,9".
				StringBuffer sBuffer = new StringBuffer();
				for (int j = 0; j < delShopId.size(); j++) {
					sBuffer.append(delShopId.get(j)).append(",");
				}
				shopIdArray = sBuffer.toString().substring(0,
						sBuffer.toString().length() - 1);
				deleteStoreList();
			} else if (!isEdit) {
				// The checkboxes appear once notifyDataSetChanged redraws the rows with isEdit
				// set.
				btn_del.setText("删除");
				isEdit = true;
				adapter.notifyDataSetChanged();
			}

			break;

		}
	}

	class ScrollListener implements OnScrollListener {// 用于加载更多的

		int lastindex = 0;
		int totalcount = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// lastindex is one past the last visible row; when it equals totalItemCount, which
			// counts the footer, the footer is on screen.
			this.lastindex = firstVisibleItem + visibleItemCount;
			this.totalcount = totalItemCount;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The check runs only when scrolling stops, so a fling triggers at most one request,
			// and isLoadingmore blocks more until handler answers.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (this.totalcount == this.lastindex
						&& stroeGoods.getNext_cursor() != 0
						&& !isLoadingmore) {
					currentpage += 1;
					isLoadingmore = true;
					getServiceData();
				}
			}

		}
	}

	private ArrayList<HuiShopProducts> goods = new ArrayList<HuiShopProducts>();

	class StoreGoodsAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// The count excludes the footer, which ListView adds itself, so the footer's position
			// equals goods.size().
			return goods.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the product; callers read goods directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getActivity(),R.layout.store_goods_item, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.store_goods_check_del);
				holder.tv_distance = (TextView) convertView.findViewById(R.id.store_goods_item_distance);
				holder.tv_name = (TextView) convertView.findViewById(R.id.store_goods_item_merchant_name);
				holder.tv_price = (TextView) convertView.findViewById(R.id.store_goods_item_price);
				holder.tv_marketPrice = (TextView) convertView.findViewById(R.id.store_goods_item_market_price);
				holder.tv_shipping = (TextView) convertView.findViewById(R.id.store_goods_item_shipping);
				holder.tv_title = (TextView) convertView.findViewById(R.id.store_goods_item_title);
				holder.img_song = (ImageView) convertView.findViewById(R.id.store_goods_item_song);
				holder.img_logo = (ImageView) convertView.findViewById(R.id.store_goods_item_logo);
				holder.img_unvalid =  (ImageView) convertView.findViewById(R.id.store_goods_item_img_unvalid);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tv_name.setText(goods.get(position).getMerchant().getName());
			
			if(!goods.get(position).isValid()){
				holder.img_unvalid.setVisibility(View.VISIBLE);
			}else{
				holder.img_unvalid.setVisibility(View.GONE);
			}
			
			
			holder.tv_title.setText(goods.get(position).getTitle());
			// Prices are integers in hundredths: 1999 is shown as "¥19.99".
			holder.tv_price.setText("¥"+String.format("%.2f", goods.get(position).getPrice()/100.0));
			// The market price is hidden when it is zero or equal to the price.
			if(goods.get(position).getMarket_price()==0||goods.get(position).getMarket_price()==goods.get(position).getPrice()){
				holder.tv_marketPrice.setVisibility(View.GONE);
			}else{
				holder.tv_marketPrice.setVisibility(View.VISIBLE);
				holder.tv_marketPrice.setText("¥"+String.format("%.2f",goods.get(position).getMarket_price()/100.0));
			}
			

			if (goods.get(position).getMerchant().isIs_song()) {
				holder.img_song.setVisibility(View.VISIBLE);
			} else {
				holder.img_song.setVisibility(View.GONE);
			}
			
			try {
				final ViewHolder logoHolder = holder;
				final String logo = goods.get(position).getLogo();
				// The tag records which logo URL this recycled row now expects; the callback
				// compares it so an image that arrives late for the row's previous product is
				// dropped, and the placeholder shows until then.
				logoHolder.img_logo.setTag(logo);
				logoHolder.img_logo.setImageResource(R.drawable.default_shop_list);
				ImageHelper.loadBitmap(logo,new ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap, String imageUrl) {
								if (logoHolder.img_logo.getTag() != logo) return;
								// The loaded bitmap is scaled to the size of the placeholder
								// drawable.
								Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.default_shop_list);
								Bitmap myWidthBitmap = ImageHelper.getMyWidthBitmap(bitmap, defaultBitmap.getWidth(),defaultBitmap.getHeight());
								logoHolder.img_logo.setImageBitmap(myWidthBitmap);
								}
				});
			} catch (OutOfMemoryError e) {
			}
			

			if (isEdit) {
				// Pads checkedlist with false until it has one entry per product, so get(position)
				// below stays in range after a load-more grows goods.
				for (int i = 0; i < goods.size(); i++) {
					if (checkedlist.size() < i + 1) {
						checkedlist.add(false);
					}
				}
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The listener is attached before the setChecked calls below, so this
						// early return turns their callback into a no-op when the state already
						// matches and keeps delShopId free of duplicates.
						if (checkedlist.get(position) == isChecked) return;
						checkedlist.set(position, isChecked);
						if (isChecked) {
							delShopId.add(goods.get(position).getId());
						} else {
							delShopId.remove(goods.get(position).getId());
						}

					}
				});
				if (checkedlist.get(position)) {
					holder.checkBox.setChecked(true);
				} else {
					holder.checkBox.setChecked(false);
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			
			// Distance is taken as metres, truncated to a long, and hidden when 0: 800 gives
			// "800m", 1500 gives "1.50km", and 250000 gives "250km" by integer division once above
			// 100 km.
			long distance = (long) goods.get(position).getDistance();
			if (distance != 0) {
				holder.tv_distance.setVisibility(View.VISIBLE);
				double measuredata = distance / 1000.0;
				if (measuredata >= 1) {
					if(measuredata>100){
						holder.tv_distance.setText(distance / 1000 + "km");
					}else{
						holder.tv_distance.setText(String.format("%.2f", measuredata) + "km");
					}
				} else {
					holder.tv_distance.setText(distance + "m");
				}
			} else {
				holder.tv_distance.setVisibility(View.GONE);
			}

			return convertView;
		}
		/**
		 * Caches the row's child views in the row's tag so findViewById runs once per inflated
		 * row.
		 */
		class ViewHolder {
			TextView tv_name;
			ImageView img_song;
			TextView tv_distance;
			ImageView img_logo;
			TextView tv_title;
			TextView tv_price;
			TextView tv_marketPrice;
			TextView tv_shipping;
			ImageView img_unvalid;
			CheckBox checkBox;

		}
	}

}
