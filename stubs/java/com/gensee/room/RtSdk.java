// Stand-in for the Gensee live-class SDK's RtSdk: a joined client's requests to its live room; the static room* methods let the host side act as the room's organizer.
package com.gensee.room;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gensee.callback.IVoteCallBack;
import com.gensee.taskret.OnTaskRet;
import com.gensee.vote.VoteGroup;

import java.util.ArrayList;
import java.util.List;

public class RtSdk {
    /** The client in the room: set when RtSimpleImpl joins, cleared when it leaves. */
    static RtSdk joined;
    /** The watch password the room asks of joining clients; null when it asks none. */
    static String joinPwd;

    private final RtSimpleImpl impl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VoteGroup> openVotes = new ArrayList<>();
    private IVoteCallBack voteCallback;
    /** Uptime in ms until which the open roll call takes an acknowledgement; -1 when none is open. */
    private long rollcallDeadline = -1;

    RtSdk(RtSimpleImpl impl) {
        this.impl = impl;
    }

    public void setVoteCallback(IVoteCallBack voteCallback) {
        this.voteCallback = voteCallback;
    }

    /** Succeeds once per roll call, while this client is in the room and the roll call has not timed out. */
    public void roomRollcallAck(OnTaskRet onTaskRet) {
        boolean ok = joined == this && SystemClock.uptimeMillis() <= rollcallDeadline;
        if (ok) {
            rollcallDeadline = -1;
        }
        answer(onTaskRet, ok, ok ? "rollcall acknowledged" : "no open rollcall");
    }

    /** Succeeds once per vote, while this client is in the room and the vote was published to it. */
    public void voteSubmit(VoteGroup voteGroup, OnTaskRet onTaskRet) {
        boolean ok = joined == this && openVotes.remove(voteGroup);
        answer(onTaskRet, ok, ok ? "vote submitted" : "vote not open");
    }

    private void answer(final OnTaskRet onTaskRet, final boolean ok, final String desc) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onTaskRet.onTaskRet(ok, ok ? 0 : -1, desc);
            }
        });
    }

    /** Host side: the organizer sets the watch password that joining clients must give (null: none). */
    public static void roomJoinPwd(String pwd) {
        joinPwd = pwd;
    }

    /** Host side: the organizer broadcasts a notice. False when no client is in the room. */
    public static boolean roomBroadcastMsg(final String msg) {
        final RtSdk sdk = joined;
        if (sdk == null) {
            return false;
        }
        sdk.handler.post(new Runnable() {
            @Override
            public void run() {
                sdk.impl.onRoomBroadcastMsg(msg);
            }
        });
        return true;
    }

    /** Host side: the organizer starts a roll call that stays open for timeout seconds. */
    public static boolean roomRollcall(final int timeout) {
        final RtSdk sdk = joined;
        if (sdk == null) {
            return false;
        }
        sdk.rollcallDeadline = SystemClock.uptimeMillis() + timeout * 1000L;
        sdk.handler.post(new Runnable() {
            @Override
            public void run() {
                sdk.impl.onRoomRollcall(timeout);
            }
        });
        return true;
    }

    /** Host side: the organizer publishes a vote, which the client may then submit once. */
    public static boolean roomPublishVote(final VoteGroup voteGroup) {
        final RtSdk sdk = joined;
        if (sdk == null) {
            return false;
        }
        sdk.openVotes.add(voteGroup);
        sdk.handler.post(new Runnable() {
            @Override
            public void run() {
                if (sdk.voteCallback != null) {
                    sdk.voteCallback.onVotePublish(voteGroup);
                }
            }
        });
        return true;
    }

    /** Host side: the organizer starts (true) or ends (false) the video. */
    public static boolean roomVideo(final boolean started) {
        final RtSdk sdk = joined;
        if (sdk == null) {
            return false;
        }
        sdk.handler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    sdk.impl.onVideoStart();
                } else {
                    sdk.impl.onVideoEnd();
                }
            }
        });
        return true;
    }
}
