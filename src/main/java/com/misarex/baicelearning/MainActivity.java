/*
 * Hosts the React Native screen named by getMainComponentName. It starts the push service with a
 * fixed tag and refreshes the analytics online configuration before the React host is created. Any
 * URI that launched the activity is handed to the JavaScript side as launch options.
 */
package com.misarex.baicelearning;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.baidu.android.pushservice.PushManager;
import com.baidu.push.Utils;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "sgmelearning";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //百度云推
        PushManager.startWork(getApplicationContext(),
                0,
                Utils.getMetaValue(this, "api_key"));
        // 打Tag
        List<String> tags = new ArrayList<>();
        tags.add("sgmAndroidTag");
        // Every install is tagged with the same fixed tag list of one entry.
        PushManager.setTags(MainActivity.this, tags);
        //在线参数
        MobclickAgent.updateOnlineConfig(this);
        
        // super.onCreate runs last, after push registration and the config update have been
        // requested.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Nullable
            @Override
            protected Bundle getLaunchOptions() {
                // 得到启动的uri，再扔给RN
                Bundle bundle = new Bundle();
                Intent intent = MainActivity.this.getIntent();
                Uri uri = intent.getData();
                // Without a launch URI the bundle stays empty; otherwise it carries one OpenURL
                // bundle with the full URI, its scheme, its host and its raw query string.
                if(uri != null){
                    Bundle bundleSub = new Bundle();
                    bundleSub.putString("original_url", uri.toString());
                    bundleSub.putString("scheme", uri.getScheme());
                    bundleSub.putString("sgmlmshost", uri.getHost());
                    bundleSub.putString("params", uri.getQuery());
                    
                    bundle.putBundle("OpenURL", bundleSub);
                }
                return bundle;
            }
        };
    }
}
