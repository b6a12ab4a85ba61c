/*
 * Wraps Display.getSize so callers get a new Point back instead of filling one they pass in.
 */
package com.misarex.baicelearning.utils;

import android.graphics.Point;
import android.view.Display;

/**
 * 屏幕尺寸工具
 */
public class DensityUtil {

	/**
	 * 屏幕可用区域的宽高（像素），x 为宽，y 为高
	 */
	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}
}
