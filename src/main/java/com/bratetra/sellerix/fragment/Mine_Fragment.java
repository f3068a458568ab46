/*
 * Builds the account page: it wires the tap targets and shows each account counter. When the user
 * is logged in, it fetches user info and then account counts on Manager.singleThread. Each worker
 * posts a message to handler, and handler updates the views on the thread that created it. Each
 * entry tap either opens its screen or, when logged out, opens LoginAct with a request code that
 * names that screen. onActivityResult then reloads the data and opens the named screen. The user
 * and account fields are written by the workers and read by handler. isDestoyed stops handler and
 * image callbacks from working once the fragment is destroyed.
 */
package com.bratetra.sellerix.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.sellerix.act.AddBankCardAct;
import com.sellerix.act.BankCardAct;
import com.sellerix.act.CashCouponsAct;
import com.sellerix.act.HuiCoinAct;
import com.sellerix.act.LoginAct;
import com.sellerix.act.MemberCardListAct;
import com.sellerix.act.OrderAct1;
import com.sellerix.act.SetAct;
import com.sellerix.act.StoreListAct2;
import com.sellerix.act.UserInfoAct;
import com.sellerix.act.ValueCardAct;
import com.sellerix.act.VoucherAct1;
import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.MyBankCardListBean;
import com.bratetra.sellerix.bean.ServiceAccount;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.FastDoubleClickUtil;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Mine_Fragment extends Fragment implements View.OnClickListener {
	private ImageView img_photo;
	private TextView tv_nickname, tv_loginName,tv_valueNum,tv_huicoin,tv_bank,tv_cashNum,
	tv_voucherNum,tv_membercaed;
	private View view_line_cash;
	private LinearLayout layout_logOut;
	private RelativeLayout layout_cash,layout_voucher;//现金券布局
	private MyToast mToast;
	/**
	 * Written on the worker thread by getServiceData; handler reads it only after MSG_USERDATA_OK
	 * arrives.
	 */
	private User user;
	/**
	 * Written on the worker thread by getCountData; updateService reads it only after
	 * MSG_GETACCOUNT_OK arrives.
	 */
	private ServiceAccount account;
	
	 /**
	  * Request code used when a target screen opens while already logged in; its return only
	  * clears the login-change flag, plus the common reload in onActivityResult.
	  */
	 private final int REQUEST_INTENT_TO_LOGIN=50;
	
	 /**
	  * Codes 1 to 11 go with LoginAct so that onActivityResult knows which screen to open once
	  * login returns.
	  */
	 private final int REQUEST_INTENT_TO_USERINFO=1;
	 private final int REQUEST_INTENT_TO_HUICOIN=2;
	 private final int REQUEST_INTENT_TO_VOUCHER=3;
	 private final int REQUEST_INTENT_TO_BANK=4;
	 private final int REQUEST_INTENT_TO_CASH=5;
	 private final int REQUEST_INTENT_TO_VALUE=6;
	 private final int REQUEST_INTENT_TO_ORDER=8;
	 private final int REQUEST_INTENT_TO_STORE=9;
	 /**
	  * Used for the settings screen; its case in onActivityResult adds nothing beyond the common
	  * reload.
	  */
	 private final int REQUEST_INTENT_TO_ACCOUNT=10;
	 private final int REQUEST_INTENT_TO_MEMBERCARD=11;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View convertView = inflater.inflate(R.layout.frag_mine, container, false);
		// Must be created before initViews, which may start getServiceData; the handler's result
		// cases call mToast.showToast.
		mToast=new MyToast(getActivity());
		initViews(convertView);
		return convertView;
	}
	
	private void initViews(View view){
		view.findViewById(R.id.mineFrag_layout_photo).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_cash).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_order).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_store).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_valuecard).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_voucher).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_bank).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_huicoin).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_setting).setOnClickListener(this);
		view.findViewById(R.id.mineFrag_layout_memberCard).setOnClickListener(this);

		
		tv_valueNum=(TextView)view.findViewById(R.id.mineFrag_tv_valuecardNum);
		tv_huicoin=(TextView)view.findViewById(R.id.mineFrag_tv_huicoin);
		tv_bank=(TextView)view.findViewById(R.id.mineFrag_tv_bank);
		tv_cashNum=(TextView)view.findViewById(R.id.mineFrag_tv_cashNum);
		tv_voucherNum=(TextView)view.findViewById(R.id.mineFrag_tv_voucherNum);
		tv_membercaed=(TextView)view.findViewById(R.id.mineFrag_tv_memberbao);

		layout_cash=(RelativeLayout)view.findViewById(R.id.mineFrag_layout_cash);
		layout_voucher=(RelativeLayout)view.findViewById(R.id.mineFrag_layout_voucher);
		view_line_cash=view.findViewById(R.id.mineFrag_view_line_cash);

		layout_logOut=(LinearLayout)view.findViewById(R.id.mineFrag_layout_logout);
		layout_logOut.setOnClickListener(this);
		// Logout row visibility follows the login state when the view is built; onActivityResult
		// and the logout tap keep it in step later.
		if(!MyUtil.isLogined()){
			layout_logOut.setVisibility(View.GONE);
		}else{
			layout_logOut.setVisibility(View.VISIBLE);
		}
		
		img_photo=(ImageView)view.findViewById(R.id.mineFrag_img_photo);
		tv_nickname=(TextView)view.findViewById(R.id.mineFrag_tv_nickName);
		tv_loginName=(TextView)view.findViewById(R.id.mineFrag_tv_loginName);
		// When logged out no request is made, and the counters keep their layout defaults.
		if(MyUtil.isLogined())
			getServiceData();
	}
	

	private void updateViews(){
		// The nickname falls back to the placeholder text when the stored name is null or empty.
		String urlStr=MyUtil.getUserHeadImgUrl();
		String userName=MyUtil.getUserName();
		
		if(userName!=null && !userName.equals("")){
			tv_nickname.setText(userName);
		}else{
			tv_nickname.setText("昵称");
		}
		
		ImageHelper.loadBitmap(urlStr, new ImageHelper.ImageCallback(){
            @Override
            public void imageLoaded(Bitmap bitmap,String imageUrl) {
           	// The image may arrive after the fragment is destroyed, when its resources and views
           	// are no longer usable, so the result is then dropped.
           	if(!isDestoyed){
				 BitmapDrawable bd=(BitmapDrawable)getResources().getDrawable(R.drawable.default_photo);
				 Bitmap icon=bd.getBitmap();
	             bitmap=ImageHelper.getRoundBitmap(icon, bitmap);
	             img_photo.setImageBitmap(bitmap);
	           }
            }
        });
		
	}
	
	
	/**
	 * 用服务器返回的账户数据更新界面
	 */
	private void updateService(){
		// Error code "0" means success; on any other code the message is shown, dealRequestResult
		// handles the code, and every counter keeps its previous text.
		if(!account.getError_code().equals("0")){
			mToast.showToast(account.getError_description());
			MyUtil.dealRequestResult(getActivity(), account.getError_code());
			return;
		}
		
		// The stored Sellerix id is passed through getSpaceString before display.
		tv_loginName.setText("汇贝号："+MyUtil.getSpaceString(MyUtil.getUserSellerixId()));
		
		tv_valueNum.setText(account.getValuecard_count()+"张");
		
		tv_voucherNum.setText(account.getVoucher_count()+"张");
		tv_cashNum.setText(account.getCashcoupon_count()+"张");
		// A zero balance leaves the text unchanged. For a count of 150 the text is "150汇币" (length
		// 5); the span covers 0 to 3, so only "150" turns red and the two-character unit does not.
		if(account.getHuicoin_count()!=0){
			String str_pay=account.getHuicoin_count()+"汇币";
			SpannableStringBuilder style=  new SpannableStringBuilder(str_pay);
			style.setSpan(new ForegroundColorSpan(Color.RED), 0,str_pay.length()-2 , Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tv_huicoin.setText(style);
		}
		// A zero count shows a prompt to add a card in place of "0张"; the bank counter below does
		// the same.
		if(account.getMembercard_count()==0)
			tv_membercaed.setText("添加会员卡");
		else
			tv_membercaed.setText(account.getMembercard_count()+"张");
		
		if(account.getBankcard_count()==0)
			tv_bank.setText("绑定银行卡");
		else
			tv_bank.setText(account.getBankcard_count()+"张");
		
		if(account.getCashcoupon_count()==0){    //现金券入口暂不显示
			layout_cash.setVisibility(View.GONE);
			view_line_cash.setVisibility(View.GONE);
		}else{
			layout_cash.setVisibility(View.GONE);
			view_line_cash.setVisibility(View.GONE);
		}
	}
	/**
	 * 获取用户信息
	 */
	private void getServiceData(){
		Manager.singleThread.execute(new Runnable() {
		@Override
		public void run() {
			// The access token is read at run time on the worker thread; a null result becomes
			// MSG_USERDATA_ERROR.
			user=UserApiService.getInstance().getUserSingleInfo(MyUtil.getAccess_Token());
			Message msg=new Message();
			msg.what=MSG_USERDATA_ERROR;
			if(user!=null)
				msg.what=MSG_USERDATA_OK;
			handler.sendMessage(msg);
		  }
		});
		
	}
	
	/**
	 * 获取账户各项数量
	 */
	private void getCountData(){
		// Only handler calls this, after either user-info message, so counts are always requested
		// after the user request has finished.
		Manager.singleThread.execute(new Runnable() {
		@Override
		public void run() {
			account=UserApiService.getInstance().getServiceAccount();
			Message msg=new Message();
			msg.what=MSG_GETACCOUNT_ERROR;
			if(account!=null)
				msg.what=MSG_GETACCOUNT_OK;
			handler.sendMessage(msg);
		  }
		});
		
	}
	
	private void serviceGetBankCards(){
		// handler dismisses this dialog on every message it receives, including the user and
		// account replies.
		MyUtil.showProgressDialog(getActivity(), "", true);
		Manager.singleThread.execute(new Runnable() {

			@Override
			public void run() {
				MyBankCardListBean result = ApiService.getInstance().getMyCardList();
				
				Message msg = new Message();
				msg.what = MSG_GETBANKS_ERROR;
				if(result != null){
					// The card list travels in msg.obj, unlike the user and account results, which
					// go through fields.
					msg.obj = result;
					msg.what = MSG_GETBANKS_OK;
				}
				handler.sendMessage(msg);
			}
		});
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are ignored; only the login state and requestCode matter. For
		// example, tapping huicoin while logged out sends code 2 with LoginAct. After a successful
		// login, case 2 opens HuiCoinAct with code 50, and when that returns, case 50 clears the
		// login-change flag.
		if(MyUtil.isLogined()) {
			layout_logOut.setVisibility(View.VISIBLE);
			// Every return while logged in refreshes the user info and counts, whatever screen
			// returned.
			getServiceData();
			switch (requestCode) {
			case REQUEST_INTENT_TO_USERINFO:
				startActivityForResult(new Intent(getActivity(), UserInfoAct.class),REQUEST_INTENT_TO_LOGIN);
				break;
			case REQUEST_INTENT_TO_HUICOIN:
				startActivityForResult(new Intent(getActivity(), HuiCoinAct.class),REQUEST_INTENT_TO_LOGIN);
				break;
			case REQUEST_INTENT_TO_CASH:
					startActivityForResult(new Intent(getActivity(), CashCouponsAct.class),REQUEST_INTENT_TO_LOGIN);
				break;
			case REQUEST_INTENT_TO_VALUE:
				startActivityForResult(new Intent(getActivity(), ValueCardAct.class),REQUEST_INTENT_TO_LOGIN);
				break;
			// Store and order screens open with startActivity, so closing them does not call back
			// here.
			case REQUEST_INTENT_TO_STORE:
				
				startActivity(new Intent(getActivity(), StoreListAct2.class));
				break;
			case REQUEST_INTENT_TO_ORDER:
				startActivity(new Intent(getActivity(), OrderAct1.class));
				break;
			// The card list is fetched first; handler then opens the list screen or the add-card
			// screen.
			case REQUEST_INTENT_TO_BANK:
				serviceGetBankCards();
				break;
			case REQUEST_INTENT_TO_ACCOUNT:
				break;
			case REQUEST_INTENT_TO_VOUCHER:
				startActivityForResult(new Intent(getActivity(), VoucherAct1.class),REQUEST_INTENT_TO_LOGIN);
				break;
			case REQUEST_INTENT_TO_MEMBERCARD:
				startActivityForResult(new Intent(getActivity(), MemberCardListAct.class),REQUEST_INTENT_TO_LOGIN);
				break;
			case REQUEST_INTENT_TO_LOGIN://登录
				MyUtil.setLoginStatusChange(false);
				break;	
			default:
				break;
			}
			
		}else{
			// When logged out only the logout row is hidden; setLoginOut, which resets the other
			// views, runs from the logout tap.
			layout_logOut.setVisibility(View.GONE);
		}

		super.onActivityResult(requestCode, resultCode, data);
 	}
	
	@Override
	public void onClick(View v) {
		// A tap soon after the previous one, as judged by FastDoubleClickUtil, is ignored.
		if(FastDoubleClickUtil.isFastDoubleClick())
			return;
		switch (v.getId()) {
		case R.id.mineFrag_layout_photo:
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_USERINFO);
			else
				startActivityForResult(new Intent(getActivity(), UserInfoAct.class),REQUEST_INTENT_TO_LOGIN);
			break;
		case R.id.mineFrag_layout_huicoin:
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_HUICOIN);
			else
				startActivityForResult(new Intent(getActivity(), HuiCoinAct.class),REQUEST_INTENT_TO_LOGIN);
			break;
		case R.id.mineFrag_layout_order:
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_ORDER);
			else
				startActivity(new Intent(getActivity(), OrderAct1.class));
			
			break;
		case R.id.mineFrag_layout_store:
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_STORE);
			else
				startActivity(new Intent(getActivity(), StoreListAct2.class));
			break;
		case R.id.mineFrag_layout_bank:
			if(!MyUtil.isLogined()) {
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_BANK);
			} else 
				serviceGetBankCards();
				
			break;
		case R.id.mineFrag_layout_voucher:
			handlerVocher();
			break;
		case R.id.mineFrag_layout_valuecard:
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_VALUE);
			else
				startActivityForResult(new Intent(getActivity(), ValueCardAct.class),REQUEST_INTENT_TO_LOGIN);
			break;
		case R.id.mineFrag_layout_cash:
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_CASH);
			else 
				startActivityForResult(new Intent(getActivity(), CashCouponsAct.class),REQUEST_INTENT_TO_LOGIN);
			break;
		case R.id.mineFrag_layout_memberCard://会员卡
			if(!MyUtil.isLogined())
				startActivityForResult(new Intent(getActivity(), LoginAct.class),REQUEST_INTENT_TO_MEMBERCARD);
			else 
				startActivityForResult(new Intent(getActivity(), MemberCardListAct.class),REQUEST_INTENT_TO_LOGIN);
			break;
			
		case R.id.mineFrag_layout_setting:
			// Settings opens whether or not the user is logged in.
			startActivityForResult(new Intent(getActivity(), SetAct.class),REQUEST_INTENT_TO_ACCOUNT);
			break;
		case R.id.mineFrag_layout_logout:
			// MyUtil.logout runs first so that setLoginOut below sees the logged-out state and
			// resets the views.
			MyUtil.logout();
				//极光推送
			Set<String> tags=new HashSet<String>();
			tags.add("un_login_user");
			tags.add(AreaHelper.getChooseCityCode());  //当前城市
			// The push alias becomes a random UUID with its hyphens removed (32 hex characters).
			// The tags mark the device as not logged in for the chosen city.
			JPushInterface.setAliasAndTags(getActivity(), UUID.randomUUID().toString().replaceAll("-", ""),tags);
			//极光推送
			layout_logOut.setVisibility(View.GONE);
			mToast.showToast("退出成功");
			setLoginOut(); //退出成功
			// getActivity returns null once the fragment is detached, and clearAllNotifications
			// needs a context.
			if (getActivity()!=null) {
				JPushInterface.clearAllNotifications(getActivity());
			}
			break;
		}
	}
	
	
	private void handlerVocher() {
		// Same pattern as the other entries: open vouchers directly, or log in first with code
		// REQUEST_INTENT_TO_VOUCHER.
		if (MyUtil.isLogined()) {
			startActivityForResult(new Intent(getActivity(), VoucherAct1.class), REQUEST_INTENT_TO_LOGIN);

		} else {
			
			startActivityForResult(new Intent(getActivity(), LoginAct.class), REQUEST_INTENT_TO_VOUCHER);
		}

	}
	
	/**
	 * Set in onDestroy and read by handler and the avatar callback to drop late results.
	 */
	boolean isDestoyed=false;
	@Override
	public void onDestroy() {
		isDestoyed=true;
		super.onDestroy();
	}
	
	/**
	 * Each request has a pair of codes, positive for success and the matching negative for
	 * failure: 3 for account counts, 2 for user info, 4 for bank cards.
	 */
	private static final int MSG_GETACCOUNT_OK=3;
	private static final int MSG_GETACCOUNT_ERROR=-3;
	
	private static final int MSG_USERDATA_OK=2;
	private static final int MSG_USERDATA_ERROR=-2;
	private static final int MSG_GETBANKS_OK=4;
	private static final int MSG_GETBANKS_ERROR=-4;
	
	/**
	 * The Handler binds to the looper of the thread that builds the fragment, so handleMessage
	 * runs there, not on the worker.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after destroy are dropped without touching views or the dialog.
			if(!isDestoyed){
				MyUtil.dismisProgressDialog();
				switch (msg.what) {
				case MSG_GETACCOUNT_OK:
					updateService();
					break;
				case MSG_GETACCOUNT_ERROR:
					if(MyUtil.netIsConnect(getActivity())){
						mToast.showToast("请求服务器失败...");
					}
					break;			
				case MSG_USERDATA_OK:
					// Counts are requested whether or not the user info came back with error code
					// "0".
					getCountData();
					if(user.getError_code().equals("0")){
						// The user is saved before updateViews, which reads the name and photo URL
						// back through MyUtil.
						MyUtil.saveLoginUser(user);
						updateViews();
					}else{
						mToast.showToast(user.getError_description());
						// The login-change flag is set on a failed user request and cleared when a
						// screen opened with REQUEST_INTENT_TO_LOGIN returns.
						MyUtil.setLoginStatusChange(true);
						MyUtil.dealRequestResult(getActivity(), user.getError_code());
					}
					break;
				case MSG_USERDATA_ERROR:
					getCountData();
					if(MyUtil.netIsConnect(getActivity())){
						new MyToast(getActivity()).showToast("请求服务器失败...");
					}
					MyUtil.setLoginStatusChange(true);
				break;
				case MSG_GETBANKS_OK : 
					MyBankCardListBean cardList = (MyBankCardListBean)msg.obj;
					if(cardList.getError_code().equals("0")) {
						// A non-empty list is passed to BankCardAct as an extra; an empty list
						// opens the add-card screen instead.
						if(cardList.getCards().size() > 0) {
							Intent it = new Intent(getActivity(), BankCardAct.class);
							it.putExtra("myBankCardList", cardList);
							startActivityForResult(it, REQUEST_INTENT_TO_LOGIN);
						}
						else{
							startActivityForResult(new Intent(getActivity(), AddBankCardAct.class),REQUEST_INTENT_TO_LOGIN);
						}
							
					} else {
						mToast.showToast(cardList.getError_description());
						MyUtil.dealRequestResult(getActivity(), cardList.getError_code());
					}
					break;
				case MSG_GETBANKS_ERROR : 
					if(MyUtil.netIsConnect(getActivity())){
						mToast.showToast("请求服务器失败...");
					}
					break;
				default:
					break;
				}
			}
		};
	};
	
	
	/**
	 * Does nothing while a user is still logged in. Otherwise it resets every field to its
	 * logged-out text, shows the voucher entry, and hides the cash entry and its divider.
	 */
	private void setLoginOut(){
		if(!MyUtil.isLogined()){
			img_photo.setImageResource(R.drawable.default_photo);
			tv_nickname.setText("未登录");
			tv_loginName.setText("请登录");
			tv_valueNum.setText("0张");
			tv_voucherNum.setText("0张");
			tv_cashNum.setText("0张");
			tv_huicoin.setText("");
			tv_membercaed.setText("添加会员卡");
			tv_bank.setText("绑定银行卡");
			view_line_cash.setVisibility(View.VISIBLE);
			layout_voucher.setVisibility(View.VISIBLE);
			layout_cash.setVisibility(View.GONE);
			view_line_cash.setVisibility(View.GONE);
			
		}
	}

}
