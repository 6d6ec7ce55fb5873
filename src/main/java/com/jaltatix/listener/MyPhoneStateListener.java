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
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i("PhoneStateListener", "\u00bf\u00d5\u00cf\u00d0\u00d7\u00b4\u00cc\u00ac");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.i("PhoneStateListener", "\u00d5\u00aa\u00bb\u00fa\u00d7\u00b4\u00cc\u00ac");
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                Log.i("PhoneStateListener", "\u00c0\u00b4\u00b5\u00e7\u00d7\u00b4\u00cc\u00ac");
                break;
        }
    }

}
