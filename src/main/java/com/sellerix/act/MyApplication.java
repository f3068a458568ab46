/*
 * Sets up the shared Universal Image Loader once per process at application start.
 */
package com.sellerix.act;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 应用程序：启动时初始化图片加载器
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());
	}

	/**
	 * 初始化 Universal Image Loader：内存缓存与磁盘缓存（文件名取 url 的 MD5），后进先出加载。
	 * 已初始化时再次调用不改变原配置。
	 */
	public static void initImageLoader(Context context) {
		// Loader threads run two below normal priority, memory keeps one size per image, and LIFO
		// loads the newest request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);
	}
}
