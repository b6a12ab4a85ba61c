/*
 * Sends the badge count, with the package and class names of the launcher component, as a
 * BADGE_COUNT_UPDATE broadcast. It also lists the launcher packages that ShortcutBadger matches
 * against.
 */
package com.misarex.baicelearning.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * 通过 BADGE_COUNT_UPDATE 广播把角标数、包名和启动类告诉桌面。
 * 没有其它 Badger 匹配当前桌面时也用它。
 */
public class DefaultBadger implements Badger {

	private static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";
	private static final String INTENT_EXTRA_BADGE_COUNT = "badge_count";
	private static final String INTENT_EXTRA_PACKAGENAME = "badge_count_package_name";
	private static final String INTENT_EXTRA_ACTIVITY_NAME = "badge_count_class_name";

	@Override
	public void executeBadge(Context context, ComponentName componentName, int badgeCount)
			throws ShortcutBadgeException {
		Intent intent = new Intent(INTENT_ACTION);
		intent.putExtra(INTENT_EXTRA_BADGE_COUNT, badgeCount);
		intent.putExtra(INTENT_EXTRA_PACKAGENAME, componentName.getPackageName());
		intent.putExtra(INTENT_EXTRA_ACTIVITY_NAME, componentName.getClassName());
		try {
			// Any runtime failure of the broadcast is rethrown as the checked
			// ShortcutBadgeException, which ShortcutBadger logs.
			context.sendBroadcast(intent);
		} catch (RuntimeException e) {
			throw new ShortcutBadgeException("unable to send badge broadcast", e);
		}
	}

	@Override
	public List<String> getSupportLaunchers() {
		// Compared with the home activity's package name; ShortcutBadger also falls back to this
		// badger when no package matches.
		return Arrays.asList("com.sec.android.app.launcher", "com.sec.android.app.twlauncher");
	}
}
