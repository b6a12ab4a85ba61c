// Stand-in for Baidu push's PushManager: binds the app with its API key and reports the bind to the app's PushMessageReceiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class PushManager {
    /** The bind's error code when no API key is given. */
    public static final int ERROR_NO_API_KEY = 30602;

    /**
     * Binds with apiKey and reports the result to the app's receiver. The ids are derived from the
     * key and the package, so the same app and key always get the same user id and channel id.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        if (TextUtils.isEmpty(apiKey)) {
            intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_NO_API_KEY);
        } else {
            UUID app = UUID.nameUUIDFromBytes(apiKey.getBytes(StandardCharsets.UTF_8));
            UUID device = UUID.nameUUIDFromBytes((apiKey + "/" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
            intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, String.valueOf(app.getMostSignificantBits() >>> 40));
            intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, String.valueOf(device.getMostSignificantBits() >>> 1));
            intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, String.valueOf(device.getLeastSignificantBits() >>> 1));
        }
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(intent);
    }

    /** Tags only choose which pushes reach the device; the stand-in sends no pushes, so they are not kept. */
    public static void setTags(Context context, List<String> tags) {
    }
}
