/*
 * Finds the app's launch activity and passes it, with the count, to the badger whose supported
 * launchers include the current home app's package. A ShortcutBadgeException is logged with the
 * count instead of reaching the caller.
 */
package com.misarex.baicelearning.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * 设置桌面图标上的未读数角标。按当前桌面（HOME）的包名选用 Badger，没有匹配时用 DefaultBadger。
 */
public class ShortcutBadger {

	private static final String TAG = "ShortcutBadger";

	/**
	 * DefaultBadger is the only entry, so every lookup ends with it.
	 */
	private static final List<Badger> BADGERS = Arrays.<Badger>asList(new DefaultBadger());

	/**
	 * context 为 null 时不做任何事
	 */
	public static void applyCount(Context context, int badgeCount) {
		if (context == null) {
			return;
		}
		try {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launchIntent == null || launchIntent.getComponent() == null) {
				// An app with no launchable main activity has no component to badge; this is
				// logged like any other badge failure.
				throw new ShortcutBadgeException("no launch activity for " + context.getPackageName());
			}
			getBadger(context).executeBadge(context, launchIntent.getComponent(), badgeCount);
		} catch (ShortcutBadgeException e) {
			Log.e(TAG, "unable to apply badge count " + badgeCount, e);
		}
	}

	public static void removeCount(Context context) {
		// Clearing the badge is a count of zero.
		applyCount(context, 0);
	}

	private static Badger getBadger(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo != null && resolveInfo.activityInfo != null) {
			String launcher = resolveInfo.activityInfo.packageName;
			for (Badger badger : BADGERS) {
				if (badger.getSupportLaunchers().contains(launcher)) {
					return badger;
				}
			}
		}
		// Fallback used when the home app cannot be resolved or no badger lists its package.
		return BADGERS.get(0);
	}
}
