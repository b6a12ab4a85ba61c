/*
 * Static helpers shared across the app. They cover response decoding and logging, thread-aware
 * toasts, loading the saved user from the database, the cache directory layout under one root, and
 * time formatting. They also read and write whole files, extract zips with a check against entries
 * that escape the target, test whether the app is in the foreground, and supply the topic pattern.
 * Two mutable static fields hold the push binding ids and the current audio player as process-wide
 * state.
 */
package com.misarex.baicelearning.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.misarex.baicelearning.database.DataType;
import com.misarex.baicelearning.database.DatabaseHelper;
import com.misarex.baicelearning.database.Store.UserColumns;
import com.misarex.baicelearning.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 通用工具
 */
public class Utils {

	private static final String TAG = "baicelearning";

	/**
	 * 百度推送绑定成功后得到的 channelId / userId，绑定前为空串
	 */
	public static String baiduChannelId = "";
	public static String baiduUserId = "";

	/**
	 * 正在播放离线音频的播放器
	 */
	public static Player currentAudioPlayer;

	/**
	 * 话题，形如 "#话题# "：两个#之间不含#和空白，后面跟一个空白字符。
	 * 取话题名时去掉开头的#和末尾的"# "。
	 */
	private static final Pattern TOPIC_PATTERN = Pattern.compile("#[^#\\s]+#\\s");

	/**
	 * 响应内容按 UTF-8 转为字符串，null 时为空串
	 */
	public static String getResponseString(byte[] responseBody) {
		if (responseBody == null) {
			return "";
		}
		// Decoding is always UTF-8, whatever charset the response headers name.
		return new String(responseBody, StandardCharsets.UTF_8);
	}

	public static void logDebug(String message) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.d.
		Log.d(TAG, String.valueOf(message));
	}

	/**
	 * 可在任意线程调用，不在主线程时转到主线程显示
	 */
	public static void showToast(final Context context, final String message) {
		// Toast needs a looper thread, so calls from any other thread are posted to the main
		// looper instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 从 user 表读出保存的用户，没有记录时返回 null
	 */
	public static User getMyUser(Context context) {
		// A new helper per call; the cursor and the helper are closed in finally on every return
		// path, including the null result for an empty table.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		Cursor cursor = null;
		try {
			cursor = databaseHelper.queryAll(DataType.USER);
			// Only the first row is read; any further rows are ignored.
			if (!cursor.moveToFirst()) {
				return null;
			}
			// A new User rather than the singleton, so the singleton is left unchanged unless the
			// caller copies values into it.
			User user = new User();
			user.setAccount(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.ACCOUNT)));
			user.setPassword(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.PASSWORD)));
			user.setIsAutoLogin(cursor.getInt(cursor.getColumnIndexOrThrow(UserColumns.IS_AUTO_LOGIN)));
			user.setName(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.NAME)));
			user.setMajorDepartmentDisplay(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.MAJOR_DEPARTMENT_DISPLAY)));
			user.setOrganizationDisplay(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.ORGANIZATION_DISPLAY)));
			// Stored as an int; only 1 means dealer, and any other value gives false.
			user.setDealer(cursor.getInt(cursor.getColumnIndexOrThrow(UserColumns.IS_DEALER)) == 1);
			user.setPersonId(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.PERSON_ID)));
			user.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow(UserColumns.AVATAR)));
			return user;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			databaseHelper.close();
		}
	}

	/**
	 * SD卡挂载时用外部缓存目录，否则用内部缓存目录
	 */
	private static File getCacheRoot(Context context) {
		File dir = null;
		// Even when storage is mounted, getExternalCacheDir can return null, so the internal cache
		// also covers that case.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * 账号相关的缓存（列表数据、图片）。换账号时整个上级目录（缓存根目录）被清空。
	 */
	public static File getDiskCacheDir(Context context) {
		// Only the File is built; the directory is not created here.
		return new File(getCacheRoot(context), "data");
	}

	/**
	 * 离线课程（下载的媒体和解压后的课件），与 getDiskCacheDir 同在缓存根目录下
	 */
	public static File getDiskOfflineCacheDir(Context context) {
		return new File(getCacheRoot(context), "download");
	}

	/**
	 * 上传学习记录用的时间格式
	 */
	public static String getDateFormat2(long time) {
		// SimpleDateFormat is not thread-safe, so a new one per call avoids sharing it; e.g. the
		// output looks like 2020-01-02 03:04:05.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	/**
	 * 剩余时间：满一小时为 HH:mm:ss，否则 mm:ss
	 */
	public static String getFormatTime(long millis) {
		// e.g. 3725000 ms gives 3725 s, then 1 h, 2 min and 5 s, so "01:02:05"; 125000 ms has no
		// hour, so "02:05". Leftover milliseconds are dropped.
		long totalSeconds = millis / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}

	/**
	 * 按 UTF-8 读出整个文件，文件不存在或读取失败时返回 null
	 */
	public static String readFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// The whole file is buffered in memory before decoding, so a multi-byte character is
			// never split across reads.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/**
	 * 把数据写到 dir 下的 fileName，目录不存在时先创建
	 */
	public static void writeToSdcard(byte[] data, String dir, String fileName) throws IOException {
		File folder = new File(dir);
		// The result of mkdirs is not checked; if the folder is still missing, the
		// FileOutputStream below throws FileNotFoundException to the caller.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// An existing file of the same name is overwritten, not appended to.
		OutputStream out = new FileOutputStream(new File(folder, fileName));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * 把 zip 文件解压到 destDir，成功返回 0，失败（包括条目路径跑出 destDir）返回 -1
	 */
	public static int unZip(String zipPath, String destDir) {
		ZipInputStream zin = null;
		try {
			File dest = new File(destDir);
			// The trailing separator makes the prefix check exact: without it, /data/out2/x would
			// pass for a destDir of /data/out.
			String destPath = dest.getCanonicalPath() + File.separator;
			zin = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(dest, entry.getName());
				// Canonical paths resolve "..", so an entry such as "../x" lands outside and ends
				// extraction with -1; files already written stay on disk.
				if (!file.getCanonicalPath().startsWith(destPath)) {
					return -1;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parents are created for every file because a zip need not list a directory
					// entry before its files.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						// ZipInputStream reports end of stream at the end of the current entry, so
						// copy writes exactly one entry.
						copy(zin, out);
					} finally {
						out.close();
					}
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			closeQuietly(zin);
		}
	}

	/**
	 * 本应用的进程不在前台时为 true
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// The process is matched by package name, which is the main process's name unless
				// the manifest sets another.
				if (process.processName.equals(context.getPackageName())) {
					return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// A null process list, or no process with this name, is treated as background.
		return true;
	}

	/**
	 * e.g. in "see #news# now" the match is "#news# "; "#a b# " does not match because of the
	 * inner space, and "#news#" at the very end needs the trailing whitespace.
	 */
	public static Pattern getTopicPattern() {
		return TOPIC_PATTERN;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads in 8 KB chunks until read returns -1; the streams are left open for the caller to
		// close.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
