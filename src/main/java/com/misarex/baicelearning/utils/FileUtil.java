/*
 * Three public static paths join the external storage root with the relative parts from
 * getImageCachePath, getDataPath and getDownloadPath, all under one app folder. isSdCardExists
 * checks the storage state.
 */
package com.misarex.baicelearning.utils;

import android.os.Environment;

/**
 * 应用在存储卡上的目录。没有SD卡时 MyApplication 把三个目录改到应用缓存目录下，
 * 所以它们不是 final，且各目录的相对部分由 getXxxPath 给出。
 */
public class FileUtil {

	/**
	 * The leading slash matters because the storage root's text has no trailing separator, e.g.
	 * /storage/emulated/0 + /baicelearning/data.
	 */
	private static final String APP_FOLDER = "/baicelearning";

	// 图片缓存目录（ImageLoader 的磁盘缓存）
	public static String DEFAULT_CACHE_FOLDER = Environment.getExternalStorageDirectory() + getImageCachePath();
	// 应用数据目录
	public static String DEFAULT_CACHE_PRIVATE = Environment.getExternalStorageDirectory() + getDataPath();
	// 安装包下载目录
	public static String APK_DOWNLOAD = Environment.getExternalStorageDirectory() + getDownloadPath();

	public static String getImageCachePath() {
		return APP_FOLDER + "/cache/images";
	}

	public static String getDataPath() {
		return APP_FOLDER + "/data";
	}

	public static String getDownloadPath() {
		return APP_FOLDER + "/download";
	}

	/**
	 * SD卡是否已挂载且可写
	 */
	public static boolean isSdCardExists() {
		// MEDIA_MOUNTED excludes read-only mounts, which report MEDIA_MOUNTED_READ_ONLY instead.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
