/*
 * Base for the app's screens: each subclass gets a preference helper and a parser bound to itself,
 * plus navigation that opens the main or login screen, and a forced-update notice.
 */
package com.jaltatix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jaltatix.parse.ParseContent;
import com.jaltatix.util.PreferenceHelper;

public class BaseActivity extends FragmentActivity {

    protected PreferenceHelper pHelper;
    protected ParseContent parseContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate, so a subclass can use pHelper and parseContent once its own
        // onCreate has called super.
        pHelper = new PreferenceHelper(this);
        parseContent = new ParseContent(this);
    }

    public void gotoMainActivity() {
        startActivity(new Intent(this, MainView.class));
        // Finishing keeps Back from returning here.
        finish();
    }

    public void gotoLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /** the server answered is_force: this version may no longer sign in */
    public void openAppUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.findNew));
        builder.setIcon(R.drawable.alert);
        builder.setPositiveButton(R.string.ok, null);
        // Back and outside taps can't close it; only OK does, and its null listener just
        // dismisses.
        builder.setCancelable(false);
        builder.show();
    }
}
