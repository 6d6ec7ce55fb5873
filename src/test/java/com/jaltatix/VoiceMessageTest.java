package com.jaltatix;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.jaltatix.database.DataBaseManager;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.stub.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VoiceMessageTest extends AppTestBase {

    /**
     * Messages stored for 1001 with last argument 1, indexed in the order they were stored.
     */
    private static ArrayList<MyMessage> dispatchMessages() {
        ArrayList<MyMessage> list = new ArrayList<>();
        DataBaseManager.getInstance(Device.app()).getGroupMessages(list, 1001, 1);
        return list;
    }

    private static void tapRow(ListView list, int position) {
        // getChildAt finds only laid-out rows, so position must be a row on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        Device.idle(100);
    }

    @Test
    public void talkIsStoredAndATapPlaysItBack() {
        MainView mainView = loginAs("alice", "alice123");
        mainView.findViewById(R.id.LinearLayout_tab4).performClick();
        ((Switch) ReflectionHelpers.getField(mainView, "Switch_saveAudio")).performClick();

        View button = mainView.findViewById(R.id.Button_SpkBtn);
        touch(button, MotionEvent.ACTION_DOWN);
        ByteArrayOutputStream encoded = ReflectionHelpers.getStaticField(PocEngine.class, "byteArrayOutputStream");
        // Waits for at least 150 encoded bytes so the stored talk has real data.
        waitUntil("own talk encoded", () -> encoded.size() >= 150);
        touch(button, MotionEvent.ACTION_UP);
        Device.idle(500);
        waitUntil("own talk ended", () -> ShadowToneGenerator.getPlayedTones().size() == 2);
        waitUntil("own talk stored", () -> dispatchMessages().size() == 1);
        MyMessage own = dispatchMessages().get(0);
        // Type 1 is the user's own talk; type 0 is received talk.
        assertEquals(1, own.getType());
        assertTrue(own.getData().length >= 150);

        // the engine plays Bob's talk: 5 x 6400 bytes are 100 frames of 10 bytes
        PocEngine.SetTalker(1002, "Bob", false);
        PocEngine.StartPlay();
        for (int i = 0; i < 5; i++) PocEngine.PlayData(6400);
        PocEngine.StopPlay();
        waitUntil("received talk stored", () -> dispatchMessages().size() == 2);
        MyMessage heard = dispatchMessages().get(1);
        assertEquals(0, heard.getType());
        assertEquals("Bob", heard.getOtherName());
        assertEquals("only Bob's audio", 1000, heard.getData().length);

        service.setMainView(null);   // the screen is gone: Carol's talk is stored all the same
        PocEngine.SetTalker(1003, "Carol", false);
        PocEngine.StartPlay();
        PocEngine.PlayData(6400);
        PocEngine.StopPlay();
        waitUntil("stored without the main view", () -> dispatchMessages().size() == 3);
        // Put back so the message list below is drawn in this view.
        service.setMainView(mainView);

        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            mainView.findViewById(R.id.FrameLayout_tab3).performClick();
            Device.idle(100);
            tapRow((ListView) ReflectionHelpers.getField(mainView, "messageListView"), 0);
            ListView detail = ReflectionHelpers.getField(mainView, "detailMessageListView");
            // Row 1 is Bob's message, shown as 2″ long.
            assertEquals("2\u2033", ((TextView) detail.getChildAt(1).findViewById(R.id.TextView_othermessage)).getText().toString());
            int alerts = ShadowToneGenerator.getPlayedTones().size();
            tapRow(detail, 1);
            // 100 frames decode to 100 x 320 = 32000 bytes of audio; the end alert follows.
            waitUntil("decoded and played", () -> played.get() == 100 * 320);
            waitUntil("played to the end", () -> ShadowToneGenerator.getPlayedTones().size() == alerts + 1);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
