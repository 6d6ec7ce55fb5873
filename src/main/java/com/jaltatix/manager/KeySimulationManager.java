/*
 * Replays key codes as simulated key presses on a dedicated looper thread. startSimulate creates
 * the thread once, and that thread builds the Handler. simulateKeyCode posts each code to the
 * Handler as the message's what value.
 */
package com.jaltatix.manager;

import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class KeySimulationManager {

    private static Thread keySimulationThread;
    private static Handler handler;

    public static void startSimulate(){
        if(keySimulationThread == null){
            keySimulationThread = new Thread(){
                @Override
                public void run() {
                    final Instrumentation instrumentation = new Instrumentation();
                    Looper.prepare();
                    // Created inside run so the Handler binds to this thread's Looper;
                    // Looper.prepare must come before it, and Looper.loop then blocks to serve
                    // messages.
                    handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                // Sends a down event and then an up event and waits for both to be
                                // handled; failures are only logged.
                                instrumentation.sendKeyDownUpSync(msg.what);
                            } catch (Exception e){
                                Log.e("sendKeyDownUpSync", e.getMessage());
                            }
                        }
                    };
                    Looper.loop();
                }
            };
            keySimulationThread.start();
        }
    }

    public static void simulateKeyCode(int keyCode){
        // Codes sent before the thread has created the handler, including right after
        // startSimulate returns, are dropped.
        if(handler != null) handler.sendEmptyMessage(keyCode);
    }

}
