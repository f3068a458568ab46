/*
 * Shows a QR code and share targets for giving a voucher to a friend. onCreate builds the views,
 * reads the voucher from the extras and, if present, calls getServiceData, which fetches a
 * ShareVoucher on the worker thread and signals handler. On error code "0" the handler builds
 * content from the unique code, and updateViews draws a QR code of the receive link. A tap on the
 * share grid maps its position to a platform, and show configures and opens the Share panel.
 * content stays empty until that success, and onItemClick refuses to share while it is empty.
 */
package com.sellerix.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.Share;
import cn.sharesdk.onekeyshare.ShareContentCustomizeDemo;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.google.zxing.WriterException;
import com.draratix.R;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.adapter.ShareAdapter;
import com.bratetra.sellerix.bean.ShareVoucher;
import com.bratetra.sellerix.bean.VoucherItemInfo;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.ApiService;

public class GiveFriendAct extends BaseAct implements View.OnClickListener, AdapterView.OnItemClickListener {
	

	private ImageView img;
	/**
	 * Written on the worker thread and read by handler, updateViews and show; only a message with
	 * what 1 means it is non-null.
	 */
	private ShareVoucher shareVoucher;
	String platform = "";
	private VoucherItemInfo voucher;
	private Share oks;
	/**
	 * Empty until the handler's success branch fills it; onItemClick uses it only as a readiness
	 * check, since show is given its own text.
	 */
	private String content = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shareto_friend);
		initViews();
		// getExtras() must not be null here. A missing or null voucher shows a toast and stops
		// before any request.
		if (getIntent().getExtras().containsKey("voucher")) {
			voucher = (VoucherItemInfo) getIntent().getExtras().get("voucher");
		}
		if (voucher == null) {
			mToast.showToast("未找到相关代金券");
			return;
		}
		getServiceData();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_img_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * One Share instance is kept and reconfigured on each call, with the receive link for
	 * shareVoucher's id as title URL, site URL and URL. Only Sina Weibo and short message get the
	 * link appended to the text. The progress dialog is dismissed before show() opens the panel.
	 */
	private void show(String platform, String title,
			String content) {
		MyUtil.showProgressDialog(this, "", true);
		if (oks == null) {
			oks = new Share(this);
		}
		oks.setAddress("");
		oks.setTitle(title);
		oks.setTitleUrl("http://www.voucherapp.example/wap/app/recieveVoucher.jsp?code_id=" + shareVoucher.getId());
		if(platform.equals(SinaWeibo.NAME) || platform.equals(ShortMessage.NAME)) {
			content += "http://www.voucherapp.example/wap/app/recieveVoucher.jsp?code_id=" + shareVoucher.getId();
		}
		oks.setText(content);
		oks.setImageUrl("http://file.market.xiaomi.com/thumbnail/PNG/l114/AppStore/efbfffb1-8041-426a-8539-ccf67dbfd43f");
		oks.setComment("");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.voucherapp.example/wap/app/recieveVoucher.jsp?code_id=" + shareVoucher.getId());
		oks.setUrl("http://www.voucherapp.example/wap/app/recieveVoucher.jsp?code_id=" + shareVoucher.getId());
		oks.setPlatform(platform);
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		MyUtil.dismisProgressDialog();
		oks.show();

	}

	@Override
	protected void initViews() {
		TextView tv_title = (TextView) findViewById(R.id.share_title_name);
		tv_title.setText("送给好友");
		img = (ImageView) findViewById(R.id.share_img);
		TextView tv_input = (TextView) findViewById(R.id.share_tv_msg);
		tv_input.setText("邀请好友扫描二维码领取代金券");
		ImageView back = (ImageView) findViewById(R.id.share_img_back);
		back.setOnClickListener(this);
		GridView sharegridview = (GridView) findViewById(R.id.share_gridView);
		sharegridview.setAdapter(new ShareAdapter(this));
		sharegridview.setOnItemClickListener(this);
	}

	@Override
	protected void updateViews() {
		// The QR code encodes the same receive link that show shares; a WriterException only
		// prints a stack trace and leaves the image unset.
		String str_url = "http://www.voucherapp.example/wap/app/recieveVoucher.jsp?code_id=" + shareVoucher.getId();
		Bitmap bit;
		try {
			bit = MyUtil.cretaeQRBitmap(this, str_url);
			img.setImageBitmap(bit);
		} catch (WriterException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void getServiceData() {
			Manager.singleThread.execute(new Runnable() {
				
				@Override
				public void run() {
					shareVoucher = ApiService.getInstance().shareVoucher(voucher.getId() + "");
					Message msg = new Message();
					msg.what = -1;
					if(shareVoucher != null){
						msg.what = 1;
					}
					handler.sendMessage(msg);
				}
			});
		}
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				// The failure toast appears only while the network is connected.
				if(MyUtil.netIsConnect(GiveFriendAct.this)){
					mToast.showToast("获取代金券领取码失败，请稍候重试...");
				}
				break;
			case 1:
				// Error code "0" means success; any other code shows the server's message and is
				// passed to MyUtil.dealRequestResult.
				if(shareVoucher.getError_code().equals("0")){
					StringBuffer shareContent = new StringBuffer();
					shareContent
					.append("领取码：" + shareVoucher.getUnique_code())
					.append("，" + "“这是我的代金券，这家店很赞，你也来用吧。”");
					content = shareContent.toString();
					updateViews();
				}else {
					mToast.showToast(shareVoucher.getError_description());
					MyUtil.dealRequestResult(GiveFriendAct.this, shareVoucher.getError_code());
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		if(content == null || content.equals("")) {
			mToast.showToast("获取代金券领取码失败，请稍候重试...");
			return;
		}
		// Grid positions 0 to 4 map to the five platforms; any other position leaves platform at
		// its previous value, empty at first.
		switch (pos) {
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
		default:
			break;
		}
		// The amount in the text is voucher.getValue() divided by 100, followed by the segment
		// name.
		show(platform, "领取码:" + shareVoucher.getUnique_code(), "亲,送你一张" + voucher.getValue() / 100 + "元的" + voucher.getSegment().getName() + "代金券,赶快来领取哦");
	}
}
