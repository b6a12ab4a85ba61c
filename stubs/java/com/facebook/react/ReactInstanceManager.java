// Stand-in for React Native's ReactInstanceManager: creates the app's native modules and, for the host side, calls their @ReactMethods by name as the JavaScript does.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private ReactApplicationContext mReactContext;
    private Bundle mLaunchOptions;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    /** The modules are created on the first start; each start keeps its launch options and activity. */
    void onHostCreate(Activity activity, Bundle launchOptions) {
        boolean first = mReactContext == null;
        if (first) {
            // React Native builds its context in the background and runs the JavaScript bundle;
            // this stub runs no JavaScript and creates the context and modules synchronously on
            // the first onHostCreate.
            mReactContext = new ReactApplicationContext(mApplication);
        }
        mReactContext.setCurrentActivity(activity);
        mLaunchOptions = launchOptions;
        if (first) {
            for (ReactPackage reactPackage : mPackages) {
                for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                    // A later module with the same name silently replaces the earlier one here;
                    // React Native rejects such a clash unless the module allows overriding.
                    mModules.put(module.getName(), module);
                }
            }
        }
    }

    void onHostResume(Activity activity) {
        if (mReactContext != null) {
            mReactContext.setCurrentActivity(activity);
        }
    }

    void onHostDestroy(Activity activity) {
        if (mReactContext != null && mReactContext.getCurrentActivity() == activity) {
            mReactContext.setCurrentActivity(null);
        }
    }

    public NativeModule getModule(String name) {
        return mModules.get(name);
    }

    public Bundle getLaunchOptions() {
        return mLaunchOptions;
    }

    /**
     * Host side: calls the @ReactMethod {@code method} of the module registered as {@code module} on
     * the calling thread. Numbers are converted to the parameter's number type, as JavaScript numbers are.
     */
    public Object call(String module, String method, Object... args) {
        NativeModule target = mModules.get(module);
        if (target == null) {
            throw new IllegalArgumentException("No native module registered as " + module);
        }
        for (Method candidate : target.getClass().getMethods()) {
            Class<?>[] types = candidate.getParameterTypes();
            if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(ReactMethod.class)
                    || types.length != args.length) {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = convert(args[i], types[i]);
            }
            try {
                return candidate.invoke(target, values);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            }
        }
        throw new IllegalArgumentException("No @ReactMethod " + module + "." + method + " with " + args.length + " arguments");
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        }
        if (type == long.class || type == Long.class) {
            return number.longValue();
        }
        if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        return value;
    }
}
