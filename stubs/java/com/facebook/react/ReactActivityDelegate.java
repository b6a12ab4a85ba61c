// Stand-in for React Native's ReactActivityDelegate: hands the React activity's lifecycle to the app's ReactInstanceManager.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    /** The initial properties handed to the JavaScript component. */
    protected Bundle getLaunchOptions() {
        return null;
    }

    public String getMainComponentName() {
        return mMainComponentName;
    }

    protected ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    protected void onCreate(Bundle savedInstanceState) {
        // React Native here starts the main component in a new ReactRootView as content; this stub
        // shows no view.
        getReactInstanceManager().onHostCreate(mActivity, getLaunchOptions());
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    protected void onDestroy() {
        getReactInstanceManager().onHostDestroy(mActivity);
    }
}
