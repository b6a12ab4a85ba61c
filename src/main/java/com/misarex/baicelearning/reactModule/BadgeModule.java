/*
 * Exposes one JavaScript-callable method under the module name BadgeManager that forwards a badge
 * count to ShortcutBadger, with the current activity as the context.
 */
package com.misarex.baicelearning.reactModule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.misarex.baicelearning.badge.ShortcutBadger;

public class BadgeModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "BadgeManager";

    public BadgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void setBadge(int num) {
        // Zero and negative counts both go to removeCount, so setBadge(-3) acts like setBadge(0);
        // only a positive number reaches applyCount.
        if (num <= 0) {
            ShortcutBadger.removeCount(getCurrentActivity());
        }
        else {
            ShortcutBadger.applyCount(getCurrentActivity(), num);
        }
    }
}
