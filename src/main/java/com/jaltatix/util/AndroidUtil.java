/*
 * Static helpers that wrap Android platform services for the rest of the app: preferences stored
 * in the "PocSettingFile" file, wake and keyguard locks, runtime permissions, overlay window
 * types, dialogs, notifications, Bluetooth SCO audio routing and device details for error reports.
 * Shared state sits in static fields: lazily created locks, one reused Toast, a cached status-bar
 * height, a cached device-info map and the hasStartSco routing flag. The overlay path depends on
 * call order: checkFloatPermission stores the "HasFloatPermission" flag that hasFloatPermission
 * and getFloatWindowType read, so overlay window types are only chosen after that check has passed
 * once. Dialogs are placed by setAlertDialogWindow before show(), and their buttons are styled by
 * setAlertDialogButton after show().
 */
package com.jaltatix.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jaltatix.MainView;
import com.jaltatix.PocEngine;
import com.jaltatix.R;
import com.jaltatix.listener.MyAudioFocusChange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"deprecation", "unchecked", "unused"})
public class AndroidUtil {

    // Request codes passed to ActivityCompat.requestPermissions, so the activity's
    // onRequestPermissionsResult can tell which request a result belongs to: 0 for the batch
    // request in requestPermission, and 1 to 3 for the single-permission checks.
    private static final int Permissions_Request = 0;
    private static final int Permissions_Request_Record_Audio = 1;
    private static final int Permissions_Request_Location = 2;
    private static final int Permissions_Request_Storage = 3;
    private static final int Permissions_Request_Phone = 4;

    // Permissions that requestPermission checks and asks for together in a single system request:
    // external storage write, audio recording and coarse location.
    private static final String[] PermissionsArray = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public static final String CUSTOM_URL = "203.0.113.10";
    public static final int CUSTOM_INDEX = 35;

    public static final String THAILAND = "Thailand";
    public static final int THAILAND_INDEX = 34;
    public static final String THAILAND_URL = "http://ptt%d.ptt-host.example:29999/";

    // Values returned by getAppType. SYSTEM_REF_APP (6) equals SYSTEM_APP | SYSTEM_UPDATE_APP.
    public static final int UNKNOW_APP = 0;
    public static final int USER_APP = 1;
    public static final int SYSTEM_APP = 2;
    public static final int SYSTEM_UPDATE_APP = 4;
    public static final int SYSTEM_REF_APP = 6;
    // Created on the first keepCPU call and set back to null by releaseCPU, so the next keepCPU
    // builds a new lock.
    private static PowerManager.WakeLock CPUWakeLock;
    // Created on the first disableKeyguard call and kept, so reenableKeyguard acts on the same
    // lock that disabled the keyguard.
    private static KeyguardManager.KeyguardLock MyKeyguardLock;
    // Notification channel id that sendNotification registers and attaches on Android O and later.
    private static final String CHANNEL_ID = "channel_01";

    // Lazily created by ScreenOn and reused on every later call.
    private static PowerManager.WakeLock ScreenWakeLock;
    // One Toast shared by all showToast calls. It keeps the Context it was first created with.
    private static Toast toast;
    // Filled on the first getDeviceException call and reused afterwards, so device details are
    // gathered only once per process.
    private static Map<String, String> deviceInfoMap;

    // Cached by getStatusBarHeight. A value of 0 means the height has not been found yet.
    private static int statusBarHeight;
    // Set when setBluetoothSco routes audio to SCO. Only while it is true does the teardown branch
    // undo that routing.
    private static boolean hasStartSco = false;

    // Wakes the display once. Because of ACQUIRE_CAUSES_WAKEUP, acquiring the bright lock turns
    // the screen on. The lock is released straight away, so the screen then follows its normal
    // timeout instead of being held on.
    public static void ScreenOn(Context context) {
        if (ScreenWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            ScreenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenOn");
        }
        ScreenWakeLock.acquire();
        ScreenWakeLock.release();
    }

    // Hides the keyguard through the old KeyguardLock API. It stays disabled until
    // reenableKeyguard is called on the same static lock.
    public static void disableKeyguard(Context context) {
        if (MyKeyguardLock == null) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            MyKeyguardLock = keyguardManager.newKeyguardLock("disableKeyguard");
        }
        MyKeyguardLock.disableKeyguard();
    }

    public static void reenableKeyguard() {
        if (MyKeyguardLock != null)
            MyKeyguardLock.reenableKeyguard();
    }

    // Writes one value into "PocSettingFile" and picks the typed put method from the value's
    // runtime class. Integer, String, Boolean, Float and Long are stored. Any other type, or null,
    // matches no branch, so nothing is written, although the empty edit is still committed.
    public static <T> void saveSharedPreferences(Context context, String key, T value) {
        SharedPreferences config = context.getSharedPreferences("PocSettingFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor config_Editor = config.edit();

        if (value instanceof Integer)
            config_Editor.putInt(key, ((Integer) value).intValue());
        else if (value instanceof String)
            config_Editor.putString(key, ((String) value));
        else if (value instanceof Boolean)
            config_Editor.putBoolean(key, ((Boolean) value).booleanValue());
        else if (value instanceof Float)
            config_Editor.putFloat(key, ((Float) value).floatValue());
        else if (value instanceof Long)
            config_Editor.putLong(key, ((Long) value).longValue());

        // commit() writes synchronously on the calling thread, so the value is on disk before this
        // method returns.
        config_Editor.commit();
    }

    public static void delSharedPreferences(Context context, String key) {
        SharedPreferences config = context.getSharedPreferences("PocSettingFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor config_Editor = config.edit();

        config_Editor.remove(key);
        config_Editor.commit();
    }

    // Reads one key, choosing the getter from the runtime type of defValue. A null default is read
    // as a String. If the stored value has a different type, the getter throws, and the catch
    // returns defValue. A default of an unsupported type, such as Double, matches no branch and
    // gives null. Example: loadSharedPreferences(ctx, "HasFloatPermission", false) returns the
    // stored Boolean, or false if the key is absent.
    public static <T> T loadSharedPreferences(Context context, String key, T defValue) {
        try {
            SharedPreferences config = context.getSharedPreferences("PocSettingFile", Context.MODE_PRIVATE);
            if (defValue == null || defValue instanceof String)
                return (T) config.getString(key, (String) defValue);
            else if (defValue instanceof Boolean)
                return (T) Boolean.valueOf(config.getBoolean(key, ((Boolean) defValue).booleanValue()));
            else if (defValue instanceof Float)
                return (T) Float.valueOf(config.getFloat(key, ((Float) defValue).floatValue()));
            else if (defValue instanceof Integer)
                return (T) Integer.valueOf(config.getInt(key, ((Integer) defValue).intValue()));
            else if (defValue instanceof Long)
                return (T) Long.valueOf(config.getLong(key, ((Long) defValue).longValue()));
        } catch (Exception ex) {
            return defValue;
        }

        return null;
    }

    // Copies an asset file to the path dest. With isCover false, an existing dest is left as is.
    // The condition reduces to isCover || !file.exists().
    public static void copyFromAssetsToSdcard(Context context, boolean isCover, String source, String dest) {
        File file = new File(dest);
        if (isCover || (!isCover && !file.exists())) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getResources().getAssets().open(source);
                fos = new FileOutputStream(dest);
                // Copies in 1024-byte chunks until read() returns -1. A read of 0 bytes does not
                // end the loop.
                byte[] buffer = new byte[1024];
                int size = 0;
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }

            } catch (FileNotFoundException e) {
                // I/O failures are only printed. If the copy stops partway, dest keeps whatever
                // bytes were already written.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure closing the output still lets
                // the input be closed.
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Scales a bitmap to exactly w by h pixels, with separate x and y factors, so the aspect ratio
    // is not kept. Example: a 200x100 bitmap with w=100 and h=100 gives factors 0.5 and 1.0.
    // Filtering is on for smoother scaling. A null bitmap gives null.
    public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
        if (bitmap == null) {
            return null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidht = ((float) w / width);
            float scaleHeight = ((float) h / height);
            matrix.postScale(scaleWidht, scaleHeight);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height,
                    matrix, true);
        }
    }

    // Returns the installed versionCode, or 0 if the package lookup fails.
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    // Returns the installed versionName, or "" if the package lookup fails.
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    // Looks only at the active network. It is true only when that network reports isConnected(). A
    // missing service, no active network, or any exception gives false.
    public static boolean isConnectingToInternet(Context context) {
        try {
            ConnectivityManager connect = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connect == null) {
                return false;
            } else {
                NetworkInfo info = connect.getActiveNetworkInfo();
                if (info == null) {
                    return false;
                } else {
                    if (info.isConnected())
                        return true;
                    else
                        return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Sends the user to the home screen by starting the HOME category activity.
    // FLAG_ACTIVITY_NEW_TASK is needed because this starts from an Application context rather than
    // an Activity.
    public static void backHome(Application application) {
        Intent mIntent = new Intent(Intent.ACTION_MAIN);
        mIntent.addCategory(Intent.CATEGORY_HOME);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        application.startActivity(mIntent);
    }

    // Runs "pm install -r" on the given APK path as a child process and returns its output.
    // Returns "" without running anything if the path is null, missing or a directory.
    public static String installSilently(String filePath) {
        if (filePath == null)
            return "";

        File file = new File(filePath);
        if (!file.exists() || file.isDirectory())
            return "";

        String result = "";
        String[] args = {"pm", "install", "-r", filePath};
        ProcessBuilder processBuilder = new ProcessBuilder(args);

        Process process = null;
        InputStream errIs = null;
        InputStream inIs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            process = processBuilder.start();
            errIs = process.getErrorStream();
            int read = -1;
            // Reads standard error to its end first, then a newline, then standard output. The
            // returned text is the error output, a line break, then the normal output. It is
            // decoded with the platform default charset.
            while ((read = errIs.read()) != -1) {
                baos.write(read);
            }
            baos.write('\n');
            inIs = process.getInputStream();
            while ((read = inIs.read()) != -1) {
                baos.write(read);
            }
            result = new String(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errIs != null) {
                    errIs.close();
                }
                if (inIs != null) {
                    inIs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The child process is destroyed in finally, whether or not reading succeeded.
            if (process != null) {
                process.destroy();
            }
        }

        // The combined output is always logged at error level, even on success.
        Log.e("installSilently", result);
        return result;
    }

    // Removes the child at index 0. Does nothing if the group is empty.
    public static void removeFirstChild(ViewGroup group) {
        if (group.getChildCount() > 0) {
            group.removeViewAt(0);
        }
    }

    public static void installApk(Context context, String path) {
        File file = new File(path);
        if (!file.exists())
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Keeps the CPU running while the screen may turn off.
    public static void keepCPU(Context context) {
        if (CPUWakeLock == null) {
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);// 获取系统服务
            CPUWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE,
                    "KeepCPU");// 得到一个电源锁
            // Without reference counting, several keepCPU calls are undone by one releaseCPU.
            CPUWakeLock.setReferenceCounted(false);
        }
        CPUWakeLock.acquire();
    }

    // Releases the partial wake lock and drops it, so the next keepCPU creates a fresh one.
    public static void releaseCPU() {
        if (CPUWakeLock != null) {
            CPUWakeLock.release();
            CPUWakeLock = null;
        }
    }

    // Renders a view that may not be attached. Measuring with UNSPECIFIED specs lets it take its
    // natural size, and layout places it at the origin. The returned bitmap is the view's own
    // drawing cache, not a separate copy made here.
    public static Bitmap convertViewToBitmap(View view) {
        if (view == null)
            return null;
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    // Checks overlay permission and, if needed, asks for it. Before Android M it always returns
    // true. On M and later, a grant that the system reports but that is not yet stored is saved as
    // "HasFloatPermission" and gives true. Otherwise a toast is shown and the overlay settings
    // screen for this package is opened, and false is returned. The caller has to check again
    // after the user comes back.
    public static boolean checkFloatPermission(Context context) {
        boolean hasFloatPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasFloatPermission = hasFloatPermission(context);
            if (!hasFloatPermission) {
                try {
                    if (Settings.canDrawOverlays(context)) {
                        hasFloatPermission = true;
                        saveSharedPreferences(context, "HasFloatPermission", hasFloatPermission);
                    } else {
                        showToast(context, context.getString(R.string.needFloatPermission));
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                } catch (Exception ex) {
                    Log.e("checkFloatPermission", ex.getMessage());
                }
            }
        }
        return hasFloatPermission;
    }

    // True before Android M. On M and later, both the stored "HasFloatPermission" flag and
    // Settings.canDrawOverlays must be true. So a grant made before checkFloatPermission ever
    // stored the flag still reads as false here.
    public static boolean hasFloatPermission(Context context) {
        boolean hasFloatPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasFloatPermission = loadSharedPreferences(context, "HasFloatPermission", false) && Settings.canDrawOverlays(context);
        }
        return hasFloatPermission;
    }

    // Starts an activity from the Application context. NEW_TASK is required outside an Activity.
    // Failures are logged, not thrown.
    public static void startActivity(Application application, Class<? extends Activity> cls) {
        try {
            Intent intent = new Intent(application, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        } catch (Exception ex) {
            Log.e("startActivity", ex.getMessage());
        }
    }

    // Like startActivity, but marks the intent as MAIN/LAUNCHER. setFlags replaces all flags with
    // NEW_TASK alone.
    public static void startMainActivity(Application application, Class<? extends Activity> cls) {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.setClass(application, cls);
            application.startActivity(mainIntent);
        } catch (Exception ex) {
            Log.e("startActivity", ex.getMessage());
        }
    }

    // Reuses one static Toast, so a quick series of calls replaces the visible text instead of
    // queuing several toasts.
    public static void showToast(Context context, String message) {
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    // Drives the notification LED through a notification with id ledID. Any previous notification
    // with that id is cancelled first. With ledOnMS of 0 or less, nothing new is posted, so the
    // call only turns the light off. Runs only on Jelly Bean and later.
    public static void notififyLights(Context context, int ledID, int ledARGB, int ledOnMS, int ledOffMS) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.cancel(ledID);

                if (ledOnMS > 0) {
                    Notification n = new Notification.Builder(context).build();
                    n.ledARGB = ledARGB;
                    n.ledOnMS = ledOnMS;
                    n.ledOffMS = ledOffMS;
                    // Assignment, not OR, so FLAG_SHOW_LIGHTS is the only flag on this
                    // notification.
                    n.flags = Notification.FLAG_SHOW_LIGHTS;
                    n.priority = Notification.PRIORITY_HIGH;
                    mNotificationManager.notify(ledID, n);
                }
            }
        } catch (Exception ex) {
            Log.e("notififyLed", ex.getMessage());
        }
    }

    // Posts an ongoing, non-auto-cancel notification that the user cannot swipe away. Tapping it
    // brings MainView forward as the launcher entry. An existing notification with the same id is
    // cancelled first, then posted again. Exceptions are logged.
    @SuppressWarnings("deprecation")
    public static void sendNotification(Context context, int notificationFlags, int notificationID, String title,
                                        String desc, String ticker, Bitmap largeIcon, int iconID) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                mNotificationManager.cancel(notificationID);

                Notification.Builder mBuilder = new Notification.Builder(context);
                mBuilder.setContentTitle(title).setContentText(desc).setTicker(ticker)
                        .setWhen(System.currentTimeMillis()).setSmallIcon(iconID)
                        .setOngoing(true)
                        .setLargeIcon(largeIcon)
                        .setAutoCancel(false)
                        .setPriority(Notification.PRIORITY_HIGH);

                Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.setComponent(new ComponentName(context, MainView.class));
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                // Request code 0 and flags 0 mean every notification from this method shares one
                // PendingIntent for the same MainView intent.
                PendingIntent intent = PendingIntent.getActivity(context, 0,
                        notificationIntent, 0);
                mBuilder.setContentIntent(intent);

                // From Android O, a notification without a channel is not shown, so the channel is
                // created or re-registered on each call and attached to the builder. Creating a
                // channel that already exists does not change its importance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = context.getString(R.string.app_name);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage
                            (AudioAttributes.USAGE_NOTIFICATION).build();

                    notificationChannel.enableLights(true);
                    notificationChannel
                            .enableVibration(true);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                    mBuilder.setChannelId(CHANNEL_ID);
                }

                mNotificationManager.notify(notificationID, mBuilder.build());
            }
        } catch (Exception ex) {
            Log.e("sendNotification", ex.getMessage());
        }
    }

    // Removes the notification with this id. Does nothing if none is shown.
    public static void cancelNotification(Context context, int notificationID) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationID);
    }

    // Ends the app's own process at once. No lifecycle callbacks run.
    public static void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // Reads the platform's "status_bar_height" dimension once and caches it. If the resource is
    // not found, the cache stays 0, so the lookup is tried again on each call and 0 is returned.
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight == 0) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    // Builds a map for error reports: versionName, versionCode as text, then every field declared
    // on Build, read by reflection. Build's fields are static, so get(null) works. Any field that
    // cannot be read, or whose value is null so toString() throws, is skipped by the empty catch.
    public static Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> map = new HashMap<String, String>();
        String versionName = getVersionName(context);
        map.put("versionName", versionName);
        int versionCode = getVersionCode(context);
        map.put("versionCode", versionCode + "");

        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                map.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }

        return map;
    }

    // Returns device details as "key=value" lines, in HashMap iteration order, followed by the
    // text from CommonUtil.getStackTrace(e). The map is collected on the first call only.
    public static String getDeviceException(Context context, Throwable e) {
        if (deviceInfoMap == null)
            deviceInfoMap = collectDeviceInfo(context);

        StringBuffer sb = new StringBuffer();
        for (String key : deviceInfoMap.keySet()) {
            String value = deviceInfoMap.get(key);
            sb.append(key + "=" + value + "\n");
        }
        return sb.toString() + CommonUtil.getStackTrace(e);
    }

    // Called from alert's dismiss listener, after the dialog is closed in any way.
    public interface AlertCallBack {
        void Callback();
    }

    // Shows a custom message dialog from R.layout.alert_view. A null title falls back to
    // R.string.prompt. The OK button only dismisses. Every dismissal, by OK, Back or touching
    // outside, passes through the dismiss listener, which runs callBack if it is not null. Returns
    // the dialog, which is already showing.
    public static AlertDialog alert(Context context, String title, String message, int buttonBGColor, final AlertCallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.alert);

        if (title != null)
            builder.setTitle(title);
        else
            builder.setTitle(context.getString(R.string.prompt));

        View view = LayoutInflater.from(context).inflate(R.layout.alert_view, null);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        // Window type and position are set before show(), so the first frame appears in the final
        // place.
        setAlertDialogWindow(alertDialog);
        alertDialog.show();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (callBack != null)
                    callBack.Callback();
                alertDialog.dismiss();
            }
        });

        TextView mTextViewMessage = (TextView) view.findViewById(R.id.TextView_message);
        mTextViewMessage.setText(message);

        Button mBtnOK = (Button) view.findViewById(R.id.Button_ok);
        mBtnOK.setBackgroundColor(buttonBGColor);

        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        return alertDialog;
    }

    // Before Android M this returns true without checking. Apps targeting M or later use
    // Activity.checkSelfPermission. Older targets use PermissionChecker, which also looks at
    // app-op state. If audio recording is missing, the system request with code 1 is made only
    // when a rationale is due. Otherwise only a toast is shown. The return value is the state
    // before any request, and an exception leaves it at its last value.
    public static boolean checkRecordPermission(Activity activity) {
        boolean hasPermission = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return hasPermission;
            }

            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M)
                hasPermission = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            else
                hasPermission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PermissionChecker.PERMISSION_GRANTED;

            if (!hasPermission) {
                // shouldShowRequestPermissionRationale is false both before the first ever request
                // and after "don't ask again", so in those two cases no system dialog appears from
                // here.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            Permissions_Request_Record_Audio);
                } else {
                    AndroidUtil.showToast(activity, activity.getString(R.string.needRecordPermission));
                }
            }
        } catch (Exception ex) {
        }

        return hasPermission;
    }

    // Same flow as checkRecordPermission, for coarse location with request code 2 and the
    // needLocationPermission toast.
    public static boolean checkLocationPermission(Activity activity) {
        boolean hasPermission = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return hasPermission;
            }

            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M)
                hasPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            else
                hasPermission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;

            if (!hasPermission) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            Permissions_Request_Location);
                } else {
                    AndroidUtil.showToast(activity, activity.getString(R.string.needLocationPermission));
                }
            }
        } catch (Exception ex) {
        }

        return hasPermission;
    }

    // Same flow as checkRecordPermission, for external storage write with request code 3 and the
    // needStoragePermission toast.
    public static boolean checkStoragePermission(Activity activity) {
        boolean hasPermission = true;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return hasPermission;
            }

            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M)
                hasPermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            else
                hasPermission = PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED;

            if (!hasPermission) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Permissions_Request_Storage);
                } else {
                    AndroidUtil.showToast(activity, activity.getString(R.string.needStoragePermission));
                }
            }
        } catch (Exception ex) {
        }

        return hasPermission;
    }

    // Switches voice playback between Bluetooth SCO and normal output. When A2DP is connected and
    // SCO is off, it enters communication mode, starts SCO and rebuilds the speech, AudioTrack and
    // SoundPool outputs on STREAM_VOICE_CALL. When neither is on and this class started SCO, it
    // reverses each step back to STREAM_MUSIC. In every other state nothing changes.
    public static void setBluetoothSco(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am.isBluetoothA2dpOn() && !am.isBluetoothScoOn()) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setBluetoothScoOn(true);
            am.startBluetoothSco();
            SpeechSynthesizer.getInstance().setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            PocEngine.CreateAudioTrack(AudioManager.STREAM_VOICE_CALL);
            PocEngine.CreateSoundPool(context, AudioManager.STREAM_VOICE_CALL);
            hasStartSco = true;
        } else if (!am.isBluetoothA2dpOn() && !am.isBluetoothScoOn() && hasStartSco) {
            am.setMode(AudioManager.MODE_NORMAL);
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
            SpeechSynthesizer.getInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
            PocEngine.CreateAudioTrack(AudioManager.STREAM_MUSIC);
            PocEngine.CreateSoundPool(context, AudioManager.STREAM_MUSIC);
            hasStartSco = false;
        }
    }

    // Width from the Resources display metrics. This can leave out system decorations, unlike
    // getRealSize in getScreenSizeOfDevice.
    public static int getScreenWidthPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenDPI(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.densityDpi;
    }

    // Returns true if the app is already exempt from battery optimisation, or if running before
    // Android M. If not exempt, it opens the system dialog that asks for the exemption and returns
    // false. The user's answer is not reflected in this return value.
    public static boolean requestIgnoringBatteryOptimizations(Context context) {

        boolean isPossible = true;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                isPossible = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                if (!isPossible) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            Log.e("BatteryOptimizations", ex.getMessage());
        }

        return isPossible;
    }

    // Closes the soft keyboard for the window with this token. Flag 0 hides it whether it was
    // opened implicitly or explicitly.
    public static void hideSoftInputFromWindow(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(windowToken, 0);
    }

    // Sends an implicit broadcast with just the action.
    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    // Same as the action-only overload, plus one String extra under key.
    public static void sendBroadcast(Context context, String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }

    // Collects every entry of PermissionsArray that is not yet granted and asks for all of them in
    // one system request with code 0. The granted check follows the target SDK as in
    // checkRecordPermission. No request is made when the list is empty, and nothing happens before
    // Android M. Exceptions are swallowed.
    public static void requestPermission(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> mPermissionList = new ArrayList<>();
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                if (info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
                    for (String permission : PermissionsArray) {
                        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                            continue;
                        } else {
                            mPermissionList.add(permission);
                        }
                    }
                } else {
                    for (String permission : PermissionsArray) {
                        if (PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED) {
                            continue;
                        } else {
                            mPermissionList.add(permission);
                        }
                    }
                }

                if (mPermissionList.size() > 0)
                    ActivityCompat.requestPermissions(activity, mPermissionList.toArray(new String[0]), Permissions_Request);
            }
        } catch (Exception e) {
        }
    }

    // Chooses the window type for a floating view. Without overlay permission it is
    // TYPE_APPLICATION_PANEL, which attaches to an activity window. With permission it is
    // APPLICATION_OVERLAY on O and later, SYSTEM_ALERT on N, and SYSTEM_ERROR below N.
    // hasFloatPermission is always true before M, so those versions always get SYSTEM_ERROR.
    public static int getFloatWindowType(Context context) {
        int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        if (hasFloatPermission(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }

        return windowType;
    }

    // System-level window types are added through the application context's WindowManager, so the
    // window does not depend on this activity's token. The panel type uses the activity's own
    // WindowManager.
    public static WindowManager getFloatWindowWindowManager(Activity activity) {
        WindowManager windowManager;
        int windowType = getFloatWindowType(activity);
        if (windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                || windowType == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                || windowType == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
            windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Application.WINDOW_SERVICE);
        } else {
            windowManager = activity.getWindowManager();
        }
        return windowManager;
    }

    // Prompts the user only when the GPS provider is disabled. OK opens location settings. If no
    // activity handles that, the same intent is sent again as general settings. Cancel just closes
    // the dialog. Any exception while building or showing the dialog is swallowed.
    public static void promptGPS(final Activity activity) {
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            boolean isPrompt = !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (isPrompt) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.opengps));
                builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        try {
                            activity.startActivityForResult(intent, 0);
                        } catch (ActivityNotFoundException ex) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                Log.e("promptGPS", e.getMessage());
                            }
                        }
                    }
                });
                builder.setNeutralButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = builder.create();

                // Order matters here: place the window, then show(), then style the buttons.
                // AlertDialog creates its buttons and message view during show(), so getButton and
                // findViewById return null before it.
                setAlertDialogWindow(alertDialog);
                alertDialog.show();
                setAlertDialogButton(alertDialog);
                TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                if (tv != null)
                    tv.setTextSize(20);
            }
        } catch (Exception ex) {
        }
    }

    // Puts the dialog at the top centre with a y offset of a quarter of the screen height.
    // Example: on a 1920-pixel-high screen the dialog sits 480 pixels below the top. Must be
    // called before show().
    public static void setAlertDialogWindow(AlertDialog alertDialog) {
        Window dialogWindow = alertDialog.getWindow();
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        Context context = alertDialog.getContext();
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = AndroidUtil.getScreenHeightPixels(context) / 4;
        dialogWindow.setAttributes(lp);
    }

    // Colours every existing button with R.color.info and sets up the D-pad focus order. With all
    // three buttons and the neutral one showing, the order goes positive, then neutral, then
    // negative. Otherwise, if a negative button is showing, it goes positive to negative. Call
    // after show(), when the buttons exist.
    public static void setAlertDialogButton(AlertDialog alertDialog) {
        Context context = alertDialog.getContext();

        Button mBtnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        Button mBtnNeutral = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        Button mBtnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (mBtnPositive != null) {
            mBtnPositive.setTextColor(context.getResources().getColor(R.color.info));
        }

        if (mBtnNegative != null) {
            mBtnNegative.setTextColor(context.getResources().getColor(R.color.info));
        }

        if (mBtnNeutral != null) {
            mBtnNeutral.setTextColor(context.getResources().getColor(R.color.info));
        }

        if (mBtnPositive != null && mBtnNegative != null && mBtnNeutral != null && mBtnNeutral.isShown()) {
            mBtnPositive.setNextFocusDownId(mBtnNeutral.getId());
            mBtnNegative.setNextFocusUpId(mBtnNeutral.getId());
            mBtnNeutral.setNextFocusUpId(mBtnPositive.getId());
            mBtnNeutral.setNextFocusDownId(mBtnNegative.getId());
        } else if (mBtnPositive != null && mBtnNegative != null) {
            if (mBtnNegative.isShown()) {
                mBtnPositive.setNextFocusDownId(mBtnNegative.getId());
                mBtnNegative.setNextFocusUpId(mBtnPositive.getId());
            }
        }
    }

    // Estimates the diagonal in inches from the real pixel size and the physical dpi on each axis.
    // Example: 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59.
    public static double getScreenSizeOfDevice(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        double x = Math.pow(point.x / dm.xdpi, 2);
        double y = Math.pow(point.y / dm.ydpi, 2);
        return Math.sqrt(x + y);
    }

    // Asks for transient audio focus on the music stream, with the shared listener instance.
    // Returns the AudioManager request result code.
    public static int requestAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(MyAudioFocusChange.getInstance(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    // Passes the same listener instance used by requestAudioFocus, which is what lets the platform
    // match the two calls.
    public static int abandonAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.abandonAudioFocus(MyAudioFocusChange.getInstance());
    }

    // Classifies this package by its ApplicationInfo flags. It returns only USER_APP,
    // SYSTEM_REF_APP for any system or updated-system flag, or UNKNOW_APP if the lookup fails.
    public static int getAppType(Context cx) {
        try {
            PackageInfo pinfo = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0);
            ApplicationInfo info = pinfo.applicationInfo;
            boolean isSysApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean isSysUpd = (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;

            if (!isSysApp && !isSysUpd) {
                return AndroidUtil.USER_APP;
            } else {
                return AndroidUtil.SYSTEM_REF_APP;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return AndroidUtil.UNKNOW_APP;
        }
    }

    // True only when the last visible position equals getCount() - 2 and that row's bottom lies
    // within the list's height. Example: with 10 items, first visible 3 and last visible 8, child
    // index 8 - 3 = 5 is checked.
    public static boolean isListViewReachBottomEdge(ListView listView) {
        if (listView.getLastVisiblePosition() == listView.getCount() - 2) {
            View lastVisibleItemView = listView.getChildAt(listView.getLastVisiblePosition() - listView.getFirstVisiblePosition());

            if (listView.getHeight() >= lastVisibleItemView.getBottom()) {
                return true;
            }
        }
        return false;
    }

    // Matches serviceName against the fully qualified class name of each running service. On
    // recent platform releases getRunningServices lists only the caller's own services.
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    // Measures the view with no size limits and returns {width, height}. No layout or drawing is
    // done.
    public static int[] getMeasuredSize(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        int[] measuredSize = new int[2];
        measuredSize[0] = view.getMeasuredWidth();
        measuredSize[1] = view.getMeasuredHeight();
        return measuredSize;
    }

    // Prefers the external cache directory and falls back to internal cache when external storage
    // is unavailable.
    public static String getCacheDir(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        String cacheDir = externalCacheDir == null ? null : externalCacheDir.getPath();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir().getPath();
        }
        return cacheDir;
    }

    // Prefers the external files directory, then the internal one. Returns null if neither is
    // available.
    public static String getFilesDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        String filesDir = externalFilesDir == null ? null : externalFilesDir.getPath();
        if (filesDir == null && context.getFilesDir() != null) {
            filesDir = context.getFilesDir().getPath();
        }
        return filesDir;
    }
}
