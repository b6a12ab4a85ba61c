// Stand-in for Umeng analytics' MobclickAgent: an analytics service, so nothing is fetched or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /** Would fetch the online parameters set in the analytics console; the stand-in has none. */
    public static void updateOnlineConfig(Context context) {
    }
}
