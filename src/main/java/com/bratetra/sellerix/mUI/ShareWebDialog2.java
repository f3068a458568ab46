/*
 * Shows the act_share target picker and opens the ShareSDK share screen for the tapped platform,
 * using share text supplied by the caller. Callers set shareInfo and text before showing the
 * dialog. Each click picks a platform name, show builds the Share object and opens it, and the
 * dialog then dismisses itself.
 */
package com.bratetra.sellerix.mUI;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.onekeyshare.Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.draratix.R;
import com.bratetra.sellerix.bean.ShareInfo;
import com.bratetra.sellerix.util.MyUtil;

public class ShareWebDialog2 extends AlertDialog implements View.OnClickListener{

	/**
	 * Supplies the title, links and logo. It must be set before any click, because show calls its
	 * getters with no null check.
	 */
	private ShareInfo shareInfo;
	
	/**
	 * Used as the share text exactly as given; no fixed phrase or link is added.
	 */
	private String text;
	
	private Context context;
	
	public ShareWebDialog2(Context context) {
		super(context);
		this.context = context;
	}

	public void setShareInfo(ShareInfo info) {
		this.shareInfo = info;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share);
		initViews();
		
	}

	protected void initViews() {
		this.findViewById(R.id.share_tv_duanxin).setOnClickListener(this);
		this.findViewById(R.id.share_tv_friend).setOnClickListener(this);
		this.findViewById(R.id.share_tv_QQ).setOnClickListener(this);
		this.findViewById(R.id.share_tv_sinaweibo).setOnClickListener(this);
		this.findViewById(R.id.share_tv_weixin).setOnClickListener(this);
		
	}
	/**
	 * 分享的具体实现
	 * @param platfromName
	 */
	private void show(String platfromName) {
		MyUtil.showProgressDialog(context, "", true);
	
		Share oks = new Share(context);
		// address是接收人地址，仅在信息和邮件使用
		oks.setAddress("");
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(shareInfo.getName());
		// titleUrl是标题的网络链接，QQ和QQ空间等使用
		oks.setTitleUrl(shareInfo.getUrl());
		// text是分享文本，所有平台都需要这个字段
		oks.setText(text);
		// imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
		oks.setImageUrl((shareInfo.getLogo()).equals("") ? "http://www.shop.example/wap/static/images/default_list.png" : shareInfo.getLogo());
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(shareInfo.getUrl());
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment("");
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(context.getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(shareInfo.getUrl());
		oks.setPlatform(platfromName);
		// 在自动授权时禁用SSO方式
		oks.disableSSOWhenAuthorize();
		
		// 编辑页面分享内容和图片的回调
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		// Closes the progress dialog before the share screen opens.
		MyUtil.dismisProgressDialog();
		oks.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_tv_weixin:
			show(Wechat.NAME);
			break;
		case R.id.share_tv_friend:
			show(WechatMoments.NAME);
			break;
		case R.id.share_tv_sinaweibo:
			show(SinaWeibo.NAME);
			break;
		case R.id.share_tv_QQ:
			show(QZone.NAME);
			break;
		case R.id.share_tv_duanxin:
			show(ShortMessage.NAME);
			break;
		default:
			break;
		}
		// Dismisses after every click, whether or not the id matched a case.
		this.dismiss();
	}

}
