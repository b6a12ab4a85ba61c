/*
 * Supplies React Native with the app's four native modules, each built around the same
 * ReactApplicationContext. The list is rebuilt on every createNativeModules call.
 */
package com.misarex.baicelearning.reactModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册给RN调用的原生模块
 */
public class AppReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh list per call, so the caller owns it and may change it.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LoginModule(reactContext));
        modules.add(new ExamModule(reactContext));
        modules.add(new BadgeModule(reactContext));
        modules.add(new StartStudyModule(reactContext));
        return modules;
    }
}
