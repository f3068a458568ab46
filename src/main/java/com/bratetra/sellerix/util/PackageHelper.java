/*
 * Drives the app's self-update, plus launcher-shortcut and old-package chores. When
 * needUpdatePackage is set, checkUpdate shows a dialog whose confirm button logs out, clears the
 * cache, then either installs an existing APK or calls update. update starts a thread running
 * downloadUpdateFile, which reports progress as Handler messages. The handler built in checkUpdate
 * updates the dialog and calls updatePackage, which launches the installer and ends the process.
 * Static fields carry the shared state: upadteAPKUrl must be set before any download or path
 * lookup, and isDownLoading links the UI thread with the download loop.
 */
package com.bratetra.sellerix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerix.act.MainAct;
import com.draratix.R;
import com.huiyinfeng.util.Manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * 升级助手
 * 
 */
public class PackageHelper {
	private static final String TAG = "PackageHelper:";

	/**
	 * Download directory; update creates it if it is missing.
	 */
	static File homeFile = new File(Manager.getCACHE_APK_DIR());
	public static String updateInfo = "是否升级?";
	public static boolean needUpdatePackage = false;
	/**
	 * Set false when update starts and true on DOWNLOAD_COMPLETE; the confirm button reuses an
	 * existing APK only while this flag is true.
	 */
	static boolean hasDownLoad = true;
	/**
	 * Volatile because the UI thread sets and clears it while the download thread reads it in its
	 * read loop; clearing it stops the transfer after the current chunk.
	 */
	static volatile boolean isDownLoading = false;
	
	/**
	 * A zero-length file counts as absent, so an empty leftover leads to a fresh download.
	 */
	public static boolean hasUpdateApkFile() {
		File apk = new File(getUpdateApkFilePath());
		return apk.exists() && apk.length() > 0;
	};

	/**
	 * Joins the cache directory string and the last path segment of upadteAPKUrl without adding a
	 * separator. For a URL ending in /files/app.apk, the result is that directory string plus
	 * app.apk. The substring call throws if upadteAPKUrl is null.
	 */
	public static String getUpdateApkFilePath() {
		return new StringBuilder(String.valueOf(Manager.getCACHE_APK_DIR()))
				.append(upadteAPKUrl.substring(upadteAPKUrl.lastIndexOf("/") + 1))
				.toString();
	}

	/**
	 * Drops queued progress messages from an earlier run and marks the download unfinished. If the
	 * target APK already exists, no thread is started.
	 */
	public static void update(final Handler handler) {
		handler.removeMessages(DOWNLOAD_ING);
		hasDownLoad = false;
		if (!homeFile.exists()) {
			homeFile.mkdirs();
		}
		if (!hasUpdateApkFile()) {
			// Deletes stale .apk and .temp files before downloading; a null result from listFiles
			// is treated as an empty directory.
			File[] apks = homeFile.listFiles();
			for (File file : apks == null ? new File[0] : apks) {
				if (file.getName().toLowerCase().endsWith(".apk")
						|| file.getName().toLowerCase().endsWith(".temp")) {
					file.delete();
				}
			}
			// Any exception that escapes downloadUpdateFile, including one thrown while its
			// finally block closes streams, is reported as DOWNLOAD_FAIL.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						downloadUpdateFile(upadteAPKUrl, handler);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(DOWNLOAD_FAIL);
					}
					super.run();
				};
			};
			// Set before the thread starts, so a second tap on the confirm button sees a download
			// already running.
			isDownLoading = true;
			thread.start();
		}

	}	
	
	public static final int DOWNLOAD_START = 0;
	public static final int DOWNLOAD_ING = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_FAIL = 3;
	
	private static void downloadUpdateFile(String updateUrl,
			Handler handler) throws Exception {
		handler.sendEmptyMessage(DOWNLOAD_START);
		MLog.e("downloadUpdateFile", updateUrl + "");
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		long currentSize = 0;
		int lenght = 0;
		long countLenght = 0;
		int count = 0;
		// Bytes are written first to a fixed apk.temp file, which becomes the named APK only after
		// the length check passes.
		File tempFile = new File(new StringBuilder(String.valueOf(Manager.getCACHE_APK_DIR()))
				.append("apk.temp").toString());
		if (!tempFile.exists()) {
			tempFile.createNewFile();
		}
		try {
			URL url = new URL(updateUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", "PacificHttpClient");
			if (currentSize > 0) {
				conn.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			// Allows 10 s to connect and 20 s per read; a timeout lands in the catch block and is
			// reported as failure.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			lenght = conn.getContentLength();
			// Only 404 is rejected here; other error codes make getInputStream throw, which also
			// ends in the catch block.
			if (conn.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = conn.getInputStream();
			fos = new FileOutputStream(tempFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			// Stops at the end of the stream, or as soon as isDownLoading is cleared, for example
			// by the cancel button.
			while ((readsize = is.read(buffer)) > 0 && isDownLoading) {
				fos.write(buffer, 0, readsize);
				countLenght += readsize;
				// 进度每增加10%通知一次
				if (count == 0
						|| (int) (countLenght * 100 / lenght) - 10 > count) {
					// Limits progress reports to roughly one per 10%. The first chunk always
					// reports and sets count to 10. After that, a report needs a percent above
					// count plus 10: 21% sets count to 20, and the next report waits for 31%.
					// After a jump to 60% with count at 20, each following chunk reports until
					// count catches up.
					count += 10;

					Message message = new Message();
					message.what = DOWNLOAD_ING;
					message.arg1 = (int) (countLenght * 100 / lenght);
					handler.sendMessage(message);
				}
			}
			// Success requires the byte total to equal the reported content length, so a cancelled
			// or cut-short transfer is reported as failure, as is a server that reports no length
			// (-1).
			if (countLenght > 0 && countLenght == lenght) {
				fos.close();
				tempFile.renameTo(new File(getUpdateApkFilePath()));
				handler.sendEmptyMessage(DOWNLOAD_COMPLETE);
			} else {
				handler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(DOWNLOAD_FAIL);
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				is.close();
			}

			if (fos != null) {
				fos.close();
			}

			// On a length mismatch, the partial temp file is deleted, so the next attempt starts
			// from an empty file.
			if (countLenght != lenght) {
				tempFile.delete();
			} else {
				File updateFile = new File(getUpdateApkFilePath());
				updateFile.createNewFile();
				tempFile.renameTo(updateFile);
			}

		}
	}
	public static String upadteAPKUrl;
	/**
	 * The most recent dialog built by checkUpdate; updatePackage and the handler read it.
	 */
	public static AlertDialog dialog;

	/**
	 * 版本更新
	 * 
	 * @param context
	 *            上下文
	 * @return 是否更新
	 */
	public static boolean checkUpdate(final Context context) {
		// Returns true at once when an update is offered; the download and the install happen
		// later, through the buttons and the handler.
		boolean haveUpdate = false;
		if (needUpdatePackage) {
			haveUpdate = true;
			View view = View.inflate(context, R.layout.package_update_dialog,
					null);
			final TextView dialog_text = (TextView) view
					.findViewById(R.id.package_update_dialog_tv_msg);
			dialog_text.setText(updateInfo);
			final ProgressBar pb = (ProgressBar) view
					.findViewById(R.id.package_update_dialog_pb);
			// The no-argument constructor binds this Handler to the calling thread's Looper, so
			// checkUpdate must run on a thread that has one, normally the UI thread, where these
			// view updates then run.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case DOWNLOAD_START:
						isDownLoading = true;
						dialog_text.setText("准备下载");
						pb.setVisibility(View.VISIBLE);
						break;
					case DOWNLOAD_ING:
						dialog_text.setText(new StringBuilder(context
								.getString(R.string.app_downloading)).append(
								":" + msg.arg1 + "%"));
						pb.setProgress(msg.arg1);
						break;
					case DOWNLOAD_COMPLETE:
						// Marks the file complete and installs it right away, with no further
						// button tap.
						hasDownLoad = true;
						pb.setProgress(100);
						dialog_text.setText("下载完成");
						isDownLoading = false;
						updatePackage(context);
						if (dialog==null?false:true & dialog.isShowing()) {
							dialog.dismiss();
						}
						break;
					case DOWNLOAD_FAIL:
						isDownLoading = false;
						dialog_text.setText("下载失败");
						break;
					default:
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.update_title);
			builder.setView(view);
			builder.setPositiveButton("现在更新",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (Manager.getCACHE_HOME_PATH().equals("")) {
									Toast.makeText(context, "", Toast.LENGTH_LONG).show();
								}
								if (isDownLoading) {
									Toast.makeText(context, "正在下载更新包...", Toast.LENGTH_SHORT).show();
								} else {
									// Reflection reads mShowing from the superclass of the
									// dialog's runtime class. If that field is missing, the
									// exception skips the logout, cache clearing and download
									// below.
									Field field = dialog.getClass().getSuperclass().getDeclaredField(
										    "mShowing" );
									field.setAccessible( true );
									// 将mShowing变量设为false，使点击按钮后对话框不关闭
									field.set(dialog, false );
									MyUtil.logout();
									Manager.deleteFileCache();
									// Reuses a non-empty APK only while hasDownLoad is true.
									// Because the flag starts true, this covers files finished in
									// this process and files left from earlier runs.
									if (hasUpdateApkFile() && hasDownLoad) {
										updatePackage(context);
									} else {
										update(handler);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			builder.setNegativeButton("以后再说",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Clearing the flag makes a running download loop stop after its
								// current chunk.
								isDownLoading = false;
								Field field = dialog.getClass()
										.getSuperclass().getDeclaredField(
												"mShowing");
								field.setAccessible(true);
								// 将mShowing变量恢复为true，使对话框可以正常关闭
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					});
			// Kept in the static field so updatePackage can set mShowing back to true before the
			// process exits.
			dialog = builder.show();
		}
		return haveUpdate;
	}

	/**
	 * 更新程序
	 * @param context 上下文
	 */
	public static void updatePackage(Context context) {
		// NEW_TASK is required because the context need not be an Activity; the data is a file URI
		// for the saved APK, with the package-archive MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + getUpdateApkFilePath()),
				"application/vnd.android.package-archive");
		Manager.deleteFileCache();
		MLog.e("PackageHelper:","updatePackage  is ok");
		context.startActivity(intent);
		
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量恢复为true，使对话框可以正常关闭
			field.set(dialog, true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// Ends the process right after handing off to the installer.
		System.exit(0);
	}

	/**
	 * 检查老版本并删除
	 * 
	 * @param context
	 *            上下文
	 */
	public static void checkOldVersion(final Context context) {
		// Checks each installed package name for the given marker, skipping the one excluded name,
		// and stops at the first match; the uninstall prompt appears only when a match is found.
		final List<PackageInfo> infos = context.getPackageManager()
				.getInstalledPackages(0); // 获取所有程序
		boolean flag = false;
		for (PackageInfo p : infos) { // 遍历程序
			String pName = p.packageName;
			if (pName.contains("com.m1905.mobile")
					&& !pName.equals("com.m1905.mobilefree")) {
				flag = true;
				break;
			}
		}

		if (flag) {
			new AlertDialog.Builder(context).setTitle("温馨提示：").setMessage(
					"新版本已安装成功，请卸载老版本程序。").setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							unInstallPackage(context, infos);
						}
					}).show();
		}
	}

	/***
	 * 卸载老版本
	 * 
	 * @param context
	 *            上下文
	 * @param infos
	 *            所有应用信息集合
	 */
	private static void unInstallPackage(Context context,
			List<PackageInfo> infos) {

		// Sends one ACTION_DELETE intent per matching package, so several matches open several
		// uninstall screens.
		for (PackageInfo p : infos) {
			String pName = p.packageName;
			if (pName.contains("com.m1905.mobile")
					&& !pName.equals("com.m1905.mobilefree")) {
				Uri packageURI = Uri.parse("package:" + pName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
						packageURI);
				context.startActivity(uninstallIntent);
			}
		}
	}

	/**
	 * 建立快捷方式
	 * 
	 * @param context
	 *            上下文
	 */
	public static void addAppIcon(final Context context) {
		// Runs only on the first launch of a given versionCode. The version is saved before the
		// prompt appears, so declining still prevents a second prompt for that version. Any
		// existing shortcut is removed first.
		if (isFirstOpen(context)) {
			setFirstOpen(context);
			delShortcut(context);
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("是否要创建桌面快捷方式？")
					.setPositiveButton(
							R.string.buttonConfirm,
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											"com.android.launcher.action.INSTALL_SHORTCUT");
									// 快捷方式名称
									intent.putExtra(
											Intent.EXTRA_SHORTCUT_NAME,
											context.getString(R.string.app_name));
									// 不允许重复创建
									intent.putExtra("duplicate", false);
									// Launch intent for MainAct, built the same way as in
									// delShortcut so that both broadcasts describe the same
									// shortcut.
									Intent it = new Intent(
											Intent.ACTION_MAIN);
									it.addCategory(Intent.CATEGORY_LAUNCHER);
									it.setClass(context, MainAct.class);
									// 快捷方式的动作
									intent.putExtra(
											Intent.EXTRA_SHORTCUT_INTENT, it);
									intent.putExtra(
											Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
											Intent.ShortcutIconResource
													.fromContext(context,
															R.drawable.app));
									context.sendBroadcast(intent);
								}
							})
					.setNegativeButton(R.string.buttonCancel, null).show();
		}
	}
	/**  
     * 判断是否是当前版本第一次开启应用  
     * @param context  
     * @return  
     */  
    public static boolean isFirstOpen(Context context){
        boolean isFirstOpen=false;
        try {
            PackageManager pm=context.getPackageManager();    
            PackageInfo pinfo=pm.getPackageInfo(context.getPackageName(), 0);
            int versionCode =  pinfo.versionCode; 
            // Compares against the stored code, which defaults to 0, so a fresh install counts as
            // a first open; any lookup failure leaves the result false.
            if(versionCode!= Manager.appInfoSp.getInt("packageVersionCode", 0)){
            	isFirstOpen=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFirstOpen;
    }  
    
  /** 
     * 保存版本号 
     * @param context 
     */  
    public static void setFirstOpen(Context context){
        try {
        PackageManager pm=context.getPackageManager();    
        PackageInfo pinfo;
            pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            int versionCode =  pinfo.versionCode; 
            // commit writes synchronously, so the stored code is saved before the prompt appears.
            Manager.appInfoSpEditor.putInt("packageVersionCode", versionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
	private static void delShortcut(Context context) {  
		  
        // Uses the same name and MainAct launch intent as the install broadcast, which lets the
        // launcher find the shortcut to remove.
        Intent shortcut = new Intent(  
                "com.android.launcher.action.UNINSTALL_SHORTCUT");  
  
        // 快捷方式名称  
          
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context  
                .getString(R.string.app_name));  
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);
        it.setClass(context,MainAct.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);  
  
        context.sendBroadcast(shortcut);  
    }  
}
