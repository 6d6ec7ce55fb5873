/*
 * Deletes everything under the app's internal and external cache directories each time it is
 * started, then stops itself; binding is not offered.
 */
package com.jaltatix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

// started every hour by MainView.startCacheClearService(): empties the app's cache folders
public class CacheClearService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        deleteFiles(getCacheDir());
        deleteFiles(getExternalCacheDir());
        stopSelf(startId);
        // A killed service is not restarted until started again.
        return START_NOT_STICKY;
    }

    private void deleteFiles(File dir) {
        // A missing external cache or an unlistable directory returns early.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Emptied first because File.delete fails on a non-empty directory.
            if (file.isDirectory()) {
                deleteFiles(file);
            }
            file.delete();
        }
    }
}
