/*
 * Registers each activity with MyApplication once the framework has created it, and removes it
 * again on destruction, so every subclass gets this bookkeeping.
 */
package com.misarex.baicelearning;

import android.app.Activity;
import android.os.Bundle;

/**
 * 界面基类：创建时登记到MyApplication，以便退出时一并关闭；销毁时移除
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyApplication.removeActivity(this);
	}
}
