package com.jaltatix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.view.FloatWindowView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTestBase {

    private static String statusTitle() {
        NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The status lives in notification 1. Null means it has not been posted.
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) Device.app().getSystemService(Context.WINDOW_SERVICE);
        // Floating notes and buttons are windows added through the WindowManager.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static boolean noteShown(String text) {
        return windows().stream().map(v -> (TextView) v.findViewById(R.id.textNote))
                .anyMatch(note -> note != null && text.equals(note.getText().toString()));
    }

    private static long tones() {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void promptsAreSpokenAndTheNotificationShowsTheStatus() {
        MainView mainView = loginAs("alice", "alice123");
        waitUntil("login prompts", () -> spoken().containsAll(List.of("Logging in", "Login successful", "Enter group Dispatch")));
        assertTrue(statusTitle(), statusTitle().contains("Online"));

        // Voice prompts are switched off before logging out, so the log-out prompt must not be
        // spoken.
        mainView.findViewById(R.id.LinearLayout_tab4).performClick();
        ((Switch) ReflectionHelpers.getField(mainView, "Switch_voiceBroadcast")).performClick();
        // Logging out asks for confirmation first.
        mainView.OnLogout(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("offline", () -> statusTitle().contains("Offline"));
        assertFalse("voice prompts off", spoken().contains("Logging out"));
        assertFalse("kept awake at start and at log-in, let go at log-out", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void talkerNoteFloatsWhenMainViewIsNotBound() {
        loginAs("alice", "alice123");
        // With no main view bound, the service has to show the talker itself.
        service.setMainView(null);
        PocEngine.SetTalker(1002, "Bob", false);
        Device.idle(100);
        assertFalse("no overlay permission: no note", noteShown("Bob Speaking"));
        PocEngine.SetTalker(0, null, false);

        // The note appears only after checkFloatPermission. Before that call, and again after the
        // permission is withdrawn, nothing floats.
        AndroidUtil.checkFloatPermission(Device.app());
        PocEngine.SetTalker(1002, "Bob", false);
        waitUntil("note window", () -> noteShown("Bob Speaking"));
        PocEngine.SetTalker(0, null, false);
        waitUntil("note window removed", () -> !noteShown("Bob Speaking"));

        ShadowSettings.setCanDrawOverlays(false);   // the user takes the permission back
        PocEngine.SetTalker(1002, "Bob", false);
        Device.idle(100);
        assertFalse("permission revoked: no note", noteShown("Bob Speaking"));
        PocEngine.SetTalker(0, null, false);
    }

    @Test
    public void desktopPttButtonInTheBackgroundTalks() {
        MainView mainView = loginAs("alice", "alice123");
        mainView.findViewById(R.id.LinearLayout_tab4).performClick();
        ((Switch) ReflectionHelpers.getField(mainView, "Switch_displayPTTDesktop")).performClick();
        // Pausing the activity puts the app in the background, where the desktop PTT button is
        // shown.
        controllers.get(0).pause();
        View button = windows().stream().filter(v -> v instanceof FloatWindowView).findFirst().orElse(null);
        assertNotNull("desktop PTT button", button);

        touch(button, MotionEvent.ACTION_DOWN);
        waitUntil("talking: start alert", () -> tones() == 1);
        touch(button, MotionEvent.ACTION_UP);
        // The end alert comes late: 400 ms after release only the start tone has played.
        Device.idle(400);
        assertEquals(1, tones());
        Device.idle(100);
        waitUntil("ended: end alert", () -> tones() == 2);

        controllers.get(0).resume();
        // Resuming removes the desktop button.
        assertFalse("in front again: no desktop button", windows().contains(button));
    }
}
