/*
 * Invitation screen where a tap on the grid of share targets maps the position to a ShareSDK
 * platform name and opens a reusable invite dialog. When the dialog's share button is tapped, a
 * Share request is built with a fixed title, text and links for that platform. The platform and
 * shareDialog fields connect the grid tap to the later share-button tap.
 */
package com.sellerix.act;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.sharesdk.onekeyshare.Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.draratix.R;
import com.bratetra.sellerix.adapter.ShareAdapter;
import com.bratetra.sellerix.mUI.MyInviteDialog;
import com.bratetra.sellerix.util.MyUtil;

/**
 * 分享好友Activity
 */
public class ShareToFriendAct extends BaseAct implements View.OnClickListener,AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shareto_friend);
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share_img_back:
				finish();
				break;
		}
	}

	@Override
	protected void initViews() {
		findViewById(R.id.share_img_back).setOnClickListener(this);
		((ImageView)findViewById(R.id.share_img)).setBackgroundResource(R.drawable.download_qr_url);
		GridView shareGv = (GridView)findViewById(R.id.share_gridView);
		shareGv.setAdapter(new ShareAdapter(this));
		shareGv.setOnItemClickListener(this);
	}

	@Override
	protected void updateViews() {
	}

	@Override
	protected void getServiceData() {

	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		showShareDialog(position);
	}
	
	/**
	 * Only positions 0 to 4 set a value; any other position keeps the previous choice, or the
	 * empty string before any valid tap.
	 */
	String platform = "";
	private void showShareDialog(int which) {
		switch (which) {
		case 0:
			platform = Wechat.NAME;
			break;
		case 1:
			platform = WechatMoments.NAME;
			break;
		case 2:
			platform = SinaWeibo.NAME;
			break;
		case 3:
			platform = QZone.NAME;
			break;
		case 4:
			platform = ShortMessage.NAME;
			break;
		}
		
		// The dialog is built once and reused across taps; its message is cleared after showing so
		// an earlier note does not carry over.
		if (shareDialog == null) {
			shareDialog = new MyInviteDialog(this);
		}
		shareDialog.show();
		shareDialog.clearMessage();
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the dialog's message
		// field.
		shareDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		shareDialog.setOnBtnShareClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener reads the platform field when the button is tapped, so it uses the
				// latest grid choice; the user's typed message is appended to the fixed invitation
				// text.
				show(platform, "汇贝-指尖上的生活！", "附近商家一应俱全，手机下单，即时送达，打折优惠，快捷支付，还有千万红包等你拿！" + shareDialog.getMessage());
			}
		});
		shareDialog.setOnBtnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.cancel();
			}
		});
	}

	private void show(String platform, String title, String content) {
		// The invite dialog is closed before the share UI opens; the progress dialog only spans
		// the synchronous setup below and is dismissed just before oks.show.
		if (shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		MyUtil.showProgressDialog(ShareToFriendAct.this, "", true);
		Share oks = new Share(this);
		oks.setAddress("");
		oks.setTitle(title);
		oks.setTitleUrl("http://www.app-vendor.example/wap/common/download.html");
		// 微博和短信的分享文本后附上下载链接
		if (platform.equals(SinaWeibo.NAME) || platform.equals(ShortMessage.NAME))
			oks.setText(content + "http://www.app-vendor.example/wap/common/download.html");
		else 
			oks.setText(content);
		oks.setImageUrl("http://file.market.xiaomi.com/thumbnail/PNG/l114/AppStore/efbfffb1-8041-426a-8539-ccf67dbfd43f");
		oks.setComment("");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.app-vendor.example/wap/common/download.html");
		oks.setUrl("http://www.app-vendor.example/wap/common/download.html");
		
		oks.setPlatform(platform);
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		MyUtil.dismisProgressDialog();
		oks.show();
	}
	
	private MyInviteDialog	shareDialog;	

}
