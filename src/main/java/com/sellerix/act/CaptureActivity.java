/*
 * Decodes QR codes from frames passed to the static onCameraFrame. It holds at most one pending
 * frame and keeps the foreground instance in resumedAct, so frames are decoded only while a scan
 * screen is resumed. decodeFrame hands a frame to Manager.singleThread, where zxing reads it. On a
 * usable id the handler beeps, looks the shop up with getShopDetailForPay on the same thread, and
 * opens OrderverifyAct for mobile-pay shops. The decoding flag keeps one frame in flight at a
 * time, from decode through the shop lookup.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.draratix.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.ShopDetail;
import com.bratetra.sellerix.webService.ShopApiService;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫一扫：扫描商户的二维码付款。二维码里是汇贝商户号，识别后与 SellerixAct 输入商户号一样
 * 查询商户（getShopDetailForPay），支持手机支付的商户进入 OrderverifyAct。
 * 相机是设备，这里没有：预览画面由相机替身 onCameraFrame(Bitmap) 交入，用 zxing 解码。
 */
public class CaptureActivity extends BaseAct implements OnClickListener {

	/** 扫码付款（extra "scanType"）：目前唯一的扫描类型 */
	public static final int SCAN_TYPE_PAY = 1;

	/**
	 * The decode outcomes use their own codes, while the shop lookup reports 1 or -1.
	 */
	private static final int MSG_DECODE_OK = 2, MSG_DECODE_INVALID = -2, MSG_DECODE_NONE = -3;

	/** 相机替身交入、尚未解码的一帧 */
	private static Bitmap cameraFrame;
	/** 正在前台的扫描界面 */
	private static CaptureActivity resumedAct;

	private ImageView img_preview;
	/**
	 * Set in decodeFrame and cleared by every handler case except MSG_DECODE_OK, which keeps it
	 * through the shop lookup so no new frame starts meanwhile.
	 */
	private boolean decoding = false;

	private String sellerix_id;
	private ShopDetail shopDetail = null;

	/**
	 * 相机替身：设备的相机不在这里，一帧预览画面（运行时或测试中）由此交入。
	 * 扫描界面在前台时立即解码，否则在它下次显示时解码；每帧只解码一次。
	 */
	public static void onCameraFrame(Bitmap frame) {
		// A newer frame replaces one not yet decoded, so only the latest frame waits.
		cameraFrame = frame;
		if (resumedAct != null)
			resumedAct.decodeFrame();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DECODE_OK:
				playBeep();
				sellerix_id = (String) msg.obj;
				getServiceData();
				break;
			case MSG_DECODE_INVALID:
				decoding = false;
				mToast.showToast("请扫描有效的汇贝商户二维码");
				break;
			case MSG_DECODE_NONE:
				// 未识别出二维码：与相机一样等待下一帧
				decoding = false;
				break;
			case -1:
				decoding = false;
				mToast.showToast("请求服务器失败");
				break;
			case 1:
				decoding = false;
				// 与 SellerixAct 相同：只有支持手机支付的商户进入付款
				if (shopDetail.getError_code().equals("0")) {
					if (!shopDetail.isIs_mobilepay()) {
						mToast.showToast("该商户暂不支持手机支付！");
					} else {
						Intent it = new Intent(CaptureActivity.this, OrderverifyAct.class);
						it.putExtra("sellerix_id", sellerix_id);
						startActivity(it);
						// Finishing here means back from payment does not land on the scanner.
						finish();
					}
				} else if (shopDetail.getError_code().equals("20035")) {
					mToast.showToast("请扫描有效的汇贝商户二维码");
				} else {
					mToast.showToast(shopDetail.getError_description());
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_capture);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedAct = this;
		decodeFrame();
	}

	@Override
	protected void onPause() {
		// Only the registered instance clears the slot, so another instance that has since resumed
		// stays registered.
		if (resumedAct == this)
			resumedAct = null;
		super.onPause();
	}

	@Override
	protected void initViews() {
		findViewById(R.id.capture_img_back).setOnClickListener(this);
		findViewById(R.id.capture_footer_tv_sellerix).setOnClickListener(this);
		img_preview = (ImageView) findViewById(R.id.preview_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.capture_img_back:
			finish();
			break;
		case R.id.capture_footer_tv_sellerix:
			// 改为输入汇贝商户号；从输入页来的回到原来的输入页
			startActivity(new Intent(this, SellerixAct.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			break;
		default:
			break;
		}
	}

	/** 显示并解码相机替身交入的一帧 */
	private void decodeFrame() {
		if (cameraFrame == null || decoding)
			return;
		final Bitmap frame = cameraFrame;
		// The frame is cleared before decoding starts, so it is never decoded twice.
		cameraFrame = null;
		img_preview.setImageBitmap(frame);
		decoding = true;
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				String text = decode(frame);
				if (text == null) {
					handler.sendEmptyMessage(MSG_DECODE_NONE);
					return;
				}
				// 与 SellerixAct 相同：去掉空格，超过 16 位的不是商户号
				String id = text.trim().replaceAll(" ", "");
				if (id.equals("") || id.length() > 16) {
					handler.sendEmptyMessage(MSG_DECODE_INVALID);
				} else {
					handler.obtainMessage(MSG_DECODE_OK, id).sendToTarget();
				}
			}
		});
	}

	/** zxing 解码一帧，没有可识别的码时返回 null */
	private static String decode(Bitmap frame) {
		int width = frame.getWidth(), height = frame.getHeight();
		// ARGB pixels in row order, width times height of them, as RGBLuminanceSource expects.
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	/** 识别成功的提示音 */
	private void playBeep() {
		MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
		// create returns null when the sound cannot be prepared; scanning then goes on silently.
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Released on completion, so each beep frees its own player.
				mp.release();
			}
		});
		player.start();
	}

	@Override
	protected void updateViews() {

	}

	/** 按扫出的商户号查询商户 */
	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				shopDetail = ShopApiService.getInstance().getShopDetailForPay(0, sellerix_id, 0);
				Message msg = new Message();
				msg.what = -1;
				if (shopDetail != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}
}
