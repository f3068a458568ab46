/*
 * Binds a member card in two views that showChoseShop swaps: a shop picker with a search box and
 * result list, and a form for card number and holder name. A search posts getShopCardList on
 * Manager.singleThread. The handler then refills the shops list and the adapter in the same order,
 * so a tapped row's position maps to its Shop. Next checks the chosen shop and both fields, then
 * runs bindMemberCard on the same thread; on success it sets result code 1 and finishes. Back
 * closes the picker before it closes the screen.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.Shop;
import com.bratetra.sellerix.bean.ShopList;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.MemberCardApiService;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.ArrayList;

/**
 * 添加会员卡：搜索并选择发卡商户（本城市支持会员卡的商户），填写卡号与持卡人后绑定。
 * 绑定成功返回正的结果码，MemberCardListAct 据此刷新列表。
 */
public class AddMemberCardAct extends BaseAct implements OnClickListener, OnItemClickListener {

	/**
	 * Separate codes for the shop search, so the one handler can tell its replies from the bind
	 * request's replies.
	 */
	private static final int MSG_SHOPLIST_OK = 2, MSG_SHOPLIST_ERROR = -2;

	private View layout_choseShop, layout_memberCardInfo;
	private TextView btn_choseShop;
	private EditText edt_searchShop, edt_cardNum, edt_cardUser;
	private ArrayAdapter<String> shopAdapter;
	private ShopList shopList;
	/**
	 * Starts empty, so the first tap on the shop button triggers a search.
	 */
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	private Shop chosenShop;
	private BaseBean result;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyUtil.dismisProgressDialog();
			switch (msg.what) {
			case MSG_SHOPLIST_OK:
				if (shopList.getError_code().equals("0")) {
					// shops is replaced before the adapter is refilled, so each row position
					// matches its entry in shops for onItemClick.
					shops = shopList.getShops();
					shopAdapter.clear();
					for (Shop shop : shops)
						shopAdapter.add(shop.getName());
					// An empty result leaves the list cleared, so the next tap on the shop button
					// searches again.
					if (shops.isEmpty())
						mToast.showToast("没有找到商户");
				} else {
					mToast.showToast(shopList.getError_description());
				}
				break;
			case MSG_SERVICEDATA_OK:
				if (result.getError_code().equals("0")) {
					mToast.showToast("添加成功");
					setResult(1);
					finish();
				} else {
					mToast.showToast(result.getError_description());
					MyUtil.dealRequestResult(AddMemberCardAct.this, result.getError_code());
				}
				break;
			case MSG_SHOPLIST_ERROR:
			case MSG_SERVICEDATA_ERROR:
				mToast.showToast("请求服务器失败");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_membercard);
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.addMemberCard_btn_back).setOnClickListener(this);
		findViewById(R.id.addMemberCard_btn_next).setOnClickListener(this);
		layout_choseShop = findViewById(R.id.addMemberCard_layout_choseShop);
		layout_memberCardInfo = findViewById(R.id.addMemberCard_layout_memberCardInfo);
		btn_choseShop = (TextView) findViewById(R.id.addMemberCard_btn_choseShop);
		btn_choseShop.setOnClickListener(this);
		edt_cardNum = (EditText) findViewById(R.id.addMemberCard_edt_cardNum);
		edt_cardUser = (EditText) findViewById(R.id.addMemberCard_edt_cardUser);
		edt_searchShop = (EditText) findViewById(R.id.addMemberCard_edt_searchShop);
		edt_searchShop.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					serviceShopList();
					return true;
				}
				return false;
			}
		});
		ListView listView = (ListView) findViewById(R.id.addMemberCard_listView);
		shopAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(shopAdapter);
		listView.setOnItemClickListener(this);
		// The screen opens on the card form; the picker appears only after the shop button is
		// tapped.
		showChoseShop(false);
	}

	/** 在选择商户与填写卡信息之间切换 */
	private void showChoseShop(boolean chose) {
		layout_choseShop.setVisibility(chose ? View.VISIBLE : View.GONE);
		layout_memberCardInfo.setVisibility(chose ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes shops directly, which holds because the adapter has exactly one
		// name per shop, in the same order.
		chosenShop = shops.get(position);
		btn_choseShop.setText(chosenShop.getName());
		showChoseShop(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addMemberCard_btn_back:
			onBackPressed();
			break;
		case R.id.addMemberCard_btn_choseShop:
			showChoseShop(true);
			// Later taps reuse the previous results; only an empty list fetches again.
			if (shops.isEmpty())
				serviceShopList();
			break;
		case R.id.addMemberCard_btn_next:
			if (chosenShop == null) {
				mToast.showToast("请选择发卡商户");
			} else if (edt_cardNum.getText().toString().trim().equals("")) {
				mToast.showToast("请输入会员卡号");
			} else if (edt_cardUser.getText().toString().trim().equals("")) {
				mToast.showToast("请输入持卡人姓名");
			} else {
				getServiceData();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (layout_choseShop.getVisibility() == View.VISIBLE)
			showChoseShop(false);
		else
			finish();
	}

	/** 按名称搜索本城市支持会员卡的商户 */
	private void serviceShopList() {
		MyUtil.showProgressDialog(this, "", true);
		// The query is read on the main thread; an empty query is still sent.
		final String q = edt_searchShop.getText().toString().trim();
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				shopList = ShopApiService.getInstance().getShopCardList(q, MyUtil.getServiceType("会员卡"), 0,
						AreaHelper.getChooseCityId(), 0, 1, true, 20);
				Message msg = new Message();
				msg.what = MSG_SHOPLIST_ERROR;
				if (shopList != null) {
					msg.what = MSG_SHOPLIST_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	protected void updateViews() {

	}

	@Override
	protected void getServiceData() {
		MyUtil.showProgressDialog(this, "", false);
		// chosenShop is non-null here, because onClick checks it before calling this.
		final long shopId = chosenShop.getId();
		final String cardNum = edt_cardNum.getText().toString().trim();
		final String cardUser = edt_cardUser.getText().toString().trim();
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				result = MemberCardApiService.getInstance().bindMemberCard(shopId, cardNum, cardUser);
				Message msg = new Message();
				msg.what = MSG_SERVICEDATA_ERROR;
				if (result != null) {
					msg.what = MSG_SERVICEDATA_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
}
