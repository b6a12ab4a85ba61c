/*
 * Builds its layout in code: a centred title taken from the title extra, above a WebView that
 * fills the remaining height and loads the url extra. Back first steps through the page history,
 * and the WebView is released when the activity is destroyed.
 */
package com.misarex.baicelearning;

import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 简单的网页浏览界面，显示INTENT_KEY_URL的网页，标题为INTENT_KEY_TITLE
 */
public class MyBrowserActivity extends BaseActivity {

	/**
	 * Public keys that callers such as ScormChapterAdapter use when they start this activity.
	 */
	public static String INTENT_KEY_URL = "url";
	public static String INTENT_KEY_TITLE = "title";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts 12 density-independent pixels to pixels; at density 2.0 this gives 24.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView textViewTitle = new TextView(this);
		textViewTitle.setGravity(Gravity.CENTER);
		textViewTitle.setTextSize(18);
		textViewTitle.setPadding(padding, padding, padding, padding);
		textViewTitle.setText(getIntent().getStringExtra(INTENT_KEY_TITLE));
		layout.addView(textViewTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开
		mWebView.setWebViewClient(new WebViewClient());
		// A height of 0 with weight 1 makes the WebView take all the space left below the title.
		layout.addView(mWebView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		String url = getIntent().getStringExtra(INTENT_KEY_URL);
		// With no url extra the page stays blank instead of loading null.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// onCreate always assigns mWebView, so it is non-null here; it is released before the
		// superclass tears the activity down.
		mWebView.destroy();
		super.onDestroy();
	}
}
