// Stand-in for the Gensee live-class SDK's RtComp: checks the InitParam and answers with the room parameter string for joining.
package com.gensee.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gensee.entity.InitParam;

public class RtComp {
    /** The domain (site address) is missing. */
    public static final int ERR_DOMAIN = -100;
    /** The service type is missing. */
    public static final int ERR_SERVICE_TYPE = -106;
    /** No live room (live id) is named. */
    public static final int ERR_NO_ROOM = 0;

    public interface Callback {
        void onInited(String rtParam);

        void onErr(int errCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    /** The stand-in reaches no site, so it needs nothing from the context. */
    public RtComp(Context context, Callback callback) {
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Answers on the main looper, to the callback set at that time (none after setCallback(null)). */
    public void initWithGensee(final InitParam param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (param == null || TextUtils.isEmpty(param.getDomain())) {
                    callback.onErr(ERR_DOMAIN);
                } else if (param.getServiceType() == null) {
                    callback.onErr(ERR_SERVICE_TYPE);
                } else if (TextUtils.isEmpty(param.getLiveId())) {
                    callback.onErr(ERR_NO_ROOM);
                } else {
                    callback.onInited(new Uri.Builder()
                            .appendQueryParameter("site", param.getDomain())
                            .appendQueryParameter("ctx", param.getServiceType().name().toLowerCase())
                            .appendQueryParameter("liveid", param.getLiveId())
                            .appendQueryParameter("joinpwd", param.getJoinPwd() == null ? "" : param.getJoinPwd())
                            .appendQueryParameter("nickname", TextUtils.isEmpty(param.getNickName())
                                    ? param.getLoginAccount() : param.getNickName())
                            .build().getEncodedQuery());
                }
            }
        });
    }
}
