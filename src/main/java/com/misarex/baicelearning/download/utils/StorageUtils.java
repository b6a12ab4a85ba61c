/*
 * Checks external storage state: "present" accepts mounted or mounted read-only, while "writable"
 * requires fully mounted.
 */
package com.misarex.baicelearning.download.utils;

import android.os.Environment;

/**
 * 外部存储（SD卡）状态
 */
public class StorageUtils {

	/**
	 * SD卡已挂载（只读也算）
	 */
	public static boolean isSDCardPresent() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * SD卡已挂载且可写
	 */
	public static boolean isSdCardWrittenable() {
		// Read-only media gives false here but true from isSDCardPresent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
