/*
 * Opens a swipeable full-screen gallery: it reads image paths and a start index from the launching
 * Intent, gives the paths to FullScreenImageAdapter, and moves the ViewPager to that index.
 */
package com.misarex.baicelearning;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.misarex.baicelearning.adapter.FullScreenImageAdapter;

import java.util.ArrayList;

public class FullScreenViewActivity extends BaseActivity {

	public static String INTENT_KEY_FULL_IMAGE_ARRAY = "full_image_array";
	public static String INTENT_KEY_THUMBNAIL_IMAGE_ARRAY = "thumbnail_image_array";
	public static String INTENT_KEY_POSITION = "position";

	private FullScreenImageAdapter adapter;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_view);

		viewPager = (ViewPager) findViewById(R.id.pager);

		Intent i = getIntent();
		// Without a position extra, the pager opens at index 0, the first image.
		int position = i.getIntExtra(INTENT_KEY_POSITION, 0);
		ArrayList<String> paths = i.getStringArrayListExtra(INTENT_KEY_FULL_IMAGE_ARRAY);

		adapter = new FullScreenImageAdapter(this, paths);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
	}
}
