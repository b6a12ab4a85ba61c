// Stand-in for React Native's ReactContextBaseJavaModule: base of the app's native modules.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    /**
     * Public here; React Native declares both context accessors protected final.
     */
    public final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    public final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}
