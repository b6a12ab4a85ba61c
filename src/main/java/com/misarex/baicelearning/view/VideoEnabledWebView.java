/*
 * Exposes the three usual WebView constructors unchanged, including the two used when the view is
 * inflated from XML. It adds no behaviour of its own, so full-screen video relies entirely on
 * VideoEnabledWebChromeClient.
 */
package com.misarex.baicelearning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 可全屏播放网页视频的WebView，配合VideoEnabledWebChromeClient使用
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context) {
		super(context);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
