/*
 * Shows the app version, then after 5 seconds opens the main screen if a user id is stored, or the
 * login screen otherwise.
 */
package com.jaltatix;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

public class SplashScreenActivity extends BaseActivity {

    private static final String TAG = "SplashScreenActivity";
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText("v " + pHelper.getAppVersion());

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A stored user id of 0 means no one is logged in, so the login screen opens.
                if(pHelper.getUserId() != 0) {
                    gotoMainActivity();
                } else {
                    gotoLoginActivity();
                }

            }
        }, 5000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending delayed navigation, so leaving within 5 seconds does not open
        // another screen from a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

}
