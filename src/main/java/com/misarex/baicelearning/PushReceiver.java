/*
 * Handles the push service's bind callback and keeps the user and channel ids in static Utils
 * fields, but only when the error code is 0.
 */
package com.misarex.baicelearning;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.misarex.baicelearning.utils.Utils;

/**
 * 百度云推送的绑定结果，registerDevice 上传这里保存的 userId 和 channelId
 */
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // A failed bind leaves any ids stored earlier untouched.
        if (errorCode == 0) {
            Utils.baiduUserId = userId;
            Utils.baiduChannelId = channelId;
        }
    }
}
