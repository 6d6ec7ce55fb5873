package com.jaltatix;

import com.jaltatix.stub.Device;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PttLoginTest extends AppTestBase {

    @Test
    public void autoLoginShowsTheGroupsTab() {
        MainView mainView = loginAs("alice", "alice123");
        System.out.println(Device.describe(mainView));
        System.out.println("spoken " + spoken());
        assertEquals("Alice", text(mainView, R.id.TextView_name));
        assertTrue(spoken().toString(), spoken().size() > 0);
    }
}
