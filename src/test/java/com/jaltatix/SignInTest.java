package com.jaltatix;

import android.widget.EditText;

import com.jaltatix.stub.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class SignInTest extends AppTestBase {

    @Test
    public void wrongPasswordToastsTheServersError() {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etUsername)).setText("demo@jaltatix.example");
        ((EditText) login.findViewById(R.id.etPassword)).setText("nope");
        login.findViewById(R.id.btnLogin).performClick();
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        System.out.println("THREADTEST toast=" + ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
    }
}
