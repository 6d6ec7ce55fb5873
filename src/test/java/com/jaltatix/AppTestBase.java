package com.jaltatix;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.tts.client.SpeechSynthesizer;
import com.jaltatix.api.AppAction;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.engine.MyBluetoothEngine;
import com.jaltatix.manager.SpeakWindowManager;
import com.jaltatix.stub.Device;
import com.jaltatix.stub.StubHttpServer;
import com.jaltatix.util.AndroidUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One phone for each test: the app's singletons start afresh, the hosts' stand-in is up, the user allowed everything. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PocService service;
    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * The handler the app installed, kept so that the crash test can put it back.
     */
    protected Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUpDevice() throws Exception {
        // the app's own singletons outlive a test in this JVM; a new phone starts without them
        for (Class<?> cls : new Class<?>[]{DataBaseManager.class, MyBluetoothEngine.class, AppAction.class}) {
            // DataBaseManager keeps its instance in dataBaseManager and the others in instance. A
            // wrong field name makes ReflectionHelpers throw.
            ReflectionHelpers.setStaticField(cls, cls == DataBaseManager.class ? "dataBaseManager" : "instance", null);
        }
        ReflectionHelpers.setStaticField(SpeechSynthesizer.class, "instance", null);
        ReflectionHelpers.setStaticField(SpeakWindowManager.class, "floatWindow", null);
        ReflectionHelpers.setStaticField(AndroidUtil.class, "toast", null);
        // These flags and lists are static, so each test sets them again.
        PocService.ShowGroupList = true;
        PocService.ShowBuddyList = false;
        PocService.GroupItemlList.clear();
        PocService.UserItemlList.clear();
        // the CrashHandler the application installed ends the JVM: only the crash test lets it act
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Started before any login so that the app's first requests find the stub host.
        StubHttpServer.start();
        Device.grantPermissions();
        // the microphone: a 100 ms read of a steady tone, as at 8 kHz
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleep(100);
                // Writes only the high byte of each 16-bit little-endian sample: 0x20 for 8
                // samples, then 0xE0 for 8. That is a 16-sample period, 500 Hz at 8 kHz. A
                // trailing odd byte is skipped.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i + 1] = (byte) (((i / 2) % 16 < 8) ? 0x20 : 0xE0);
                }
                // Always reports the full size as read, so the recorder never sees a short read.
                return size;
            }
        });
    }

    @After
    public void tearDownDevice() {
        // Pending requests end first so that their callbacks don't reach a torn-down app.
        finishRequests();
        for (ActivityController<?> controller : controllers) {
            try {
                // Follows the order in which Android takes an activity down.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        if (service != null) {
            // Talk ends first so that the recording thread stops before the service is destroyed.
            service.OnEndPtt();
            Device.idle(1000);
            sleep(200); // the recording thread's last read ends in real time
            service.onDestroy();
        }
    }

    /** the requests to the track host (AsyncTask) end and deliver before the test goes on */
    protected static void finishRequests() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runs only after every
        // AsyncTask queued before it. idleMain then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // A stuck request fails the test after 5 s instead of hanging it.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idleMain();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        // Each controller is kept so that tearDownDevice can destroy it.
        ActivityController<T> controller = Device.launch(cls, new Intent(Device.app(), cls));
        controllers.add(controller);
        return controller.get();
    }

    /** the account typed earlier, PocService started and MainView shown: the auto-login goes online */
    protected MainView loginAs(String account, String password) {
        // With saved credentials, the started app logs in by itself.
        AndroidUtil.saveSharedPreferences(Device.app(), "Account", account);
        AndroidUtil.saveSharedPreferences(Device.app(), "Password", password);
        service = Device.startPocService();
        MainView mainView = launch(MainView.class);
        waitOnline(mainView);
        return mainView;
    }

    /** the engine goes online before its callbacks reach the main thread: wait until the groups show */
    protected void waitOnline(MainView mainView) {
        waitUntil("online", () -> service.GetCurrentState() == PocService.OnLine);
        waitUntil("groups shown", () -> {
            ListView list = mainView.findViewById(R.id.UserListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        // Gives later callbacks another 500 ms to arrive.
        Device.idle(500);
    }

    /** row {@code position} of the groups tab's list, drawn anew */
    protected static View row(MainView mainView, int position) {
        ListView list = mainView.findViewById(R.id.UserListView);
        // Without a convertView the adapter builds a fresh row, which reflects its data now and
        // not a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    /** a tap on that row, as AbsListView hands it on */
    protected static void tapRow(MainView mainView, int position) {
        ListView list = mainView.findViewById(R.id.UserListView);
        // The position is passed as the id as well.
        list.performItemClick(row(mainView, position), position, position);
        idleMain();
    }

    /** back on the groups tab, a tap on the row of member {@code userId} once the list shows him */
    protected void tapUser(MainView mainView, long userId) {
        mainView.findViewById(R.id.LinearLayout_tab1).performClick();
        // The row index is looked up after the wait, because the member shows only once the list
        // is updated.
        waitUntil("member listed", () -> service.getUserItemIdx(userId) >= 0);
        tapRow(mainView, service.getUserItemIdx(userId));
    }

    protected static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        // Polls for up to 5000 ms; the message names what never happened.
        assertTrue(what, Device.waitFor(condition, 5000));
    }

    /** a finger going down on or up from the view */
    protected static void touch(View view, int action) {
        // A touch at (5,5) inside the view with zero times. A press needs one call with DOWN and
        // one with UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static List<String> spoken() {
        // If the synthesizer never made its private tts, nothing has been spoken.
        TextToSpeech tts = ReflectionHelpers.getField(SpeechSynthesizer.getInstance(), "tts");
        if (tts == null) {
            return new ArrayList<>();
        }
        ShadowTextToSpeech shadow = Shadow.extract(tts);
        return shadow.getSpokenTextList();
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
