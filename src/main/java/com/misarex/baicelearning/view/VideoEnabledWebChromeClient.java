/*
 * Moves a web page's full-screen video into and out of the screen. When the WebView hands over its
 * custom view, that view fills videoLayout and nonVideoLayout turns invisible; hiding reverses
 * both steps. The videoView field is the single marker of being in full screen, and onBackPressed
 * sends the back key down the same hide path. An optional ToggledFullscreenCallback is told of
 * each switch, after the layouts have changed.
 */
package com.misarex.baicelearning.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * 网页视频全屏时把视频放入videoLayout并隐藏nonVideoLayout，退出全屏时还原
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private View nonVideoLayout;
	private ViewGroup videoLayout;
	private View loadingView;// 视频加载中显示，可为null

	/**
	 * This is non-null exactly while in full screen; both show and hide check it first.
	 */
	private View videoView;// 全屏中的视频
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout,
			View loadingView, VideoEnabledWebView webView) {
		this.nonVideoLayout = nonVideoLayout;
		this.videoLayout = videoLayout;
		this.loadingView = loadingView;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one custom view is held at a time. A second one is refused by telling its own
		// callback at once that it was hidden, so the current video stays.
		if (videoView != null) {
			// 已在全屏中，拒绝新的视频
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		videoViewCallback = callback;
		nonVideoLayout.setVisibility(View.INVISIBLE);
		videoLayout.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		videoLayout.setVisibility(View.VISIBLE);
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(true);
		}
	}

	@Override
	public void onHideCustomView() {
		// Returns early when not in full screen, so a repeated hide does nothing.
		if (videoView == null) {
			return;
		}
		videoLayout.setVisibility(View.INVISIBLE);
		videoLayout.removeView(videoView);
		nonVideoLayout.setVisibility(View.VISIBLE);
		// This is cleared before the callbacks run, so any nested call into onHideCustomView made
		// during them finds nothing to hide.
		videoView = null;
		// 通知网页视频已退出全屏
		if (videoViewCallback != null) {
			videoViewCallback.onCustomViewHidden();
			videoViewCallback = null;
		}
		if (toggledFullscreenCallback != null) {
			toggledFullscreenCallback.toggledFullscreen(false);
		}
	}

	@Override
	public View getVideoLoadingProgressView() {
		// The supplied view is made visible each time it is handed over; a null view falls back to
		// WebChromeClient's default.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * 返回键：全屏中则退出全屏并返回true，否则返回false
	 */
	public boolean onBackPressed() {
		if (videoView != null) {
			onHideCustomView();
			return true;
		}
		return false;
	}
}
