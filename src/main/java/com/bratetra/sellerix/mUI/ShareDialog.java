/*
 * Shows a dialog of share targets. A tap builds share content for one shop, hands it to the
 * ShareSDK one-key share UI for the chosen platform, and then dismisses the dialog. setShop and
 * setShopId must be called before any tap: the shop supplies the name, address, phone and image,
 * while the id forms the detail page address. setService_type chooses the detail page path; if it
 * is never called the value stays 0 and the default path applies.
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
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.util.MyUtil;

public class ShareDialog extends AlertDialog implements View.OnClickListener {

	private Context context;
	private long id;
	private ShopDetail shop;
	private boolean silent = false;
	private String detail_url;
	private int service_type;
	
	public ShareDialog(Context cont) {
		super(cont);
		this.context = cont;
	}
	
	public void setService_type(int service_type){
		this.service_type = service_type;
	}
	
	public void setShopId(long Id) {
		this.id = Id;
	}

	public void setShop(ShopDetail shop) {
		this.shop = shop;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share);
		initViews();
	}
	
	/** 初始化控件 **/
	protected void initViews() {
		findViewById(R.id.share_tv_duanxin).setOnClickListener(this);
		findViewById(R.id.share_tv_friend).setOnClickListener(this);
		findViewById(R.id.share_tv_QQ).setOnClickListener(this);
		findViewById(R.id.share_tv_sinaweibo).setOnClickListener(this);
		findViewById(R.id.share_tv_weixin).setOnClickListener(this);
	}

	/**
	 * Runs from onClick. The progress dialog is shown and dismissed within this call, before the
	 * share UI opens.
	 */
	private void show(String platform) {
		MyUtil.showProgressDialog(context, "", true);
		// 按服务类型选择详情页地址
		switch (service_type) {
		// Values 9, 10 and 13 each select their own detail path prefix; every other value,
		// including 0, falls through to the default.
		case 9: {
			detail_url = "http://www.citydeals.example/wap/yuShang/detail_";
			break;
		}
		case 10: {
			detail_url = "http://www.citydeals.example/wap/huaRui/detail_";
			break;
		}
		case 13: {
			detail_url = "http://www.citydeals.example/wap/shiMin/detail_";
			break;
		}
		default:
			detail_url = "http://www.citydeals.example/wap/shop/detail_";
			break;
		}
		Share oks = new Share(context);
		oks.setAddress("");
		// 标题的内容
		oks.setTitle(shop.getName());
		// The page address is the prefix, then the id, then ".html"; for id 42 that is prefix +
		// "42.html". The same address appears in the title link, the share text and the URL.
		oks.setTitleUrl(detail_url + id + ".html");
		// 分享文本
		String str = "这家店不错哦，一起去吧！" + shop.getName() + "!地址："
				+ shop.getAddress() + ",电话：" + shop.getTelephone() + "。"
				+ detail_url + id + ".html。";
		String str_shareText = "这家店不错哦，一起去吧！" + shop.getName() + "!地址："
				+ shop.getAddress() + ",电话：" + shop.getTelephone() + "。"
				+ detail_url + id + ".html。";
		oks.setText(str_shareText);
		String imgurl = shop.getSmall_image();
		// Only an empty string triggers the fallback to a default list image.
		if (imgurl.equals("")) {
			imgurl = "http://www.citydeals.example/wap/static/images/default_list.png";
		}
		oks.setImageUrl(imgurl);
		oks.setUrl(detail_url + id + ".html");
		oks.setComment("");
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://www.citydeals.example/wap/common/download.html");
		oks.setPlatform(platform);
		// 授权时禁用SSO
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		MyUtil.dismisProgressDialog();
		oks.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_tv_weixin: {
			show(Wechat.NAME);
		}
			break;
		case R.id.share_tv_friend: {
			show(WechatMoments.NAME);
		}
			break;
		case R.id.share_tv_sinaweibo: {
			show(SinaWeibo.NAME);
		}
			break;
		case R.id.share_tv_QQ: {
			show(QZone.NAME);
		}
			break;
		case R.id.share_tv_duanxin: {
			show(ShortMessage.NAME);
		}
			break;
		default:
			break;
		}
		// Dismisses after every click, whether or not the view id matched a platform.
		this.dismiss();
	}
}
