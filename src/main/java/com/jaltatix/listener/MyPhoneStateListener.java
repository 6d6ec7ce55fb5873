/*
 * Listens for telephony call-state changes and writes the idle, off-hook or ringing state to the
 * log; the incoming number is not used.
 */
package com.jaltatix.listener;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaltatix.PocService;

public class MyPhoneStateListener extends PhoneStateListener {

    private PocService service;

    public MyPhoneStateListener(PocService service) {
        super();
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Any state outside the three TelephonyManager call states is ignored without logging.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i("PhoneStateListener", "空闲状态");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.i("PhoneStateListener", "摘机状态");
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                Log.i("PhoneStateListener", "来电状态");
                break;
        }
    }

}
