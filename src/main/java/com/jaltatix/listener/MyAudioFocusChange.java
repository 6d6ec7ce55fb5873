/*
 * Logs each audio focus change by its AudioManager constant name at error level, through one
 * lazily created shared instance; it does not otherwise act on the change.
 */
package com.jaltatix.listener;

import android.media.AudioManager;
import android.util.Log;

public class MyAudioFocusChange implements AudioManager.OnAudioFocusChangeListener {
    private static MyAudioFocusChange instance;

    /**
     * Creates the instance on the first call and returns that same one afterward.
     */
    public static MyAudioFocusChange getInstance() {
        if (instance == null)
            instance = new MyAudioFocusChange();
        return instance;
    }

    @Override
    public void onAudioFocusChange(int type) {
        // Values other than the seven listed constants fall through without a log entry.
        if(type == AudioManager.AUDIOFOCUS_GAIN)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_GAIN");
        else if(type == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_GAIN_TRANSIENT");
        else if(type == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
        else if(type == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
        else if(type == AudioManager.AUDIOFOCUS_LOSS)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_LOSS");
        else if(type == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_LOSS_TRANSIENT");
        else if(type == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            Log.e("onAudioFocusChange", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
    }

}
