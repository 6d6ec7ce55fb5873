/*
 * Writes info-level log lines, one per call, or one per map entry as key=value under tag "map".
 */
package com.jaltatix.util;

import java.util.Map;

public class AppLog {

    public static void Log(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void LogMap(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Log("map", entry.getKey() + "=" + entry.getValue());
        }
    }
}
