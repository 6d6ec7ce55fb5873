/*
 * Measures download and upload speed from this app's byte counters on the caller's Handler.
 * startCalculateSpeed records a baseline and schedules calculateTask. Each run divides the byte
 * change by the elapsed seconds, reports both speeds through the callback, saves the new baseline
 * and reposts itself while running. stopCalculateSpeed clears the flag and removes the pending
 * post.
 */
package com.jaltatix.util;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

// this app's download and upload speed in KB/s, measured once a second
public class TrafficStatsUtil {

    private static final int INTERVAL = 1000;

    private Handler handler;
    private CalculateSpeedCallBack callBack;
    private long lastRxBytes, lastTxBytes, lastTime;
    private boolean running;

    private Runnable calculateTask = new Runnable() {
        @Override
        public void run() {
            long rxBytes = bytes(TrafficStats.getUidRxBytes(Process.myUid()));
            long txBytes = bytes(TrafficStats.getUidTxBytes(Process.myUid()));
            long now = SystemClock.elapsedRealtime();
            // Uses the real gap, at least 1 ms, not the nominal 1000 ms. Example: 2048 more bytes
            // over 1250 ms gives 2048/1024/1.25 = 1.6 KB/s.
            float seconds = Math.max(now - lastTime, 1) / 1000f;
            callBack.OnSpeed((rxBytes - lastRxBytes) / 1024f / seconds, (txBytes - lastTxBytes) / 1024f / seconds);
            lastRxBytes = rxBytes;
            lastTxBytes = txBytes;
            lastTime = now;
            if (running) {
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public TrafficStatsUtil(Handler handler, CalculateSpeedCallBack callBack) {
        this.handler = handler;
        this.callBack = callBack;
    }

    public void startCalculateSpeed() {
        // A repeat start is ignored, so only one chain of posts exists.
        if (running) {
            return;
        }
        running = true;
        lastRxBytes = bytes(TrafficStats.getUidRxBytes(Process.myUid()));
        lastTxBytes = bytes(TrafficStats.getUidTxBytes(Process.myUid()));
        lastTime = SystemClock.elapsedRealtime();
        handler.postDelayed(calculateTask, INTERVAL);
    }

    public void stopCalculateSpeed() {
        running = false;
        // The cleared flag also stops a run already underway from reposting.
        handler.removeCallbacks(calculateTask);
    }

    private static long bytes(long count) {
        // UNSUPPORTED becomes 0, so the speeds read 0 instead of coming from the sentinel.
        return count == TrafficStats.UNSUPPORTED ? 0 : count;
    }

    public interface CalculateSpeedCallBack {
        void OnSpeed(float downSpeed, float upSpeed);
    }
}
