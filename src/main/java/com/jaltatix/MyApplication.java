/*
 * Installs the activity lifecycle callbacks and crash handler once per process, before any
 * activity is created.
 */
package com.jaltatix;

import android.app.Application;

import com.jaltatix.listener.MyActivityLifecycleCallbacks;
import com.jaltatix.manager.CrashHandler;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MyActivityLifecycleCallbacks.init(this);
        CrashHandler.init(this);
    }
}
