/*
 * Collects a bank card number, its bank and its card type on one panel, then a phone number and
 * SMS code on a second panel, and submits them to bind the card. Each server call (bank list, code
 * request, bind) runs as a task on Manager.singleThread and posts a Message to the shared handler.
 * The handler runs on the main thread and reads either the banksList field or msg.obj. The bank
 * list is fetched as soon as the views are set up, and the bank-name picker does nothing until
 * that fetch succeeds. A successful bind opens BankCardAct with the addBankCardOk flag and closes
 * this screen.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BankItemBean;
import com.bratetra.sellerix.bean.BanksBean;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.CheckCode;
import com.bratetra.sellerix.mUI.MySelectDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

import java.util.ArrayList;

/**
 * 添加银行卡
 */
public class AddBankCardAct extends BaseAct implements View.OnClickListener {
	/**
	 * Message codes posted by the worker runnables; a negative value means the API call returned
	 * null. The bank-list fetch uses the literals 1 and -1 instead.
	 */
	protected static final int MSG_BINDCARD_ERROR = -2;
	protected static final int MSG_BINDCARD_OK = 2;
	protected static final int MSG_GETCODE_ERROR = -3;
	protected static final int MSG_GETCODE_OK = 3;
	LinearLayout layout_bankCardInfo;
	LinearLayout layout_checkCode;
	private BanksBean banksList;
	private EditText edt_bankNum;
	private EditText edt_phoneNum;
	private EditText edt_code;
	TextView tv_title;
	TextView tv_cardType;
	TextView tv_bankCardName;
	/**
	 * Labels for the card-type picker, filled in onCreate from two string resources. The picker
	 * compares the chosen label against the same resources to derive selectCardType.
	 */
	private ArrayList<String> bankTypes = new ArrayList<String>();
	/**
	 * Inputs captured in onClick just before the matching request starts; the worker runnables
	 * read these fields, not the views.
	 */
	String intputCardNum;
	String intputPhoneNum;
	String intputCheckCode;
	/**
	 * -1 means nothing chosen yet; the Next button refuses to continue while either value is still
	 * negative.
	 */
	private long selectbankId=-1;
	private int selectCardType=-1;
	/**
	 * Set only after the bank list returns error code "0"; until then taps on the bank-name row
	 * are ignored, because banksList may be null.
	 */
	private boolean getCardNameOk=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_bankcard);
		bankTypes.add(getString(R.string.bank_type_xinyong));
		bankTypes.add(getString(R.string.bank_type_jieji));
		initViews();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.addBankCarad_btn_back).setOnClickListener(this);
		findViewById(R.id.addBankCarad_btn_next).setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.addBankCarad_tv_title);
		layout_bankCardInfo = (LinearLayout) findViewById(R.id.addBankCard_layout_bankCardInfo);
		layout_checkCode = (LinearLayout) findViewById(R.id.addBankCard_layout_checkCode);
		edt_bankNum = (EditText) findViewById(R.id.addBankCard_edt_bankCardNum);
		findViewById(R.id.addBankcard_tv).setOnClickListener(this);
		findViewById(R.id.addBankcard_layout_bankName).setOnClickListener(this);
		findViewById(R.id.addBankcard_layout_bankType).setOnClickListener(this);

		tv_bankCardName = (TextView) findViewById(R.id.addBankCarad_tv_cardName);
		tv_cardType = (TextView) findViewById(R.id.addBankCarad_tv_cardType);
		// The progress dialog shown here is dismissed by the handler in both the -1 and 1
		// branches.
		MyUtil.showProgressDialog(this, "", false);
		getServiceData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void updateViews() {

	}

	/**
	 * Switches to the second step. The phone and code fields and their buttons are looked up here
	 * rather than in initViews, so edt_phoneNum and edt_code stay null until Next has passed
	 * validation once.
	 */
	private void showCodeCheckView() {
		tv_title.setText("验证手机号");
		layout_bankCardInfo.setVisibility(View.GONE);
		layout_checkCode.setVisibility(View.VISIBLE);
		edt_phoneNum = (EditText) findViewById(R.id.addBankCard_edt_phoneNum);
		edt_code = (EditText) findViewById(R.id.addBankCard_edt_code);

		findViewById(R.id.addBankCard_btn_getCode).setOnClickListener(this);
		findViewById(R.id.addBankCard_btn_finish).setOnClickListener(this);
	}

	/**
	 * 获取银行列表
	 */
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				banksList = ApiService.getInstance()
						.getBanks();
				Message msg = new Message();
				msg.what = -1;
				// Before a new success is posted, any success message still queued from an earlier
				// fetch is removed, since both would read the same banksList field. Queued
				// failures are left in place.
				if (banksList != null) {
					handler.removeMessages(1);
					msg.what = 1;
				}
				handler.sendMessage(msg);

			}
		});
	}
	/**
	 * 获取验证码
	 */
	private void getCheckCode() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// The handler reads msg.obj back through a BaseBean cast and checks only its error
				// code.
				CheckCode send = ApiService.getInstance().sendMsgALL(
						intputPhoneNum, 7);
				Message msg = new Message();
				msg.what = MSG_GETCODE_ERROR;
				if (send != null) {
					msg.what = MSG_GETCODE_OK;
					msg.obj = send;
				}
				handler.sendMessage(msg);

			}
		});
	}
	
	
	/**
	 * 绑定银行卡
	 */
	private void serviceBindBankCard() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				// Sends the values captured by onClick: selectbankId from the bank picker and
				// selectCardType (1 or 3) from the type picker.
				BaseBean result = ApiService.getInstance()
						.bindBankCard(intputCardNum,selectbankId,selectCardType, intputPhoneNum,intputCheckCode);
				Message msg = new Message();
				msg.what = MSG_BINDCARD_ERROR;
				if (result != null) {
					msg.what = MSG_BINDCARD_OK;
					msg.obj = result;
				}
				handler.sendMessage(msg);

			}
		});
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views. On failure codes, the server-error toast appears only while the network is
	 * connected.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BaseBean result; 
			switch (msg.what) {
			case -1:
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(AddBankCardAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case 1:
				MyUtil.dismisProgressDialog();
				// Error code "0" counts as success; any other code is shown as a toast and passed
				// to MyUtil.dealRequestResult.
				if (banksList.getError_code().equals("0")) {
					getCardNameOk=true;
					updateViews();
				} else {
					mToast.showToast(banksList.getError_description());
					MyUtil.dealRequestResult(AddBankCardAct.this, banksList.getError_code());
				}
				break;
			case MSG_BINDCARD_OK:
				MyUtil.dismisProgressDialog();
				result=(BaseBean) msg.obj;
				if (result.getError_code().equals("0")) {
					mToast.showToast("绑定成功");
					// On success, BankCardAct is started with addBankCardOk=true and this activity
					// finishes, so Back does not lead to the filled form.
					Intent it=new Intent(AddBankCardAct.this,BankCardAct.class);
					it.putExtra("addBankCardOk", true);
					startActivity(it);
					AddBankCardAct.this.finish();
				} else {
					MyUtil.dealRequestResult(AddBankCardAct.this, result.getError_code());
					mToast.showToast(result.getError_description());
				}
				break;
			case MSG_BINDCARD_ERROR:
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(AddBankCardAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			case MSG_GETCODE_OK:
				MyUtil.dismisProgressDialog();
				result = (BaseBean) msg.obj;
				// Only code "0" gives a confirmation toast. Other codes go to dealRequestResult
				// without the description toast used in the bind branch.
				if (result.getError_code().equals("0")) {
					mToast.showToast("短信已发送，请注意查收。");
				} else {
					MyUtil.dealRequestResult(AddBankCardAct.this, result.getError_code());
				}
				break;
			case MSG_GETCODE_ERROR:
				MyUtil.dismisProgressDialog();
				if (MyUtil.netIsConnect(AddBankCardAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addBankCarad_btn_back:
			// From the code panel, Back returns to the card panel instead of closing the screen,
			// and typed values and selections are kept. Only from the card panel does it finish.
			if(layout_bankCardInfo.getVisibility()==View.VISIBLE){
				finish();
			}else{
				tv_title.setText("添加银行卡");
				layout_bankCardInfo.setVisibility(View.VISIBLE);
				layout_checkCode.setVisibility(View.GONE);
			}
			break;
		case R.id.addBankCarad_btn_next:
			// Spaces are stripped anywhere in the number, e.g. "6222 0000 1111" becomes
			// "622200001111", before the checks run.
			intputCardNum=edt_bankNum.getText().toString().trim().replaceAll(" ", "");
			// Checks run in order: empty, format (MyUtil.checkBankCardNumber), bank chosen, type
			// chosen. The first failure shows its toast and stops, so each tap produces at most
			// one message.
			if(intputCardNum==null||intputCardNum.equals("")){
				mToast.showToast("请输入银行卡号");
				break;
			}
			if(!MyUtil.checkBankCardNumber(intputCardNum)){
				mToast.showToast("请输入有效的银行卡号");
				break;
			}
			if(selectbankId<0){
				mToast.showToast("请选择银行卡");
				break;
			}
			if(selectCardType<0){
				mToast.showToast("请选择银行卡类型");
				break;
			}
			showCodeCheckView();
			break;
		case R.id.addBankcard_layout_bankName:		
			if(!getCardNameOk){
				break;
			}
			// A new dialog is built on each tap. The clicked row index is used directly as the
			// index into banksList.getBanks(), so the dialog must list the banks in that order.
			final MySelectDialog bankNameDialog = new MySelectDialog(AddBankCardAct.this,
					1);
			bankNameDialog.show();
			bankNameDialog.setCanceledOnTouchOutside(true);

			bankNameDialog.setTitle("选择银行卡");
			bankNameDialog.setDatas(banksList.getBanks());
			bankNameDialog
					.setOnListViewItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							BankItemBean bankItem=banksList.getBanks().get(arg2);
							tv_bankCardName.setText(bankItem.getName());
							selectbankId=bankItem.getId();
							bankNameDialog.cancel();
						}

					});
			break;
		case R.id.addBankcard_layout_bankType:
			// Unlike the bank picker, this one needs no server data, so it opens at any time.
			final MySelectDialog bankTypeDialog = new MySelectDialog(AddBankCardAct.this,
					2);
			bankTypeDialog.show();
			bankTypeDialog.setCanceledOnTouchOutside(true);
			bankTypeDialog.setTitle("选择银行卡类型");
			bankTypeDialog.setDatas(bankTypes);
			bankTypeDialog
					.setOnListViewItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {				
							// 1 = 信用卡, 3 = 借记卡
							if(bankTypes.get(arg2).equals(getString(R.string.bank_type_xinyong))){
								selectCardType=1;
							}else if(bankTypes.get(arg2).equals(getString(R.string.bank_type_jieji))){
								selectCardType=3;
							}
							tv_cardType.setText(bankTypes.get(arg2));
							bankTypeDialog.cancel();
						}

					});
			break;
		case R.id.addBankCard_btn_getCode:
			// Dashes are stripped, e.g. "138-0000-0000" becomes "13800000000". An invalid number
			// does nothing here, with no toast.
			String strPhoneNum = edt_phoneNum.getText().toString().trim().replaceAll("-", "");
			if(MyUtil.isPhoneNumberValid(strPhoneNum)){
				intputPhoneNum=strPhoneNum;
				getCheckCode();	
			}
			break;
		case R.id.addBankCard_btn_finish:	
			// The number is read and validated again instead of reusing the value from the code
			// request, so the bind uses whatever is in the field at submit time.
			String strPhoneNum1 = edt_phoneNum.getText().toString().trim().replaceAll("-", "");
			if(MyUtil.isPhoneNumberValid(strPhoneNum1)){
				intputPhoneNum=strPhoneNum1;
			}else{
				mToast.showToast("输入错误!");
				break;
			}
			intputCheckCode=edt_code.getText().toString().trim();
			if(intputCheckCode==null||intputCheckCode.equals("")){
				mToast.showToast("请输入验证码");
				break;
			}
			serviceBindBankCard();
			
			break;
		case R.id.addBankcard_tv:
			// Tapping this view fetches the bank list again, without the progress dialog that
			// initViews shows.
			getServiceData();
			break;
		default:
			break;
		}
	}
}
