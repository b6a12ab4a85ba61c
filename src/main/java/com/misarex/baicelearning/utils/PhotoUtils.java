/*
 * Builds the Universal Image Loader configuration. Loader threads run at two below normal
 * priority, and only one decoded size of each image stays in memory. The most recently queued
 * request is served first (LIFO), and the disk cache in cacheFolder has no size limit.
 */
package com.misarex.baicelearning.utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

/**
 * 图片加载配置
 */
public class PhotoUtils {

	/**
	 * ImageLoader 配置：磁盘缓存放在 cacheFolder，默认同时缓存到内存和磁盘
	 */
	public static ImageLoaderConfiguration getImageLoaderConfig(Context context, File cacheFolder) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// The options built above become the defaults for every display call that does not pass
		// its own.
		return new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCache(new UnlimitedDiskCache(cacheFolder))
				.defaultDisplayImageOptions(options)
				.build();
	}
}
