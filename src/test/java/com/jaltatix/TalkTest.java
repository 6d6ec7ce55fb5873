package com.jaltatix;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TalkTest extends AppTestBase {

    private static final String SPEAKING = "You are speaking";

    private String talkerNote() {
        // The talker note is the service's suspendView; null means no one is shown talking.
        View note = ReflectionHelpers.getField(service, "suspendView");
        return note == null ? null : ((TextView) note.findViewById(R.id.textNote)).getText().toString();
    }

    /** start and end alerts are the same tone */
    private static long tones() {
        // Only tones of type 34 are counted; other tones leave the count unchanged.
        return ShadowToneGenerator.getPlayedTones().stream().filter(t -> t.type() == 34).count();
    }

    private static boolean engineHasAudio() {
        // Reads 1600 bytes of engine audio; any non-zero byte means microphone data reached it.
        byte[] buf = new byte[1600];
        PocEngine.GetAudioData(buf, buf.length);
        for (byte b : buf) {
            if (b != 0) return true;
        }
        return false;
    }

    /** presses, sees the talk, releases: it ends 500 ms later, the recording with its end alert */
    private void talk(Runnable press, Runnable release) {
        long alerts = tones();
        press.run();
        waitUntil("talking", () -> SPEAKING.equals(talkerNote()));
        release.run();
        // At 400 ms after release the talk must still go on; by 500 ms it must have ended.
        Device.idle(400);
        assertEquals("still talking", SPEAKING, talkerNote());
        Device.idle(100);
        assertNull("ended", talkerNote());
        // Two more alerts than before the press: the start and the end.
        waitUntil("end alert", () -> tones() == alerts + 2);
        sleep(300); // MinRecordInterval between talks
    }

    @Test
    public void holdingTheSpeakButtonTalksUntilReleased() {
        MainView mainView = loginAs("alice", "alice123");
        View button = mainView.findViewById(R.id.Button_SpkBtn);
        talk(() -> {
            touch(button, MotionEvent.ACTION_DOWN);
            waitUntil("microphone handed to the engine", TalkTest::engineHasAudio);
            assertEquals("start alert", 1, tones());
        }, () -> touch(button, MotionEvent.ACTION_UP));
    }

    @Test
    public void dpadEnterAndCustomKeyTalk() {
        MainView mainView = loginAs("alice", "alice123");
        View button = mainView.findViewById(R.id.Button_SpkBtn);
        talk(() -> button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)),
                () -> button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // With a saved custom key code, that key pressed on the main view talks like the button.
        AndroidUtil.saveSharedPreferences(mainView, "CustomPTTKeyCode", KeyEvent.KEYCODE_F1);
        talk(() -> mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)),
                () -> mainView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)));
    }

    @Test
    public void busyWhileOthersTalkAndRefusedDuringACall() {
        MainView mainView = loginAs("alice", "alice123");
        View button = mainView.findViewById(R.id.Button_SpkBtn);
        // While someone else is playing, a press gives the busy sound and no talk. Reset in
        // finally so later tests are not left busy.
        PocEngine.isPlaying = true;
        try {
            touch(button, MotionEvent.ACTION_DOWN);
            Device.idle(100);
            assertTrue("busy tone", shadowOf(PocEngine.soundPool).wasResourcePlayed(R.raw.rongqia_begin));
            assertNotEquals("no talk", SPEAKING, talkerNote());
        } finally {
            PocEngine.isPlaying = false;
        }
        // Released so the next press starts afresh.
        touch(button, MotionEvent.ACTION_UP);

        TelephonyManager tm = (TelephonyManager) mainView.getSystemService(Context.TELEPHONY_SERVICE);
        // During a phone call a press shows CALLING and starts no talk.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        touch(button, MotionEvent.ACTION_DOWN);
        Device.idle(100);
        assertEquals("CALLING", ShadowToast.getTextOfLatestToast());
        assertNotEquals("no talk", SPEAKING, talkerNote());
    }

    @Test
    public void startAlertOffSilencesOnlyTheStart() {
        MainView mainView = loginAs("alice", "alice123");
        mainView.findViewById(R.id.LinearLayout_tab4).performClick();
        ((Switch) ReflectionHelpers.getField(mainView, "SwitchPttStartAlert")).performClick();
        View button = mainView.findViewById(R.id.Button_SpkBtn);
        touch(button, MotionEvent.ACTION_DOWN);
        waitUntil("talking", TalkTest::engineHasAudio);
        // With the start alert off there is no tone at the press, but the end alert still plays (1
        // tone).
        assertEquals("no start alert", 0, tones());
        touch(button, MotionEvent.ACTION_UP);
        Device.idle(500);
        waitUntil("end alert", () -> tones() == 1);
    }

    @Test
    public void othersTalkIsPlayedAndShown() {
        loginAs("alice", "alice123");
        AtomicInteger written = new AtomicInteger();
        // Counts bytes written to any AudioTrack; removed in finally because ShadowAudioTrack
        // keeps listeners statically.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            PocEngine.OpenPlay();   // the engine opens its player anew and plays at once
            PocEngine.SetTalker(1002, "Bob", false);
            PocEngine.StartPlay();
            PocEngine.PlayData(1600);
            PocEngine.PlayData(1000);
            // 1600 + 1000 = 2600 bytes must all be written.
            waitUntil("audio written", () -> written.get() == 2600);
            waitUntil("start alert", () -> tones() == 1);
            waitUntil("talker shown", () -> "Bob Speaking".equals(talkerNote()));

            PocEngine.StopPlay();
            // Talker 0 with no name clears the note.
            PocEngine.SetTalker(0, null, false);
            // Stopping plays the end alert (the second tone) and clears isPlaying.
            waitUntil("end alert", () -> tones() == 2 && !PocEngine.isPlaying);
            waitUntil("talker gone", () -> talkerNote() == null);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
