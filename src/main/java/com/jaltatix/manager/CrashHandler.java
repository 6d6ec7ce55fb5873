/*
 * Installs itself as the process-wide default uncaught-exception handler when init runs, keeping
 * the handler it replaced. On a crash it logs a device and error report, opens PatchDialogActivity
 * with that report, cancels the main notification and exits the app.
 */
package com.jaltatix.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaltatix.PatchDialogActivity;
import com.jaltatix.common.Constant;
import com.jaltatix.util.AndroidUtil;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 上下文对象
    private Context context;
    // 程序默认的异常处理程序
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;

    private CrashHandler(Context context){
        this.context = context;
        // This must be read before the next line replaces it, or the previous handler would be
        // lost.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 函数功能说明 : 捕获全局异常.
     *
     * @param context
     */
    public static void init(Context context){
        instance = new CrashHandler(context);
    }

    /**
     * 函数功能说明 : 获得实例.
     */
    public static CrashHandler getInstance(){
        // Returns null until init has been called.
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // handleException returns true for any non-null throwable, so the saved handler runs only
        // when e is null.
        if (!handleException(e) && defaultHandler != null)
            defaultHandler.uncaughtException(thread, e);
    }

    /**
     * 函数功能说明 : 处理捕获系统异常的方法
     *
     * @param e 捕获的系统异常
     *
     * @return true表示捕获异常不为空，false表示捕获异常为空
     */
    public boolean handleException(Throwable e) {
        if(e == null) return false;
        String ErrorContent = AndroidUtil.getDeviceException(context, e);
        Log.e("handleException", ErrorContent);
        Intent intent = new Intent(context, PatchDialogActivity.class);
        // Starting an activity from a context that is not an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ErrorContent", ErrorContent);
        context.startActivity(intent);
        AndroidUtil.cancelNotification(context, Constant.Notification_main);
        AndroidUtil.exit();
        return true;
    }
}
