/*
 * Runs a viewer session for a live webcast room. It reads connection settings from the launching
 * intent, stores them in an InitParam, and asks RtComp to initialize. onInited then passes the
 * returned parameter string to an RtSimpleImpl, which joins the room and renders into the video
 * and document views. Room events are posted through runOnUiThread before they touch views; they
 * drive join or exit dialogs, scrolling notices, a rollcall countdown dialog and a vote screen
 * reached through static fields. Portrait shows video and document together, and landscape shows
 * one of them. A main-looper handler auto-hides the controls, and a one-second poll leaves the
 * room once the app is no longer in the foreground.
 */
package com.misarex.baicelearning;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gensee.callback.IVoteCallBack;
import com.gensee.card.Card;
import com.gensee.common.ServiceType;
import com.gensee.config.VCTConfig;
import com.gensee.entity.InitParam;
import com.gensee.net.RtComp;
import com.gensee.pdu.GSDocView;
import com.gensee.room.RtSdk;
import com.gensee.room.RtSimpleImpl;
import com.gensee.routine.State;
import com.gensee.routine.UserInfo;
import com.gensee.rtlib.AlertUtil;
import com.gensee.taskret.OnTaskRet;
import com.gensee.utils.GenseeLog;
import com.gensee.view.GSDocViewGx;
import com.gensee.view.GSVideoView;
import com.gensee.vote.VoteGroup;

import java.util.List;

/**
 * Serves as the RtComp.Callback for the initialization result (onInited or onErr) and as the click
 * listener for the back, video-switch and document-switch buttons.
 */
public class VCTActivity extends FragmentActivity implements RtComp.Callback, View.OnClickListener {

    /**
     * Keys the launching intent uses to supply the session settings. getIntentValue reads each one
     * as a String, and a key that is absent leaves its field null.
     */
    public static final String INTENT_DOMAIN = "INTENT_DOMAIN";
    public static final String INTENT_LOGIN_NAME = "INTENT_LOGIN_NAME";
    public static final String INTENT_LOGIN_PASSWORD = "INTENT_LOGIN_PASSWORD";
    public static final String INTENT_ROOM_NUMBER = "INTENT_ROOM_NUMBER";
    public static final String INTENT_WEBCAST_ID = "INTENT_WEBCAST_ID";
    public static final String INTENT_NICK_NAME = "INTENT_NICK_NAME";
    public static final String INTENT_WATCH_PASSWORD = "INTENT_WATCH_PASSWORD";

    private static final String TAG = "VCTActivity";
    private String domain;
    private String account;
    private String number;
    private String loginPwd;
    private String nickName;
    private String joinPwd;
    private String webcastId;
    /**
     * Assigned in onRoomJoin whatever the result. A non-null value means the join callback has
     * arrived, and it gates leaveCast in back handling, the back button and the background poll.
     */
    private UserInfo self;
    private FrameLayout videoContainer;
    private FrameLayout docViewContainer;
    private TextView tvCallTime;

    /**
     * Copies the intent fields plus serviceType into a new InitParam and stores it in the
     * VCTConfig singleton. initView reads it back from there for RtComp.initWithGensee, so this
     * must run before initView.
     */
    private void initParam() {
        mInitParam = new InitParam();
        mInitParam.setDomain(domain);
        mInitParam.setLoginAccount(account);
        mInitParam.setLoginPwd(loginPwd);
        mInitParam.setNickName(nickName);
        mInitParam.setJoinPwd(joinPwd);
        mInitParam.setLiveId(webcastId);
        mInitParam.setServiceType(serviceType);
        VCTConfig.getIns().setInitParam(mInitParam);
    }

    /**
     * Dismisses and drops any earlier progress dialog so only one is ever on screen. The new
     * dialog is cancelable, so the user may close it before onRoomJoin or onErr does.
     */
    private void showDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage("加载中");
        mProgressDialog.show();
    }


    /**
     * Keeps the mProgressDialog reference and does nothing when no dialog exists or it is already
     * hidden.
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 开始后台检测
        handler.postDelayed(mRunnable, 1000);
        // Order matters: the intent fields must be read before initParam copies them, and the
        // layout must be inflated before initView looks up views. init must also create simpleImpl
        // before initView gives it the video and document views.
        getIntentValue();
        setContentView(R.layout.vct_activity);
        initParam();
        init();
        initView();
    }

    /**
     * Cancels the pending background poll so it cannot call leaveCast once the user is already
     * leaving or the activity is gone.
     */
    private void stopCheckBackground() {
        try {
            handler.removeCallbacks(mRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes pending work from all three handlers so no countdown, poll or show/hide message runs
     * against destroyed views. It also clears the static handles so other screens no longer reach
     * this room's SDK or vote.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCheckBackground();
        callHandler.removeCallbacks(runnable);
        mHandler.removeCallbacksAndMessages(null);
        staticRtSdk = null;
        staticVoteGroup = null;
    }

    /**
     * getExtras() returns null for an intent with no extras, so the launching intent must carry
     * extras. A single missing key only yields a null string.
     */
    private void getIntentValue() {
        domain = getIntent().getExtras().getString(INTENT_DOMAIN);
        account = getIntent().getExtras().getString(INTENT_LOGIN_NAME);
        number = getIntent().getExtras().getString(INTENT_ROOM_NUMBER);
        loginPwd = getIntent().getExtras().getString(INTENT_LOGIN_PASSWORD);
        nickName = getIntent().getExtras().getString(INTENT_NICK_NAME);
        joinPwd = getIntent().getExtras().getString(INTENT_WATCH_PASSWORD);
        webcastId = getIntent().getExtras().getString(INTENT_WEBCAST_ID);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait restores the split layout: both views visible, a fixed video height, and the
        // "full" icon on both switch buttons.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandScreen = false;
            centerContainer.setVisibility(View.VISIBLE);
            showAll();

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            // Converts 240 dp to pixels; at a display density of 3.0, for example, this gives 720
            // px.
            int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
            params.height = defaultHeight;
            videoContainer.setLayoutParams(params);
            ivVideoSwitch.setImageResource(R.drawable.full);
            ivDocLandScreen.setImageResource(R.drawable.full);
        } else {
            // Landscape hides the middle section, and the video area takes the whole content
            // height. The icons change so each button now points to the other view.
            isLandScreen = true;
            centerContainer.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
            // Display height minus the status bar, e.g. 1080 minus 63 gives 1017 px.
            params.height = getContentHeight();
            videoContainer.setLayoutParams(params);

            ivVideoSwitch.setImageResource(R.drawable.doc_ic);
            ivDocLandScreen.setImageResource(R.drawable.video_ic);
        }
    }

    /**
     * Looks up the views, attaches the video and document views to simpleImpl, then starts
     * connecting. The progress dialog appears and RtComp begins initialization, whose result
     * returns through onInited or onErr.
     */
    private void initView() {
        // 视频状态
        ivVideoStatus = (ImageView) findViewById(R.id.ivVideoStatus);
        tvNotice = (TextView) findViewById(R.id.tvNotice);
        // Putting the notice in the selected state lets it scroll when the layout gives it a
        // marquee ellipsize.
        tvNotice.setSelected(true);
        headerContainer = findViewById(R.id.headerContainer);
        // 后退
        findViewById(R.id.ivBack).setOnClickListener(this);
        // 横竖屏切换
        ivDocLandScreen = (ImageView) findViewById(R.id.ivDocLandScreen);
        ivDocLandScreen.setOnClickListener(this);
        centerContainer = findViewById(R.id.centerContainer);
        docViewContainer = (FrameLayout) findViewById(R.id.docViewContainer);
        videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
        // 横竖屏切换
        ivVideoSwitch = (ImageView) findViewById(R.id.ivVideoSwitch);
        ivVideoSwitch.setOnClickListener(this);
        docView = (GSDocViewGx) findViewById(R.id.docView);
        // 视频
        videoView = (GSVideoView) findViewById(R.id.surface_casting_cus);
        simpleImpl.setVideoView(videoView);
        videoView.setRenderMode(GSVideoView.RenderMode.RM_FILL_XY);
        // 文档
        docView.setOnDocViewClickedListener(new GSDocView.OnDocViewEventListener() {
            @Override
            public boolean onSingleClicked(GSDocView gsDocView) {
                sendShowOrHideMsg();
                return true;
            }

            @Override
            public boolean onDoubleClicked(GSDocView gsDocView) {
                return true;
            }

            @Override
            public boolean onEndHDirection(GSDocView gsDocView, int i, int i1) {
                return false;
            }
        });
        docView.showAdaptView();
        docView.setBackgroundColor(Color.parseColor("#ffffff"));
        simpleImpl.setGSDocViewGx(docView);

        showDialog();
        comp = new RtComp(getApplicationContext(), this);
        comp.initWithGensee(VCTConfig.getIns().getInitParam());
        // The controls start visible and hide themselves after SHOW_DELETE_TIME (800000 ms, about
        // 13 minutes) unless a tap or a notice reschedules the hide.
        mHandler.sendEmptyMessageDelayed(HIDE_MSG, SHOW_DELETE_TIME);
    }

    /**
     * Builds the RtSimpleImpl subclass that receives room events, then registers vote callbacks on
     * its RtSdk. Every override that changes views wraps the change in runOnUiThread.
     */
    private void init() {
        simpleImpl = new RtSimpleImpl() {
            @Override
            public void onJoin(boolean result) {
            }

            @Override
            protected void onVideoStart() {
                GenseeLog.d(TAG, "onVideoStart");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivVideoStatus.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            protected void onVideoEnd() {
                GenseeLog.d(TAG, "onVideoEnd");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivVideoStatus.setVisibility(View.VISIBLE);
                        ivVideoStatus.setImageResource(R.drawable.no_video_1);
                    }
                });
            }

            @Override
            public void onRoomJoin(final int result, UserInfo self, boolean svrFailover) {
                super.onRoomJoin(result, self, svrFailover);
                // Stored before the result is checked, so even a failed join sets self and enables
                // leaveCast.
                VCTActivity.this.self = self;
                GenseeLog.d(TAG, "onRoomJoin");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        String resultDesc = null;
                        // 0 shows a success toast. Codes 1 to 5, 7 and 8 set a message, shown in a
                        // dialog whose button calls leave(false). Code 6 and any other code fall
                        // to default, so resultDesc stays null and no dialog appears.
                        switch (result) {
                            case 0:
                                AlertUtil.toast(VCTActivity.this, "您已加入成功");
                                break;
                            case 1:
                                resultDesc = "加入失败，重试或联系管理员";
                                break;
                            case 2:
                                resultDesc = "直播已上锁";
                                break;
                            case 3:
                                resultDesc = "直播组织者已经存在";
                                break;
                            case 4:
                                resultDesc = "直播成员人数已满";
                                break;
                            case 5:
                                resultDesc = "音频编码不匹配";
                                break;
                            case 7:
                                resultDesc = "ip地址被ban";
                                break;
                            case 8:
                                resultDesc = "直播尚未开始";
                                break;
                            default:
                                break;
                        }
                        if (resultDesc != null) {
                            AlertUtil.showDialog(VCTActivity.this, resultDesc, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    leave(false);
                                }
                            }, null);
                        }
                    }
                });
            }

            @Override
            public void onRoomPublish(State state) {
                super.onRoomPublish(state);
            }

            @Override
            public Context onGetContext() {
                // Hands the SDK the activity's base context rather than the activity itself.
                return getBaseContext();
            }

            @Override
            public void onRoomRollcall(int timeout) {
                // Stored before showCallDialog runs. If a second rollcall arrives while the dialog
                // is still open, showCallDialog returns early, yet the running countdown continues
                // from this new value.
                VCTActivity.this.timeout = timeout;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCallDialog();
                    }
                });
            }

            @Override
            public void onRoomBroadcastMsg(final String notice) {
                super.onRoomBroadcastMsg(notice);
                // 公告
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Concatenating with an empty string turns the notice into a String before
                        // it is set as text.
                        tvNotice.setText("" + notice);
                        // Shows the controls, then restarts the hide timer, so a notice stays
                        // visible for the full SHOW_DELETE_TIME from the moment it arrives.
                        mHandler.sendEmptyMessage(SHOW_MSG);
                        mHandler.removeMessages(HIDE_MSG);
                        mHandler.sendEmptyMessageDelayed(HIDE_MSG, SHOW_DELETE_TIME);
                    }
                });
            }

            @Override
            protected void onRelease(final int reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("NewApi")
                    public void run() {
                        // Starts from a generic exit text that is kept for any reason code other
                        // than 0 to 3.
                        String msg = "已退出";
                        switch (reason) {
                            case 0:
                                msg = "您已经成功退出";
                                break;
                            case 1:
                                msg = "您已被踢出";
                                break;
                            case 2:
                                msg = "时间已过";
                                break;
                            case 3:
                                msg = "直播间已经被关闭";
                                break;
                            default:
                                break;
                        }

                        // Skips the dialog when the activity is already destroyed. isDestroyed
                        // needs API 17, hence the NewApi suppression; the dialog's button finishes
                        // the activity.
                        if (!isDestroyed()) {
                            try {
                                AlertUtil.showDialog(VCTActivity.this,
                                        msg,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                finish();
                                            }
                                        }, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
        // Published in a static field so other screens can reach the room's SDK; onDestroy clears
        // it.
        RtSdk rtSdk = simpleImpl.getRtSdk();
        staticRtSdk = rtSdk;
        // 设置答题卡投票回调
        rtSdk.setVoteCallback(new IVoteCallBack() {
            @Override
            public void onVoteJoinConfirm(boolean b) {
            }

            @Override
            public void onVoteAdd(VoteGroup voteGroup) {
            }

            @Override
            public void onVoteDel(VoteGroup voteGroup) {
            }

            // Passes the vote to VoteCommitActivity through staticVoteGroup, because the intent
            // carries no extras. Each publish starts a new instance of that screen.
            @Override
            public void onVotePublish(VoteGroup voteGroup) {
                staticVoteGroup = voteGroup;
                Intent intent = new Intent(VCTActivity.this, VoteCommitActivity.class);
                startActivity(intent);
            }

            @Override
            public void onVotePublishResult(VoteGroup voteGroup) {
            }

            @Override
            public void onVoteSubmit(VoteGroup voteGroup) {
            }

            @Override
            public void onVoteDeadline(VoteGroup voteGroup) {
            }

            @Override
            public void onVotePostUrl(String s, long l) {
            }

            @Override
            public void onCardPublish(Card card) {
            }

            @Override
            public void onCardResultPublish(int i, int i1, int[] ints, int[] ints1) {
            }

            @Override
            public void onCardSubmit(long l, int[] ints) {
            }

            @Override
            public void onCardEnd() {
            }
        });
    }

    @Override
    public void onInited(String rtParam) {
        GenseeLog.d(TAG, "rtParam = " + rtParam);
        simpleImpl.joinWithParam("", rtParam);
    }

    @Override
    public void onErr(final int errCode) {
        GenseeLog.d(TAG, "onErr = " + errCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                AlertUtil.showDialog(VCTActivity.this, getErrMsg(errCode),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }, null);
            }
        });
    }

    /**
     * Negative codes are the connection-level failures. Several positive codes share one message,
     * and any code not listed, such as 9, 14 or 15, gets the same text as -102.
     */
    private String getErrMsg(int errCode) {
        String errMsg = "";
        switch (errCode) {
            case -100:
                errMsg = "ip(domain)不正确";
                break;
            case -101:
                errMsg = "连接超时";
                break;
            case -102:
                errMsg = "未知错误";
                break;
            case -103:
                errMsg = "站点不可用";
                break;
            case -104:
                errMsg = "无网络";
                break;
            case -105:
                errMsg = "数据过期";
                break;
            case -106:
                errMsg = "服务不正确";
                break;
            case -108:
                errMsg = "第三方认证失败";
                break;
            case 0:
                errMsg = "直播间不存在";
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                errMsg = "数据过期";
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                errMsg = "数据过期";
                break;
            case 14:
            case 15:
            default:
                errMsg = "未知错误";
                break;
        }
        return errMsg;
    }

    /**
     * The height used for the video area in landscape: the full display height minus the status
     * bar.
     */
    private int getContentHeight() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        return height - getStatusBarHeight();
    }

    /**
     * Looks up the platform's status bar dimension by name and returns 0 when no such resource
     * exists.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Clears the RtComp callback and drops comp before asking simpleImpl to leave. comp stays null
     * afterwards, so a second call skips the first block and only repeats leave(false).
     */
    private void leaveCast() {
        if (comp != null) {
            comp.setCallback(null);
            comp = null;
        }
        simpleImpl.leave(false);
    }

    @Override
    public void onBackPressed() {
        // Leaves the room only once the join callback has set self; either way the default back
        // handling closes the activity.
        if (self == null) {
            super.onBackPressed();
        } else {
            leaveCast();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In landscape, back only returns to portrait and is consumed because handled stays
            // true, so the activity does not close. In portrait the background check stops before
            // the default back handling.
            if (isLandScreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                stopCheckBackground();
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivBack:
                // In landscape the back button only returns to portrait. In portrait it leaves the
                // room if joined, stops the poll and finishes.
                if (isLandScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    if (self != null) {
                        leaveCast();
                    }
                    stopCheckBackground();
                    finish();
                }
                break;
            case R.id.ivVideoSwitch:
                // In landscape this button switches to the document; in portrait it makes video
                // the only view and forces landscape. onConfigurationChanged then sizes the
                // container.
                if (isLandScreen) {
                    showDoc();
                } else {
                    // 视频作为主画面
                    showVideo();
                    isCurrentVideo = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;
            case R.id.ivDocLandScreen:
                // 切换到文档界面
                if (isLandScreen) {
                    showVideo();
                } else {
                    showDoc();
                    isCurrentVideo = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each of these three helpers sets both the view and its container so that they stay in step.
     * showAll is the portrait state, and showVideo and showDoc are the two landscape states.
     */
    private void showVideo() {
        videoView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);
        docView.setVisibility(View.GONE);
        docViewContainer.setVisibility(View.GONE);
    }

    private void showDoc() {
        videoView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        docView.setVisibility(View.VISIBLE);
        docViewContainer.setVisibility(View.VISIBLE);
    }

    private void showAll() {
        videoView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.VISIBLE);
        docView.setVisibility(View.VISIBLE);
        docViewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles, so a tap toggles once. Returning true for every event keeps
        // the rest of the gesture delivered here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sendShowOrHideMsg();
        }
        return true;
    }

    /**
     * Any tag other than SHOW_MSG hides. INVISIBLE keeps the controls' layout space, so the rest
     * of the screen does not shift.
     */
    private void showOrHideController(int tag) {
        if (tag == SHOW_MSG) {
            // 公告，返回，横竖屏，视频隐藏与显示
            headerContainer.setVisibility(View.VISIBLE);
            ivDocLandScreen.setVisibility(View.VISIBLE);
            ivVideoSwitch.setVisibility(View.VISIBLE);
        } else {
            // 公告，返回，横竖屏，视频隐藏与显示
            headerContainer.setVisibility(View.INVISIBLE);
            ivDocLandScreen.setVisibility(View.INVISIBLE);
            ivVideoSwitch.setVisibility(View.INVISIBLE);
        }
    }

    private void sendShowOrHideMsg() {
        // The switch button's visibility serves as the shown/hidden state. If visible, the
        // controls hide now and any delayed hide is cancelled. Otherwise they show and a fresh
        // hide is scheduled SHOW_DELETE_TIME later.
        if (ivVideoSwitch.getVisibility() == View.VISIBLE) {
            mHandler.removeMessages(HIDE_MSG);
            mHandler.sendEmptyMessage(HIDE_MSG);
        } else {
            mHandler.sendEmptyMessage(SHOW_MSG);
            mHandler.removeMessages(HIDE_MSG);
            mHandler.sendEmptyMessageDelayed(HIDE_MSG, SHOW_DELETE_TIME);
        }
    }

    /**
     * isCalling becomes true in onShow and false in onDismiss, so a rollcall that arrives while
     * the dialog is up does not stack a second dialog.
     */
    protected void showCallDialog() {
        if (!isCalling) {
            View view = View.inflate(VCTActivity.this, R.layout.call_dialog, null);
            tvCallTime = (TextView) view.findViewById(R.id.tvCallTime);
            TextView tvCallAction = (TextView) view.findViewById(R.id.tvCallAction);
            // Shows the starting time before the first tick. runnable then decrements timeout once
            // a second and redraws it.
            tvCallTime.setText(timeParse(timeout));
            // A countdown still running from an earlier rollcall is dropped first.
            callHandler.removeCallbacks(runnable);
            callHandler.postDelayed(runnable, 1000);
            tvCallAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog first, then acknowledges the rollcall; the SDK's result is
                    // shown as a toast on the UI thread.
                    callDialog.dismiss();
                    simpleImpl.getRtSdk().roomRollcallAck(new OnTaskRet() {
                        @Override
                        public void onTaskRet(final boolean bRet, final int retCode, final String desc) {
                            VCTActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (bRet) {
                                        Toast.makeText(VCTActivity.this, "签到成功",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(VCTActivity.this, "签到失败",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
            });

            callDialog = new Dialog(VCTActivity.this);
            callDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    isCalling = true;
                }
            });
            callDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isCalling = false;
                }
            });
            callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            callDialog.setContentView(view);
            Window regionWindow = callDialog.getWindow();
            regionWindow.setGravity(Gravity.CENTER);
            regionWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            regionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog ignores outside taps and back presses, so it closes only through the
            // action button or when the countdown reaches zero.
            callDialog.setCanceledOnTouchOutside(false);
            callDialog.setCancelable(false);
            callDialog.show();
        }
    }

    /**
     * Turns a count of seconds into zero-padded mm:ss. For example, 75 becomes 75000 ms, giving
     * minute 1 and 15000 ms left, which rounds to 15, so "01:15". 605 gives "10:05".
     */
    private String timeParse(long duration) {
        duration = duration * 1000;
        String time = "";
        long minute = duration / 60000;
        long seconds = duration % 60000;
        long second = Math.round((float) seconds / 1000);
        if (minute < 10) {
            time += "0";
        }
        time += minute + ":";
        if (second < 10) {
            time += "0";
        }
        time += second;
        return time;
    }

    /**
     * Message codes for mHandler. showOrHideController tests only for SHOW_MSG, so any other code
     * hides.
     */
    private static final int HIDE_MSG = 111;
    private static final int SHOW_MSG = 0;
    /**
     * Delay in milliseconds before the controls auto-hide: 800000 ms is 800 seconds.
     */
    private static final int SHOW_DELETE_TIME = 800000;
    private RtComp comp;
    private InitParam mInitParam;
    private ServiceType serviceType = ServiceType.WEBCAST;
    private String mediaType = "live";
    private ProgressDialog mProgressDialog;
    private RtSimpleImpl simpleImpl;
    private GSDocViewGx docView;
    private GSVideoView videoView;
    private ImageView ivVideoStatus;
    private View headerContainer;
    private ImageView ivDocLandScreen;
    private View centerContainer;
    private TextView tvNotice;
    /**
     * Set in init and nulled in onDestroy; other screens reading it see null once this activity is
     * destroyed.
     */
    public static RtSdk staticRtSdk;
    private ImageView ivVideoSwitch;
    private boolean isCurrentVideo = true;
    /**
     * False at start and changed only in onConfigurationChanged. Back handling and the switch
     * buttons use it to choose between their portrait and landscape actions.
     */
    private boolean isLandScreen;
    public static VoteGroup staticVoteGroup;
    // 签到部分
    private int timeout;
    /**
     * Mirrors whether the rollcall dialog is on screen; the dialog's show and dismiss listeners
     * keep it current.
     */
    private boolean isCalling = false;
    /**
     * Created with the activity, so both handlers post to the main thread. callHandler drives the
     * rollcall countdown, and handler drives the background poll.
     */
    private Handler callHandler = new Handler();
    private Dialog callDialog;
    private Handler handler = new Handler();
    /**
     * 每秒检测一次是否在后台运行，在后台则退出直播
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while in the foreground. The first time the app is found in
            // the background it leaves the room (if joined) and stops, and nothing in this class
            // starts it again.
            if (isAppInBackground(VCTActivity.this)) {
                if (self != null) {
                    leaveCast();
                }
            } else {
                handler.postDelayed(this, 1 * 1000);
            }
        }
    };

    /**
     * Bound to the main looper so that show/hide messages sent from any thread change the views on
     * the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_MSG:
                case HIDE_MSG:
                    showOrHideController(msg.what);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Countdown tick. With timeout 3, the ticks give 2 and 1 as "00:02" and "00:01", and the third
     * tick reaches 0 and dismisses the dialog if it is still showing. Once timeout hits 0 the tick
     * is not rescheduled.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            timeout--;
            try {
                if (timeout == 0) {
                    if (callDialog != null && callDialog.isShowing()) {
                        callDialog.dismiss();
                    }
                } else {
                    tvCallTime.setText(timeParse(timeout));
                    // The countdown keeps running after the user acknowledges and the dialog
                    // closes, and it updates the detached time view until it reaches zero or a
                    // new rollcall restarts it.
                    callHandler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports foreground only when this app's package is found. The result starts as true and is
     * set to false on a match.
     */
    private boolean isAppInBackground(Context context) {
        boolean isInbackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Above API 20 it scans the running processes for one at foreground importance whose
        // package list includes this package.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            @SuppressWarnings("deprecation")
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInbackground = false;
                        }
                    }
                }
            }
        } else {
            // On older releases it checks whether the top activity of the most recent task belongs
            // to this package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInbackground = false;
            }
        }

        return isInbackground;
    }

}
