// Stand-in for the Gensee live-class SDK's RtSimpleImpl: joins and leaves a live room and receives the room's events on the main looper.
package com.gensee.room;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;

public abstract class RtSimpleImpl {
    private final RtSdk rtSdk = new RtSdk(this);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RtSdk getRtSdk() {
        return rtSdk;
    }

    /** Where video would be drawn; the stand-in room sends no frames. */
    public void setVideoView(GSVideoView videoView) {
    }

    /** Where shared documents would be drawn; the stand-in room shares none. */
    public void setGSDocViewGx(GSDocViewGx docView) {
    }

    /**
     * Joins the room named by rtParam (the string RtComp.Callback.onInited hands over): onJoin, then
     * onRoomJoin with 0 and the user named in it, or 1 when it names no room or not the room's watch password.
     */
    public void joinWithParam(String extra, final String rtParam) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri param = new Uri.Builder().encodedQuery(rtParam).build();
                if (TextUtils.isEmpty(rtParam) || TextUtils.isEmpty(param.getQueryParameter("liveid"))
                        || RtSdk.joinPwd != null && !RtSdk.joinPwd.equals(param.getQueryParameter("joinpwd"))) {
                    onJoin(false);
                    onRoomJoin(1, null, false);
                    return;
                }
                RtSdk.joined = rtSdk;
                onJoin(true);
                onRoomJoin(0, new UserInfo(rtParam.hashCode() & 0x7fffffffL, param.getQueryParameter("nickname")), false);
            }
        });
    }

    /** Leaves the room (either way for the flag) and reports the release with reason 0. */
    public void leave(boolean close) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (RtSdk.joined == rtSdk) {
                    RtSdk.joined = null;
                }
                onRelease(0);
            }
        });
    }

    public abstract void onJoin(boolean result);

    public void onRoomJoin(int result, UserInfo self, boolean svrFailover) {
    }

    public void onRoomPublish(State state) {
    }

    public void onRoomBroadcastMsg(String msg) {
    }

    public abstract void onRoomRollcall(int timeout);

    public abstract Context onGetContext();

    protected abstract void onVideoStart();

    protected abstract void onVideoEnd();

    protected abstract void onRelease(int reason);
}
