/*
 * Sets up process-wide state when the app starts: a React Native host serving one package, static
 * handles to the context, the instance and the screen size, the storage directories, the image
 * loader, the crash handler and a heartbeat service. It also keeps a static registry of
 * activities, which exit() finishes before it kills the process.
 */
package com.misarex.baicelearning;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.support.multidex.MultiDex;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.misarex.baicelearning.utils.CrashHandler;
import com.misarex.baicelearning.utils.DensityUtil;
import com.misarex.baicelearning.utils.FileUtil;
import com.misarex.baicelearning.reactModule.AppReactPackage;
import com.misarex.baicelearning.utils.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用于初始化app级别的数据
 */
public class MyApplication extends Application implements ReactApplication {

	private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
		@Override
		protected List<ReactPackage> getPackages() {
			// The host exposes only AppReactPackage.
			return Collections.<ReactPackage>singletonList(new AppReactPackage());
		}
	};

	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	public static  String personId;
	/**
	 * Filled by addActivity and emptied by removeActivity; exit() sets it to null, after which
	 * removeActivity does nothing.
	 */
	private static ArrayList<Activity> activityList = new ArrayList<Activity>();
	private static MyApplication instance;
	public static Context mContext;
	public static Point screenSize;

	public static synchronized MyApplication getInstance(){
		return instance;
	}
	/**
	 * 添加Activity到容器中
	 * 
	 * @param activity
	 */
	public static void addActivity(Activity activity) {
		if (activity != null) {
			activityList.add(activity);
		}
	}

	/**
	 * 从容器中移除已销毁的Activity
	 */
	public static void removeActivity(Activity activity) {
		if (activityList != null) {
			activityList.remove(activity);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Secondary dex files are installed here, before onCreate runs and loads classes from
		// them.
		MultiDex.install(this);
	}
	/**
	 * Finishes every registered activity, drops the registry, then kills the current process by
	 * its pid and exits the VM.
	 */
	public static void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
		activityList = null;
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		screenSize = getScreenWidthAndHeight();
		mContext = this;
		// initAction runs before initImageLoader because it may repoint
		// FileUtil.DEFAULT_CACHE_FOLDER, which initImageLoader reads.
		instance = this;
		// 初始化相应的操作，主要是判断当前sdcard的路径是否存在，如果不存在，初始化私有目录
		initAction();
		// 图片处理库，可以加载放大缩小变换图片
		initImageLoader(this);
		// 初始化Crash 收集类
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// 保持心跳包
		startService(new Intent(this, HeartbeatService.class));
	}

	/**
	 * 得到屏幕的宽高
	 *
	 */
    private Point getScreenWidthAndHeight(){
    	WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// 得到屏幕的宽高
		 return DensityUtil.getDisplaySize(wm.getDefaultDisplay());
    }

	/**
	 * 初始化Imageloader的一些配置
	 *
	 * @param context
	 */
	public static void initImageLoader(Context context) {
        // ImageLoader is a singleton, so this configuration applies to image loading across the
        // whole process.
        File cacheFolder = new File(FileUtil.DEFAULT_CACHE_FOLDER);
        ImageLoaderConfiguration config
        		= PhotoUtils.getImageLoaderConfig(context, cacheFolder);
        ImageLoader.getInstance().init(config);
	}

	/**
	 * Without external storage, the three FileUtil paths are moved under the app's internal cache
	 * directory. Directories are created with mkdirs only when external storage is present, and
	 * existing ones are left as they are.
	 */
	private void initAction(){
		// 判断当前sdcard目录是否存在，如果不存在做一些初始化操作
		if (!FileUtil.isSdCardExists()) {
			FileUtil.DEFAULT_CACHE_FOLDER = getApplicationContext().getCacheDir() + FileUtil.getImageCachePath();
			FileUtil.DEFAULT_CACHE_PRIVATE = getApplicationContext().getCacheDir() + FileUtil.getDataPath();
			FileUtil.APK_DOWNLOAD = getApplicationContext().getCacheDir() + FileUtil.getDownloadPath();
		}
		// 当sdcard目录存在时，尝试创建各项目录
		if (FileUtil.isSdCardExists()) {
			File f = new File(FileUtil.DEFAULT_CACHE_FOLDER);
			if (!f.exists()) {
				f.mkdirs();
			}
			f = new File(FileUtil.DEFAULT_CACHE_PRIVATE);
			if (!f.exists()) {
				f.mkdirs();
			}
			f = new File(FileUtil.APK_DOWNLOAD);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	}
}
