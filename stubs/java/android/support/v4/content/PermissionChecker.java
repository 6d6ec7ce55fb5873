// Stand-in for the Android support library v4 (android.support.v4.content.PermissionChecker): permission check handed on to the platform Context.
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    private PermissionChecker() {
    }

    /** {@link #PERMISSION_GRANTED}, or the platform's denied code ({@code PackageManager.PERMISSION_DENIED}). */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
