/*
 * Shows the logged-in user's nickname and avatar and lets the user change the avatar, edit the
 * nickname or open the password screen. initViews shows the loading panel and calls
 * getServiceData, which fetches the user on Manager.singleThread and posts 1 or -1 to handler;
 * handler then saves the user and fills the views, or shows a tappable retry panel. An avatar
 * change goes through the gallery (PHOTO_ZOOM) or the camera (PHOTO_GRAPH) into the crop screen
 * (PHOTO_RESOULT), whose bitmap upSendPicture uploads, and the upload result comes back as
 * MSG_UPSEND_RESULT. The fields user and result are written on the worker thread and read by
 * handler only after the matching message arrives.
 */
package com.sellerix.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratix.R;
import com.huiyinfeng.util.ImageHelper;
import com.huiyinfeng.util.Manager;
import com.bratetra.sellerix.bean.BaseBean;
import com.bratetra.sellerix.bean.User;
import com.bratetra.sellerix.mUI.MyUploadingDialog;
import com.bratetra.sellerix.util.MyUtil;
import com.bratetra.sellerix.webService.UserApiService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;

/**
 * 用户信息页面
 */
public class UserInfoAct extends BaseAct implements View.OnClickListener {
	/** 拍摄照片 */
	private static final int PHOTO_GRAPH = 5;
	/** 从相册选取 */
	private static final int PHOTO_ZOOM = 2;
	/** 截图 */
	private static final int PHOTO_RESOULT = 3;
	/**
	 * MIME type for both the gallery pick and the crop request.
	 */
	private static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Message code for the upload result, distinct from -1 and 1, which getServiceData uses.
	 */
	private static final int MSG_UPSEND_RESULT = 7;
	private LinearLayout layout_loading;
	private LinearLayout layout_body;
	// 加框图片产生的相关内容
	private Bitmap defalutBitmap;
	// 加框后的图片
	private Bitmap bitmap_up;
	private TextView tv_loading_info;
	private TextView tv_loading_fail;
	private ProgressBar progressbar_loading;
	// 获取用户信息返回的数据
	private User user;
	// 上传头像返回
	private BaseBean result;
	private ImageView img_photo;
	private File file;
	private static final int CHANGE_NAME = 4;
	/**
	 * Dispatches worker results on the thread that builds the activity: -1 means the user fetch
	 * returned null, 1 means it returned a User, and MSG_UPSEND_RESULT carries the upload outcome.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case -1:
				// With no network the retry text below is enough, so the toast shows only when
				// connected.
				if (MyUtil.netIsConnect(UserInfoAct.this)) {
					mToast.showToast("请求服务器失败...");
				}
				// Makes the whole loading panel a retry button, handled by the loading_layout case
				// of onClick.
				layout_loading.setOnClickListener(UserInfoAct.this);
				layout_body.setVisibility(View.GONE);
				progressbar_loading.setVisibility(View.GONE);
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_info.setText(getString(R.string.net_error_again));
				layout_loading.setVisibility(View.VISIBLE);
				tv_loading_fail.setVisibility(View.VISIBLE);
				break;
			case 1:
				// Persists the user before updateViews so the stored login data matches what is
				// shown.
				MyUtil.saveLoginUser(user);
				updateViews();
				break;
			case MSG_UPSEND_RESULT:
				if (result != null) {
					if (result.isResult()) {
						// bitmap_up still holds the cropped image set in onActivityResult, so the
						// rounded avatar shows at once without reloading from the server.
						bitmap_up = ImageHelper.getRoundBitmap(defalutBitmap,
								bitmap_up);
						img_photo.setImageBitmap(bitmap_up);
						mToast.showToast("上传成功");
					} else {
						// The server's error text is URL-decoded before it is shown.
						mToast.showToast(URLDecoder.decode(result
								.getError_description()));
					}
				} else {
					mToast.showToast("请求服务器失败");
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_userinfo);
		initViews();
	}

	@Override
	protected void initViews() {
		layout_loading = (LinearLayout) findViewById(R.id.loading_layout);
		tv_loading_info = (TextView) findViewById(R.id.loading_tv_info);
		tv_loading_fail = (TextView) findViewById(R.id.loading_tv_fail);
		progressbar_loading = (ProgressBar) findViewById(R.id.loading_progress_loading);
		img_photo = (ImageView) findViewById(R.id.userinfo_img_photo);
		layout_body = (LinearLayout) findViewById(R.id.userinfo_layout_body);
		findViewById(R.id.userinfo_btn_back).setOnClickListener(this);
		findViewById(R.id.userinfo_layout_img).setOnClickListener(this);
		findViewById(R.id.userinfo_layout_name).setOnClickListener(this);
		findViewById(R.id.userinfo_tv_changepasword).setOnClickListener(this);
		layout_body.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
				R.drawable.default_photo);
		// Passed as the first argument of both getRoundBitmap calls here.
		defalutBitmap = bd.getBitmap();
		getServiceData();
	}

	@Override
	protected void updateViews() {
		layout_loading.setVisibility(View.GONE);
		layout_body.setVisibility(View.VISIBLE);
		// Resets bitmap_up to a fresh copy of the default photo each time the views are filled.
		bitmap_up = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.default_photo);
	
		// Error code "0" means success. Any other code is shown and passed to dealRequestResult.
		// user is non-null here because message 1 is sent only for a non-null result.
		if (user.getError_code().equals("0")) {
			((TextView) findViewById(R.id.userinfo_tv_name)).setText(user
					.getNick_name());
			// The avatar arrives through the callback, so img_photo keeps its current image until
			// loading finishes.
			ImageHelper.loadBitmap(user.getAvator(), new ImageHelper.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					Bitmap roundBitmap = ImageHelper
							.getRoundBitmap(defalutBitmap, bitmap);
					img_photo.setImageBitmap(roundBitmap);
				}
			});
		} else {
			mToast.showToast(user.getError_description());
			MyUtil.dealRequestResult(UserInfoAct.this, user.getError_code());
		}
	}

	@Override
	protected void getServiceData() {
		Manager.singleThread.execute(new Runnable() {
			public void run() {
				user = UserApiService.getInstance().getUserSingleInfo(
						MyUtil.getAccess_Token());
				Message msg = new Message();
				// Defaults to the failure code, so a null response from getUserSingleInfo takes
				// the retry path.
				msg.what = -1;
				if (user != null) {
					msg.what = 1;
				}
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Uploads the cropped avatar off the main thread and posts MSG_UPSEND_RESULT with the server's
	 * answer, which may be null.
	 */
	private void upSendPicture(final Bitmap bitmap) {
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					result = UserApiService.getInstance().uploadHeadFile(
							bitmap);
					Message message = new Message();
					message.what = MSG_UPSEND_RESULT;
					message.obj = result;
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Puts the loading panel back into its in-progress state, then fetches the user again.
	 */
	private void showRefreshView() {
		layout_body.setVisibility(View.GONE);
		progressbar_loading.setVisibility(View.VISIBLE);
		tv_loading_info.setText("努力加载中...");
		layout_loading.setVisibility(View.VISIBLE);
		tv_loading_fail.setVisibility(View.GONE);
		getServiceData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loading_layout:// 重新加载
			// Detached so that repeated taps cannot start more fetches; the -1 handler attaches it
			// again.
			layout_loading.setOnClickListener(null);
			showRefreshView();
			break;
		case R.id.userinfo_btn_back:// 返回
			this.finish();
			break;
		case R.id.userinfo_layout_img:// 更改头像
			// Button 1 opens the gallery and button 2 opens the camera. Each closes the dialog
			// after starting its activity.
			final MyUploadingDialog mDialog = new MyUploadingDialog(this);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
			mDialog.setOnBtn1(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					upSendpicture();
					mDialog.dismiss();
				}
			});
			mDialog.setOnBtn2(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getPhoto();
					mDialog.dismiss();
				}
			});
			break;
		case R.id.userinfo_layout_name:
			startActivityForResult(new Intent(this, ChangeNickNameAct.class),
					CHANGE_NAME);
			break;
		case R.id.userinfo_tv_changepasword:
			Intent it = new Intent(this, ChangepwdAct.class);
			// Passes the md5_key from the last loaded user to the password screen.
			it.putExtra("md5_key", user.getMd5_key());
			startActivity(it);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the nickname screen always reloads the profile, whatever resultCode is.
		if (requestCode == CHANGE_NAME) {
			showRefreshView();
		} else {
			// The camera wrote its photo to file, so the crop starts from that file instead of the
			// returned intent.
			if (requestCode == PHOTO_GRAPH && resultCode == RESULT_OK && file != null) {
				startPhotoZoom(Uri.fromFile(file));
			}
			// Gallery and crop results carry their data in the intent, so a null intent ends
			// handling here.
			if (data != null) {
				if (requestCode == PHOTO_ZOOM) {
					startPhotoZoom(data.getData());
				}
				if (requestCode == PHOTO_RESOULT) {
					Bundle extras = data.getExtras();
					if (extras != null && extras.containsKey("data")) {
						// Because the crop was started with return-data true, the cropped bitmap
						// comes back under the "data" extra.
						bitmap_up = (Bitmap) extras.getParcelable("data");

						if (bitmap_up != null && bitmap_up.getWidth() > 0) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap_up.compress(Bitmap.CompressFormat.JPEG, 75,
									stream);
							upSendPicture(bitmap_up);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the gallery. The chosen image returns under PHOTO_ZOOM and goes straight to the crop
	 * screen.
	 */
	private void upSendpicture() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTO_ZOOM);
	}

	private void getPhoto() {
		// 涵盖要拍摄照片的资料的Intent
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String path = Environment.getExternalStorageDirectory().toString();
		File f = new File(path);
		// listFiles returns null when the storage root cannot be listed, and that case is reported
		// as a missing SD card.
		if (f != null && f.listFiles() == null) {
			mToast.showToast("未检测到SD卡");
		} else {
			// Deletes earlier "_temp.jpg" captures so that each attempt leaves only one temp file.
			for (File fileDel : f.listFiles()) {
				if (fileDel != null && fileDel.toString().endsWith("_temp.jpg")) {
					fileDel.delete();
				}
			}
			// Timestamped name, for example 1700000000000_temp.jpg, so it matches the cleanup
			// filter above.
			file = new File(Environment.getExternalStorageDirectory() + "/"
					+ System.currentTimeMillis() + "_temp.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, PHOTO_GRAPH);
		}
	}

	/**
	 * 调用系统裁剪工具
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a square 1:1 crop scaled to 100 by 100 and returned as a bitmap in the result
		// intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY是裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_RESOULT);
	}
}
