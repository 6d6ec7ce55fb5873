package com.jaltatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SosTest extends AppTestBase {

    private MainView mainView;

    private MainView loginWithSosButton() {
        // The SOS button is only shown when this preference is set before the view starts.
        AndroidUtil.saveSharedPreferences(Device.app(), "DisplaySOS", true);
        mainView = loginAs("alice", "alice123");
        return mainView;
    }

    /** holds the SOS button for the given time, then lets go */
    private void holdSos(long millis) {
        View sos = mainView.findViewById(R.id.ImageView_sos);
        assertEquals(View.VISIBLE, sos.getVisibility());
        touch(sos, MotionEvent.ACTION_DOWN);
        Device.idle(millis);
        touch(sos, MotionEvent.ACTION_UP);
        // The pause lets the release be handled before the caller checks.
        Device.idle(100);
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.TextView_message)).getText().toString();
    }

    private static ShadowSoundPool sounds() {
        return shadowOf(PocEngine.soundPool);
    }

    @Test
    public void longPressSendsSosToTheGroup() {
        loginWithSosButton();
        // The long press threshold lies between 1400 and 1500 ms.
        holdSos(1400);
        assertEquals("a short press sends nothing", null, alertText());
        holdSos(1500);
        assertEquals("SOS sent", alertText());
        assertTrue(sounds().wasResourcePlayed(R.raw.success));
    }

    @Test
    public void sosToATemporaryGroupComesBackAndLoopsTheAlarm() {
        loginWithSosButton();
        tapRow(mainView, 1);
        tapUser(mainView, 1002);
        // A temporary group with 1002 brings the sender's own SOS back as an alert.
        service.inviteTmpGroup();
        waitUntil("temporary group", service::HasTmpGroup);
        holdSos(1500);

        waitUntil("alert", () -> "Alice sent you an SOS".equals(alertText()));
        // A loop value of -1 makes the SoundPool repeat the alarm until it is stopped.
        assertEquals(-1, sounds().getResourcePlaybacks(R.raw.alarm).get(0).loop);
        assertTrue(service.PlayVoiceId > 0);
        assertTrue(service.getSOSUserIds().contains(1001L));
        GoogleMap map = ReflectionHelpers.getField(mainView, "googleMap");
        // An SOS sender's marker has ";sos" after the user id in its snippet.
        waitUntil("sender marked on the map", () -> map.getMarkers().stream().anyMatch(m -> "1001;sos".equals(m.getSnippet())));

        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button_ok).performClick();
        Device.idle(100);
        assertEquals("closing the alert stops the alarm", 0, service.PlayVoiceId);
    }

    @Test
    public void pttOrASecondSosStopTheAlarmAndClearSosClearsMarks() {
        loginWithSosButton();
        // Simulates an incoming SOS from Carol, 1003.
        PocEngine.NotifyMsg("sos", 1003, "Carol");
        waitUntil("alarm", () -> service.PlayVoiceId > 0);
        assertEquals("Carol sent you an SOS", alertText());
        GoogleMap map = ReflectionHelpers.getField(mainView, "googleMap");
        View clearMarks = ReflectionHelpers.getField(mainView, "TextView_clearSOSMark");
        waitUntil("Carol marked on the map", () -> map.getMarkers().stream().anyMatch(m -> "1003;sos".equals(m.getSnippet())));
        assertEquals(View.VISIBLE, clearMarks.getVisibility());
        View button = mainView.findViewById(R.id.Button_SpkBtn);
        // Pressing PTT stops the alarm as soon as the button goes down.
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("PTT stops the alarm", 0, service.PlayVoiceId);
        touch(button, MotionEvent.ACTION_UP);
        Device.idle(500);
        // The two tones are the talk's start and end alerts.
        waitUntil("talk ended", () -> ShadowToneGenerator.getPlayedTones().size() == 2);

        PocEngine.NotifyMsg("sos", 1003, "Carol");
        waitUntil("alarm again", () -> service.PlayVoiceId > 0);
        // Holding SOS while the alarm rings only stops it. No SOS is sent, so the success sound is
        // not played.
        holdSos(1500);
        assertEquals("SOS while the alarm rings only stops it", 0, service.PlayVoiceId);
        assertFalse(sounds().wasResourcePlayed(R.raw.success));

        assertTrue(service.getSOSUserIds().contains(1003L));
        // Clearing asks for confirmation. Afterwards the SOS ids are empty, the marker keeps the
        // plain user id, and the clear button is hidden.
        mainView.clearSOS(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        assertTrue(service.getSOSUserIds().isEmpty());
        assertTrue(map.getMarkers().stream().anyMatch(m -> "1003".equals(m.getSnippet())));
        assertEquals(View.GONE, clearMarks.getVisibility());
    }
}
