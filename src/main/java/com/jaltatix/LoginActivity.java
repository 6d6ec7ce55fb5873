/*
 * Shows a login screen with a live clock, checks that both fields are filled, and posts the
 * credentials with fixed device fields to the login API. onCreate builds the views and starts a
 * one-second Timer whose task hands each update to the UI thread to redraw the time, and onDestroy
 * cancels it. A button tap runs isValidate and then login, which shows a progress dialog and
 * passes the call to RetrofitHttpRequester with request code 2. The requester answers through
 * onTaskCompleted or onTaskFailed, and both remove that dialog first.
 */
package com.jaltatix;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltatix.parse.ApiClient;
import com.jaltatix.parse.ApiInterface;
import com.jaltatix.parse.AsyncTaskCompleteListener;
import com.jaltatix.parse.RetrofitHttpRequester;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.AndyUtils;
import com.jaltatix.util.AppLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AsyncTaskCompleteListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText etUsername, etPassword;
    private Button btnLogin;
    private Timer timer;
    private TimerTask timerTask;
    private TextView tvCurrentDate, tvCurrentTime;
    private SimpleDateFormat currentDateFormat, currentTimFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front, so the clock stays visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.login_aoc_activity);
        currentDateFormat = new SimpleDateFormat("dd MMM yyyy");
        currentTimFormat = new SimpleDateFormat("HH:mm:ss");
        findViews();

        // Starts ticking at once. Each tick posts to the UI thread and writes to tvCurrentTime,
        // which findViews has just looked up.
        startCurrentTimer();
        btnLogin.setOnClickListener(this);
        // The date is written only once here. The timer refreshes only the time, so the date shown
        // does not change while the screen stays open.
        tvCurrentDate.setText("" + currentDateFormat.format(Calendar.getInstance().getTime()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the Timer's background thread. Without it the task would keep posting
        // updates after the activity is gone.
        timer.cancel();
    }

    private void findViews() {
        btnLogin = (Button) findViewById(R.id.btnLogin);
        etUsername =  (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        tvCurrentDate = (TextView) findViewById(R.id.tvCurrentDate);
        tvCurrentTime = (TextView) findViewById(R.id.tvCurrentTime);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // login() runs only after validation passes. A failed check has already shown its
                // toast.
                if (isValidate())
                    login();
                break;
            default:
                break;
        }
    }

    /**
     * check validations for inputs
     * @return true if both inputs are filled in
     */
    private boolean isValidate() {
        // The username is checked first, so only one message appears: with both fields blank the
        // empty-email text is shown and the password is not examined. Trimming makes input of only
        // spaces count as empty.
        String strError = null;
        if (TextUtils.isEmpty(etUsername.getText().toString().trim())) {
            strError = getString(R.string.text_error_empty_email);
        }else if (TextUtils.isEmpty(etPassword.getText().toString().trim())) {
            strError = getString(R.string.text_error_empty_password);
        }
        if (strError == null) {
            return true;
        } else {
            AndroidUtil.showToast(this, strError);
            return false;
        }
    }

    private void startCurrentTimer() {
        timer = null;
        timerTask = null;

        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerClockUpdate();
            // With zero delay and a 1000 ms period, the first update runs immediately and then
            // once a second. Fixed-rate scheduling runs extra times to catch up if a run is late.
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }

    private class TimerClockUpdate extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on the Timer's own thread, so the view change is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tvCurrentTime != null) {
                        tvCurrentTime.setText("" + currentTimFormat.format(Calendar.getInstance().getTime()));
                    }
                }
            });
        }
    }


    /**
     * callApi for login user
     */
    private void login() {

        HashMap<String, String> map = new HashMap<>();
        map.put("email", etUsername.getText().toString().trim());
        map.put("password", etPassword.getText().toString().trim());
        map.put("device_type", "android");
        map.put("device_token", "abc");
        map.put("latitude", String.valueOf(16.309119799999998));
        map.put("longitude", String.valueOf(102.883866));
        map.put("location", "Thailand");
        map.put("is_tv", String.valueOf(9));
        map.put("type", String.valueOf(7));
        map.put("app_version", pHelper.getAppVersion());

        // log the request without the password
        HashMap<String, String> logMap = new HashMap<>(map);
        logMap.remove("password");
        AppLog.LogMap(logMap);
        AndyUtils.showCustomProgressDialog(this, true);
        ApiInterface apiService = ApiClient.getClientAOC().create(ApiInterface.class);
        // Request code 2 is the value onTaskCompleted switches on to recognise this login reply.
        new  RetrofitHttpRequester ( this, this).makeRequest(apiService.login(map), 2);
    }


    @Override
    public void onTaskCompleted(Call<ResponseBody> call, Response<ResponseBody> response, String responseString, int requestCode) {
        // The dialog shown in login() is removed for any reply, before the request code is
        // examined.
        AndyUtils.removeCustomProgressDialog();
        switch (requestCode) {
            case 2:
                AppLog.Log(TAG, "Login > " + responseString);
                // Only a reply that parseContent reports as successful is parsed into the user and
                // leads to gotoMainActivity. Other request codes fall through the switch with no
                // action.
                if (parseContent.isSuccess(responseString)) {
                    parseContent.parseUser(responseString);
                    gotoMainActivity();
                }
                break;
        }
    }

    @Override
    public void onTaskFailed(Call<ResponseBody> call, Throwable t, int requestCode) {
        AndyUtils.removeCustomProgressDialog();
        // Any transport failure gives the same generic error toast, whatever the request code.
        AndyUtils.showToast(getString(R.string.error_message),this);
    }

}
