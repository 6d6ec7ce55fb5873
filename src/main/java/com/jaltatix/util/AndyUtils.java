/*
 * Holds at most one progress dialog at a time in a static field and passes toasts to AndroidUtil.
 */
package com.jaltatix.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.jaltatix.R;

public class AndyUtils {

    private static ProgressDialog progressDialog;

    public static void showCustomProgressDialog(Context context, boolean isCancelable) {
        // Dismisses any earlier dialog first, so repeated calls don't leave one stranded on
        // screen.
        removeCustomProgressDialog();
        progressDialog = new ProgressDialog(context);
        // The text is always the logining string.
        progressDialog.setMessage(context.getString(R.string.logining));
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
    }

    public static void removeCustomProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when not showing, dropping the dialog and its Context.
        progressDialog = null;
    }

    public static void showToast(String message, Context context) {
        AndroidUtil.showToast(context, message);
    }
}
