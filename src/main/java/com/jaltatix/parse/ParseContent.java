/*
 * Interprets server JSON replies for the activity that owns it. isSuccess checks the success flag
 * and shows errors. isTokenValid sends the user to login on error_code 1 and otherwise defers to
 * isUpdateApp, which opens the update dialog whenever is_force is present. parseUser saves the
 * user id and token to preferences. Malformed JSON is caught and printed in every method rather
 * than thrown.
 */
package com.jaltatix.parse;

import android.text.TextUtils;

import com.jaltatix.BaseActivity;
import com.jaltatix.R;
import com.jaltatix.util.AndyUtils;
import com.jaltatix.util.PreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseContent {

    private final String NAME = "name";
    private final String IS_SUCCESS = "success";
    private final String MESSAGE = "message";
    private final String PICTURE = "picture";
    private final String FIRST_NAME = "first_name";
    private final String LAST_NAME = "last_name";
    private final String HOSPITAL_NAME = "hospital";
    private final String TYPE = "login_type";
    private final String VOIP_NO = "voip_no";
    private final String GENDER = "gender";
    private final String HOSPITAL_ID = "hospital_id";
    private final String HOSPITAL_DETAIL = "hospital_detail";
    private final String AMBULANCE_PICTURE = "ambulance_picture";
    private final String AMBULANCE_ID = "ambulance_id";
    private final String AMBULANCE_TYPE = "ambulance_type";
    private final String TRACKING_SPEED = "tracking_speed";
    private final String IS_TRACKING_ON = "is_tracking_on";
    private final String CURRENT_LAT = "tracking_latitude";
    private final String CURRENT_LNG = "tracking_longitude";
    private final String DEST_LAT = "ambulance_to_latitude";
    private final String DEST_LNG = "ambulance_to_longitude";
    private final String IMAGE_1 = "images_name_1";
    private final String IMAGE_2 = "images_name_2";
    private final String AMBULANCE_NAME = "ambulance_name";
    private final String AMBULANCE_NO = "ambulance_no";
    private final String MAP_IMAGE = "direction_map";
    private final String SRC_LAT = "ambulance_from_latitude";
    private final String SRC_LNG = "ambulance_from_longitude";
    private final String TRACKING_TIME = "tracking_add_time";
    private final String AMBULANCES = "ambulances";
    private final String STATE = "state";
    private final String STATE_ID = "state_id";
    private final String IS_ONLINE = "is_online";
    private final String DRIVER_NAME = "driver_name";
    private final String DRIVER = "driver";
    private final String REQUEST_DATE = "request_add_time";
    private final String IS_DB_ONLINE = "is_db_online";
    private final String NUMBER = "number";
    private final String SOURCE = "source";
    private final String DESTINATION = "destination";
    private final String REQUEST_ID_FORMATED = "request_id_formetad";
    private final String SOURCE_HOSPITAL = "source_hospital";
    private final String DEST_HOSPITAL = "dest_hospital";
    private final String NUMBER_LIST = "number_list";
    private final String MONITER_ID_S = "monitor_ids";
    private final String MONITER_ONLINE = "monitor_online";
    private final String WEB_ADDRESS = "web_address";
    private final String IS_ADDRESS = "is_address";
    private final String GLASS_ID = "glass_id";
    private final String HOSPITAL = "hospital";
    private final String LATITUDE = "latitude";
    private final String LONGITUDE = "longitude";
    private final String WAVE_DETAIL = "waveform_detail";
    private final String BED_ID = "bed_id";
    private final String ID = "id";
    private final String PARAMS = "params";
    private final String PARAM_VALUE = "param_value";
    private final String PARAM_NAME = "param_name";

    /**
     * Supplies the strings, the toasts and the login and update-dialog navigation used below.
     */
    private BaseActivity activity;
    private PreferenceHelper preferenceHelper;

    public ParseContent(BaseActivity activity) {
        this.activity = activity;
        // Preferences store that parseUser writes into.
        preferenceHelper = new PreferenceHelper(activity);
    }


    /** Check parsing error or success */
    public boolean isSuccess(String response) {
        // An empty or null reply is treated as a network error: the progress dialog is closed and
        // a generic message is shown.
        if (TextUtils.isEmpty(response)) {
            AndyUtils.removeCustomProgressDialog();
            AndyUtils.showToast(activity.getString(R.string.error_message),activity);
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getBoolean throws when success is missing or not a boolean, which lands in the catch
            // and yields false.
            if (jsonObject.getBoolean(IS_SUCCESS))
                return true;
            else {
                // Example: {"success":false,"error":"Bad"} toasts Bad, then falls through to close
                // the dialog and return false.
                if (jsonObject.has("error"))
                    AndyUtils.showToast(jsonObject.getString("error"),activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on every failure path; the success path returns with the progress dialog still
        // open for the caller to handle.
        AndyUtils.removeCustomProgressDialog();
        return false;
    }

    /** Check token valid or not */
    public boolean isTokenValid(String response) {

        // Empty replies count as valid, so callers still receive them.
        if (TextUtils.isEmpty(response))
            return true;
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error_code")) {
                // getInt throws for a non-numeric code, which skips the login redirect and
                // continues to the update check.
                if (jsonObject.getInt("error_code") == 1) {
                    activity.gotoLoginActivity();
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: {"error_code":2,"is_force":0} is not a login case, but is_force exists, so the
        // update dialog opens and false is returned.
        return !isUpdateApp(response);
    }

    /** Check Update app or not */
    public boolean isUpdateApp(String response) {
        if (TextUtils.isEmpty(response))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only the key's presence counts; any value, including false or 0, triggers the
            // dialog.
            if (jsonObject.has("is_force")) {
                activity.openAppUpdateDialog();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }



    /** Parse a response and get profile object
     * @param response  The data return from server side in the form of response
     */
    public void parseUser(String response) {
        try{
            JSONObject jsonObject = new JSONObject(response);
            // A missing or non-integer id throws before the token line runs, so neither value is
            // stored.
            preferenceHelper.putUserId(jsonObject.getInt("id"));
            // optString stores an empty string when token6 is absent.
            preferenceHelper.putSessionToken(jsonObject.optString("token6"));
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

}
