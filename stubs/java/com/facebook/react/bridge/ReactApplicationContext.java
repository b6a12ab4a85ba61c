// Stand-in for React Native's ReactApplicationContext: the application context that knows the current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /** Host side: set by ReactInstanceManager as the React activity starts, resumes and is destroyed. */
    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
