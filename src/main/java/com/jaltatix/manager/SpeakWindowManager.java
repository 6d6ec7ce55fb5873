/*
 * Keeps at most one floating push-to-talk window, held in a static field. showSpeakWindow creates
 * and attaches it only when the DisplayPTTButtonDesktop preference is on and AndroidUtil reports
 * one of three overlay window types; removeSpeakWindow detaches it and clears the field.
 */
package com.jaltatix.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.jaltatix.PocService;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.view.FloatWindowView;

public class SpeakWindowManager {

    private static FloatWindowView floatWindow;

    /**
     * 函数功能说明 : 显示说话窗口.
     * @param context 上下文环境
     */
    public static void showSpeakWindow(PocService context){
        if(!AndroidUtil.loadSharedPreferences(context.getApplicationContext(), "DisplayPTTButtonDesktop", false)) return;

        int windowType = AndroidUtil.getFloatWindowType(context);
        // The null check makes repeated calls harmless while a window exists; any other window
        // type leaves nothing shown.
        if(floatWindow == null && (windowType == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY || windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT || windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)){
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // 设置window type
            lp.type = windowType;
            // 设置图片格式，效果为背景透明
            lp.format = PixelFormat.RGBA_8888;
            // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // 调整悬浮窗显示的停靠位置为左侧置顶
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            // 设置悬浮窗口长宽数据
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // x is the full screen width and y a third of the height, so a 1920-pixel-high screen
            // puts the window's top at y = 640.
            lp.x = AndroidUtil.getScreenWidthPixels(context);
            lp.y = AndroidUtil.getScreenHeightPixels(context) / 3;
            floatWindow = new FloatWindowView(context, lp);

            WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            try{
                windowManager.addView(floatWindow, lp); // 往窗口上添加View
            }catch(Exception e){
                e.printStackTrace();
                // Clearing the field after a failed addView lets a later call try again, and
                // isWindowShowing does not report a window that was never attached.
                floatWindow = null;
            }
        }
    }

    /**
     * 函数功能说明 : 清除显示说话窗口.
     * @param context 上下文环境
     */
    public static void removeSpeakWindow(Context context){
        // A window that exists but has no parent stays in the field, so isWindowShowing still
        // returns true for it.
        if(floatWindow != null && floatWindow.getParent() != null){
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(floatWindow);
            floatWindow = null;
        }
    }

    /**
     * 函数功能说明 : 判断说话窗口是否存在.
     */
    public static boolean isWindowShowing(){
        return floatWindow != null;
    }
}
