/*
 * Shows the user's bank cards and lets the user unbind one. The list comes from the
 * "myBankCardList" extra, or from a server fetch when the "addBankCardOk" extra is true. A result
 * code of 1 from a started activity also triggers a refetch. Unbind and list requests run on
 * Manager.singleThread and post their outcome to handler, which runs on the main thread, edits
 * cards and refreshes the adapter. Tapping a row opens a yes/no dialog whose yes button stores the
 * card in unBindCard before calling getServiceData, which reads that field.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.ImageHelper.ImageCallback;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.CardItemBean;
import com.bratetra.sellerix.bean.MyBankCardListBean;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

/**
 * 我的银行卡Activity
 * */
public class BankCardAct extends BaseAct implements OnClickListener {

	ListView listView;

	MyAdapter adapter;
	/**
	 * Backing list for MyAdapter, which reads this field on every call; the handler edits it and
	 * then calls updateViews.
	 */
	ArrayList<CardItemBean> cards = new ArrayList<CardItemBean>();

	long selectbankId; // 选中的bankId

	// 是否添加银行卡后返回，为添加操作，默认为false，直接显示银行卡列表
	boolean addBankCardOk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bankcard);

		// 判断界面是否是添加银行卡后返回以及是否获取了银行卡列表
		Bundle bundle = getIntent().getExtras();
		// When the key is present, cards starts empty and is filled only by the fetch in
		// initViews, which runs only if the flag is true; otherwise the list passed in the intent
		// is shown as it is.
		if (bundle != null && bundle.containsKey("addBankCardOk")) {
			addBankCardOk = bundle.getBoolean("addBankCardOk");
		} else {
			MyBankCardListBean myCardList = (MyBankCardListBean) getIntent()
					.getExtras().get("myBankCardList");
			cards = myCardList.getCards();
		}

		initViews();

	}

	@Override
	protected void initViews() {
		findViewById(R.id.bankcard_btn_back).setOnClickListener(this);
		findViewById(R.id.bankcard_btn_addCrad).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.bankcard_listview);

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		// 银行卡列表点击事件：弹框确认后解绑银行卡
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Kept in a field when confirmed; the request carries this same instance, which the
				// handler removes on success.
				final CardItemBean card = cards.get(position);
				final MyDialog dialog = new MyDialog(BankCardAct.this);
				dialog.show();

				dialog.setTitle("是否解除此银行卡？");
				dialog.setOnBtnOkClickListener("是", new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Must be assigned before getServiceData runs, because that method reads
						// this field at the moment it is called.
						unBindCard = card;
						getServiceData();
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

		// The fetch starts only after the adapter is attached, because the handler's list case
		// calls updateViews, which notifies the adapter.
		if (addBankCardOk) {
			// 添加银行卡后，需要重新获取我的银行卡列表
			serviceGetMyCard();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 添加银行卡后返回，重新获取我的银行卡列表
		if (resultCode == 1) {
			// Reached only for result code 1; any other code, including a cancel, leaves the list
			// as it is.
			serviceGetMyCard();
		}
	}

	@Override
	protected void updateViews() {

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bankcard_btn_back:
			finish();
			break;
		case R.id.bankcard_btn_addCrad:
			// finish() closes this screen on the way to the add screen, so it is not on the back
			// stack when adding ends.
			startActivity(new Intent(BankCardAct.this, AddBankCardAct.class));
			finish();
			break;
		}
	}

	CardItemBean unBindCard; // 要解绑的银行卡
	/**
	 * Codes 2 and -2 differ from the list codes 1 and -1 below, so the one handler can tell all
	 * four replies apart.
	 */
	protected static final int MSG_UNBINDCARD_OK = 2;
	protected static final int MSG_UNBINDCARD_ERROR = -2;
	// 处理服务端返回结果
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_UNBINDCARD_OK:
				MyUtil.dismisProgressDialog();
				Object[] unBindPair = (Object[]) msg.obj;
				BaseBean unBindResult = (BaseBean) unBindPair[0];
				// An error_code of "0" means the unbind succeeded; any other code is shown with
				// its description and handed to MyUtil.dealRequestResult.
				if (unBindResult.getError_code().equals("0")) {
					mToast.showToast("解除绑定成功");
					// unBindPair[1] has static type Object, so this calls ArrayList.remove(Object)
					// and removes the first element equal to the captured card, not an element by
					// index.
					cards.remove(unBindPair[1]);
					updateViews();

				} else {
					mToast.showToast(unBindResult.getError_description());
					MyUtil.dealRequestResult(BankCardAct.this,
							unBindResult.getError_code());
				}
				break;
			case MSG_UNBINDCARD_ERROR:
				MyUtil.dismisProgressDialog();
				// The failure toast appears only while the device reports a network connection.
				if (MyUtil.netIsConnect(BankCardAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_GET_MYCARD_LIST_OK:
				MyUtil.dismisProgressDialog();
				MyBankCardListBean myCardList = (MyBankCardListBean) msg.obj;
				// The fetched list replaces the old contents completely, so a refetch after adding
				// a card does not duplicate rows.
				cards.clear();
				cards.addAll(myCardList.getCards());
				updateViews();
				break;
			case MSG_GET_MYCARD_LIST_ERROR:
				MyUtil.dismisProgressDialog();
				mToast.showToast("请求服务器失败");
				break;

			}
			super.handleMessage(msg);
		}
	};

	// 获取银行卡解绑数据
	@Override
	protected void getServiceData() {

		// Read once on the calling thread; the runnable and the reply message carry this copy, not
		// the field.
		final CardItemBean card = unBindCard;
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				BaseBean result = ApiService.getInstance().unBindBankCard(
						card.getId());
				Message msg = new Message();
				// The message defaults to the error code, and only a non-null result turns it into
				// OK carrying {result, card}.
				msg.what = MSG_UNBINDCARD_ERROR;
				if (result != null) {
					msg.what = MSG_UNBINDCARD_OK;
					msg.obj = new Object[] { result, card };
				}
				handler.sendMessage(msg);
			}
		});
	}

	// 获取我的银行卡列表
	private static final int MSG_GET_MYCARD_LIST_ERROR = -1;
	private static final int MSG_GET_MYCARD_LIST_OK = 1;

	private void serviceGetMyCard() {
		// The handler dismisses this dialog in both list outcomes.
		MyUtil.showProgressDialog(this, "", false);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {

				MyBankCardListBean cardList = ApiService.getInstance()
						.getMyCardList();
				Message msg = new Message();
				msg.what = MSG_GET_MYCARD_LIST_ERROR;
				if (cardList != null) {
					msg.what = MSG_GET_MYCARD_LIST_OK;
					msg.obj = cardList;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/** 我的银行卡列表适配器 */
	class MyAdapter extends BaseAdapter {

		/**
		 * Holder of the row bound most recently; every getView reassigns it, either to a new
		 * holder or to the one stored on the recycled view's tag.
		 */
		ViewHolder holder;

		class ViewHolder {

			ImageView img_logo;
			TextView tv_name;
			TextView tv_type;
			TextView tv_num;
			LinearLayout layout;
		}

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public CardItemBean getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return cards.get(position).getId();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				holder = new ViewHolder();
				v = View.inflate(BankCardAct.this, R.layout.item_bank, null);
				holder.img_logo = (ImageView) v
						.findViewById(R.id.item_bank_img_logo);
				holder.tv_name = (TextView) v
						.findViewById(R.id.item_bank_tv_name);
				holder.tv_type = (TextView) v
						.findViewById(R.id.item_bank_tv_type);
				holder.tv_num = (TextView) v.findViewById(R.id.item_bank_tv_num);
				holder.layout = (LinearLayout) v.findViewById(R.id.item_layout);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// 背景轮流变换
			if (position % 3 == 0) {
				// Backgrounds cycle every three rows: positions 0 and 3 get bg1, 1 and 4 get bg2,
				// and 2 and 5 get bg3.
				holder.layout
						.setBackgroundResource(R.drawable.corner_bank_bg1);
			} else if (position % 3 == 1) {
				holder.layout
						.setBackgroundResource(R.drawable.corner_bank_bg2);
			} else {
				holder.layout
						.setBackgroundResource(R.drawable.corner_bank_bg3);
			}

			String imageUrl = getItem(position).getBank().getLogo();
			// The URL is kept as the view's tag so the async callback sets the bitmap only if this
			// recycled view still shows that URL; a late load for an earlier row is dropped.
			holder.img_logo.setTag(imageUrl);
			final ImageView logo = holder.img_logo;
			Bitmap bitmap = ImageHelper.loadBitmap(imageUrl,
					new ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap, String imageView) {
							if (imageView != null && imageView.equals(logo.getTag())) {
								logo.setImageBitmap(bitmap);
							}
						}
					});

			// A usable bitmap returned at once is shown directly; otherwise the default image
			// stays until the callback supplies one.
			if (bitmap != null && bitmap.getWidth() > 0) {
				holder.img_logo.setImageBitmap(bitmap);

			} else {
				holder.img_logo.setImageResource(R.drawable.default_listitem_img);
			}

			holder.tv_name.setText(getItem(position).getBank().getName());
			holder.tv_type.setText(getItem(position).getCard_type());
			String strCardNum = getItem(position).getCard_number();

			// Only the last four digits are shown: a number ending in 2345 becomes "**** **** ****
			// 2345".
			strCardNum = "**** **** **** "
					+ strCardNum.substring(strCardNum.length() - 4,
							strCardNum.length());
			holder.tv_num.setText(strCardNum);

			return v;
		}

	}
}
