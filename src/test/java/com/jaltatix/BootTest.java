package com.jaltatix;

import android.content.Intent;

import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boot and PTT key broadcasts start PocService; a package replacement opens MainView instead.
 */
public class BootTest extends AppTestBase {

    private static void broadcast(String action) {
        Device.app().sendBroadcast(new Intent(action));
        idleMain();
    }

    private static String nextStartedService() {
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        // Each call takes the next started service off the queue, or returns null when there is
        // none.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void bootCompletedStartsPocService() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(PocService.class.getName(), nextStartedService());
    }

    @Test
    public void pttKeyStartsPocServiceOnlyWithAutoLogin() {
        // Auto-login is on when never saved, so the key starts the service.
        broadcast("com.runbo.poc.key.down");
        assertEquals(PocService.class.getName(), nextStartedService());

        AndroidUtil.saveSharedPreferences(Device.app(), "AutoLogin", false);
        broadcast("com.runbo.poc.key.down");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // With auto-login off, neither broadcast starts a service.
        assertNull(nextStartedService());
    }

    @Test
    public void packageReplacedOpensMainView() {
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(MainView.class.getName(), intent.getComponent().getClassName());
        // Only the activity is started, no service.
        assertNull(nextStartedService());
    }
}
