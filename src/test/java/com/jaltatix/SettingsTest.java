package com.jaltatix;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

    /**
     * A LinkedHashMap keeps the switches in click order. Ids and keys pair by index, so both
     * arrays must stay the same length.
     */
    private static final Map<Integer, String> SWITCHES = new LinkedHashMap<>();

    static {
        int[] ids = {R.id.Switch_autoLogin, R.id.Switch_voiceBroadcast, R.id.Switch_unLock, R.id.Switch_displaySOS,
                R.id.Switch_showNetworkSpeed, R.id.Switch_displayFlotWindow, R.id.SwitchPttStartAlert, R.id.SwitchPttEndAlert,
                R.id.SwitchBusyAlert, R.id.Switch8KCoding, R.id.Switch_displayPTTDesktop, R.id.Switch_autoStartUI,
                R.id.SwitchBigPTT, R.id.Switch_autoConnectBluetoothBLE, R.id.Switch_saveAudio, R.id.Switch_speechPrompting};
        String[] keys = {"AutoLogin", "VoiceBroadcast", "UnLock", "DisplaySOS", "ShowNetworkSpeed", "DisplayFlotWindow",
                "PttStartAlert", "PttEndAlert", "BusyAlert", "Ptt8KCoding", "DisplayPTTButtonDesktop", "AutoStartUI",
                "BigSizeCenter", "AutoConnectBluetoothBLE", "RecordAudio", "SpeechPrompting"};
        for (int i = 0; i < ids.length; i++) {
            SWITCHES.put(ids[i], keys[i]);
        }
    }

    private static MainView settings(MainView mainView) {
        mainView.findViewById(R.id.LinearLayout_tab4).performClick();
        return mainView;
    }

    private static Object pref(String key, Object defValue) {
        return AndroidUtil.loadSharedPreferences(Device.app(), key, defValue);
    }

    @Test
    public void settingsPageSavesSwitchesBarsAndKeyAndLogsOut() {
        MainView mainView = settings(loginAs("alice", "alice123"));
        assertEquals("Version 1.0.0", text(mainView, R.id.TextView_version));
        for (Map.Entry<Integer, String> entry : SWITCHES.entrySet()) {
            Switch button = mainView.findViewById(entry.getKey());
            button.performClick();
            // Each click must store the new state under its key. The default is the opposite
            // state, so a key that was never written fails.
            assertEquals(entry.getValue(), button.isChecked(), pref(entry.getValue(), !button.isChecked()));
        }
        idleMain();
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) mainView.findViewById(R.id.llFirst)).getOrientation());
        assertTrue(mainView.findViewById(R.id.TextView_downLink).isShown());
        Device.idle(1000);
        assertTrue(text(mainView, R.id.TextView_upLink).endsWith("K/s"));

        SeekBar loudness = mainView.findViewById(R.id.SeekBar_loudnessEnhance);
        // Setting the bar stores its value at once. A right key on the focused bar steps it from 4
        // to 5 and stores that too.
        loudness.setProgress(4);
        assertEquals(4, pref("LoudnessEnhance", 0));
        assertTrue(loudness.requestFocus());
        mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, pref("LoudnessEnhance", 0));
        ((SeekBar) mainView.findViewById(R.id.SeekBar_volumeControl)).setProgress(3);
        AudioManager audio = (AudioManager) mainView.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar maps one to one onto the music stream volume.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        MapTest.click(mainView, "Customize PTT button");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The next key pressed in the dialog becomes the PTT key and closes the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals(KeyEvent.KEYCODE_F1, pref("CustomPTTKeyCode", -1));
        assertFalse(dialog.isShowing());

        assertEquals(View.VISIBLE, launch(MainView.class).findViewById(R.id.ImageView_sos).getVisibility());   // read when shown anew

        MapTest.click(mainView, mainView.getString(R.string.logout));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("offline", () -> service.GetCurrentState() == PocService.OffLine);
    }

    @Test
    public void bluetoothPttAccessoryIsScannedListedAndConnected() {
        MainView mainView = settings(loginAs("alice", "alice123"));
        BluetoothAdapter adapter = ((BluetoothManager) mainView.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        View state = mainView.findViewById(R.id.RelativeLayout_bluetoothState);
        // Earlier starts are cleared so the next started activity is this enable request.
        shadowOf(Device.app()).clearNextStartedActivities();
        state.performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(Device.app()).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        state.performClick();
        idleMain();
        assertEquals(mainView.getString(R.string.LeScaning), text(mainView, R.id.TextView_bluetoothState));
        AlertDialog scan = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(scan.isShowing());

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("PTT-1");
        // The scan result goes straight to the callback with an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -40, new byte[0]);
        idleMain();
        ListView devices = scan.findViewById(R.id.ListView_blueToothDevice);
        // The new device is in the second-to-last row of the list.
        int position = devices.getAdapter().getCount() - 2;
        View row = devices.getAdapter().getView(position, null, devices);
        assertEquals("PTT-1", ((TextView) row.findViewById(R.id.TextView_name)).getText().toString());

        // Picking a device closes the dialog and starts the connection.
        devices.performItemClick(row, position, position);
        idleMain();
        assertFalse(scan.isShowing());
        assertEquals(mainView.getString(R.string.BeginConnect), text(mainView, R.id.TextView_bluetoothState));
        assertEquals("Bluetooth PTT button(PTT-1)", text(mainView, R.id.TextView_bluetoothPTTButton));
    }
}
