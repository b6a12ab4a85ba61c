/*
 * Wraps one private SharedPreferences file named "settings" with typed getters and setters for
 * string and boolean keys. The setters use apply, so the value is visible at once in this process
 * and written to disk in the background.
 */
package com.misarex.baicelearning.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，保存在 SharedPreferences 中
 */
public class SharedPreferencesSettings {

	private static final String PREFERENCE_NAME = "settings";
	// 服务器地址
	public static final String PREFERENCE_KEY_DOMAIN = "domain";
	// 是否第一次进入在线考试（显示操作引导）
	public static final String PREFERENCE_KEY_IS_FIRST_ONLINE_TEST = "is_first_online_test";

	private SharedPreferences preferences;

	public SharedPreferencesSettings(Context context) {
		preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns defaultValue when the key is absent; reading a key stored with another type throws
	 * ClassCastException.
	 */
	public String getPreferenceValue(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public boolean getPreferenceValue(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void setPreferenceValue(String key, String value) {
		// apply returns before the disk write, and a following getPreferenceValue in the same
		// process already sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	public void setPreferenceValue(String key, boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}
}
