/*
 * Shows a menu of service entries. Three of them open PrePayCard with a numeric serviceType extra.
 * The fourth sets soft_type and checks whether a matching package is installed: if it is, it is
 * launched; otherwise a dialog offers a download. Accepting calls getServiceData, which looks up
 * version info for soft_type on a background executor and posts the result to the handler, which
 * opens the returned URL in a viewer intent.
 */
package com.sellerix.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.Version;
import com.bratetra.sellerix.mUI.MyDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class ServiceAllAct extends BaseAct implements View.OnClickListener{

	/**
	 * Set by onClick before checkToInstallPackage and read later by the getServiceData worker, so
	 * it selects both the package name and the version lookup.
	 */
	private int soft_type;
	
	private static final int MSG_SERVICE_GET_APKURL_ERROR = -5;
	private static final int MSG_SERVICE_GET_APKURL_OK = 5;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_service_all);
		initViews();
	}
	
	/**
	 * Launches the package if MyUtil reports it present; otherwise the dialog lets the user fetch
	 * a download link or cancel.
	 */
	private void checkToInstallPackage(){
		String packageName = "";
		if(soft_type == 4){
			packageName = "com.sellerix.xiteng";
		}else if(soft_type == 7){
			packageName = "com.sellerix.card.ghsmt";
		}
		
		if(MyUtil.isPaceageExist(this, packageName)){
			 //直接启动应用程序
			Intent intent=getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
		}else{
			final MyDialog dialog = new MyDialog(this);
			dialog.show();
			dialog.setTitle("您尚未安装此应用");
			dialog.setMessage("是否现在去下载？");
			dialog.setOnBtnOkClickListener("确定", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//获取下载地址
					getServiceData();
					dialog.cancel();
				}
			});
			
			dialog.setOnBtnCancelClickListener("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	}

	@Override
	protected void initViews() {
		findViewById(R.id.serviceAll_img_back).setOnClickListener(this);
		findViewById(R.id.serviceAll_layout_huarui).setOnClickListener(this);
		findViewById(R.id.serviceAll_layout_shimin).setOnClickListener(this);
		findViewById(R.id.serviceAll_layout_xiteng).setOnClickListener(this);
		findViewById(R.id.serviceAll_layout_yushang).setOnClickListener(this);
		
	}

	@Override
	protected void updateViews() {
		
		
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			
			@Override
			public void run() {
				// Message obj is set only on success; the error message carries no object.
				Version info = ApiService.getInstance().getVersionInfo(soft_type);
				Message msg = new Message();
				msg.what = MSG_SERVICE_GET_APKURL_ERROR;
				if (info != null){
					msg.what = MSG_SERVICE_GET_APKURL_OK;
					msg.obj = info;
				}
				handler.sendMessage(msg);
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.serviceAll_img_back:
			finish();
			break;

		case R.id.serviceAll_layout_huarui:
			startPrePay(10);
			break;
			
		case R.id.serviceAll_layout_yushang:
			startPrePay(9);
			break;
			
		case R.id.serviceAll_layout_shimin:{
			startPrePay(13);
		}
			break;
			
		case R.id.serviceAll_layout_xiteng:
			soft_type = 4;
			checkToInstallPackage();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Forwards the service type code chosen by onClick as the "serviceType" extra.
	 */
	private void startPrePay(int serviceType){
		Intent it_prepay = new Intent(this,PrePayCard.class);
		it_prepay.putExtra("serviceType", serviceType);
		startActivity(it_prepay);
	}
	
	Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
 
            case MSG_SERVICE_GET_APKURL_ERROR:
            	// The failure toast appears only while MyUtil.netIsConnect reports a connection.
            	if(MyUtil.netIsConnect(ServiceAllAct.this))
					mToast.showToast("请求服务器失败...");
				break;
 
            case MSG_SERVICE_GET_APKURL_OK:
            	Version urlinfo = (Version)msg.obj;
				// A null or empty URL does nothing; otherwise ACTION_VIEW passes the URL to
				// whatever app handles it.
				if(urlinfo.getUrl() != null && !urlinfo.getUrl().equals("")){
					Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(urlinfo.getUrl()));
					startActivity(i);
				}
            	break;
 
            default:
            	break;
            }
        };
    };

}
