/*
 * Settings screen that wires five tap targets to back navigation, cache clearing, an update check,
 * an about page and an account-security page. Each network or cleanup task runs on
 * Manager.singleThread and reports back by posting a Message to the handler field, which handles
 * the result on the thread that created the activity. The fields user, current_city and city_id
 * are written by those background tasks and read by the handler, so the handler reads them only
 * after the matching message has arrived.
 */
package com.sellerix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.database.MyDatabaseOperation;
import com.bratetra.sellerix.bean.UpdateInfo;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.common.AreaHelper;
import com.bratetra.sellerix.mUI.MyToast;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.util.PackageHelper;
import com.bratetra.sellerix.webService.ApiService;
import com.bratetra.sellerix.webService.UserApiService;

public class SetAct extends BaseAct implements View.OnClickListener {
	
	/**
	 * The six message codes (-4, -3, -2, 2, 3, 4) are all distinct, so the single handler switch
	 * can tell every background result apart; the request code is compared only in
	 * onActivityResult.
	 */
	private final int CLEAR_DATA_ERROR = -2;
	private final int CLEAR_DATA_OK = 2;
	private final int REQUEST_INTENT_TO_ACCOUNT = 1 ;
	
	private static final int MSG_USERDATA_ERROR = -3;
	private static final int MSG_USERDATA_OK = 3;
	private final static int MSG_SERVICE_INIT_ERROR = -4; // 初始化数据失败
	private final static int MSG_SERVICE_INIT_OK = 4; // 初始化数据成功
	
	private String current_city  ;
	private long city_id ;
	/**
	 * Stays null until getServiceData succeeds; the account-security tap treats it as a cache and
	 * fetches the user first while it is still null.
	 */
	private User user = null ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_set);
		initViews();
	}
	
	@Override
	protected void initViews() {
	    findViewById(R.id.set_img_back).setOnClickListener(this);
	    findViewById(R.id.set_rl_clear).setOnClickListener(this);
	    findViewById(R.id.set_rl_about).setOnClickListener(this);
	    findViewById(R.id.set_rl_update).setOnClickListener(this);
	    findViewById(R.id.set_rl_safe).setOnClickListener(this);
		((TextView)findViewById(R.id.set_tv_code)).setText(MyUtil.getAppVersionName(this));
		
	}

	@Override
	protected void updateViews() {
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable(){
			@Override
			public void run() {
				// The user is stored in the field before the message is posted, so the handler
				// reads it without msg.obj; a null reply becomes MSG_USERDATA_ERROR.
				user = UserApiService.getInstance().getUserSingleInfo(MyUtil.getAccess_Token());
				Message msg = new Message();
				msg.what = MSG_USERDATA_ERROR;
				if(user!=null)
					msg.what = MSG_USERDATA_OK;
				handler.sendMessage(msg);
			}
		});
		
	}

	private void serviceInit() {
		// The dialog opened here is closed by the handler, which dismisses it on every message it
		// receives.
		MyUtil.showProgressDialog(SetAct.this, "", true);
		Manager.singleThread.execute(new Runnable(){
			@Override
			public void run() {
				// A null reply is reported as MSG_SERVICE_INIT_ERROR, which the handler shows to
				// the user as "already the latest version" rather than as a failure.
				UpdateInfo updateinfo = ApiService.getInstance().getInitData(1, MyUtil.getAppVersionCode(SetAct.this));
				Message msg = new Message();
				msg.what = MSG_SERVICE_INIT_ERROR;
				if(updateinfo != null){
					msg.what = MSG_SERVICE_INIT_OK;
					msg.obj = updateinfo ;
				}
				handler.sendMessage(msg);
				
			}
		});
	}
	
	private void clearCacheFile() {
		Manager.singleThread.execute(new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = CLEAR_DATA_ERROR;
				current_city = AreaHelper.getChoseCityName() ;	//清除前先获取一下
				city_id = AreaHelper.getChooseCityId() ;
				// The database is torn down whatever happens next; only the result of
				// deleteFileCache decides between CLEAR_DATA_OK and CLEAR_DATA_ERROR, and the
				// saved city is written back only on OK.
				MyDatabaseOperation.getInstance(SetAct.this).destory() ;	//清理数据库
				if(Manager.deleteFileCache()){
					msg.what = CLEAR_DATA_OK;
				}
				handler.sendMessage(msg);
			}
		});

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.set_img_back:
			finish();
			break;
		case R.id.set_rl_safe:
			// Three paths: not logged in opens LoginAct and the user is fetched in
			// onActivityResult; logged in with a cached user opens AccountSafeAct directly; logged
			// in without one fetches first and the handler opens the screen on success.
			if(MyUtil.isLogined()) {
				if (user != null){
					Intent it =new Intent(SetAct.this, AccountSafeAct.class) ;
					it.putExtra("has_pay_psd", user.isHas_pay_password()) ;
					it.putExtra("pay_md5_key", user.getPay_md5_key()) ;
					it.putExtra("login_md5_key", user.getMd5_key()) ;
					it.putExtra("has_login_psw", user.isSetPwd()) ;
					startActivity(it);
				} else {
					getServiceData();
				}
			} else {
				startActivityForResult(new Intent(SetAct.this, LoginAct.class), REQUEST_INTENT_TO_ACCOUNT);
			}
			break ;
		case R.id.set_rl_clear:
			MyUtil.showProgressDialog(SetAct.this, "", false);
			clearCacheFile();
			break ;
			
		case R.id.set_rl_update:
			serviceInit();
			break ;
			
		case R.id.set_rl_about:
			Intent aboutIntent = new Intent(this,SellerixCommonWebAct.class);
			aboutIntent.putExtra("title", "关于汇贝生活");
			aboutIntent.putExtra("url", "http://www.app-vendor.example/wap/static/page/about.html");
			startActivity(aboutIntent);
			break ;
		}
	}
	
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs for every message type, including the user-data results whose fetch never
			// showed a dialog.
			MyUtil.dismisProgressDialog();
				switch (msg.what) {
				case MSG_SERVICE_INIT_ERROR:
						mToast.showToast("当前版本为最新版本");
					break;
				case MSG_SERVICE_INIT_OK:
					UpdateInfo updateInfo = (UpdateInfo)msg.obj ;
					if(updateInfo.getNeedUpdate() == 1){	//需要更新
						PackageHelper.needUpdatePackage = true ;
						// The regex matches a literal backslash followed by n, and the replacement
						// yields a real line break, so server text that spells a newline as
						// backslash-n, such as "a\nb", displays on two lines.
						PackageHelper.updateInfo = updateInfo.getInfo().replaceAll("\\\\n", "\\\n") ;
						PackageHelper.upadteAPKUrl = updateInfo.getPackageUrl() ;
					} else {
						mToast.showToast("当前版本为最新版本");
					}
					// Called on both branches, so PackageHelper decides from its own static state
					// what to show; when no update is needed the fields set above keep whatever
					// values they already had.
					PackageHelper.checkUpdate(SetAct.this);
					break;
				
			case CLEAR_DATA_ERROR:
				mToast.showToast("清除失败，请重试！");
				break;
			case CLEAR_DATA_OK:
				mToast.showToast("清除成功！") ;	
				AreaHelper.setChoseCityName(current_city) ;			//清除之後保存当前
				AreaHelper.setChooseCityId(city_id) ;
				// After a successful clear the stored version code is reset to the running app's
				// and the cache-cleared flag is set, alongside restoring the city saved before the
				// wipe.
				MyUtil.setVersionCode(MyUtil.getAppVersionCode(SetAct.this)) ;
				MyUtil.setCacheClear(true);
				break;
				
			case MSG_USERDATA_OK:	
				// Only error code "0" counts as success; any other code shows the server's
				// description, sets the login-status-changed flag and is passed to
				// MyUtil.dealRequestResult.
				if(user.getError_code().equals("0")) {
					MyUtil.saveLoginUser(user);
					Intent it =new Intent(SetAct.this, AccountSafeAct.class) ;
					it.putExtra("has_pay_psd", user.isHas_pay_password()) ;
					it.putExtra("pay_md5_key", user.getPay_md5_key()) ;
					it.putExtra("login_md5_key", user.getMd5_key()) ;
					it.putExtra("has_login_psw", user.isSetPwd()) ;
					startActivity(it);
				} else {
					mToast.showToast(user.getError_description()) ;
					MyUtil.setLoginStatusChange(true);
					MyUtil.dealRequestResult(SetAct.this,  user.getError_code()) ;
				}
				
				break;
			case MSG_USERDATA_ERROR:
				if(MyUtil.netIsConnect(SetAct.this))
					new MyToast(SetAct.this).showToast("请求服务器失败...");
				MyUtil.setLoginStatusChange(true);
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Fetches the user only when the user is now logged in, so backing out of LoginAct without
		// signing in does nothing here.
		if (MyUtil.isLogined()) {
			switch (requestCode) {
			case REQUEST_INTENT_TO_ACCOUNT:		//登录后查询用户信息
				getServiceData();
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
