// Stand-in for the Android support library v4 (android.support.v4.app.ActivityCompat): runtime-permission helpers handed on to the platform.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/** Runtime-permission helpers; each call goes straight to the platform (API 23+) method. */
public final class ActivityCompat {

    private ActivityCompat() {
    }

    /** {@link android.content.pm.PackageManager#PERMISSION_GRANTED} or {@code PERMISSION_DENIED}. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
