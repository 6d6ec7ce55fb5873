/*
 * Dialog key listener that never consumes a key: returning false leaves each event to the dialog's
 * own handling.
 */
package com.jaltatix.listener;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class MyDialogKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }

}
