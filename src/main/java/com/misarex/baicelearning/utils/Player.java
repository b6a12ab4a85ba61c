/*
 * The constructor registers this object as all four MediaPlayer listeners, starts asynchronous
 * preparation and schedules a one-second timer that posts updateProgress to the main thread. Three
 * flags hold the state. prepared guards each MediaPlayer call that needs preparation. pause holds
 * the wanted state, so a playOrPause before preparation decides whether onPrepared starts
 * playback. pausedByCall lets callIsDown resume only what callIsComing paused. stop cancels the
 * timer and resets the player, and nothing here prepares it again afterwards.
 */
package com.misarex.baicelearning.utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 音频播放器：播放网络地址或本地文件，准备好后自动开始播放。
 * 用 SeekBar（最大值 100）显示进度，播放中最多到 99，进度 100 只在播放结束时出现。
 */
public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

	private static final int PROGRESS_MAX = 100;

	public MediaPlayer mediaPlayer;
	/**
	 * 当前是否处于暂停（未播放）状态
	 */
	public boolean pause;

	private SeekBar skbProgress;
	private boolean prepared;
	// 来电时由 callIsComing 暂停，挂断后 callIsDown 恢复
	private boolean pausedByCall;
	private Timer mTimer = new Timer();
	private Handler handler = new Handler(Looper.getMainLooper());

	public Player(String urlOrPath, SeekBar skbProgress) {
		this.skbProgress = skbProgress;
		skbProgress.setMax(PROGRESS_MAX);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			mediaPlayer.setDataSource(urlOrPath);
			// If setDataSource throws, the error is only printed; prepared stays false and the
			// timer keeps running, so updateProgress finds nothing to do.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 每秒在主线程刷新一次进度条
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(updateProgress);
			}
		}, 0, 1000);
	}

	private Runnable updateProgress = new Runnable() {
		@Override
		public void run() {
			// 用户拖动时不刷新，以免与拖动冲突
			if (prepared && mediaPlayer.isPlaying() && !skbProgress.isPressed()) {
				int duration = mediaPlayer.getDuration();
				if (duration > 0) {
					// The position is cast to long before multiplying so the product cannot
					// overflow int on very long media; e.g. 30000 ms of 120000 ms gives 30000 *
					// 100 / 120000 = 25.
					long progress = (long) mediaPlayer.getCurrentPosition() * skbProgress.getMax() / duration;
					skbProgress.setProgress((int) Math.min(progress, skbProgress.getMax() - 1));
				}
			}
		}
	};

	/**
	 * 播放与暂停切换，返回 true 表示现在是暂停状态
	 */
	public boolean playOrPause() {
		// A manual toggle cancels any pending call resume, so callIsDown will not restart what the
		// user chose to pause.
		pausedByCall = false;
		if (pause) {
			pause = false;
			// Before preparation only the flag changes; onPrepared reads it and starts playback
			// then.
			if (prepared) {
				mediaPlayer.start();
			}
		} else {
			pause = true;
			if (prepared && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
		return pause;
	}

	/**
	 * 停止播放和进度刷新
	 */
	public void stop() {
		mTimer.cancel();
		pausedByCall = false;
		pause = true;
		// Clearing prepared before reset stops the progress task and the getters from querying a
		// player that is no longer prepared.
		prepared = false;
		// reset 在任何状态下都可调用，之后 isPlaying 仍可查询
		mediaPlayer.reset();
	}

	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * 来电：正在播放时暂停
	 */
	public void callIsComing() {
		if (prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			pause = true;
			pausedByCall = true;
		}
	}

	/**
	 * 电话结束：恢复因来电而暂停的播放
	 */
	public void callIsDown() {
		if (pausedByCall) {
			pausedByCall = false;
			pause = false;
			if (prepared) {
				mediaPlayer.start();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// pause starts false, so playback begins as soon as preparation finishes unless the user
		// paused first.
		if (!pause) {
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// pause is set so the next playOrPause starts playback again from the position where
		// MediaPlayer stopped.
		pause = true;
		skbProgress.setProgress(skbProgress.getMax());
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// percent runs 0 to 100, so with a max of 100 this is percent itself; the scaling keeps it
		// right if the max changes.
		skbProgress.setSecondaryProgress(percent * skbProgress.getMax() / 100);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Utils.logDebug("***player error what=" + what + ",extra=" + extra);
		prepared = false;
		pause = true;
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}
}
