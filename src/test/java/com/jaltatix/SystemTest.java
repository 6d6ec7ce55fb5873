package com.jaltatix;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jaltatix.api.ActionCallbackListener;
import com.jaltatix.api.AppAction;
import com.jaltatix.engine.UdpEngine;
import com.jaltatix.manager.KeySimulationManager;
import com.jaltatix.stub.Device;
import com.jaltatix.stub.StubHttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemTest extends AppTestBase {

    @Test
    public void uncaughtExceptionOpensCrashDialog() throws Exception {
        SecurityManager old = System.getSecurityManager();
        // The crash handler may call System.exit; refusing it here keeps the test JVM alive.
        // Setting a security manager at run time needs a JDK that still allows it (from Java 18
        // only with -Djava.security.manager=allow).
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit blocked");
            }

            // Both checkPermission overrides do nothing, so every permission except exit is
            // granted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            // The exception is thrown on its own thread so it reaches the default handler as
            // uncaught.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom in worker");
            });
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            thread.start();
            // The uncaught handler runs on the dying thread, so after join it has finished.
            thread.join();
        } finally {
            // Restored even if join fails; null leaves no default handler for later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
            System.setSecurityManager(old);
        }
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(PatchDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("ErrorContent").contains("boom in worker"));

        // The crash dialog is looked for only after 2000 ms of idle.
        controllers.add(Device.launch(PatchDialogActivity.class, intent));
        Device.idle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.setOnDismissListener(null); // its dismissal ends the JVM
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("boom in worker"));
        assertEquals(Device.app().getString(R.string.restart), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(Device.app().getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void mainViewSchedulesHourlyCacheClearing() throws Exception {
        loginAs("bob", "bob123");
        // Signing in opens MainView, which must schedule a repeating hourly alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertTrue(pending.isService());
        Intent intent = pending.getSavedIntent();
        assertEquals(CacheClearService.class.getName(), intent.getComponent().getClassName());

        // A nested file and a top-level one: the service must remove both and the sub folder too,
        // leaving the cache empty, then stop itself.
        File cache = Device.app().getCacheDir();
        new File(cache, "sub").mkdirs();
        Files.write(new File(cache, "sub/old.tmp").toPath(), new byte[100]);
        Files.write(new File(cache, "old.tmp").toPath(), new byte[100]);
        // No start flags, start id 1.
        ServiceController<CacheClearService> controller = Robolectric.buildService(CacheClearService.class, intent).create().startCommand(0, 1);
        assertEquals(0, cache.listFiles().length);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void udpEngineSendsAndReceives() throws Exception {
        // Port 0 takes a free loopback port; the 5 s timeout keeps a lost packet from hanging the
        // test.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(5000);
            UdpEngine.getInstance().sendUdpData("127.0.0.1", peer.getLocalPort(), "hello".getBytes(StandardCharsets.UTF_8));
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertEquals("hello", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            // Sent back to the address the engine sent from, so recvUdpData must read on the same
            // socket it sends with.
            peer.send(new DatagramPacket("news".getBytes(StandardCharsets.UTF_8), 4, packet.getSocketAddress()));
            assertEquals("news", UdpEngine.getInstance().recvUdpData());

            Thread echo = new Thread(() -> {
                try {
                    DatagramPacket ask = new DatagramPacket(new byte[64], 64);
                    peer.receive(ask);
                    // The reply is "re:" plus the request, so it proves it answers this request.
                    byte[] answer = ("re:" + new String(ask.getData(), 0, ask.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    peer.send(new DatagramPacket(answer, answer.length, ask.getSocketAddress()));
                } catch (Exception ignored) {
                    // the assertion below fails
                }
            });
            echo.start();
            assertEquals("re:ping", UdpEngine.getInstance().sendAndRecvUdpData("127.0.0.1", peer.getLocalPort(), "ping".getBytes(StandardCharsets.UTF_8)));
            // Lets the echo thread end before the socket is closed.
            echo.join();
        }
    }

    @Test
    public void keySimulationInjectsKey() throws Exception {
        List<KeyEvent> injected = new CopyOnWriteArrayList<>();
        // IInputManager is a hidden platform interface, so it is reached by name and faked with a
        // proxy.
        Class<?> inputService = Class.forName("android.hardware.input.IInputManager");
        Object recorder = Proxy.newProxyInstance(inputService.getClassLoader(), new Class<?>[]{inputService}, (proxy, method, args) -> {
            if (method.getName().startsWith("injectInputEvent") && args[0] instanceof KeyEvent) {
                injected.add((KeyEvent) args[0]);
                return true;
            }
            // Every other call gets false for boolean, 0 for int, and null otherwise.
            return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
        });
        // the phone's input service (Robolectric's records nothing): it keeps what is injected
        Object global = ReflectionHelpers.callStaticMethod(Class.forName("android.hardware.input.InputManagerGlobal"), "getInstance");
        // The real input service is kept and put back in finally, so later tests use it again.
        Object inputManager = ReflectionHelpers.getField(global, "mIm");
        ReflectionHelpers.setField(global, "mIm", recorder);
        try {
            KeySimulationManager.startSimulate();
            // startSimulate can return before the handler exists, so the key is sent only once it
            // is set.
            waitUntil("simulation ready", () -> ReflectionHelpers.getStaticField(KeySimulationManager.class, "handler") != null);
            KeySimulationManager.simulateKeyCode(KeyEvent.KEYCODE_F1);
            // One simulated key gives two events, down then up.
            waitUntil("key injected", () -> injected.size() == 2);
        } finally {
            ReflectionHelpers.setField(global, "mIm", inputManager);
        }
        assertEquals(KeyEvent.ACTION_DOWN, injected.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, injected.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_F1, injected.get(1).getKeyCode());
    }

    @Test
    public void trackHostAnswersPositionsTrackAndReport() {
        StubHttpServer server = StubHttpServer.start();
        AppAction action = AppAction.getInstance(Device.app());
        // Null means no answer yet; the callback may come on another thread.
        AtomicReference<String> positions = new AtomicReference<>();
        AtomicReference<String> track = new AtomicReference<>();
        action.getUsersPosition(1001, "2024-05-01 09:00:00", listener(positions));
        waitUntil("positions", () -> positions.get() != null);
        // The answer is the assertion message, so a failure shows what came back.
        assertFalse(positions.get(), positions.get().startsWith("failure"));
        assertEquals("GetLatLngV2", server.lastTrackHeaders().get("Method"));
        assertEquals("1001", server.lastTrackHeaders().get("UserId"));

        action.GetTrack(1001, "2024-05-01 09:00:00", "2024-05-01 09:06:00", listener(track));
        waitUntil("track", () -> track.get() != null);
        assertFalse(track.get(), track.get().startsWith("failure"));
        assertEquals("GetTrackV2", server.lastTrackHeaders().get("Method"));
        // The time range goes in the param header after the user id, joined by &start= and &end=.
        assertEquals("1001&start=2024-05-01 09:00:00&end=2024-05-01 09:06:00", server.lastTrackHeaders().get("param"));

        // The report must arrive unchanged even with & and = in it.
        action.sendException("trace & stack = 1");
        waitUntil("report", () -> "trace & stack = 1".equals(server.lastExceptionReport()));
    }

    /**
     * Success keeps the data; a failure is kept prefixed with "failure: " so the two can be told
     * apart.
     */
    private static ActionCallbackListener<String> listener(AtomicReference<String> result) {
        return new ActionCallbackListener<String>() {
            @Override
            public void onSuccess(String data) {
                result.set(data);
            }

            @Override
            public void onFailure(String errorEvent) {
                result.set("failure: " + errorEvent);
            }
        };
    }
}
