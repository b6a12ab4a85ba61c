/*
 * Singleton that init installs as the process-wide default uncaught-exception handler. On a crash
 * it first writes a timestamped report with time, thread name and stack trace through
 * saveCrashInfo, and logs it. It then passes the crash on to the handler that was installed
 * before, so the platform's normal crash handling still happens. init must run before any crash,
 * and its Context supplies the files directory.
 */
package com.misarex.baicelearning.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃的堆栈写入应用私有目录 files/crash 下的日志文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// 重复 init 时不把自己当成原来的处理器
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			// Captured before the replacement, so passing the crash on reaches the earlier handler
			// rather than this one.
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// Any failure while saving, including Errors, is caught here so the earlier handler is
			// still called.
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
			Log.e(TAG, "save crash log failed", e);
		}
		// Without an earlier handler this method just returns after logging.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 文件名为 crash-时间.log
	 */
	private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		// Millisecond precision keeps file names apart for crashes within the same second, e.g.
		// crash-2020-01-02-03-04-05-678.log.
		String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		printWriter.println("time=" + time);
		printWriter.println("thread=" + thread.getName());
		ex.printStackTrace(printWriter);
		// Closing flushes the PrintWriter, so writer holds the full trace before it is written
		// out.
		printWriter.close();

		File dir = new File(mContext.getFilesDir(), "crash");
		// If the directory cannot be made, the FileOutputStream below throws, and
		// uncaughtException catches that.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + time + ".log"));
		try {
			out.write(writer.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		Log.e(TAG, writer.toString());
	}
}
