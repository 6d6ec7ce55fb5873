package com.jaltatix;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Hardware-key broadcasts reach the logged-in app as Alice, who starts in Dispatch.
 */
public class BroadcastsTest extends AppTestBase {

    @Before
    public void login() {
        loginAs("alice", "alice123");
    }

    private static void send(String action) {
        send(new Intent(action));
    }

    private static void send(Intent intent) {
        Device.app().sendBroadcast(intent);
        // 100 ms of idle lets the receiver and the service's handlers react.
        Device.idle(100);
    }

    /**
     * The last utterance, or null when nothing has been spoken yet.
     */
    private static String lastSpoken() {
        List<String> texts = spoken();
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    private static void waitSpoken(String text) {
        waitUntil(text, () -> text.equals(lastSpoken()));
    }

    private static int tones() {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void pttBroadcastsTalk() {
        send("android.intent.action.PTT.down");
        waitUntil("talking: start alert", () -> tones() == 1);
        send("android.intent.action.PTT.up");
        Device.idle(300);
        // 300 ms after release the end alert has not played yet; it comes later.
        assertEquals(1, tones());
        Device.idle(200);
        waitUntil("ended: end alert", () -> tones() == 2);
    }

    @Test
    public void keyBroadcastsAreDispatched() {
        send("android.intent.action.SOS.down");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // SOS down shows its dialog at once.
        assertEquals("SOS sent", ((TextView) alert.findViewById(R.id.TextView_message)).getText().toString());

        // Knob channel 2 enters Field.
        send(new Intent("com.tintele.knobkey.channel").putExtra("channel", 2));
        waitSpoken("Enter group Field");

        send("android.intent.action.key2.down");
        send("android.intent.action.key2.up");
        // The user and the group are spoken back to back with no separator.
        waitSpoken("Current user: AliceCurrent group: Field");

        send("android.intent.action.key3.up");
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 80));
        // Level over scale: 40 / 80 reads as 50%.
        waitSpoken("Battery,50%");

        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        send("android.intent.action.volumeUpKey.down");
        // The volume keys move the music stream one step.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        send("android.intent.action.volumeDownKey.down");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        send("com.fm.ptt_press");
        // The keyguard lock the app keeps in AndroidUtil; the press broadcast disables it.
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getStaticField(AndroidUtil.class, "MyKeyguardLock");
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled());
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue("screen off locks again", ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled());
    }

    @Test
    public void knobWrapsAroundGroupsAndSelectsOnlineUsers() {
        // With only Dispatch and Field, each knob turn either way wraps to the other group.
        send("android.intent.action.knob.up");
        waitSpoken("Enter group Field");
        send("android.intent.action.knob.up");
        waitSpoken("Enter group Dispatch");
        send("android.intent.action.knob.down");
        waitSpoken("Enter group Field");
        send("android.intent.action.knob.down");
        waitSpoken("Enter group Dispatch");

        send("android.intent.action.key2.down");
        // Key 2 held for 2100 ms is a long press and switches to single call.
        sleep(2100);
        send("android.intent.action.key2.up");
        waitSpoken("Enter single call");
        // Only online users are offered: Bob, then Carol, then Bob again. Dave is offline and is
        // skipped.
        for (String name : new String[]{"Bob", "Carol", "Bob"}) {
            send("android.intent.action.knob.up");
            waitSpoken("Select user " + name);
        }
        send("android.intent.action.knob.down");
        waitSpoken("Select user Carol");
        send("android.intent.action.knob.down");
        waitSpoken("Select user Bob");

        // A short voice-key press selects the next user; a long one calls the selected user.
        send("com.android.extKey.voice.down");
        send("com.android.extKey.voice.up");
        waitSpoken("Select user Carol");
        send("com.android.extKey.voice.down");
        sleep(2100);
        send("com.android.extKey.voice.up");
        // The message carries what was spoken, so a timeout shows it.
        waitUntil("single call " + spoken(), () -> service.HasTmpGroup());
        assertTrue(spoken().contains("Temporary call Carol"));
    }

    @Test
    public void buddyListSelectsAndCallsUsersByTheirOwnNames() {
        ((MainView) controllers.get(0).get()).changeUserListShow(MainView.ShowBuddy);   // Dispatch stays the active group
        // The buddy list also offers Erin, who is not in Dispatch.
        for (String name : new String[]{"Bob", "Carol", "Erin"}) {
            send("android.intent.action.knob.up");
            waitSpoken("Select user " + name);
        }
        // Key 1 down calls the selected user at once.
        send("android.intent.action.key1.down");
        waitUntil("single call " + spoken(), () -> service.HasTmpGroup());
        assertTrue(spoken().contains("Temporary call Erin"));
    }
}
