/*
 * Builds a loading dialog with no title that the user can't cancel. Its content is a horizontal
 * row holding a spinning progress bar and the text 加载中, laid out in code with no layout resource.
 */
package com.misarex.baicelearning.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中窗口：转圈进度条加文字
 */
public class DownloadingDialog extends Dialog {

	public DownloadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// This is 16dp converted to pixels. On a screen with density 2.0 it gives 32 px, and the
		// cast drops any fraction.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView textView = new TextView(context);
		textView.setText("加载中");
		textView.setPadding(padding, 0, 0, 0);
		layout.addView(textView);
		setContentView(layout);
		// Back and outside taps don't close it, so the code that shows it must also dismiss it.
		setCancelable(false);
	}
}
