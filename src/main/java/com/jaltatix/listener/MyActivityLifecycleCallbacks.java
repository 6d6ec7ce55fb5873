/*
 * Tracks app-wide activity state once init registers the single instance with the Application. It
 * keeps a count of activities created but not yet destroyed, a count of activities started but not
 * yet stopped, a foreground flag and a run-time value. The started count drives both the flag and
 * runTime, so it relies on each onActivityStarted being matched by an onActivityStopped.
 */
package com.jaltatix.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private boolean isForground;
    private int activityCount;
    private int foregroundActivityCount;
    /**
     * Holds the start timestamp while any activity is started, then the elapsed milliseconds once
     * the last one stops; e.g. a first start at 1000 and a last stop at 5000 leave 4000.
     */
    private long runTime;
    private static MyActivityLifecycleCallbacks instance;

    private MyActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * 函数功能说明 : 初始化实例 .
     *
     * @param application The Application is the base class for an application
     */
    public static void init(Application application)
    {
        // Each call builds and registers a new instance; an earlier one stays registered with the
        // Application but is no longer returned by getInstance.
        instance = new MyActivityLifecycleCallbacks(application);
    }

    /**
     * Returns null until init has run.
     */
    public static MyActivityLifecycleCallbacks getInstance()
    {
        return instance;
    }

    /**
     * 函数功能说明 : 是否处于前台.
     *
     * @return true表示在前台，false表示在后台
     */
    public boolean isForground() {
        return isForground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityCount++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first activity to start stamps the time, so moving between activities does not
        // reset it.
        if(foregroundActivityCount == 0)runTime = System.currentTimeMillis();
        foregroundActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set on any resume and cleared only when no activity remains started, so a paused but
        // still visible activity keeps it true.
        isForground = true;
    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        foregroundActivityCount--;
        if(foregroundActivityCount == 0){
            isForground = false;
            runTime = System.currentTimeMillis() - runTime;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityCount--;
    }

    /**
     * 函数功能说明 : 返回活动Activity的数量
     *
     * @return 返回Activity的计数
     */
    public int getActivityCount() {
        return activityCount;
    }
}
