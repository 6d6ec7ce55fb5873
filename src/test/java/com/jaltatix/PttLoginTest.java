package com.jaltatix;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.jaltatix.stub.Device;
import com.jaltatix.util.AndroidUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PttLoginTest extends AppTestBase {

    private MainView showLoginView() {
        // The service starts before the view, so the view finds it offline and shows the login
        // page.
        service = Device.startPocService();
        MainView mainView = launch(MainView.class);
        Device.idle(500);
        assertNotNull("login view shown", mainView.findViewById(R.id.LoginBtn));
        assertEquals(PocService.OffLine, service.GetCurrentState());
        return mainView;
    }

    private void type(MainView mainView, String account, String password) {
        ((EditText) mainView.findViewById(R.id.EditText_account)).setText(account);
        ((EditText) mainView.findViewById(R.id.EditText_password)).setText(password);
    }

    private void assertMainViewOf(MainView mainView, String name, String account) {
        assertNull(mainView.findViewById(R.id.LoginBtn));
        // Reaching the group page with Dispatch listed shows the login went through.
        assertEquals(MainView.Page_Group, ((ViewPager) mainView.findViewById(R.id.ViewPager)).getCurrentItem());
        assertTrue(Device.describe(mainView), Device.describe(mainView).contains("[Dispatch"));
        mainView.findViewById(R.id.LinearLayout_tab4).performClick();
        assertEquals(name, text(mainView, R.id.TextView_name));
        assertEquals(mainView.getString(R.string.account) + ": " + account, text(mainView, R.id.TextView_account));
    }

    @Test
    public void typedAccountLogsInAndShowsGroups() {
        MainView mainView = showLoginView();
        type(mainView, "alice", "alice123");
        // Typing alone saves the account and password, before login is pressed.
        assertEquals("alice", AndroidUtil.loadSharedPreferences(Device.app(), "Account", ""));
        assertEquals("alice123", AndroidUtil.loadSharedPreferences(Device.app(), "Password", ""));
        mainView.findViewById(R.id.LoginBtn).performClick();
        waitOnline(mainView);
        assertMainViewOf(mainView, "Alice", "alice");
    }

    @Test
    public void emptyOrWrongCredentialsStayOnLoginView() {
        // With auto login off, the saved account only fills the field and no login starts.
        AndroidUtil.saveSharedPreferences(Device.app(), "AutoLogin", false);
        AndroidUtil.saveSharedPreferences(Device.app(), "Account", "bob");
        AndroidUtil.saveSharedPreferences(Device.app(), "Password", "wrong");
        MainView mainView = showLoginView();
        assertEquals("bob", text(mainView, R.id.EditText_account));

        type(mainView, "bob", "");
        mainView.findViewById(R.id.LoginBtn).performClick();
        // An empty password is answered at once, without waiting for the engine.
        assertEquals(service.getPocStrings()[44], text(mainView, R.id.TextView_Info));

        type(mainView, "bob", "wrong");
        mainView.findViewById(R.id.LoginBtn).performClick();
        // A wrong password is answered by the engine later, so the test waits for its text. The
        // view stays on the login page and offline.
        waitUntil("engine's info", () -> service.getPocStrings()[1].equals(text(mainView, R.id.TextView_Info)));
        Device.idle(500);
        assertNotNull(mainView.findViewById(R.id.LoginBtn));
        assertFalse(service.GetCurrentState() == PocService.OnLine);
    }

    @Test
    public void autoLoginWithSavedAccountGoesOnline() {
        MainView mainView = loginAs("bob", "bob123");
        assertMainViewOf(mainView, "Bob", "bob");
    }
}
