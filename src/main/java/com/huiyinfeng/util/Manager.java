package com.huiyinfeng.util;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * 全局管理：后台单线程、应用配置、缓存目录
 */
public class Manager {

	// 所有网络请求都在这个单线程里依次执行，结果通过Handler回到界面
	public static ExecutorService singleThread;

	// 应用和用户信息（键见MyUtil）
	public static SharedPreferences appInfoSp;
	public static SharedPreferences.Editor appInfoSpEditor;
	// 随缓存一起清除的信息：版本号、所选城市
	public static SharedPreferences fileSp;
	public static SharedPreferences.Editor fileSpEditor;

	private static Manager instance;
	private static Context context;
	private static String CACHE_HOME_PATH = "";

	private Manager() {
	}

	/**
	 * 每个界面onCreate/onResume都会调用：第一次初始化，退出(shutDown)后重新建立后台线程
	 */
	public static synchronized Manager getInstance(Context ctx) {
		if (instance == null) {
			instance = new Manager();
			context = ctx.getApplicationContext();
			appInfoSp = context.getSharedPreferences("app_info", Context.MODE_PRIVATE);
			appInfoSpEditor = appInfoSp.edit();
			fileSp = context.getSharedPreferences("file_info", Context.MODE_PRIVATE);
			fileSpEditor = fileSp.edit();
			File home = context.getExternalCacheDir();
			if (home == null) {
				home = context.getCacheDir();
			}
			if (home != null) {
				CACHE_HOME_PATH = home.getAbsolutePath() + "/";
			}
		}
		if (singleThread == null || singleThread.isShutdown()) {
			singleThread = Executors.newSingleThreadExecutor(daemonFactory);
		}
		// MyUtil.setVersionCode只put不提交，在这里提交
		fileSpEditor.commit();
		return instance;
	}

	static final ThreadFactory daemonFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	};

	public void shutDown() {
		fileSpEditor.commit();
		if (singleThread != null) {
			singleThread.shutdown();
		}
	}

	/** 缓存根目录，没有存储时为"" */
	public static String getCACHE_HOME_PATH() {
		return CACHE_HOME_PATH;
	}

	/** 升级包下载目录 */
	public static String getCACHE_APK_DIR() {
		return CACHE_HOME_PATH + "apk/";
	}

	/** 图片缓存目录 */
	static String getCACHE_IMAGE_DIR() {
		return CACHE_HOME_PATH + "image/";
	}

	/**
	 * 清除文件缓存（升级包目录除外）、图片缓存和fileSp
	 */
	public static boolean deleteFileCache() {
		ImageHelper.cache.evictAll();
		boolean ok = true;
		if (!"".equals(CACHE_HOME_PATH)) {
			File[] files = new File(CACHE_HOME_PATH).listFiles();
			if (files != null) {
				for (File f : files) {
					if (!f.getAbsolutePath().equals(new File(getCACHE_APK_DIR()).getAbsolutePath())) {
						ok &= delete(f);
					}
				}
			}
		}
		if (fileSpEditor != null) {
			ok &= fileSpEditor.clear().commit();
		}
		return ok;
	}

	private static boolean delete(File f) {
		boolean ok = true;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				ok &= delete(c);
			}
		}
		return f.delete() && ok;
	}

	/**
	 * 请求参数client_info：系统,系统版本,机型,应用版本名,应用版本号
	 */
	public static String getClientInfo() {
		String versionName = "";
		int versionCode = 0;
		if (context != null) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = info.versionName;
				versionCode = info.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String s = "android," + Build.VERSION.RELEASE + "," + Build.MODEL + "," + versionName + "," + versionCode;
		// 值不做URL编码，去掉空格等字符
		return s.replaceAll("[^A-Za-z0-9._,-]", "_");
	}
}
