// The start of the program on this machine: a phone app whose host is Robolectric. Run it with
// `mvn -B -q test -Dtest=LaunchApp`; it starts the hosts' stand-in, opens the launcher activity as a
// user's tap would, runs through the splash delay and prints each screen that shows.
package com.jaltatix.stub;

import android.app.Activity;
import android.content.Intent;

import com.jaltatix.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubHttpServer.start();
        Device.grantPermissions();
        Device.startPocService();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Device.launch(SplashScreenActivity.class, intent).get();
        System.out.println(Device.describe(splash));
        Device.idle(5000);
        Activity next = Device.launchNextStarted();
        System.out.println(next == null ? "no next screen" : Device.describe(next));
    }
}
