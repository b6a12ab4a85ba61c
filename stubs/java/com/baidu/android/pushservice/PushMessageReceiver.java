// Stand-in for Baidu push's PushMessageReceiver: the base of the app's receiver of push service results.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    static final String EXTRA_METHOD = "method";
    static final String METHOD_BIND = "method_bind";
    static final String EXTRA_ERROR_CODE = "error_code";
    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_REQUEST_ID = "request_id";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction()) && METHOD_BIND.equals(intent.getStringExtra(EXTRA_METHOD))) {
            onBind(context, intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getStringExtra(EXTRA_APP_ID),
                    intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID),
                    intent.getStringExtra(EXTRA_REQUEST_ID));
        }
    }

    /** The result of PushManager.startWork; errorCode 0 means bound, with the ids to push to. */
    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
                                String requestId);
}
