package com.jaltatix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatix.parse.ParseContent;
import com.jaltatix.stub.Device;
import com.jaltatix.stub.StubHttpServer;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashAndSignInTest extends AppTestBase {

    /**
     * Uses getNextStartedActivity, which takes the intent off the queue, so each started activity
     * is seen once; null if nothing started since the last call.
     */
    private String nextActivity() {
        Intent intent = shadowOf(Device.app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Launches a fresh sign-in screen on every call, so earlier text in the fields never carries
     * over.
     */
    private LoginActivity signIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUsername)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void splashShowsVersionThenOpensLoginOrMainView() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        assertEquals("v 1.0.0", text(splash, R.id.tvVersion));
        // The splash must not move on before 5000 ms: at 4900 nothing has started, and 100 ms
        // later the sign-in screen has.
        Device.idle(4900);
        assertNull(nextActivity());
        Device.idle(100);
        assertEquals(LoginActivity.class.getName(), nextActivity());
        assertTrue(splash.isFinishing());

        // A stored user id (here 42) makes the splash open MainView instead of the sign-in screen.
        new PreferenceHelper(Device.app()).putUserId(42);
        launch(SplashScreenActivity.class);
        Device.idle(5000);
        assertEquals(MainView.class.getName(), nextActivity());
    }

    @Test
    public void closedSignInScreenStopsItsClock() {
        LoginActivity login = launch(LoginActivity.class);
        // Once the screen is destroyed its clock must stop, so the shown time stays the same after
        // more than a second.
        controllers.get(0).pause().stop().destroy();
        idleMain();
        String shown = text(login, R.id.tvCurrentTime);
        sleep(1100);
        idleMain();
        assertEquals(shown, text(login, R.id.tvCurrentTime));
    }

    @Test
    public void rightSignInSavesAccountAndOpensMainView() {
        // the sign-in host answers over HTTPS only
        LoginActivity login = signIn("demo@jaltatix.example", "demo123");
        // Peeks rather than gets, so the intent stays queued for nextActivity on the next line.
        waitUntil("MainView started", () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
        assertEquals(MainView.class.getName(), nextActivity());
        assertTrue(login.isFinishing());
        assertEquals("demo123", StubHttpServer.start().lastLoginForm().get("password"));
        assertEquals(42, new PreferenceHelper(Device.app()).getUserId());
        assertEquals("tok-demo-42", AndroidUtil.loadSharedPreferences(Device.app(), "SessionToken", ""));
    }

    @Test
    public void emptyFieldsAreRefusedWithoutRequest() {
        int requests = StubHttpServer.start().requestCount();
        // A single space counts as an empty email.
        signIn(" ", "demo123");
        assertEquals(Device.app().getString(R.string.text_error_empty_email), ShadowToast.getTextOfLatestToast());
        signIn("demo@jaltatix.example", "");
        assertEquals(Device.app().getString(R.string.text_error_empty_password), ShadowToast.getTextOfLatestToast());
        // Idles long enough for a request to go out; the request count must stay the same and no
        // screen may start.
        Device.idle(500);
        assertEquals(requests, StubHttpServer.start().requestCount());
        assertNull(nextActivity());
    }

    @Test
    public void failedSignInToastsServerErrorOrNetworkError() {
        signIn("demo@jaltatix.example", "wrong");
        waitUntil("server's error", () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextActivity());

        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sign-in fails with the generic error before any request and
        // stores no user id (0).
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = StubHttpServer.start().requestCount();
        signIn("demo@jaltatix.example", "demo123");
        assertEquals(Device.app().getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, StubHttpServer.start().requestCount());
        assertEquals(0, new PreferenceHelper(Device.app()).getUserId());
    }

    @Test
    public void serverAnswerRulesSendBackToLoginOrOfferUpdate() {
        LoginActivity login = launch(LoginActivity.class);
        ParseContent parse = new ParseContent(login);
        // An error_code of 1 counts as an invalid token and sends the user back to the sign-in
        // screen.
        assertFalse(parse.isTokenValid("{\"error_code\":1}"));
        assertEquals(LoginActivity.class.getName(), nextActivity());

        assertTrue(parse.isUpdateApp("{\"is_force\":1}"));
        // The main looper is run before looking for the update dialog.
        idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.findNew), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An answer without error_code counts as a valid token.
        assertTrue(parse.isTokenValid("{\"success\":true}"));
    }
}
