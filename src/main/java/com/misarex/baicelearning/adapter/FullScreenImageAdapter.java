/*
 * Pager adapter that creates one full-size ImageView per page, decoding the bitmap from the local
 * file path at that index, and removes the view when the pager discards the page.
 */
package com.misarex.baicelearning.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 全屏图片浏览，每页显示一个本地图片文件
 */
public class FullScreenImageAdapter extends PagerAdapter {
	private Activity activity;
	private ArrayList<String> paths;

	public FullScreenImageAdapter(Activity activity, ArrayList<String> paths) {
		this.activity = activity;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return paths == null ? 0 : paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so comparing identity is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Decodes on the calling thread each time a page is created; decodeFile returns null for
		// an unreadable file, which leaves the page empty.
		imageView.setImageBitmap(BitmapFactory.decodeFile(paths.get(position)));
		container.addView(imageView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
