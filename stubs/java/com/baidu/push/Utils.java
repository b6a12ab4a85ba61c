// Stand-in for the Baidu push sample's Utils: reads a value of the application's manifest meta-data.
package com.baidu.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utils {

    /** The meta-data value under metaKey, or null when there is none. */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData == null ? null : info.metaData.get(metaKey);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
