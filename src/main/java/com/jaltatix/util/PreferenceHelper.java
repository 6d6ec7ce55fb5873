/*
 * Wraps AndroidUtil's preference and version helpers for one Context, storing the user id and
 * session token under fixed keys.
 */
package com.jaltatix.util;

import android.content.Context;

// the signed-in AOC account, kept in the app's settings file
public class PreferenceHelper {

    /**
     * Renaming these keys would lose the values saved earlier.
     */
    private static final String USER_ID = "UserId";
    private static final String SESSION_TOKEN = "SessionToken";

    private Context context;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    public String getAppVersion() {
        return AndroidUtil.getVersionName(context);
    }

    public int getUserId() {
        // 0 is passed as the default value.
        return AndroidUtil.loadSharedPreferences(context, USER_ID, 0);
    }

    public void putUserId(int userId) {
        AndroidUtil.saveSharedPreferences(context, USER_ID, userId);
    }

    public void putSessionToken(String token) {
        AndroidUtil.saveSharedPreferences(context, SESSION_TOKEN, token);
    }
}
