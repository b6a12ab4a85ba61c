// Stand-in for Cordova's LOG: writes to Android's log.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
