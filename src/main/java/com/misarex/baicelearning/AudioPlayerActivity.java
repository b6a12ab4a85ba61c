/*
 * Plays one schedule's audio, either from a local offline file or streamed from its URL, and
 * reports listening spans to the server. onCreate reads the Schedule and Program extras, builds
 * the Player bound to the seek bar, registers a call-state listener and starts a 250 ms timer. The
 * timer posts to handleProgress, which redraws the position/duration text on the main thread.
 * startTime marks the start of an open listening span: starting playback sets it, and
 * uploadStudyProgress sends startTime with the current time and then zeroes it. Pausing, reaching
 * the end, the back key and the back text view all close the span.
 */
package com.misarex.baicelearning;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.misarex.baicelearning.download.utils.StorageUtils;
import com.misarex.baicelearning.model.Program;
import com.misarex.baicelearning.model.Schedule;
import com.misarex.baicelearning.net.ServerRestClient;
import com.misarex.baicelearning.utils.Player;
import com.misarex.baicelearning.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Keys for the Parcelable extras read in onCreate; a Schedule is needed under the first, while
     * the Program may be absent.
     */
    public static String INTENT_KEY_SCHEDULE = "schedule";
    public static String INTENT_KEY_PROGRAM = "program";

    private Button btnPlayUrl;
    private SeekBar skbProgress;
    private Player player;
    private MyPhoneListener phoneListener;
    private TextView mTextViewBack;
    private TextView mTextViewCourseInfo;
    private TextView mTextViewCourseName;
    private TextView mTextViewPlayTime;
    private ImageView mImageViewCourseBanner;
    /**
     * Directory of cached banner images, built in onCreate; a banner is looked up there as "s"
     * followed by the program's image name.
     */
    private String IMAGE_CACHE_PATH;

    private Schedule schedule;
    private Program program;
    /**
     * Latched true by the timer the first time the player is seen playing; before that no progress
     * is posted, after it progress is posted on every tick even while paused.
     */
    private Boolean mediaPlayerInited = false;

    private Timer mTimer = new Timer();
    /**
     * Start of the open listening span in epoch milliseconds, with 0 meaning no span is open; it
     * starts at creation time, so an upload before any play covers the time since the screen
     * opened.
     */
    private long startTime = System.currentTimeMillis();
    private long endTime = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_activity);

        IMAGE_CACHE_PATH = Utils.getDiskCacheDir(this).toString() + "/caches/images/";

        // Returning here leaves player null and the progress timer unscheduled; the controls then
        // do nothing.
        try{
            schedule = getIntent().getParcelableExtra(INTENT_KEY_SCHEDULE);
            program = getIntent().getParcelableExtra(INTENT_KEY_PROGRAM);
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        btnPlayUrl = (Button) this.findViewById(R.id.btnPlayUrl);
        btnPlayUrl.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(player == null){
                            return;
                        }
                        // A true result is treated as paused: the play icon is shown and the span
                        // is uploaded; otherwise the pause icon is shown and a new span starts
                        // now.
                        boolean pause = player.playOrPause();
                        if (pause) {
                            btnPlayUrl.setBackgroundResource(R.drawable.audio_play);
                            uploadStudyProgress();
                        } else {

                            btnPlayUrl.setBackgroundResource(R.drawable.audio_pause);
                            startTime = System.currentTimeMillis();
                        }
                    }
                });

        skbProgress = (SeekBar) super.findViewById(R.id.skbProgress);
        skbProgress.setOnSeekBarChangeListener(new SeekBarChangeEvent());

        // State 3 plays from the offline cache: the local file name is the last segment of the
        // schedule URL's path, so a path ending "/media/lesson1.mp3" gives "lesson1.mp3" under the
        // offline medias directory. Any other state streams the URL directly.
        if(schedule.getState() == 3){
            if(!StorageUtils.isSDCardPresent()){
                Toast.makeText(this, "\u672a\u53d1\u73b0SD\u5361", Toast.LENGTH_LONG).show();
                // Without storage the activity stays open with no player, so the controls and the
                // timer do nothing.
                return;
            }

            try{
                String resource_path = Utils.getDiskOfflineCacheDir(this).toString() + "/offline/medias/";
                String fileName = new File(new URL(schedule.getFileUrl()).getFile()).getName();
                player = new Player(resource_path + fileName, skbProgress);
                // Only the offline branch publishes the player through Utils.currentAudioPlayer;
                // onDestroy clears it again.
                Utils.currentAudioPlayer = player;
            }catch (MalformedURLException e){
                e.printStackTrace();
                return;
            }
        }else{
            player = new Player(schedule.getFileUrl(), skbProgress);
        }

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // 监听 Phone 状态
        phoneListener = new MyPhoneListener();
        // Registered only after a player exists, which is why onDestroy unregisters the listener
        // only when player is non-null.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        mTextViewBack = (TextView) super.findViewById(R.id.textview_back);
        mTextViewCourseInfo = (TextView) super.findViewById(R.id.textview_courseinfo);
        mTextViewPlayTime = (TextView) super.findViewById(R.id.textview_time);
        mImageViewCourseBanner = (ImageView) super.findViewById(R.id.imageview_course_banner);
        mTextViewBack.setOnClickListener(this);

        // The title text and banner are set only when a Program was passed; the banner is decoded
        // only if its cached file already exists, and nothing is fetched here.
        if(program != null){
            mTextViewCourseInfo.setText("\u8bfe\u7a0b\u5b89\u6392\uff1a" + schedule.getName());
            if(program.getImage1() != null && !"".equals(program.getImage1().trim())){
                File file = new File(IMAGE_CACHE_PATH + "s" + program.getImage1());
                if(file.exists()){
                    mImageViewCourseBanner.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
            }
        }

        // First tick immediately, then every 250 ms on the Timer's own background thread.
        mTimer.schedule(mTimerTask, 0, 250);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // The back key stops playback and uploads the span before finishing; the event is still
        // passed to super afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(player != null){
                player.stop();
            }
            uploadStudyProgress();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer from posting progress after the activity is gone, stops listening to
        // calls, releases the player and clears the shared player reference.
        mTimer.cancel();
        if(player != null){
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            player.stop();
            player.mediaPlayer.release();
        }
        Utils.currentAudioPlayer = null;
    }

    @Override
    public void onClick(View v) {
        // Any exception thrown while handling the click is caught and printed rather than crashing
        // the activity.
        try{
            switch (v.getId()){
                case R.id.textview_back:
                    player.stop();
                    uploadStudyProgress();
                    finish();
                    break;
                default:
                    //do nothing
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void uploadStudyProgress(){
        // No open span means nothing to report, which keeps a second close (for example a pause
        // followed by the back key) from sending a duplicate.
        if(startTime == 0){
            return;
        }
        endTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try{
            // A failure while filling the JSON is only printed, and whatever fields were added are
            // still sent.
            jsonObject.put("startDate", Utils.getDateFormat2(startTime));
            jsonObject.put("endDate", Utils.getDateFormat2(endTime));
            jsonObject.put("scheduleId", schedule.getScheduleID());
            jsonObject.put("personId", MyApplication.personId);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // Cleared before the request is sent, so the span counts as closed even if the upload
            // fails; a successful response only goes to the debug log.
            startTime = 0;
            ServerRestClient.uploadStudyProgress(jsonObject, new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = Utils.getResponseString(responseBody);
                    Utils.logDebug("***upload study progress success=" + response);
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    e.printStackTrace();
                }
            });
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Converts bar positions to media milliseconds and seeks only when the user lets go of the
     * thumb, not on every step of a drag.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if(player == null){
                return;
            }
            // Scaled into track milliseconds: progress 50 of max 100 on a 200000 ms track gives
            // 100000, which onStopTrackingTouch later seeks to.
            this.progress = progress * player.mediaPlayer.getDuration()
                    / seekBar.getMax();

            // Raw progress 100 is taken as the end of playback: the play icon returns and the span
            // is uploaded.
            if(progress == 100){
                btnPlayUrl.setBackgroundResource(R.drawable.audio_play);
                uploadStudyProgress();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(player == null){
                return;
            }
            player.mediaPlayer.seekTo(progress);
            // Keeps the player's pause flag in line with whether the media is actually playing
            // after the seek.
            player.pause = !player.mediaPlayer.isPlaying();
        }

    }

    /**
     * Runs playOrPause off the main thread behind a non-cancelable indeterminate dialog, then
     * updates the button and the span exactly as the button's click handler does.
     */
    class AudioTask extends AsyncTask<String, Integer, String> {
        ProgressDialog pdialog;

        public AudioTask(Context context) {
            pdialog = new ProgressDialog(context);
            pdialog.setIndeterminate(true);
            pdialog.setCancelable(false);
            pdialog.setMessage("\u6570\u636e\u52a0\u8f7d\u4e2d...");
        }

        boolean pause;

        @Override
        protected String doInBackground(String... params) {
            pause = player.playOrPause();
            return null;
        }

        @Override
        protected void onPreExecute() {
            pdialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            pdialog.dismiss();
            if (pause) {
                btnPlayUrl.setBackgroundResource(R.drawable.audio_play);
                uploadStudyProgress();
            } else {

                btnPlayUrl.setBackgroundResource(R.drawable.audio_pause);
                startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Runs on the Timer thread, so it only posts a message; the text itself is changed in
     * handleProgress on the main thread.
     */
    TimerTask mTimerTask = new TimerTask() {
        public void run() {
            if (player == null) {
                return;
            }
            if (mediaPlayerInited) {
                handleProgress.sendEmptyMessage(0);
            } else if (player.mediaPlayer.isPlaying()) {
                mediaPlayerInited = true;
                handleProgress.sendEmptyMessage(0);
            }
        }
    };

    Handler handleProgress = new Handler() {
        public void handleMessage(Message msg) {
            // While the user drags, shows the time under the thumb instead of the playing
            // position: progress 25 of 100 on a 200000 ms track shows "00:50/03:20".
            if (skbProgress.isPressed()) {
                int curPosition = (int) (player.getDuration() * ((float) skbProgress.getProgress() / skbProgress.getMax()));
                setTimerText(curPosition, player.getDuration());
            } else {
                setTimerText(player.getCurrentPosition(), player.getDuration());
            }
        }
    };

    private final class MyPhoneListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Only ringing and idle are handled; an off-hook state leaves the player unchanged.
            switch (state) {
                // 电话处于空闲状态，恢复播放
                case TelephonyManager.CALL_STATE_IDLE:
                    player.callIsDown();
                    break;
                // 来电响铃，停止音乐播放
                case TelephonyManager.CALL_STATE_RINGING:
                    player.callIsComing();
                    break;
            }
        }
    }

    private void setTimerText(int positionMS, int durationMS){
        mTextViewPlayTime.setText(getFormattedTime(positionMS) + "/" + getFormattedTime(durationMS));
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, showing hours only when non-zero: 65000
     * gives "01:05" and 3725000 gives "01:02:05". Hours wrap at 24.
     */
    private String getFormattedTime(int milliseconds){
        String formatted = "00:00";

        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int hours = (milliseconds / (1000 * 60 * 60)) % 24;

        if (hours > 0) {
            formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatted = String.format("%02d:%02d", minutes, seconds);
        }

        return formatted;
    }
}
