/*
 * saveCompressedImage reads only the image bounds first and computes the target size from them. It
 * then decodes with a power-of-two subsample no smaller than that size, scales to the exact size
 * and writes a JPEG at quality 80 into the data directory. Both bitmaps are recycled in the
 * finally block.
 */
package com.misarex.baicelearning.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前的图片压缩
 */
public class UploadPhotoUtil {

	private static final int JPEG_QUALITY = 80;

	/**
	 * 把图片缩小到 maxWidth x maxHeight 以内（keepRatio 为 true 时保持宽高比，否则拉伸到该尺寸；
	 * 不放大），存为 JPEG，放在 FileUtil.DEFAULT_CACHE_PRIVATE 下，返回新文件的路径。
	 *
	 * @throws FileNotFoundException 原图不存在、不能解码，或不能写出
	 */
	public static String saveCompressedImage(String path, int maxWidth, int maxHeight, boolean keepRatio)
			throws FileNotFoundException {
		File source = new File(path);
		if (!source.isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode returns no bitmap but fills outWidth and outHeight, which are -1
		// when the file cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new FileNotFoundException("not an image: " + path);
		}

		int width = options.outWidth;
		int height = options.outHeight;
		// Without keepRatio each side is capped on its own, e.g. 4000x3000 into 1280x1280 becomes
		// 1280x1280 and is stretched.
		int targetWidth = Math.min(width, maxWidth);
		int targetHeight = Math.min(height, maxHeight);
		if (keepRatio) {
			// e.g. 4000x3000 into 1280x1280: scale = min(1, 0.32, 0.4267) = 0.32, so the target is
			// 1280x960; the cap at 1 stops a small image from being enlarged.
			float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
			targetWidth = Math.max(1, Math.round(width * scale));
			targetHeight = Math.max(1, Math.round(height * scale));
		}

		// 先按 2 的幂缩小解码，省内存；再精确缩放
		int sampleSize = 1;
		// Doubles while the next halving still covers the target, e.g. 4000x3000 to 1280x960:
		// 2000x1500 passes, so 2; 1000x750 is too small, so it stops at 2.
		while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new FileNotFoundException("not an image: " + path);
		}
		// The bitmap decoded above is at least the target size in both sides, so this final step
		// only shrinks or keeps it.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

		File dir = new File(FileUtil.DEFAULT_CACHE_PRIVATE);
		dir.mkdirs();
		String name = source.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// Same source name always maps to the same file, overwriting earlier output, and the
		// extension becomes .jpg, e.g. a.png gives depressed_a.jpg.
		File target = new File(dir, "depressed_" + name + ".jpg");
		FileOutputStream out = new FileOutputStream(target);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// createScaledBitmap can return the source itself when the size already matches, so it
			// is recycled only once in that case.
			if (scaled != bitmap) {
				scaled.recycle();
			}
			bitmap.recycle();
		}
		return target.getAbsolutePath();
	}
}
