/*
 * Runs the main screen of a push-to-talk client. It binds to PocService, which holds the session
 * state and the group and user lists, and swaps the activity's content between a login layout and
 * a four-page ViewPager (groups, map, messages, settings) according to the state the service
 * reports. The service drives the screen by posting Messages to handler; msg.what indexes
 * MethodArray, so the order of entries in initMethod is the message-code contract. User actions go
 * back as calls on the service. Text and voice messages are read from and written to
 * DataBaseManager, user positions and tracks come from AppAction and are drawn as Google Map
 * markers, and settings persist as shared-preference keys that initView reads back.
 */
package com.jaltatix;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jaltatix.api.ActionCallbackListener;
import com.jaltatix.api.AppAction;
import com.jaltatix.common.Config;
import com.jaltatix.common.Constant;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.engine.MyBluetoothEngine;
import com.jaltatix.entity.Group;
import com.jaltatix.entity.MessageTag;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.entity.User;
import com.jaltatix.listener.MyDialogKeyListener;
import com.jaltatix.manager.SpeakWindowManager;
import com.jaltatix.parse.AsyncTaskCompleteListener;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.AndyUtils;
import com.jaltatix.util.AppLog;
import com.jaltatix.util.CommonUtil;
import com.jaltatix.util.CoordinateUtil;
import com.jaltatix.util.TrafficStatsUtil;
import com.jaltatix.view.MyViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity also receives AsyncTaskCompleteListener callbacks; both of them only remove the
 * progress dialog.
 */
public class MainView extends BaseActivity implements AsyncTaskCompleteListener {
    private static final String TAG = "MainView";
    /**
     * List modes passed to changeUserListShow and stored in the service through
     * setUserListShowType, so ConstructMainView can restore the last mode after a rebuild.
     */
    public static final int ShowGroup = 1;
    public static final int ShowUser = 2;
    public static final int ShowBuddy = 3;
    public Group gpItem;
    /**
     * Page indexes are positions in pageViewList, so they must match the order in which initView
     * adds View_Group, View_Map, View_Message and View_Setting.
     */
    public static final int Page_Group = 0;
    public static final int Page_Map = 1;
    public static final int Page_Message = 2;
    public static final int Page_Setting = 3;
    /**
     * Last screen state the UI was built for. It starts at -1 so the first status from the service
     * differs from it and the Construct methods build their view instead of returning early.
     * Values 0 to 3 match what service.GetCurrentState() returns, as switched in ConstructView.
     */
    private int Status_Current = -1;
    private static final int Status_Login = 0;
    private static final int Status_Logining = 1;
    private static final int Status_Online = 2;
    private static final int Status_Logouting = 3;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Most methods use it without
     * a null check, so they must run only after the service is connected.
     */
    private PocService service;

    /**
     * Selects which end of the track time range setTime and showPickTimeDialog edit.
     */
    private static final int Time_Start = 1;
    private static final int Time_End = 2;

    /**
     * Time of the back press that showed the press-again toast; doubleClickExit compares the next
     * press against it.
     */
    private long exitTime;

    /**
     * Periodic refresh of user positions while the map page is shown; created by
     * startUserPositionTimer and cancelled by stopUserPositionTimer.
     */
    private Timer Timer_showUserPosition;

    /**
     * Milliseconds each info note stays on screen in showInfo; doubleClickExit also uses it as the
     * window for the second back press.
     */
    private static final int InfoShowTime = 2000;
    /**
     * SOS is sent only if the SOS control is held this long, because the release cancels the
     * delayed sosCallback.
     */
    private static final int SOSTriggerTime = 1500;
    /**
     * Minimum gap between two getTrack requests.
     */
    private static final int OperationInterval = 2000;
    /**
     * Minimum gap between two group entries from the group list.
     */
    private static final int EnterGroupInterval = 2000;

    /**
     * Timestamps for the throttles above; ConstructMainView resets them to 0 so the first action
     * after going online is never refused.
     */
    private long LastTime_enterGroup, LastTime_showGetTrack, LastTime_showUserPosition;

    /**
     * Handler dispatch table: msg.what is an index into this vector, filled once by initMethod.
     */
    private Vector<Method> MethodArray = new Vector<Method>();

    /**
     * Icons with bounds set in initData so they can be passed straight to setCompoundDrawables.
     */
    private Drawable Drawable_userHead, Drawable_groupHead, Drawable_voiceLeft, Drawable_voiceRight;

    private TextView TextView_loginInfo, TextView_downLink, TextView_upLink, TextView_version, TextView_name, TextView_account, TextView_title,
            TextView_measure, TextView_bluetoothState, TextView_bluetoothPTTKey, TextView_detailMessageTitle;

    private TextView TextView_versionUpdate;
    private TextView tvCurrentDate, tvCurrentTime;
    private TextView tvCurrentDateLogin, tvCurrentTimeLogin;
    /**
     * Guards bindService and unbindService so repeated lifecycle calls bind and unbind at most
     * once each.
     */
    private boolean isBound = false;

    /**
     * Pixel sizes read from dimension resources in initData; used for icon bounds and marker
     * bitmaps.
     */
    private int dp10, dp20, dp25, dp30, dp35, dp40;

    private View View_Login, View_Main, View_Group, View_Message, View_Map, View_Setting;
    private LinearLayout LinearLayout_tab2;

    private FrameLayout FrameLayout_tab3;
    private LinearLayout llFirst, llSecond;
    private LinearLayout LinearLayout_tab1, LinearLayout_tab4;
    private ListView ListView_userList, messageListView;
    private ImageView ImageView_group_back, ImageView_openSendMessage, ImageView_sos, ImageView_tab1, ImageView_tab2, ImageView_tab3, ImageView_tab4, imageView_messageNumber,
            ImageView_groupMenu, ImageView_left, ImageView_right, ImageView_up, ImageView_down;
    private MyViewPager ViewPager_main;
    private MainPagerAdapter PagerAdapter_main;
    private ImageButton Button_speak;
    private SpeakButtonTounchHandler speakButtonTounchHandler;
    private Button Button_sendMessage, Button_login, Button_pullUsersToGroup, Button_disUsersJoin, Button_forceUserExit, Button_inviteTmpGroup, Button_detailSendMessage;
    /**
     * The four page views in ViewPager order; MainPagerAdapter serves them directly.
     */
    private ArrayList<View> pageViewList;
    private TextView TextView_tab1, TextView_tab2, TextView_tab3, TextView_tab4, TextView_thisGroup, TextView_offLine, TextView_otherGroup, TextView_speaking, TextView_sos, TextView_time;

    /**
     * Set only after initGoogleMap succeeds, so a failed attempt is retried on the next setMap.
     */
    private boolean hasInitGoogleMap;

    private PopupWindow PopupWindow_groupMenu;
    private PopupWindow Popup_sendMessage, PopWindow_info, Popup_detailMessage;
    private LinearLayout LinearLayout_groupMenu, PopView_info;
    private View View_sendMessage, View_mapMark, View_GoogleMap;

    private View GroupMenu_line1, GroupMenu_line2, GroupMenu_line3, detailMessageView;
    private EditText EditText_message, EditText_account, EditText_password, EditText_detailMessage;
    private RelativeLayout RelativeLayout_title;
    private PopupWindow.OnDismissListener myPopupWindowDismissListener;

    private MyAdapterViewSelectedListener myAdapterViewSelectedListener;
    private MyViewClickListener myViewClickListener;
    private MyCompondButtonCheckedChangeListener myCompondButtonCheckedChangeListener;
    private MainPageChangeListener mainPageChangeListener;
    private MyTouchListener myTouchListener;
    private MyItemLongClickListener myItemLongClickListener;

    private UserListAdapter userListAdapter;

    private TrafficStatsUtil trafficStatsUtil;
    private TrafficStatsUtil.CalculateSpeedCallBack calculateSpeedCallBack;

    private MyDialogKeyListener myDialogKeyListener;

    private SOSCallback sosCallback;

    private Handler handler;

    private DataBaseManager dataBaseManager;
    private Switch Switch_autoLogin, Switch_voiceBroadcast, Switch_showNetworkSpeed, Switch_displayFlotWindow, SwitchPttStartAlert, SwitchPttEndAlert, SwitchBusyAlert, Switch8KCoding,
            Switch_displayPTTDesktop, Switch_autoStartUI, SwitchBigPTT, Switch_autoConnectBluetoothBLE, Switch_unLock, Switch_saveAudio, Switch_speechPrompting, Switch_displaySOS;

    private Spinner Spinner_user, Spinner_mapMode;

    private long Track_startTime, Track_endTime;
    private long GetTrack_userId;

    private CheckBox CheckBox_focusOnSpeaker;
    private ToggleButton ToggleButton_showUserPosition;
    private TextView TextView_begin, TextView_end, TextView_clearSOSMark;
    /**
     * When true, markers are drawn for every reported user; when false, showUsersPosition_google
     * drops positions older than 30 minutes.
     */
    private boolean showAllPosition;

    private RelativeLayout RelativeLayout_mapContent;

    private AlertDialog AlertDialog_searchBlueTooth;
    private View Dialog_searchBluetoothDevice;
    private ListView ListView_bluetoothDevice;
    private RelativeLayout RelativeLayout_bluetoothState;
    /**
     * Device list for the Bluetooth scan dialog; replaced by
     * MyBluetoothEngine.getBluetoothDevices() on the FindDevice state and emptied by
     * bluetoothDisConnected.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices;

    private DeviceListAdapter bluetoothDeviceListAdapter;

    private MyBluetoothEngine myBluetoothEngine;

    private SeekBar SeekBar_loudnessEnhance, SeekBar_volumeControl;
    private MySeekBarChangeListener mySeekBarChangeListener;
    /**
     * Set by the Exit button of the logout dialog; once logout reaches the login view,
     * ConstructLoginView calls exit().
     */
    private boolean exitAPP;

    private SupportMapFragment MapFragment_google;
    private GoogleMap googleMap;
    private BitmapDescriptor BitmapDescriptor_google_point, BitmapDescriptor_google_start, BitmapDescriptor_google_end, BitmapDescriptor_google_myPosition;
    private Polyline Track_google;
    private Marker Marker_google_myPosition;
    /**
     * Marker_google_points holds the markers of the current track and Marker_google_users the user
     * positions. The user markers' snippets start with the user id, optionally followed by ";sos"
     * or ";speaker", which focusOn and cancelFocus rely on.
     */
    private ArrayList<Marker> Marker_google_points, Marker_google_users;
    private LatLng LatLng_google;
    /**
     * Ensures the camera jumps to the device's own position only on the first location fix.
     */
    private boolean HasSetCenter_google;
    private String locationTime;
    /**
     * Cache of rendered name bitmaps keyed by user name plus a suffix such as "_3", "_sos" or
     * "_speaking", so a label is converted to a bitmap once per name and state.
     */
    private HashMap<String, BitmapDescriptor> HashMap_google_bitmapDescriptor;

    private ArrayList<MyMessage> sortMessageList, detailMessageList;
    private BaseAdapter messageListViewAdapter, detailMessageListViewAdapter;
    /**
     * The conversation shown in the detail popup, or null when it is closed. sendMessage,
     * NotifyMsg, NotifyData and clearMessage branch on it.
     */
    private MyMessage linkMessage;
    /**
     * dateFormat is the stored message and location time format; the others format what is
     * displayed.
     */
    private SimpleDateFormat dateFormat, trackTateFormat, detailMessageTimeFormat, detailMessageDayFormat, sortMessageTimeFormat, currentTimFormat, currentDateFormat;
    private ListView detailMessageListView;
    private AppAction appAction;
    private Point size;
    /**
     * Per activity instance: initViewNeedService and the pending SOS alerts run on the first focus
     * with a connected service.
     */
    private boolean FirstWindowFocusChanged = true;
    private ImageView ivTrackingBar;
    private RelativeLayout rlTrackingBar;


    /**
     * Clock timer started by startCurrentTimer and cancelled in onDestroy.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Runs on the Timer thread, so the text updates are posted to the UI thread with
     * runOnUiThread.
     */
    private class TimerClockUpdate extends TimerTask {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Both the login and main layouts have a clock; either field may be null if
                    // its layout was not inflated yet.
                    if (tvCurrentTimeLogin != null) {
                        tvCurrentTimeLogin.setText("" + (currentTimFormat.format(Calendar.getInstance().getTime())));
                    }
                    if (tvCurrentTime != null) {
                        tvCurrentTime.setText("" + (currentTimFormat.format(Calendar.getInstance().getTime())));
                    }

                }
            });
        }
    }

    private TextView tvCurrentGroup, tvCurrentGroupInfo, tvLoginName;

    /**
     * Plays a voice message when its row is tapped; the row's tag is the MyMessage set in
     * DetailMessageListViewAdapter.getView. Text rows have null data and do nothing.
     */
    public class DetailMessageListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyMessage message = (MyMessage) view.getTag();
            if (message != null) {
                if (message.getData() != null) {
                    service.PlayVoice(message.getData());
                }
            }
        }

    }

    /**
     * Clearing linkMessage makes sendMessage fall back to the quick-send field and stops NotifyMsg
     * and NotifyData from reloading the detail list.
     */
    class MyMeessagePopupWindowDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            linkMessage = null;
        }

    }

    /**
     * Keeps the detail send button disabled while the field is empty, so sendMessage is not
     * reached with empty text from that button.
     */
    class DetailMessageTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                Button_detailSendMessage.setEnabled(true);
            } else {
                Button_detailSendMessage.setEnabled(false);
            }

        }

    }

    /**
     * Shows detailMessageList, which DataBaseManager fills in place; callers must call
     * notifyDataSetChanged after each reload.
     */
    private class DetailMessageListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return detailMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return detailMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view state below is set again on each call.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_detailmessage, null);
            }
            TextView TextView_time = null;
            RelativeLayout RelativeLayout_other = null;
            RelativeLayout RelativeLayout_my = null;
            TextView TextView_othername = null;
            TextView TextView_othermessage = null;
            TextView TextView_mymessage = null;

            TextView_time = (TextView) convertView.findViewById(R.id.TextView_time);
            RelativeLayout_other = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_other);
            RelativeLayout_my = (RelativeLayout) convertView.findViewById(R.id.RelativeLayout_my);
            TextView_othername = (TextView) convertView.findViewById(R.id.TextView_othername);
            TextView_othermessage = (TextView) convertView.findViewById(R.id.TextView_othermessage);
            TextView_mymessage = (TextView) convertView.findViewById(R.id.TextView_mymessage);

            MyMessage message = detailMessageList.get(position);

            // The time header is shown first and then hidden when it equals the previous row's;
            // comparing the formatted strings means messages from the same minute today, or from
            // the same day earlier, share one header.
            String messageTime = getMessageTime(message.getTime());
            TextView_time.setVisibility(View.VISIBLE);
            TextView_time.setText(messageTime);

            // only show the time when it differs from the previous message
            if (position > 0) {
                MyMessage lastMessage = detailMessageList.get(position - 1);
                String lastTime = getMessageTime(lastMessage.getTime());
                if (lastTime.equals(messageTime)) {
                    TextView_time.setVisibility(View.GONE);
                }
            }

            // Type 0 is drawn as a message from someone else on the left; sendMessage stores the
            // user's own messages with type 1, drawn on the right.
            if (message.getType() == 0) {
                RelativeLayout_other.setVisibility(View.VISIBLE);
                RelativeLayout_my.setVisibility(View.GONE);

                TextView_othername.setText(message.getOtherName());
                if (message.getData() == null) {
                    TextView_othermessage.setText(message.getMessage());
                    TextView_othermessage.setCompoundDrawables(null, null, null, null);
                } else {
                    // Voice rows show the data length divided by 500 with integer division, then a
                    // double-prime mark; for example, 1600 bytes shows 3″.
                    TextView_othermessage.setText((message.getData().length / 500) + "\u2033");
                    TextView_othermessage.setCompoundDrawables(Drawable_voiceLeft, null, null, null);
                }
            } else {
                RelativeLayout_other.setVisibility(View.GONE);
                RelativeLayout_my.setVisibility(View.VISIBLE);

                if (message.getData() == null) {
                    TextView_mymessage.setText(message.getMessage());
                    TextView_mymessage.setCompoundDrawables(null, null, null, null);
                } else {
                    TextView_mymessage.setText((message.getData().length / 500) + "\u2033");
                    TextView_mymessage.setCompoundDrawables(null, null, Drawable_voiceRight, null);
                }
            }

            // The tag lets DetailMessageListItemClickListener find the message for the tapped row.
            convertView.setTag(message);

            return convertView;
        }

    }

    /**
     * Opens the detail popup for the tapped conversation, loads its history and clears that
     * conversation's unread counter.
     */
    public class MessageListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            MyMessage message = (MyMessage) view.getTag();
            if (message != null) {
                String groupTag = "";
                int textId = 0;
                // A positive group id marks a group conversation; otherwise the conversation is
                // with the single user getOtherId().
                if (message.getGroupId() > 0) {
                    // Index 0 of the group list is the friend-list row, so an index of 0 is
                    // treated as not being in that group and the title gets the not-in-group note.
                    if (service.getGroupIdx(message.getGroupId()) == 0) {
                        groupTag = "(" + getString(R.string.notInGroup) + ")";
                    }
                    TextView_detailMessageTitle.setText(message.getGroupName() + groupTag);
                    dataBaseManager.getGroupMessages(detailMessageList, service.GetId(), message.getGroupId());
                    detailMessageListViewAdapter.notifyDataSetChanged();
                    Popup_detailMessage.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    // MessageTag type 0 carries a group id and type 1 a user id; sendMessage reads
                    // it from the send button's tag to route the reply.
                    MessageTag tag = new MessageTag(message.getGroupId(), 0);
                    Button_detailSendMessage.setTag(tag);
                    // Unread counts per conversation live in preferences under
                    // "message_group_<id>" or "message_user_<id>". The summary list is reloaded
                    // only when a count was cleared, so its badge disappears.
                    Integer number = AndroidUtil.loadSharedPreferences(MainView.this, "message_group_" + message.getGroupId(), 0);
                    if (number > 0) {
                        AndroidUtil.saveSharedPreferences(MainView.this, "message_group_" + message.getGroupId(), 0);
                        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                        messageListViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    User user = service.getOnlineUser(message.getOtherId());
                    // Status 1 and users not found among online users are both shown as offline.
                    if (user == null || user.getStatus() == 1) {
                        textId = R.string.offline;
                    } else {
                        textId = R.string.online;
                    }
                    TextView_detailMessageTitle.setText(message.getOtherName() + "(" + getString(textId) + ")");
                    dataBaseManager.getUserMessages(detailMessageList, service.GetId(), message.getOtherId());
                    detailMessageListViewAdapter.notifyDataSetChanged();
                    Popup_detailMessage.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
                    MessageTag tag = new MessageTag(message.getOtherId(), 1);
                    Button_detailSendMessage.setTag(tag);
                    Integer number = AndroidUtil.loadSharedPreferences(MainView.this, "message_user_" + message.getOtherId(), 0);
                    if (number > 0) {
                        AndroidUtil.saveSharedPreferences(MainView.this, "message_user_" + message.getOtherId(), 0);
                        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                        messageListViewAdapter.notifyDataSetChanged();
                    }
                }
                // Scrolls to the newest message; with an empty list this selects -1.
                detailMessageListView.setSelection(detailMessageList.size() - 1);
                // Set after the popup is shown; MyMeessagePopupWindowDismissListener clears it
                // again.
                linkMessage = message;
            }
        }

    }

    /**
     * Handles both settings sliders. Programmatic setProgress from onVolumeChange, onKeyDown and
     * initView also lands here, so the stored loudness and the stream volume stay in line with the
     * slider.
     */
    class MySeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean arg2) {

            switch (seekBar.getId()) {
                case R.id.SeekBar_loudnessEnhance:
                    // Only stored here; whatever applies the loudness reads it back from
                    // preferences.
                    AndroidUtil.saveSharedPreferences(MainView.this, "LoudnessEnhance", progress);
                    break;
                case R.id.SeekBar_volumeControl:
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Flag 0 changes the music-stream volume without showing the system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    break;
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {

        }

    }

    /**
     * Lists scanned Bluetooth devices by name; the row tag is the BluetoothDevice that
     * DeviceListItemClickListener connects to.
     */
    class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bluetoothDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bluetoothDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BluetoothDevice bluetoothDevice = bluetoothDevices.get(position);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_device, null);
            }
            TextView TextView_name = null;
            TextView_name = (TextView) convertView.findViewById(R.id.TextView_name);
            TextView_name.setText(MyBluetoothEngine.getBlueToothDeviceName(bluetoothDevice));
            convertView.setTag(bluetoothDevice);
            return convertView;
        }

    }

    /**
     * Stops scanning on any tap, but connects and closes the dialog only if the engine has no
     * device yet; with a device already set the dialog stays open.
     */
    public class DeviceListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            BluetoothDevice device = (BluetoothDevice) view.getTag();
            myBluetoothEngine.stopLeScan();
            if (myBluetoothEngine.getBluetoothDevice() == null) {
                myBluetoothEngine.setBluetoothDevice(device);
                myBluetoothEngine.connectGatt();
                AlertDialog_searchBlueTooth.dismiss();
            }
        }

    }

    /**
     * Long press is passed to the service; returning false does not mark the event consumed.
     */
    class BluetoothStateLongClickEvent implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            service.bluetoothStateLongClick();
            return false;
        }

    }

    class BluetoothStateClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            service.bluetoothStateClick();
        }

    }

    /**
     * Saves each non-empty edit as "Password"; emptying the field leaves the last saved value in
     * place.
     */
    class PasswordTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String password = s.toString();
            if (password.length() > 0) {
                AndroidUtil.saveSharedPreferences(MainView.this, "Password", password);
            }
        }

    }

    /**
     * Saves each non-empty edit as "Account"; emptying the field leaves the last saved value in
     * place.
     */
    class AccountTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String account = s.toString();
            if (account.length() > 0) {
                AndroidUtil.saveSharedPreferences(MainView.this, "Account", account);
            }
        }

    }

    /**
     * Plays the key tone where enabled, then validates and starts login.
     */
    class LoginClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            buttonTone();
            OnLogin();
        }

    }

    /**
     * Called through the handler passed to TrafficStatsUtil; shows the down and up speeds with a
     * K/s suffix.
     */
    class MyCalculateSpeedCallBack implements TrafficStatsUtil.CalculateSpeedCallBack {

        @Override
        public void OnSpeed(float downSpeed, float upSpeed) {
            TextView_downLink.setText(downSpeed + "K/s");
            TextView_upLink.setText(upSpeed + "K/s");
        }

    }

    /**
     * Key version of the SOS hold: the first ACTION_DOWN (repeat count 0) schedules sosCallback
     * and ACTION_UP cancels it, so SOS fires only if the key is held for SOSTriggerTime.
     * Auto-repeat downs do not reschedule.
     */
    class SOSClickListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getRepeatCount() == 0) {
                        handler.postDelayed(sosCallback, SOSTriggerTime);
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    handler.removeCallbacks(sosCallback);
                }
            }
            // Returning false leaves the key event to the view's normal handling.
            return false;
        }

    }

    /**
     * Posted with a delay by the SOS hold handlers; it runs only if the release did not remove it
     * first.
     */
    class SOSCallback implements Runnable {

        @Override
        public void run() {
            service.SendSOSData();
        }
    }

    /**
     * Touch version of the SOS hold; other actions such as ACTION_MOVE leave the pending callback
     * alone.
     */
    class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.getId() == R.id.ImageView_sos) {
                    handler.postDelayed(sosCallback, SOSTriggerTime);
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (view.getId() == R.id.ImageView_sos) {
                    handler.removeCallbacks(sosCallback);
                }
            }

            return false;
        }

    }
    /**
     * Back arrow of the group page. In the group list it asks to leave the current group, or to
     * log out when not in one. In the user list it calls inviteTmpGroup when a temporary group
     * exists, otherwise it returns to the group list.
     */
    public class BackBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            buttonTone();
            if (PocService.ShowGroupList) {
                // 0xffffffffL is the active-group value that UpdateGroup treats as not in a group.
                if (service.GetActiveGroupId() != 0xffffffffL) {
                    OnLeaveGroup();
                } else {
                    OnLogout(null);
                }
            } else {
                if (service.HasTmpGroup()) {
                    service.inviteTmpGroup();
                } else {
                    changeUserListShow(ShowGroup);
                }
            }
        }
    }
    /**
     * Long press on a group row enters that group and, if the service then reports an active
     * group, offers to leave it. The friend-list row at position 0 is ignored, and nothing happens
     * in the user list.
     */
    public class MyItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (PocService.ShowGroupList) {
                if (position == 0) {
                } else {
                    service.EnterGroup(service.GetGroupId(position));
                    if (service.GetActiveGroupId() != 0xffffffffL) {
                        OnLongClickGroup();
                    }
                }
            }
            // Returning true consumes the long press, so the item-click listener does not also
            // run.
            return true;
        }

    }
    /**
     * Group rows enter the tapped group, with the EnterGroupInterval throttle; user rows toggle
     * the user's selection for the group menu. initView delegates here only for the user list.
     */
    public class UserListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            buttonTone();
            if (PocService.ShowGroupList) {
                if (position == 0) {
                    changeUserListShow(ShowBuddy);
                } else {
                    // Example: with a 2000 ms interval, a tap 1500 ms after the last entry shows a
                    // toast and does nothing.
                    if (System.currentTimeMillis() - LastTime_enterGroup < EnterGroupInterval) {
                        AndroidUtil.showToast(MainView.this, getString(R.string.tooFrequentOperation));
                        return;
                    }

                    Group gp = (Group) view.getTag();
                    changeUserListShow(ShowUser);
                    service.EnterGroup(gp.getGroupId());
                    LastTime_enterGroup = System.currentTimeMillis();
                }
            } else {
                User user = (User) view.getTag();
                // Selection is refused while in a temporary group and for users with status 1.
                if (service.HasTmpGroup() || user.getStatus() == 1) {
                    return;
                }

                // The checkbox mirrors service.getCheckedUserIds(); the adapter restores it from
                // that set when the row is recycled.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checker);
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    service.getCheckedUserIds().remove(Long.valueOf(user.getId()));
                    // The menu icon hides once the last selected user is removed.
                    if (service.getCheckedUserIds().size() == 0) {
                        ImageView_groupMenu.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // At most PocService.MaxInviteCount users can be selected; at the cap the tap
                    // only shows the menu icon.
                    if (service.getCheckedUserIds().size() < PocService.MaxInviteCount) {
                        checkBox.setChecked(true);
                        service.getCheckedUserIds().add(Long.valueOf(user.getId()));
                    }
                    ImageView_groupMenu.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Press-and-hold talk: ACTION_DOWN starts PTT and ACTION_UP ends it. Returning false lets the
     * button run its own touch handling.
     */
    public class SpeakButtonTounchHandler implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    OnStartPtt();
                    break;
                case MotionEvent.ACTION_UP:
                    OnEndPtt();
                    break;
                default:
                    break;
            }

            return false;
        }

    }
    /**
     * Lets the centre or enter key work as the talk button, with down starting and up ending PTT.
     */
    public class SpeakButtonKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    OnStartPtt();
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    OnEndPtt();
                }

            }
            return false;
        }

    }
    /**
     * One adapter for both lists: PocService.ShowGroupList selects between the static
     * GroupItemlList and UserItemlList. Group rows read name, id and counts from the service by
     * position, so those lists' positions must match the service's group indices.
     */
    private class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (PocService.ShowGroupList) {
                return PocService.GroupItemlList.size();
            } else {
                return PocService.UserItemlList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (PocService.ShowGroupList) {
                return PocService.GroupItemlList.get(position);
            } else {
                return PocService.UserItemlList.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView TextView_name = null;
            CheckBox CheckBox_checker = null;
            Button Button_getTrack = null;
            Button Button_monitor = null;
            ImageView ImageView_head = null;
            ImageView ImageView_OpenMessagePopup = null;

            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.userlist_item, null);
            }

            // A layout variant marks itself with the tag "small"; for it the row's buttons are
            // hidden further down.
            View ViewTag = view.findViewById(R.id.view_tag);
            String tag = (String) ViewTag.getTag();
            TextView_name = (TextView) view.findViewById(R.id.name);
            CheckBox_checker = (CheckBox) view.findViewById(R.id.checker);
            Button_getTrack = (Button) view.findViewById(R.id.Button_getUserTrack);
            Button_monitor = (Button) view.findViewById(R.id.Button_monitorGroup);
            ImageView_head = (ImageView) view.findViewById(R.id.header);
            ImageView_OpenMessagePopup = (ImageView) view.findViewById(R.id.ImageView_OpenMessagePopu);

            // Defaults are reset first because a recycled row may still hold a highlight, icon or
            // checkbox from another row.
            TextView_name.setTextColor(getResources().getColor(R.color.white));
            TextView_name.setBackgroundResource(R.color.transparent_black);
            ImageView_head.setImageResource(R.drawable.group);
            CheckBox_checker.setVisibility(View.GONE);

            // User rows return early with the user as the row tag; the track button's tag is the
            // user id read by getUserTrack.
            if (!PocService.ShowGroupList) {
                User user = PocService.UserItemlList.get(position);
                TextView_name.setText(user.getName());
                TextView_name.setVisibility(View.VISIBLE);
                TextView_name.setClickable(false);
                CheckBox_checker.setVisibility(View.VISIBLE);
                CheckBox_checker.setChecked(service.getCheckedUserIds().contains(user.getId()));
                Button_monitor.setVisibility(View.GONE);
                Button_getTrack.setVisibility(View.VISIBLE);
                Button_getTrack.setTag(user.getId());
                ImageView_OpenMessagePopup.setTag(new MessageTag(user.getId(), 1));
                view.setTag(user);
                return view;
            }
            Button_monitor.setVisibility(View.VISIBLE);
            Button_getTrack.setVisibility(View.GONE);

            String name = service.GetGroupName(position);
            // The row id is read before the label is built; it is used for the highlight and the
            // button tags below.
            long gid = service.GetGroupId(position);
            if (service.GroupIsTmpGroup(position) == 1) {
                TextView_name.setText(name + "(" + getString(R.string.temporaryGroup) + ")");
            } else {
                TextView_name.setText(name);
            }

            // counts of all users, users in this group and users in another group
            int count = service.GroupUserCount(position);
            int inThisGroupCount = 0;
            int otherGroupCount = 0;
            for (int i = 0; i < count; i++) {
                // Status 3 is counted as in this group and status 2 as in another group; other
                // statuses only count toward the total. Example: five users with statuses 3, 3, 2,
                // 1, 1 append "(5/2/1)".
                int status = service.GetGroupUserStatus(position, i);
                switch (status) {
                    case 3:
                        inThisGroupCount++;
                        break;
                    case 2:
                        otherGroupCount++;
                        break;
                    default:
                        break;
                }
            }
            TextView_name.append("(" + count + "/" + inThisGroupCount + "/" + otherGroupCount + ")");

            // Position 0 is the friend-list row: it gets the buddy icon and its name text is
            // hidden.
            if (position == 0) {
                ImageView_head.setImageResource(R.drawable.buddy);
                if (service.getLanguage() == Constant.Language_EN) {
                    TextView_name.setText("Friend list");
                }
                TextView_name.setVisibility(View.GONE);
            }

            // The active group's name gets a black background; the friend-list row is excluded.
            if (gid == service.GetActiveGroupId() && position != 0) {
                TextView_name.setBackgroundResource(R.color.black);
                TextView_name.setTextColor(getResources().getColor(R.color.white));
            }

            Button_monitor.setTag(gid);
            ImageView_OpenMessagePopup.setTag(new MessageTag(gid, 0));

            // The row tag is a new Group that holds only the id; the click handlers read nothing
            // but getGroupId().
            Group gpItem = new Group();
            gpItem.setGroupId(gid);
            view.setTag(gpItem);

            if (tag != null && tag.equals("small")) {
                Button_getTrack.setVisibility(View.GONE);
                Button_monitor.setVisibility(View.GONE);
                ImageView_OpenMessagePopup.setVisibility(View.GONE);
            }

            // Captured by the listener below, which reads the tag at click time, so it sees this
            // row's latest tag after recycling.
            final View finalItemView = view;

            // Tapping the name enters the group and switches to the map page; it is throttled like
            // the list click.
            TextView_name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    buttonTone();
                    if (PocService.ShowGroupList) {
                        if (System.currentTimeMillis() - LastTime_enterGroup < EnterGroupInterval) {
                            AndroidUtil.showToast(MainView.this, getString(R.string.tooFrequentOperation));
                            return;
                        }

                        Group gp = (Group) finalItemView.getTag();
                        changeUserListShow(ShowUser);
                        service.EnterGroup(gp.getGroupId());
                        LastTime_enterGroup = System.currentTimeMillis();
                        ViewPager_main.setCurrentItem(Page_Map);
                    }
                }
            });

            return view;
        }
    }

    /**
     * Serves the four prebuilt page views; instantiateItem and destroyItem only attach and detach
     * them, so each page keeps its state.
     */
    public class MainPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            container.addView(pageViewList.get(position));
            return pageViewList.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return pageViewList.indexOf(object);
        }

        @Override
        public int getCount() {
            return pageViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViewList.get(position));
        }


    }

    class MainPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * All four tabs are reset to muted first, so only the selected tab ends up highlighted.
         */
        @Override
        public void onPageSelected(int index) {

            TextView_tab1.setTextColor(getResources().getColor(R.color.text_muted));
            TextView_tab2.setTextColor(getResources().getColor(R.color.text_muted));
            TextView_tab3.setTextColor(getResources().getColor(R.color.text_muted));
            TextView_tab4.setTextColor(getResources().getColor(R.color.text_muted));
            ImageView_tab1.setBackgroundResource(R.drawable.qunzu);
            ImageView_tab2.setBackgroundResource(R.drawable.map);
            ImageView_tab3.setBackgroundResource(R.drawable.message);
            ImageView_tab4.setBackgroundResource(R.drawable.setting);

            tvCurrentDate.setText("" + (currentDateFormat.format(Calendar.getInstance().getTime())));

            // User positions refresh on a timer only while the map page is shown.
            if (index == Page_Map) {
                startUserPositionTimer();
            } else {
                stopUserPositionTimer();
            }

            if (index == Page_Group) {
                TextView_tab1.setTextColor(getResources().getColor(R.color.info));
                ImageView_tab1.setBackgroundResource(R.drawable.qunzu_blue);
            } else if (index == Page_Map) {
                TextView_tab2.setTextColor(getResources().getColor(R.color.info));
                ImageView_tab2.setBackgroundResource(R.drawable.map_blue);
                // track range defaults to the last hour
                Calendar calendar = new GregorianCalendar();
                // The end is set before the start. On the first visit the start is still 0, so
                // setTime(Time_End) sees a span over 12 hours and sets the start to one hour
                // earlier; the next call then sets the start explicitly.
                setTime(Time_End, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                setTime(Time_Start, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                // Fetches the track for the selected user straight away; getTrack applies the
                // privilege check and the 2000 ms throttle.
                getTrack(null);

                if (MapFragment_google != null) {
                    MapFragment_google.onResume();
                }

                tvLoginName.setText(service.GetSelfName());

                showCurrentGroupInfo();

            } else if (index == Page_Message) {
                TextView_tab3.setTextColor(getResources().getColor(R.color.info));
                ImageView_tab3.setBackgroundResource(R.drawable.message_blue);
                imageView_messageNumber.setVisibility(View.GONE);
                // The global unread badge and its counter reset when the messages page is shown.
                AndroidUtil.saveSharedPreferences(MainView.this, "message_" + service.GetId(), 0);
            } else if (index == Page_Setting) {
                TextView_tab4.setTextColor(getResources().getColor(R.color.info));
                ImageView_tab4.setBackgroundResource(R.drawable.setting_blue);
            }

        }

    }

    class MyViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.LinearLayout_tab1:
                    ViewPager_main.setCurrentItem(Page_Group);
                    break;
                case R.id.LinearLayout_tab2:
                    ViewPager_main.setCurrentItem(Page_Map);
                    break;
                case R.id.FrameLayout_tab3:
                    ViewPager_main.setCurrentItem(Page_Message);
                    break;
                case R.id.LinearLayout_tab4:
                    ViewPager_main.setCurrentItem(Page_Setting);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Persists each settings switch under its own preference key and applies side effects.
     * initView attaches this listener before calling setChecked, so a stored value that differs
     * from the layout default also runs the side effects at start-up.
     */
    class MyCompondButtonCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            switch (id) {
                case R.id.Switch_autoLogin:
                    AndroidUtil.saveSharedPreferences(MainView.this, "AutoLogin", isChecked);
                    break;
                case R.id.Switch_voiceBroadcast:
                    AndroidUtil.saveSharedPreferences(MainView.this, "VoiceBroadcast", isChecked);
                    break;
                case R.id.Switch_unLock:
                    AndroidUtil.saveSharedPreferences(MainView.this, "UnLock", isChecked);
                    break;
                case R.id.Switch_displaySOS:
                    AndroidUtil.saveSharedPreferences(MainView.this, "DisplaySOS", isChecked);
                    break;
                case R.id.ToggleButton_show:
                    // Redraws markers immediately under the new filter; clearTrack removes any
                    // track first.
                    if (isChecked) {
                        showAllPosition = true;
                    } else {
                        showAllPosition = false;
                    }
                    clearTrack();
                    showUsersPosition();
                    break;
                case R.id.Switch_showNetworkSpeed:
                    AndroidUtil.saveSharedPreferences(MainView.this, "ShowNetworkSpeed", isChecked);
                    // Starts or stops TrafficStatsUtil together with showing the speed fields.
                    if (isChecked) {
                        trafficStatsUtil.startCalculateSpeed();
                        TextView_downLink.setVisibility(View.VISIBLE);
                        TextView_upLink.setVisibility(View.VISIBLE);
                    } else {
                        trafficStatsUtil.stopCalculateSpeed();
                        TextView_downLink.setVisibility(View.GONE);
                        TextView_upLink.setVisibility(View.GONE);
                    }
                    break;
                case R.id.Switch_displayFlotWindow:
                    AndroidUtil.saveSharedPreferences(MainView.this, "DisplayFlotWindow", isChecked);
                    break;
                case R.id.SwitchPttStartAlert:
                    AndroidUtil.saveSharedPreferences(MainView.this, "PttStartAlert", isChecked);
                    break;
                case R.id.SwitchPttEndAlert:
                    AndroidUtil.saveSharedPreferences(MainView.this, "PttEndAlert", isChecked);
                    break;
                case R.id.SwitchBusyAlert:
                    AndroidUtil.saveSharedPreferences(MainView.this, "BusyAlert", isChecked);
                    break;
                case R.id.Switch8KCoding:
                    AndroidUtil.saveSharedPreferences(MainView.this, "Ptt8KCoding", isChecked);
                    break;
                case R.id.Switch_displayPTTDesktop:
                    AndroidUtil.saveSharedPreferences(MainView.this, "DisplayPTTButtonDesktop", isChecked);
                    if (isChecked) {
                        // Turning the desktop PTT button on also checks the floating-window
                        // permission.
                        AndroidUtil.checkFloatPermission(MainView.this);
                    }
                    break;
                case R.id.Switch_autoStartUI:
                    AndroidUtil.saveSharedPreferences(MainView.this, "AutoStartUI", isChecked);
                    break;
                case R.id.SwitchBigPTT:
                    AndroidUtil.saveSharedPreferences(MainView.this, "BigSizeCenter", isChecked);
                    // Applies the new size at once from the value just saved.
                    updateCenterButtonSize();
                    break;
                case R.id.Switch_autoConnectBluetoothBLE:
                    AndroidUtil.saveSharedPreferences(MainView.this, "AutoConnectBluetoothBLE", isChecked);
                    break;
                case R.id.CheckBox_focusOnSpeaker:
                    AndroidUtil.saveSharedPreferences(MainView.this, "FocusOnSpeaker", isChecked);
                    // The hint toast is shown only while online, so restoring the checkbox in
                    // initView before login stays silent.
                    if (isChecked && Status_Current == Status_Online) {
                        AndroidUtil.showToast(MainView.this, getString(R.string.focusOnSpeaker));
                    }
                    break;
                case R.id.Switch_saveAudio:
                    AndroidUtil.saveSharedPreferences(MainView.this, "RecordAudio", isChecked);
                    break;
                case R.id.Switch_speechPrompting:
                    AndroidUtil.saveSharedPreferences(MainView.this, "SpeechPrompting", isChecked);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Map style spinner: index 0 is normal, 1 hybrid, 2 normal with traffic. The order must match
     * R.array.mapMode, and nothing changes until the map is ready.
     */
    class MyAdapterViewSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
            switch (parent.getId()) {
                case R.id.Spinner_mapMode:
                    if (googleMap != null && GooglePlayServicesAvailable(false)) {
                        if (index == 0) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setTrafficEnabled(false);
                        } else if (index == 1) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            googleMap.setTrafficEnabled(false);
                        } else if (index == 2) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.setTrafficEnabled(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

    /**
     * One row per conversation from dataBaseManager.getSortMessages, showing the latest message,
     * its time and the unread count.
     */
    private class SortMessageListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sortMessageList.size();
        }

        @Override
        public Object getItem(int position) {
            return sortMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_message, null);
            }
            convertView.setVisibility(View.VISIBLE);

            ImageView ImageView_head = (ImageView) convertView.findViewById(R.id.ImageView_head);
            TextView TextView_name = (TextView) convertView.findViewById(R.id.TextView_name);
            TextView TextView_message = (TextView) convertView.findViewById(R.id.TextView_message);
            TextView TextView_time = (TextView) convertView.findViewById(R.id.TextView_time);
            TextView TextView_messageNum = (TextView) convertView.findViewById(R.id.TextView_messageNum);

            MyMessage message = sortMessageList.get(position);
            Calendar calendar = new GregorianCalendar();
            try {
                // If the stored time fails to parse, the calendar keeps the current time, so the
                // row is shown as today.
                calendar.setTime(dateFormat.parse(message.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // messages from today only show the clock time
            Calendar todayCalendar = new GregorianCalendar();
            if (calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && calendar.get(Calendar.DATE) == todayCalendar.get(Calendar.DATE)) {
                // Today shows only HH:mm; other days show yyyy-MM-dd HH:mm.
                TextView_time.setText(detailMessageTimeFormat.format(calendar.getTime()));
            } else {
                TextView_time.setText(sortMessageTimeFormat.format(calendar.getTime()));
            }

            if (message.getGroupId() > 0) {
                ImageView_head.setImageResource(R.drawable.grouphead);
                TextView_name.setText(message.getGroupName());
                if (message.getData() == null) {
                    // A positive other id means someone else sent the latest group message;
                    // otherwise it is the user's own and is prefixed with the own name.
                    if (message.getOtherId() > 0) {
                        TextView_message.setText(message.getOtherName() + ":" + message.getMessage());
                    } else {
                        TextView_message.setText(service.GetSelfName() + ":" + message.getMessage());
                    }
                } else if (message.getOtherId() > 0) {
                    TextView_message.setText(message.getOtherName() + " [" + getString(R.string.voice) + "]");
                } else {
                    TextView_message.setText(service.GetSelfName() + " [" + getString(R.string.voice) + "]");
                }
                // Badge value from the per-conversation counter that NotifyMsg increments and
                // MessageListItemClickListener clears.
                int number = AndroidUtil.loadSharedPreferences(MainView.this, "message_group_" + message.getGroupId(), 0);
                if (number > 0) {
                    TextView_messageNum.setVisibility(View.VISIBLE);
                    TextView_messageNum.setText("" + number);
                } else {
                    TextView_messageNum.setVisibility(View.GONE);
                }
            } else {
                ImageView_head.setImageResource(R.drawable.userhead);
                TextView_name.setText(message.getOtherName());
                TextView_message.setText(message.getMessage());
                int number = AndroidUtil.loadSharedPreferences(MainView.this, "message_user_" + message.getOtherId(), 0);
                if (number > 0) {
                    TextView_messageNum.setVisibility(View.VISIBLE);
                    TextView_messageNum.setText("" + number);
                } else {
                    TextView_messageNum.setVisibility(View.GONE);
                }
            }

            convertView.setTag(message);
            return convertView;
        }

    }

    /**
     * Undoes what openMessagePopup changed: the button icon and the soft-input mode.
     */
    class MyPopupWindowDismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            ImageView_openSendMessage.setImageResource(R.drawable.info);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

    }

    class IPTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The address is saved only while the login mode is custom.
            if (AndroidUtil.loadSharedPreferences(MainView.this, "LoginMode", Constant.LoginMode_Custom) == Constant.LoginMode_Custom) {
                AndroidUtil.saveSharedPreferences(MainView.this, "Ip", s.toString());
            }
        }

    }

    /**
     * Keeps the quick-send button disabled while the field is empty.
     */
    class MessageTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                Button_sendMessage.setEnabled(true);
            } else {
                Button_sendMessage.setEnabled(false);
            }

        }

    }

    /**
     * Runs when an SOS alert is acknowledged and stops the service's SOS warning.
     */
    class SOSAlertCallBack implements AndroidUtil.AlertCallBack {
        @Override
        public void Callback() {
            service.stopSOSWarn();
        }
    }

    /**
     * Welcome screen timer; only onFinish acts, building the view for whatever state the service
     * reports at that moment.
     */
    class WelcomeTimeCount extends CountDownTimer {

        public WelcomeTimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            ConstructView(service.GetCurrentState());
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }


    class MyGoogleMapReadyCallback implements OnMapReadyCallback {
        /**
         * Keeps the map and leaves zoom controls and the map toolbar off. setMyLocationEnabled
         * requires a location permission, so the call is skipped when neither fine nor coarse
         * location is granted.
         */
        @Override
        public void onMapReady(GoogleMap map) {
            googleMap = map;
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            if (ActivityCompat.checkSelfPermission(MainView.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MainView.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMap.setMyLocationEnabled(false);
        }
    }

    /**
     * Builds the track and own-position icons scaled to dp10 or dp20; skipped when Play services
     * are unavailable, leaving the descriptors null.
     */
    public void initBitmapDescriptor_google() {
        if (!GooglePlayServicesAvailable(false)) {
            return;
        }
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.startpoint);
        BitmapDescriptor_google_point = BitmapDescriptorFactory.fromBitmap(AndroidUtil.zoomBitmap(b, dp10, dp10));
        b = BitmapFactory.decodeResource(getResources(), R.drawable.start);
        BitmapDescriptor_google_start = BitmapDescriptorFactory.fromBitmap(AndroidUtil.zoomBitmap(b, dp20, dp20));
        b = BitmapFactory.decodeResource(getResources(), R.drawable.end);
        BitmapDescriptor_google_end = BitmapDescriptorFactory.fromBitmap(AndroidUtil.zoomBitmap(b, dp20, dp20));
        b = BitmapFactory.decodeResource(getResources(), R.drawable.position);
        BitmapDescriptor_google_myPosition = BitmapDescriptorFactory.fromBitmap(AndroidUtil.zoomBitmap(b, dp20, dp20));
    }

    /**
     * The handler must exist before initData, which passes it to TrafficStatsUtil, and initMethod
     * must fill the dispatch table before the service can post anything. Starting PocService as a
     * started service keeps it running after the activity unbinds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        currentDateFormat = new SimpleDateFormat("dd MMM yyyy");
        currentTimFormat = new SimpleDateFormat("HH:mm:ss");

        // Created on the calling thread's looper, which is the main thread in onCreate, so every
        // UI_ method runs on the UI thread.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMessage_inner(msg);
            }
        };

        initMethod();
        initData();
        initView();

        startCacheClearService();
        startService(new Intent(this, PocService.class));
    }

    /**
     * Creates listeners, lists, formats and sizes that initView and the adapters need; it must run
     * before initView.
     */
    public void initData() {

        appAction = AppAction.getInstance(this);
        dataBaseManager = DataBaseManager.getInstance(this);

        dp10 = getResources().getDimensionPixelOffset(R.dimen.dp10);
        dp20 = getResources().getDimensionPixelOffset(R.dimen.dp20);
        dp25 = getResources().getDimensionPixelOffset(R.dimen.dp25);
        dp35 = getResources().getDimensionPixelOffset(R.dimen.dp35);
        dp30 = getResources().getDimensionPixelOffset(R.dimen.dp30);

        dp40 = getResources().getDimensionPixelOffset(R.dimen.dp40);

        pageViewList = new ArrayList<View>();
        hasInitGoogleMap = false;

        myPopupWindowDismissListener = new MyPopupWindowDismissListener();
        myAdapterViewSelectedListener = new MyAdapterViewSelectedListener();
        myViewClickListener = new MyViewClickListener();
        myCompondButtonCheckedChangeListener = new MyCompondButtonCheckedChangeListener();
        myTouchListener = new MyTouchListener();
        myItemLongClickListener = new MyItemLongClickListener();
        calculateSpeedCallBack = new MyCalculateSpeedCallBack();
        trafficStatsUtil = new TrafficStatsUtil(handler, calculateSpeedCallBack);
        myDialogKeyListener = new MyDialogKeyListener();
        sosCallback = new SOSCallback();
        bluetoothDevices = new ArrayList<BluetoothDevice>();


        Drawable_userHead = getResources().getDrawable(R.drawable.userhead);
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds.
        Drawable_userHead.setBounds(0, 0, dp25, dp25);

        Drawable_groupHead = getResources().getDrawable(R.drawable.grouphead);
        Drawable_groupHead.setBounds(0, 0, dp25, dp25);

        Drawable_voiceLeft = getResources().getDrawable(R.drawable.voice_left);
        Drawable_voiceLeft.setBounds(0, 0, dp20, dp20);

        Drawable_voiceRight = getResources().getDrawable(R.drawable.voice_right);
        Drawable_voiceRight.setBounds(0, 0, dp20, dp20);


        sortMessageList = new ArrayList<MyMessage>();
        detailMessageList = new ArrayList<MyMessage>();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        trackTateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        detailMessageTimeFormat = new SimpleDateFormat("HH:mm");
        detailMessageDayFormat = new SimpleDateFormat("yyyy-MM-dd");
        sortMessageTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        mySeekBarChangeListener = new MySeekBarChangeListener();

        Marker_google_points = new ArrayList<Marker>();
        Marker_google_users = new ArrayList<Marker>();
        HashMap_google_bitmapDescriptor = new HashMap<String, BitmapDescriptor>();

        Display display = getWindowManager().getDefaultDisplay();

        // Screen size in pixels; mapUp, mapDown, mapLeft and mapRight pan by half of it.
        size = new Point();
        display.getSize(size);

        try {
            // Map initialisation errors are only logged; the map calls later check googleMap and
            // Play services themselves.
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            Log.e("MapsInitializer", e.getMessage());
        }

        // Must follow the dp values above, because the map label icons are sized with dp20 and
        // dp40.
        initMapTextView();
    }

    /**
     * Inflates every layout once and keeps the views in fields; state changes later only call
     * setContentView with View_Login or View_Main, so widget state survives switching.
     */
    public void initView() {

        ColorDrawable colorDrawable_transparent = new ColorDrawable(Color.TRANSPARENT);

        View_Login = getLayoutInflater().inflate(R.layout.login_ptt_activity, null);
        Button_login = (Button) View_Login.findViewById(R.id.LoginBtn);
        EditText_account = (EditText) View_Login.findViewById(R.id.EditText_account);
        EditText_password = (EditText) View_Login.findViewById(R.id.EditText_password);
        TextView_loginInfo = (TextView) View_Login.findViewById(R.id.TextView_Info);
        tvCurrentDateLogin = (TextView) View_Login.findViewById(R.id.tvCurrentDate);
        tvCurrentTimeLogin = (TextView) View_Login.findViewById(R.id.tvCurrentTime);

        EditText_account.addTextChangedListener(new AccountTextWatcher());
        EditText_password.addTextChangedListener(new PasswordTextWatcher());

        // Called after the watchers are attached, so the loaded account and password are saved
        // again when non-empty.
        setEditTextValue();
        Button_login.setOnClickListener(new LoginClickEvent());

        View_Main = getLayoutInflater().inflate(R.layout.main, null);
        ViewPager_main = (MyViewPager) View_Main.findViewById(R.id.ViewPager);
        View_Group = getLayoutInflater().inflate(R.layout.group, null);
        View_Message = getLayoutInflater().inflate(R.layout.message, null);
        View_Map = getLayoutInflater().inflate(R.layout.map, null);
        View_Setting = getLayoutInflater().inflate(R.layout.setting, null);

        TextView_tab1 = (TextView) View_Main.findViewById(R.id.TextView_tab1);
        TextView_tab2 = (TextView) View_Main.findViewById(R.id.TextView_tab2);
        TextView_tab3 = (TextView) View_Main.findViewById(R.id.TextView_tab3);
        TextView_tab4 = (TextView) View_Main.findViewById(R.id.TextView_tab4);

        ImageView_tab1 = (ImageView) View_Main.findViewById(R.id.ImageView_tab1);
        ImageView_tab2 = (ImageView) View_Main.findViewById(R.id.ImageView_tab2);
        ImageView_tab3 = (ImageView) View_Main.findViewById(R.id.ImageView_tab3);
        ImageView_tab4 = (ImageView) View_Main.findViewById(R.id.ImageView_tab4);


        LinearLayout_tab1 = (LinearLayout) View_Main.findViewById(R.id.LinearLayout_tab1);
        LinearLayout_tab2 = (LinearLayout) View_Main.findViewById(R.id.LinearLayout_tab2);
        FrameLayout_tab3 = (FrameLayout) View_Main.findViewById(R.id.FrameLayout_tab3);
        LinearLayout_tab4 = (LinearLayout) View_Main.findViewById(R.id.LinearLayout_tab4);
        imageView_messageNumber = (ImageView) View_Main.findViewById(R.id.ImageView_messageNum);
        llFirst = (LinearLayout) View_Main.findViewById(R.id.llFirst);
        llSecond = (LinearLayout) View_Main.findViewById(R.id.llSecond);

        Button_speak = (ImageButton) View_Main.findViewById(R.id.Button_SpkBtn);

        ImageView_sos = (ImageView) View_Main.findViewById(R.id.ImageView_sos);

        tvCurrentDate = (TextView) View_Main.findViewById(R.id.tvCurrentDate);
        tvCurrentTime = (TextView) View_Main.findViewById(R.id.tvCurrentTime);

        View_sendMessage = getLayoutInflater().inflate(R.layout.popup_sendmessage, null);
        Button_sendMessage = (Button) View_sendMessage.findViewById(R.id.Button_sendMessage);
        EditText_message = (EditText) View_sendMessage.findViewById(R.id.EditText_message);
        // Not focusable, so the pages behind the popup keep receiving touches.
        Popup_sendMessage = new PopupWindow(View_sendMessage, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        Popup_sendMessage.setFocusable(false);
        Popup_sendMessage.setBackgroundDrawable(colorDrawable_transparent);
        Popup_sendMessage.setOnDismissListener(myPopupWindowDismissListener);
        EditText_message.addTextChangedListener(new MessageTextWatcher());

        detailMessageView = getLayoutInflater().inflate(R.layout.popup_message, null);
        detailMessageListView = (ListView) detailMessageView.findViewById(R.id.ListView_messageList);
        TextView_detailMessageTitle = (TextView) detailMessageView.findViewById(R.id.TextView_title);
        EditText_detailMessage = (EditText) detailMessageView.findViewById(R.id.EditText_message);
        Button_detailSendMessage = (Button) detailMessageView.findViewById(R.id.Button_sendMessage);
        // The last argument makes the popup focusable, so its text field can take keyboard input.
        Popup_detailMessage = new PopupWindow(detailMessageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        Popup_detailMessage.setBackgroundDrawable(colorDrawable_transparent);
        Popup_detailMessage.setOnDismissListener(new MyMeessagePopupWindowDismissListener());
        detailMessageListViewAdapter = new DetailMessageListViewAdapter();
        detailMessageListView.setAdapter(detailMessageListViewAdapter);
        detailMessageListView.setOnItemClickListener(new DetailMessageListItemClickListener());
        EditText_detailMessage.addTextChangedListener(new DetailMessageTextWatcher());


        ImageView_sos.setOnTouchListener(myTouchListener);
        ImageView_sos.setOnKeyListener(new SOSClickListener());

        // This order defines the page indexes; it must match Page_Group, Page_Map, Page_Message
        // and Page_Setting.
        pageViewList.add(View_Group);
        pageViewList.add(View_Map);
        pageViewList.add(View_Message);
        pageViewList.add(View_Setting);

        PagerAdapter_main = new MainPagerAdapter();
        ViewPager_main.setAdapter(PagerAdapter_main);
        mainPageChangeListener = new MainPageChangeListener();
        ViewPager_main.addOnPageChangeListener(mainPageChangeListener);

        LinearLayout_tab1.setOnClickListener(myViewClickListener);
        LinearLayout_tab2.setOnClickListener(myViewClickListener);
        FrameLayout_tab3.setOnClickListener(myViewClickListener);
        LinearLayout_tab4.setOnClickListener(myViewClickListener);



        // The talk button is driven by touch; it does not take focus.
        Button_speak.setFocusable(false);
        speakButtonTounchHandler = new SpeakButtonTounchHandler();
        Button_speak.setOnTouchListener(speakButtonTounchHandler);
        Button_speak.setOnKeyListener(new SpeakButtonKeyListener());

        ListView_userList = (ListView) View_Group.findViewById(R.id.UserListView);
        ListView_userList.setItemsCanFocus(true);
        ListView_userList.setItemChecked(0, true);

        ImageView_group_back = (ImageView) View_Group.findViewById(R.id.ImageView_backGroup);
        ImageView_group_back.setOnClickListener(new BackBtnClickListener());

        ImageView_groupMenu = (ImageView) View_Group.findViewById(R.id.ImageView_groupMenu);

        TextView_title = (TextView) View_Group.findViewById(R.id.TextView_title);
        RelativeLayout_title = (RelativeLayout) View_Group.findViewById(R.id.RelativeLayout_title);

        userListAdapter = new UserListAdapter();
        ListView_userList.setAdapter(userListAdapter);
        ListView_userList.setOnItemLongClickListener(myItemLongClickListener);
        ListView_userList.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        ListView_userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // User rows are handled by UserListItemClickListener; group rows are handled
                // below, where the tap also jumps to the map page.
                if (!PocService.ShowGroupList) {
                    new UserListItemClickListener().onItemClick(parent, view, position, id);
                    return;
                }
                buttonTone();
                if (PocService.ShowGroupList) {
                    if (System.currentTimeMillis() - LastTime_enterGroup < EnterGroupInterval) {
                        AndroidUtil.showToast(MainView.this, getString(R.string.tooFrequentOperation));
                        return;
                    }
                    Group gp = (Group) view.getTag();
                    changeUserListShow(ShowUser);
                    Log.d("ItemId: ", "" + gp.getGroupId());
                    service.EnterGroup(gp.getGroupId());
                    LastTime_enterGroup = System.currentTimeMillis();
                    // After switching to the map page, focus moves to the tracking bar so key
                    // navigation starts there.
                    ViewPager_main.setFocusable(false);
                    ViewPager_main.setCurrentItem(Page_Map);
                    ViewPager_main.setFocusable(false);
                    ivTrackingBar.setFocusable(true);
                    ivTrackingBar.setFocusableInTouchMode(true);
                    ivTrackingBar.requestFocus();
                }

            }
        });

        LinearLayout_groupMenu = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_groupmenu, null);
        Button_pullUsersToGroup = (Button) LinearLayout_groupMenu.findViewById(R.id.Button_pullUserToGroup);
        Button_disUsersJoin = (Button) LinearLayout_groupMenu.findViewById(R.id.Button_froceUserOutGroup);
        GroupMenu_line1 = LinearLayout_groupMenu.findViewById(R.id.GroupMenu_line1);
        GroupMenu_line2 = LinearLayout_groupMenu.findViewById(R.id.GroupMenu_line2);
        Button_forceUserExit = (Button) LinearLayout_groupMenu.findViewById(R.id.Button_forceExit);
        GroupMenu_line3 = LinearLayout_groupMenu.findViewById(R.id.GroupMenu_line3);
        Button_inviteTmpGroup = (Button) LinearLayout_groupMenu.findViewById(R.id.Button_inviteTmpGroup);

        PopupWindow_groupMenu = new PopupWindow(LinearLayout_groupMenu, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        PopupWindow_groupMenu.setFocusable(false);
        PopupWindow_groupMenu.setBackgroundDrawable(colorDrawable_transparent);

        messageListView = (ListView) View_Message.findViewById(R.id.ListView_messageList);
        messageListViewAdapter = new SortMessageListViewAdapter();
        messageListView.setAdapter(messageListViewAdapter);
        messageListView.setOnItemClickListener(new MessageListItemClickListener());

        Switch_autoLogin = (Switch) View_Setting.findViewById(R.id.Switch_autoLogin);
        Switch_voiceBroadcast = (Switch) View_Setting.findViewById(R.id.Switch_voiceBroadcast);
        Switch_unLock = (Switch) View_Setting.findViewById(R.id.Switch_unLock);
        Switch_showNetworkSpeed = (Switch) View_Setting.findViewById(R.id.Switch_showNetworkSpeed);
        Switch_displayFlotWindow = (Switch) View_Setting.findViewById(R.id.Switch_displayFlotWindow);
        SwitchPttStartAlert = (Switch) View_Setting.findViewById(R.id.SwitchPttStartAlert);
        SwitchPttEndAlert = (Switch) View_Setting.findViewById(R.id.SwitchPttEndAlert);
        SwitchBusyAlert = (Switch) View_Setting.findViewById(R.id.SwitchBusyAlert);
        Switch8KCoding = (Switch) View_Setting.findViewById(R.id.Switch8KCoding);
        Switch_displayPTTDesktop = (Switch) View_Setting.findViewById(R.id.Switch_displayPTTDesktop);
        SwitchBigPTT = (Switch) View_Setting.findViewById(R.id.SwitchBigPTT);
        TextView_versionUpdate = (TextView) View_Setting.findViewById(R.id.TextView_versionUpdate);
        Switch_autoStartUI = (Switch) View_Setting.findViewById(R.id.Switch_autoStartUI);
        Switch_displaySOS = (Switch) View_Setting.findViewById(R.id.Switch_displaySOS);
        TextView_name = (TextView) View_Setting.findViewById(R.id.TextView_name);
        TextView_account = (TextView) View_Setting.findViewById(R.id.TextView_account);
        TextView_downLink = (TextView) View_Setting.findViewById(R.id.TextView_downLink);
        TextView_upLink = (TextView) View_Setting.findViewById(R.id.TextView_upLink);
        TextView_version = (TextView) View_Setting.findViewById(R.id.TextView_version);
        TextView_bluetoothState = (TextView) View_Setting.findViewById(R.id.TextView_bluetoothState);
        RelativeLayout_bluetoothState = (RelativeLayout) View_Setting.findViewById(R.id.RelativeLayout_bluetoothState);
        TextView_bluetoothPTTKey = (TextView) View_Setting.findViewById(R.id.TextView_bluetoothPTTButton);
        Switch_autoConnectBluetoothBLE = (Switch) View_Setting.findViewById(R.id.Switch_autoConnectBluetoothBLE);
        SeekBar_loudnessEnhance = (SeekBar) View_Setting.findViewById(R.id.SeekBar_loudnessEnhance);
        SeekBar_volumeControl = (SeekBar) View_Setting.findViewById(R.id.SeekBar_volumeControl);
        Switch_saveAudio = (Switch) View_Setting.findViewById(R.id.Switch_saveAudio);
        Switch_speechPrompting = (Switch) View_Setting.findViewById(R.id.Switch_speechPrompting);

        RelativeLayout_bluetoothState.setOnClickListener(new BluetoothStateClickEvent());
        RelativeLayout_bluetoothState.setOnLongClickListener(new BluetoothStateLongClickEvent());

        TextView_version.setText(getString(R.string.version) + " " + AndroidUtil.getVersionName(this));

        // Each switch gets its listener before setChecked, so a restored value that differs from
        // the layout default goes through MyCompondButtonCheckedChangeListener too.
        Switch_autoStartUI.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean autoStartUi = AndroidUtil.loadSharedPreferences(this, "AutoStartUI", false);
        Switch_autoStartUI.setChecked(autoStartUi);

        Switch_autoLogin.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean autoLogin = AndroidUtil.loadSharedPreferences(this, "AutoLogin", true);
        Switch_autoLogin.setChecked(autoLogin);

        Switch_voiceBroadcast.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean voiceBroadcast = AndroidUtil.loadSharedPreferences(this, "VoiceBroadcast", true);
        Switch_voiceBroadcast.setChecked(voiceBroadcast);

        Switch_unLock.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean unLock = AndroidUtil.loadSharedPreferences(this, "UnLock", false);
        Switch_unLock.setChecked(unLock);

        Switch_displaySOS.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean displaySOS = AndroidUtil.loadSharedPreferences(this, "DisplaySOS", false);
        Switch_displaySOS.setChecked(displaySOS);
        // The SOS control is hidden when the setting is off; turning the switch on later only
        // saves the value.
        if (!displaySOS) {
            ImageView_sos.setVisibility(View.GONE);
        }

        Switch_showNetworkSpeed.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean showNetworkSpeed = AndroidUtil.loadSharedPreferences(this, "ShowNetworkSpeed", false);
        Switch_showNetworkSpeed.setChecked(showNetworkSpeed);

        Switch_displayFlotWindow.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean displayFlotWindow = AndroidUtil.loadSharedPreferences(this, "DisplayFlotWindow", true);
        Switch_displayFlotWindow.setChecked(displayFlotWindow);

        Switch_autoConnectBluetoothBLE.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean autoConnectBluetoothBLE = AndroidUtil.loadSharedPreferences(this, "AutoConnectBluetoothBLE", true);
        Switch_autoConnectBluetoothBLE.setChecked(autoConnectBluetoothBLE);

        Switch_saveAudio.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean recordAudio = AndroidUtil.loadSharedPreferences(this, "RecordAudio", false);
        Switch_saveAudio.setChecked(recordAudio);

        Switch_speechPrompting.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean speechPrompting = AndroidUtil.loadSharedPreferences(this, "SpeechPrompting", true);
        Switch_speechPrompting.setChecked(speechPrompting);

        SwitchBigPTT.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean bigSize = AndroidUtil.loadSharedPreferences(this, "BigSizeCenter", false);
        SwitchBigPTT.setChecked(bigSize);

        Switch_displayPTTDesktop.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean displayPTTDesktop = AndroidUtil.loadSharedPreferences(this, "DisplayPTTButtonDesktop", false);
        Switch_displayPTTDesktop.setChecked(displayPTTDesktop);

        SwitchPttStartAlert.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean pttStartAlert = AndroidUtil.loadSharedPreferences(this, "PttStartAlert", true);
        SwitchPttStartAlert.setChecked(pttStartAlert);

        SwitchPttEndAlert.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean pttEndAlert = AndroidUtil.loadSharedPreferences(this, "PttEndAlert", true);
        SwitchPttEndAlert.setChecked(pttEndAlert);

        SwitchBusyAlert.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean busyAlert = AndroidUtil.loadSharedPreferences(this, "BusyAlert", true);
        SwitchBusyAlert.setChecked(busyAlert);

        Switch8KCoding.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean ptt8KCoding = AndroidUtil.loadSharedPreferences(this, "Ptt8KCoding", true);
        Switch8KCoding.setChecked(ptt8KCoding);

        // The listener is attached after the restored progress is set, so restoring it does not
        // save it again.
        int loudnessEnhance = AndroidUtil.loadSharedPreferences(this, "LoudnessEnhance", 0);
        SeekBar_loudnessEnhance.setProgress(loudnessEnhance);
        SeekBar_loudnessEnhance.setOnSeekBarChangeListener(mySeekBarChangeListener);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The slider range matches the music stream's maximum, so progress maps one to one to the
        // volume index.
        SeekBar_volumeControl.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        SeekBar_volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        SeekBar_volumeControl.setOnSeekBarChangeListener(mySeekBarChangeListener);

        // Vertical container for info notes; showInfo adds a child per message and removes the
        // oldest after InfoShowTime.
        PopView_info = new LinearLayout(this);
        PopView_info.setOrientation(LinearLayout.VERTICAL);
        PopWindow_info = new PopupWindow(PopView_info, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);

        ToggleButton_showUserPosition = (ToggleButton) View_Map.findViewById(R.id.ToggleButton_show);

        ivTrackingBar = (ImageView)View_Map.findViewById(R.id.ivTrackingBar);
        ivTrackingBar.requestFocus();
        ivTrackingBar.setFocusableInTouchMode(true);
        ivTrackingBar.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Toggles the tracking panel and switches the bar's opacity between 0.6 and 1.0.
        ivTrackingBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), "clickedTracking", Toast.LENGTH_SHORT).show();
                if(rlTrackingBar != null) {
                    rlTrackingBar.setVisibility(rlTrackingBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
                if(ivTrackingBar != null) {
                    ivTrackingBar.setAlpha(ivTrackingBar.getAlpha() == 0.6f ? 1.0f : 0.6f);
                }
            }
        });

        rlTrackingBar = (RelativeLayout) View_Map.findViewById(R.id.rlTrackingBar);

        Spinner_user = (Spinner) View_Map.findViewById(R.id.Spinner_user);
        TextView_begin = (TextView) View_Map.findViewById(R.id.TextView_begin);
        TextView_end = (TextView) View_Map.findViewById(R.id.TextView_end);
        CheckBox_focusOnSpeaker = (CheckBox) View_Map.findViewById(R.id.CheckBox_focusOnSpeaker);
        RelativeLayout_mapContent = (RelativeLayout) View_Map.findViewById(R.id.RelativeLayout_mapContent);
        Spinner_mapMode = (Spinner) View_Map.findViewById(R.id.Spinner_mapMode);
        TextView_clearSOSMark = (TextView) View_Map.findViewById(R.id.TextView_clearSOS);

        ImageView_up = (ImageView) View_Map.findViewById(R.id.ImageView_up);
        ImageView_down = (ImageView) View_Map.findViewById(R.id.ImageView_down);
        ImageView_left = (ImageView) View_Map.findViewById(R.id.ImageView_left);
        ImageView_right = (ImageView) View_Map.findViewById(R.id.ImageView_right);

        tvCurrentGroup = (TextView) View_Map.findViewById(R.id.tvCurrentGroup);
        tvCurrentGroupInfo = (TextView) View_Map.findViewById(R.id.tvCurrentGroupInfo);
        tvLoginName = (TextView) View_Map.findViewById(R.id.tvLoginName);

        // The on-screen pan arrows are shown only for one configured version type.
        if (Config.VersionType == Config.Version_Xinwh2) {
            ImageView_up.setVisibility(View.VISIBLE);
            ImageView_down.setVisibility(View.VISIBLE);
            ImageView_left.setVisibility(View.VISIBLE);
            ImageView_right.setVisibility(View.VISIBLE);
        }

        ToggleButton_showUserPosition.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);

        Drawable drawable = getResources().getDrawable(R.drawable.status_speaking);
        drawable.setBounds(0, 0, dp25, dp25);
        CheckBox_focusOnSpeaker.setCompoundDrawables(null, null, drawable, null);
        CheckBox_focusOnSpeaker.setOnCheckedChangeListener(myCompondButtonCheckedChangeListener);
        Boolean focusOnSpeaker = AndroidUtil.loadSharedPreferences(this, "FocusOnSpeaker", false);
        CheckBox_focusOnSpeaker.setChecked(focusOnSpeaker);

        drawable = getResources().getDrawable(R.drawable.clean);
        drawable.setBounds(0, 0, dp30, dp30);
        TextView_clearSOSMark.setCompoundDrawables(null, drawable, null, null);

        // Spinner entries come from R.array.mapMode; MyAdapterViewSelectedListener maps their
        // positions to map types.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_switch, getResources().getStringArray(R.array.mapMode));
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner_mapMode.setAdapter(arrayAdapter);
        Spinner_mapMode.setOnItemSelectedListener(myAdapterViewSelectedListener);

        Dialog_searchBluetoothDevice = getLayoutInflater().inflate(R.layout.dialog_searchdevice, null);
        ListView_bluetoothDevice = (ListView) Dialog_searchBluetoothDevice.findViewById(R.id.ListView_blueToothDevice);
        ListView_bluetoothDevice.setOnItemClickListener(new DeviceListItemClickListener());
        ListView_bluetoothDevice.setFocusable(false);
        ListView_bluetoothDevice.setFocusableInTouchMode(false);
        bluetoothDeviceListAdapter = new DeviceListAdapter();
        ListView_bluetoothDevice.setAdapter(bluetoothDeviceListAdapter);
        // Empty header and footer views are added as padding; they shift row positions by one,
        // which is why DeviceListItemClickListener reads the device from the row tag instead of
        // the position.
        ListView_bluetoothDevice.addHeaderView(new View(this));
        ListView_bluetoothDevice.addFooterView(new View(this));

        // A note view that is never attached; updateSpinnerUser sets text on it and measures it to
        // size the user drop-down.
        View helpView = getLayoutInflater().inflate(R.layout.note, null);
        TextView_measure = (TextView) helpView.findViewById(R.id.textNote);
        TextView_measure.setPadding(0, 0, 0, 0);
        updateCenterButtonSize();
    }

    public void setEditTextValue() {
        String account = AndroidUtil.loadSharedPreferences(this, "Account", null);
        String password = AndroidUtil.loadSharedPreferences(this, "Password", null);
        EditText_account.setText(account);
        EditText_password.setText(password);
    }

    /**
     * Prepares off-screen labels, one per marker state; they are later drawn into bitmaps and used
     * as marker icons.
     */
    public void initMapTextView() {
        View_mapMark = getLayoutInflater().inflate(R.layout.map_mark, null);
        TextView_thisGroup = (TextView) View_mapMark.findViewById(R.id.TextView_online);
        Drawable drawable = getResources().getDrawable(R.drawable.status_online);
        drawable.setBounds(0, 0, dp20, dp20);
        TextView_thisGroup.setCompoundDrawables(null, drawable, null, null);

        TextView_offLine = (TextView) View_mapMark.findViewById(R.id.TextView_offline);
        drawable = getResources().getDrawable(R.drawable.status_offline);
        drawable.setBounds(0, 0, dp20, dp20);
        TextView_offLine.setCompoundDrawables(null, drawable, null, null);

        TextView_otherGroup = (TextView) View_mapMark.findViewById(R.id.TextView_othergroup);
        drawable = getResources().getDrawable(R.drawable.status_othergroup);
        drawable.setBounds(0, 0, dp20, dp20);
        TextView_otherGroup.setCompoundDrawables(null, drawable, null, null);

        TextView_speaking = (TextView) View_mapMark.findViewById(R.id.TextView_speaking);
        drawable = getResources().getDrawable(R.drawable.status_speaking);
        drawable.setBounds(0, 0, dp20, dp20);
        TextView_speaking.setCompoundDrawables(null, drawable, null, null);

        TextView_sos = (TextView) View_mapMark.findViewById(R.id.TextView_sos);
        drawable = getResources().getDrawable(R.drawable.status_sos);
        drawable.setBounds(0, 0, dp40, dp40);
        TextView_sos.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * doBindService runs in onStart, onRestart and onResume, and doUnbindService in onPause,
     * onStop and onDestroy; isBound keeps the calls paired.
     */
    @Override
    public void onStart() {
        AppLog.Log(TAG, "poc MainView.onStart()");
        super.onStart();
        doBindService();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onRestart() {
        AppLog.Log(TAG, "poc MainView.onRestart()");
        super.onRestart();
        doBindService();
    }

    @Override
    protected void onResume() {
        AppLog.Log(TAG, "poc MainView.onResume()");
        super.onResume();
        // After onPause has unbound, this rebinds, and onServiceConnected then rebuilds the screen
        // through HasWindowFocusAndService.
        doBindService();
        startCurrentTimer();
        if (MapFragment_google != null) {
            MapFragment_google.onResume();
        }
        // The floating speak window from onPause is removed while this screen is in front.
        SpeakWindowManager.removeSpeakWindow(this);
    }

    /**
     * Leaving the screen unbinds, shows the floating speak window while online, and ends any PTT
     * in progress. The service field is not cleared on unbind, so the checks still see the last
     * connected service.
     */
    @Override
    protected void onPause() {
        AppLog.Log(TAG, "poc MainView.onPause()");
        doUnbindService();
        super.onPause();
        if (MapFragment_google != null) {
            MapFragment_google.onPause();
        }
        if (service != null && Status_Current == Status_Online) {
            SpeakWindowManager.showSpeakWindow(service);
        }
        OnEndPtt();
    }

    @Override
    protected void onStop() {
        AppLog.Log(TAG, "poc MainView.onStop()");
        doUnbindService();
        super.onStop();
    }

    /**
     * Releases what this activity started: the bind, the keep-screen-on flag, the clock, the map
     * fragment, speed sampling, the notification and the position timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        doUnbindService();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (timer != null) {
            timerTask.cancel();
            timer.cancel();
            timer = null;
        }
        if (MapFragment_google != null) {
            try {
                MapFragment_google.onDestroy();
            } catch (Exception e) {
                AppLog.Log(TAG, "onDestroy >" + e.getMessage());
            }
        }
        trafficStatsUtil.stopCalculateSpeed();
        AndroidUtil.cancelNotification(this, Constant.Notification_main);
        stopUserPositionTimer();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            HasWindowFocusAndService();

        }
    }

    /**
     * Called from onWindowFocusChanged and from onServiceConnected; whichever arrives second finds
     * both focus and service present and builds the screen.
     */
    public void HasWindowFocusAndService() {
        if (!hasWindowFocus() || service == null) {
            return;
        }

        int status = service.GetCurrentState();

        // The first-time flag lives in the service, so permission requests run once per service
        // lifetime, not once per activity instance.
        if (service.isFirstHasWindowFocusAndService()) {
            if (Config.VersionType == Config.VERSION_Rongqia) {
                showWelcomeView();
            } else {
                ConstructView(status);
            }

            AndroidUtil.requestPermission(this);
            AndroidUtil.checkLocationPermission(this);
            AndroidUtil.checkRecordPermission(this);
            AndroidUtil.requestIgnoringBatteryOptimizations(this);

            service.setFirstHasWindowFocusAndService(false);
        } else {
            ConstructView(status);
        }

        // Runs once per activity instance: applies the login mode and replays SOS alerts that the
        // service received while this screen was absent.
        if (FirstWindowFocusChanged) {
            initViewNeedService();
            for (String message : service.getSOSMessageList()) {
                AndroidUtil.alert(this, "SOS", message, getResources().getColor(R.color.danger), new SOSAlertCallBack());
            }
            FirstWindowFocusChanged = false;
        }
    }

    /**
     * Each Construct method returns early when Status_Current already equals its state, so
     * repeated calls with the same status do nothing.
     */
    private void ConstructView(int status) {
        Log.d("poc", "ConstructView:" + status);
        switch (status) {
            case Status_Login:
                ConstructLoginView(-1);
                break;
            case Status_Logining:
                ConstructLoginingView();
                break;
            case Status_Online:
                ConstructMainView();
                break;
            case Status_Logouting:
                ConstructLogoutingView();
                break;
        }
    }

    public void needUpdate(boolean hasNewVersion) {
        if (hasNewVersion) {
            TextView_versionUpdate.setText(getString(R.string.findNew));
        } else {
            TextView_versionUpdate.setText(getString(R.string.isNew));
        }
    }

    /**
     * Builds the login screen and clears popups. If exitAPP was set by the logout dialog, arriving
     * here ends the application instead. infoType indexes service.getPocStrings(); any value
     * outside the array, such as -1, clears the info line.
     */
    public void ConstructLoginView(int infoType) {
        Log.i("poc", "ConstructLoginView");
        if (Status_Current != Status_Login) {

            Status_Current = Status_Login;
            if (exitAPP) {
                exit();
            }
            setContentView(View_Login);
            tvCurrentDateLogin.setText("" + (currentDateFormat.format(Calendar.getInstance().getTime())));
            // A null text is passed to the service's floating sub-view on the login screen.
            service.showSubView(null, AndroidUtil.getFloatWindowWindowManager(this));

            if (infoType >= 0 && infoType < service.getPocStrings().length) {
                setLoginInfo(service.getPocStrings()[infoType]);
            } else {
                setLoginInfo(null);
            }

        } else {
            return;
        }

        dismissPopupWindow();
    }

    /**
     * Closes each popup that is still showing, so none stays over the login screen.
     */
    public void dismissPopupWindow() {
        if (Popup_sendMessage.isShowing()) {
            Popup_sendMessage.dismiss();
        }

        if (PopupWindow_groupMenu.isShowing()) {
            PopupWindow_groupMenu.dismiss();
        }

        if (PopWindow_info.isShowing()) {
            PopWindow_info.dismiss();
        }

        if (Popup_detailMessage.isShowing()) {
            Popup_detailMessage.dismiss();
        }
    }

    public void setLoginInfo(String info) {
        TextView_loginInfo.setText(info);
    }

    /**
     * Records the logging-in state and shows the logging-in text in the floating sub-view; the
     * login layout stays as content.
     */
    public void ConstructLoginingView() {
        Log.i("poc", "ConstructLoginingView");
        if (Status_Current != Status_Logining) {
            Status_Current = Status_Logining;
            service.showSubView(getString(R.string.loginingInfo), AndroidUtil.getFloatWindowWindowManager(this));
        } else {
            return;
        }
    }

    /**
     * Asks the service to log out once per transition into this state; a repeated call returns
     * early before LogOut.
     */
    public void ConstructLogoutingView() {
        Log.i("poc", "ConstructLogoutingView");
        if (Status_Current != Status_Logouting) {
            Status_Current = Status_Logouting;
            service.showSubView(getString(R.string.logouting), AndroidUtil.getFloatWindowWindowManager(this));
            service.LogOut();
            AndroidUtil.releaseCPU();
        } else {
            return;
        }
    }

    /**
     * Builds the online screen: resets the throttles, clears the selected users, attaches the map,
     * loads the conversation list, fills in the names and restores the list mode stored in the
     * service.
     */
    public void ConstructMainView() {
        Log.i("poc", "ConstructUserListView");

        if (Status_Current != Status_Online) {
        } else {
            return;
        }

        Status_Current = Status_Online;

        setContentView(View_Main);
        LastTime_enterGroup = 0;
        LastTime_showGetTrack = 0;
        LastTime_showUserPosition = 0;

        service.getCheckedUserIds().clear();

        setMap();
        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
        messageListViewAdapter.notifyDataSetChanged();

        if (MapFragment_google != null) {
            MapFragment_google.onResume();
        }

        // Shows the messages-tab badge if unread messages were counted while the screen was not on
        // the messages page.
        int messageNum = AndroidUtil.loadSharedPreferences(this, "message_" + service.GetId(), 0);
        if (messageNum > 0) {
            imageView_messageNumber.setVisibility(View.VISIBLE);
        }

        TextView_name.setText(service.GetSelfName());

        if (tvLoginName != null) {
            tvLoginName.setText(service.GetSelfName());
        }

        TextView_account.setText(getString(R.string.account) + ": " + service.GetAccount());
        AndroidUtil.hideSoftInputFromWindow(this, getWindow().getDecorView().getWindowToken());

        ViewPager_main.setCurrentItem(Page_Group);

        // Restores the stored list mode; changeUserListShow also calls UpdateGroup, which
        // refreshes the title and the list.
        changeUserListShow(service.getUserListShowType());
        onBlueToothStateChange();
    }

    /**
     * The map view is removed and added again on each online rebuild. initGoogleMap runs its setup
     * once; if it throws, the error is logged and the map area stays empty.
     */
    public void setMap() {
        RelativeLayout_mapContent.removeAllViews();
        try {
            initGoogleMap();
            RelativeLayout_mapContent.addView(View_GoogleMap);
        } catch (Exception e) {

            Log.e("initGoogleMap", e.getMessage());

        }

    }

    /**
     * Takes a View so it can serve as a click handler; the remaining group-menu handlers below
     * close the menu after acting the same way.
     */
    public void forceExit(View view) {
        buttonTone();
        service.forceExitUser();
        PopupWindow_groupMenu.dismiss();
    }

    /**
     * The button's tag is the group id set by UserListAdapter; the group's monitor state is
     * toggled, and UpdateMonitor later reflects the result.
     */
    public void monitorGroup(View view) {
        buttonTone();
        if (PocService.ShowGroupList) {
            long groupId = (Long) view.getTag();
            if (service.GroupIsMonitor(service.getGroupIdx(groupId)) == 1) {

                service.RemoveMonitorGroup(groupId);

            } else {
                service.AddMonitorGroup(groupId);

            }
        }
    }

    public void inviteTmpGroup(View view) {
        buttonTone();
        service.inviteTmpGroup();
        PopupWindow_groupMenu.dismiss();
    }

    public void pullUsersToGroup(View view) {
        buttonTone();
        service.pullUsersToGroup();
        PopupWindow_groupMenu.dismiss();
    }

    public void froceUserOutGroup(View view) {
        buttonTone();
        service.disJoinUser();
        PopupWindow_groupMenu.dismiss();
    }

    /**
     * An empty or null info closes the note window. Otherwise each note is added below the earlier
     * ones and the oldest is removed InfoShowTime later; the window closes when none remain.
     * Example: two infos 500 ms apart are removed at 2000 and 2500 ms.
     */
    void showInfo(String info) {
        if (TextUtils.isEmpty(info)) {
            if (PopWindow_info.isShowing()) {
                PopWindow_info.dismiss();
            }
        } else {
            View helpView = getLayoutInflater().inflate(R.layout.note, null);
            TextView TextView_note = (TextView) helpView.findViewById(R.id.textNote);
            TextView_note.setText(info);
            PopView_info.addView(helpView);

            try {
                PopWindow_info.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                // Each note gets its own delayed removal on the calling thread's looper.
                Handler handle = new Handler();
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtil.removeFirstChild(PopView_info);
                        if (PopView_info.getChildCount() == 0) {
                            PopWindow_info.dismiss();
                        }
                    }
                }, InfoShowTime);
            } catch (Exception e) {
                Log.e("showInfo", e.getMessage());
            }
        }
    }

    private long speakerId;

    /**
     * A null talker clears the speaker. The user's own talk does not move the map; another speaker
     * becomes speakerId and is highlighted by focusOn. The floating sub-view shows the talker
     * either way.
     */
    void showTalker(int userId, String talker) {
        if (talker == null) {
            speakerId = 0;
        } else if (userId != service.GetId()) {
            speakerId = userId;
            focusOn(true);
        }

        service.showSubView(talker, AndroidUtil.getFloatWindowWindowManager(this));
    }

    /**
     * Walks the user markers and gives SOS and speaker markers special icons, tagging their
     * snippets ";sos" or ";speaker" so cancelFocus can restore them. With a speaker set, the
     * speaker outranks SOS; otherwise only SOS markers change.
     */
    public void focusOn(boolean centerOnMarker) {
        // Hidden first and shown again only if an SOS marker is found in this pass.
        TextView_clearSOSMark.setVisibility(View.GONE);
        ivTrackingBar.setFocusableInTouchMode(true);
        ivTrackingBar.setFocusable(true);
        for (Marker marker : Marker_google_users) {
            // the snippet starts with the user id
            String[] snippets = marker.getSnippet().split(";");
            Long id = Long.valueOf(snippets[0]);
            if (id != null) {
                User entity = service.getUser(id);
                if (entity != null) {
                    String key = null;
                    TextView textView = null;
                    if (speakerId == 0) {
                        if (service.getSOSUserIds().contains(id)) {
                            key = "_sos";
                            textView = TextView_sos;
                            marker.setSnippet(id + ";sos");
                            TextView_clearSOSMark.setVisibility(View.VISIBLE);
                        } else if (speakerId == id) {
                            // Whether to centre on the speaker comes from the FocusOnSpeaker
                            // preference, which overrides the caller's argument.
                            centerOnMarker = AndroidUtil.loadSharedPreferences(this, "FocusOnSpeaker", true);
                            key = "_speaking";
                            textView = TextView_speaking;
                            marker.setSnippet(id + ";speaker");
                        } else {
                            continue;
                        }
                    } else {
                        if (speakerId == id) {
                            centerOnMarker = AndroidUtil.loadSharedPreferences(this, "FocusOnSpeaker", true);
                            key = "_speaking";
                            textView = TextView_speaking;
                            marker.setSnippet(id + ";speaker");
                        } else if (service.getSOSUserIds().contains(id)) {
                            key = "_sos";
                            textView = TextView_sos;
                            marker.setSnippet(id + ";sos");
                            TextView_clearSOSMark.setVisibility(View.VISIBLE);
                        } else {
                            continue;
                        }
                    }

                    // When several markers qualify, each centring animates in turn, so the last
                    // one wins.
                    if (centerOnMarker) {
                        setCenter_google(marker.getPosition(), null);
                    }

                    // The cache key pairs the name with the state suffix, for example
                    // "<name>_speaking", so each name and state is rendered into a bitmap once.
                    String key2 = entity.getName() + key;
                    BitmapDescriptor bitmapDescriptor = HashMap_google_bitmapDescriptor.get(key2);
                    if (bitmapDescriptor == null) {
                        textView.setText(entity.getName());
                        Bitmap bitmap = AndroidUtil.convertViewToBitmap(textView);
                        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                        HashMap_google_bitmapDescriptor.put(key2, bitmapDescriptor);
                    }
                    marker.setIcon(bitmapDescriptor);
                }
            }
        }
    }

    /**
     * Restores the normal icon on markers whose snippet tag equals extraInfo and strips the tag. A
     * user still in the SOS set keeps the SOS icon; others get the status icon used by
     * showUsersPosition_google.
     */
    public void cancelFocus(String extraInfo) {
        for (Marker marker : Marker_google_users) {
            String[] infos = marker.getSnippet().split(";");
            if (infos.length > 1) {
                if (infos[1].equals(extraInfo)) {
                    marker.setSnippet(infos[0]);
                    Long id = Long.valueOf(infos[0]);
                    User entity = service.getUser(id);
                    if (entity != null) {
                        String key = null;
                        TextView textView = null;
                        if (service.getSOSUserIds().contains(id)) {
                            key = entity.getName() + "_sos";
                            textView = TextView_sos;
                        } else {
                            if (entity.getStatus() == 3) {
                                key = entity.getName() + "_3";
                                textView = TextView_thisGroup;
                            } else if (entity.getStatus() == 2) {
                                key = entity.getName() + "_2";
                                textView = TextView_otherGroup;
                            } else {
                                key = entity.getName() + "_1";
                                textView = TextView_offLine;
                            }

                        }
                        BitmapDescriptor bitmapDescriptor = HashMap_google_bitmapDescriptor.get(key);
                        if (bitmapDescriptor == null) {
                            textView.setText(entity.getName());
                            Bitmap bitmap = AndroidUtil.convertViewToBitmap(textView);
                            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                            HashMap_google_bitmapDescriptor.put(key, bitmapDescriptor);
                        }
                        marker.setIcon(bitmapDescriptor);
                    }

                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == AndroidUtil.loadSharedPreferences(this, "CustomPTTKeyCode", -1)) {
            OnStartPtt();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // On the settings page, left and right step the focused slider by 1; its change
            // listener then saves or applies the value.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (ViewPager_main.getCurrentItem() == Page_Setting) {
                    View focusedView = getCurrentFocus();
                    if (focusedView != null) {
                        if (focusedView.getId() == SeekBar_loudnessEnhance.getId()) {
                            SeekBar_loudnessEnhance.setProgress(SeekBar_loudnessEnhance.getProgress() - 1);
                            return true;
                        } else if (focusedView.getId() == SeekBar_volumeControl.getId()) {
                            SeekBar_volumeControl.setProgress(SeekBar_volumeControl.getProgress() - 1);
                            return true;
                        }
                    }

                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (ViewPager_main.getCurrentItem() == Page_Setting) {
                    View focusedView = getCurrentFocus();
                    if (focusedView != null) {
                        if (focusedView.getId() == SeekBar_loudnessEnhance.getId()) {
                            SeekBar_loudnessEnhance.setProgress(SeekBar_loudnessEnhance.getProgress() + 1);
                            return true;
                        } else if (focusedView.getId() == SeekBar_volumeControl.getId()) {
                            SeekBar_volumeControl.setProgress(SeekBar_volumeControl.getProgress() + 1);
                            return true;
                        }
                    }

                }
            }

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While online on the group page, back sends the task to the background from the group
            // list, or leaves the user list. On other pages it also sends the task to the
            // background. Offline, a focused view swallows back; otherwise double-press exits.
            if (Status_Current == Status_Online) {
                if (ViewPager_main.getCurrentItem() == Page_Group) {
                    if (PocService.ShowGroupList) {
                        if (!hasWindowFocus()) {
                            return false;
                        }
                        moveTaskToBack(true);
                    } else {
                        if (service.HasTmpGroup()) {
                            service.inviteTmpGroup();
                        } else {
                            changeUserListShow(ShowGroup);
                        }
                    }
                } else {
                    moveTaskToBack(true);
                }
            } else {
                if (getCurrentFocus() != null) {
                    return true;
                }
                doubleClickExit();
            }
        } else if (keyCode == 229 && Config.VersionType == Config.Version_iPTT) {
            service.SendSOSData();
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == AndroidUtil.loadSharedPreferences(this, "CustomPTTKeyCode", -1)) {
            OnEndPtt();
            return true;
        }
        return false;
    }

    /**
     * Both fields must be non-empty. Otherwise prompt 44 of the service's string table is spoken
     * and shown. service.OnLogin() takes no arguments; the text watchers have already saved both
     * fields to preferences.
     */
    public void OnLogin() {
        String account = EditText_account.getText().toString();
        String password = EditText_password.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            String prompt = service.getPocStrings()[44];
            service.voiceBroadcast(prompt, false);
            setLoginInfo(prompt);
        } else {
            service.OnLogin();
        }
    }

    public void OnStartPtt() {
        // PTT starts only when the record-permission check passes.
        if (AndroidUtil.checkRecordPermission(this)) {
            service.OnStartPtt();
        }
    }

    /**
     * Null-checked because onPause can call it before any service has connected.
     */
    public void OnEndPtt() {
        if (service != null) {
            service.OnEndPtt();
        }
    }

    /**
     * Refreshes the displayed own name from the service while online.
     */
    public void UpdateName(String name) {
        if (Status_Current == Status_Online) {
            TextView_name.setText(service.GetSelfName());

            if (tvLoginName != null) {
                tvLoginName.setText(service.GetSelfName());
            }
        } else {
            return;
        }
    }

    /**
     * Refreshes the group page title and lists and the map's group line. When the active group is
     * 0xffffffffL, the service is switched back to the group list. The group menu icon is hidden
     * while a temporary group exists.
     */
    public void UpdateGroup() {
        if (Status_Current == Status_Online) {

            long gid = service.GetActiveGroupId();
            String name = service.GetActiveGroupName();

            if (service.HasTmpGroup() || !PocService.ShowBuddyList) {
                if (gid == 0xffffffffL) {
                    service.setShowGroupList(true);
                    TextView_title.setText(getString(R.string.notInGroup));
                } else {
                    TextView_title.setText(name);
                }
            } else {
                TextView_title.setText(R.string.buddyList);
            }
            UpdateUserList();

            showCurrentGroupInfo();
        } else {
            return;
        }

        if (service.HasTmpGroup()) {
            ImageView_groupMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The service rebuilds its item lists before the adapter is notified, so getCount and getView
     * read fresh data. The selection moves to the active group, or to row 0 in user mode, except
     * on the map page, where taking focus would pull it away from the map.
     */
    public void UpdateUserList() {
        if (Status_Current == Status_Online) {
            Log.i("poc", "UpdateUserList");
            service.updateGroupItemList();
            service.updateUserItemlList();
            if (userListAdapter != null) {
                userListAdapter.notifyDataSetChanged();
                int idx = 0;
                if (PocService.ShowGroupList) {
                    idx = service.getActiveGroupIdx();
                }
                if (ViewPager_main.getCurrentItem() != Page_Map) {
                    ListView_userList.requestFocusFromTouch();
                    ListView_userList.setSelection(idx);
                }
            }
            // The track spinner is rebuilt from the same user list, so spinner positions follow
            // UserItemlList.
            updateSpinnerUser();
        } else {
            return;
        }

    }

    /**
     * The third argument is accepted but showTalker does not use it.
     */
    public void SetTalker(int userId, String talker, boolean en) {
        if (Status_Current == Status_Online) {

            showTalker(userId, talker);

        } else {
            return;
        }
    }

    /**
     * Unlike ConstructLoginView, index 0 counts as no info here, so SetInfo(0) closes the note
     * window.
     */
    public void SetInfo(int infoType) {
        if (Status_Current == Status_Online) {

            if (infoType > 0 && infoType < service.getPocStrings().length) {
                showInfo(service.getPocStrings()[infoType]);
            } else {
                showInfo(null);
            }
        } else {
            return;
        }
    }

    /**
     * Confirms leaving the active group; the neutral button logs out instead.
     */
    public void OnLeaveGroup() {
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.leaveGroup));
            builder.setMessage(getString(R.string.sureLeaveGroup));
            builder.setIcon(R.drawable.question);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    service.LeaveGroup();
                    changeUserListShow(ShowGroup);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            builder.setNeutralButton(R.string.logout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ConstructLogoutingView();
                }
            });
            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        } else {
            return;
        }
    }

    /**
     * Same confirmation as OnLeaveGroup without the logout option; used after a long press has
     * entered a group.
     */
    public void OnLongClickGroup() {
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.leaveGroup));
            builder.setMessage(getString(R.string.sureLeaveGroup));
            builder.setIcon(R.drawable.question);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    service.LeaveGroup();
                    changeUserListShow(ShowGroup);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });

            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        } else {
            return;
        }
    }

    /**
     * Logout keeps the application running at the login screen. Exit sets exitAPP first, so
     * ConstructLoginView calls exit() when logout finishes.
     */
    public void OnLogout(View view) {
        buttonTone();
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.exit));
            builder.setMessage(getString(R.string.sureOper));
            builder.setIcon(R.drawable.alert);
            builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ConstructLogoutingView();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            builder.setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    exitAPP = true;

                    ConstructLogoutingView();
                }
            });

            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.setOnKeyListener(myDialogKeyListener);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        } else {
            return;
        }
    }

    /**
     * The login mode defaults to country mode. In that mode the mode and country index are saved
     * and the service URL is set to a fixed template. Otherwise custom mode and its index are
     * saved again.
     */
    public void initViewNeedService() {
        if (AndroidUtil.loadSharedPreferences(this, "LoginMode", Constant.LoginMode_County) == Constant.LoginMode_County) {
            AndroidUtil.saveSharedPreferences(this, "LoginMode", Constant.LoginMode_County);
            AndroidUtil.saveSharedPreferences(this, "CountryIndex", AndroidUtil.THAILAND_INDEX);
            service.SetUrl("http://ptt%d.pttserver.example:29999/");


		} else {
            AndroidUtil.saveSharedPreferences(this, "LoginMode", Constant.LoginMode_Custom);
            AndroidUtil.saveSharedPreferences(this, "CountryIndex", AndroidUtil.CUSTOM_INDEX);
            String currentIp = "";
            currentIp = AndroidUtil.loadSharedPreferences(this, "Ip", "203.0.113.67");

        }
    }

    /**
     * Shows the Bluetooth state label while online and opens or closes the scan dialog. Closing
     * relies on the MyBluetoothEngine constants being ordered, with every state after scanning
     * numerically above FindDevice.
     */
    public void onBlueToothStateChange() {
        if (Status_Current != Status_Online) {
            return;
        } else {
            int bluetoothState = service.getCurrentBluetoothState();
            String title = "";
            if (bluetoothState == MyBluetoothEngine.NotLeScan) {
                title = getString(R.string.NotLeScan);
                if (AlertDialog_searchBlueTooth != null && AlertDialog_searchBlueTooth.isShowing()) {
                    // On NotLeScan the open dialog's button switches back to offering a new scan.
                    AlertDialog_searchBlueTooth.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.StartScan));
                }
            } else if (bluetoothState == MyBluetoothEngine.LeScaning) {
                title = getString(R.string.LeScaning);
            } else if (bluetoothState == MyBluetoothEngine.FindDevice) {
                // FindDevice sets no label text, so the label is blank while devices are listed.
                bluetoothDevices = MyBluetoothEngine.getBluetoothDevices();
                bluetoothDeviceListAdapter.notifyDataSetChanged();
            } else if (bluetoothState == MyBluetoothEngine.BeginConnect) {
                title = getString(R.string.BeginConnect);
            } else if (bluetoothState == MyBluetoothEngine.Connecting) {
                title = getString(R.string.Connecting);
            } else if (bluetoothState == MyBluetoothEngine.Connected) {
                title = getString(R.string.Connected);
            } else if (bluetoothState == MyBluetoothEngine.BeginDisConnect) {
                title = getString(R.string.BeginDisConnect);
            } else if (bluetoothState == MyBluetoothEngine.DisConnecting) {
                title = getString(R.string.DisConnecting);
            } else if (bluetoothState == MyBluetoothEngine.DisConnected) {
                title = getString(R.string.DisConnected);
            } else if (bluetoothState == MyBluetoothEngine.DisCoverServiceing) {
                title = getString(R.string.DisCoverServiceing);
            } else if (bluetoothState == MyBluetoothEngine.NotDiscoverService) {
                title = getString(R.string.NotDiscoverService);
            } else if (bluetoothState == MyBluetoothEngine.DiscoverServiceFailed) {
                title = getString(R.string.DiscoverServiceFailed);
            } else if (bluetoothState == MyBluetoothEngine.NoCharacteristic) {
                title = getString(R.string.NoCharacteristic);
            } else if (bluetoothState == MyBluetoothEngine.ConnectSuccess) {
                title = getString(R.string.ConnectSuccess);
            } else if (bluetoothState == MyBluetoothEngine.BluetoothDisabled) {
                title = getString(R.string.BluetoothDisabled);
            }

            TextView_bluetoothState.setText(title);
            if (myBluetoothEngine != null) {
                BluetoothDevice bluetoothDevice = myBluetoothEngine.getBluetoothDevice();
                if (bluetoothDevice == null) {
                    TextView_bluetoothPTTKey.setText(getString(R.string.bluetoothPTTButton));
                } else {
                    String name = MyBluetoothEngine.getBlueToothDeviceName(bluetoothDevice);
                    TextView_bluetoothPTTKey.setText(getString(R.string.bluetoothPTTButton) + "(" + name + ")");
                }
            }

            // scanning or scan results: show the device list
            if (bluetoothState == MyBluetoothEngine.LeScaning || bluetoothState == MyBluetoothEngine.FindDevice) {
                // Both scanning and found-device states open the dialog;
                // showSearchBluetoothDeviceDialog returns early if it is already showing.
                showSearchBluetoothDeviceDialog();
            }

            if (bluetoothState > MyBluetoothEngine.FindDevice) {
                if (AlertDialog_searchBlueTooth != null && AlertDialog_searchBlueTooth.isShowing()) {
                    AlertDialog_searchBlueTooth.dismiss();
                }
            }
        }


    }

    /**
     * Shown instead of the state view on first focus for one version type; after 5000 ms
     * WelcomeTimeCount builds the real screen.
     */
    public void showWelcomeView() {
        setContentView(getLayoutInflater().inflate(R.layout.welcome, null));
        new WelcomeTimeCount(5000, 1000).start();
    }

    void doBindService() {
        if (!isBound) {
            Intent intent = new Intent(this, PocService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; onCreate has already
            // started it so it survives the unbind.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }

    }

    void doUnbindService() {
        if (isBound) {
            unbindService(mConnection);
            isBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Registers this activity with the service so the service can reach handler; the
            // Bluetooth engine is shared from the service.
            service = ((PocService.PocBinder) binder).getService();
            service.setMainView(MainView.this);
            myBluetoothEngine = service.getBluetoothEngine();

            HasWindowFocusAndService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is cleared, so later calls must wait for the next
            // onServiceConnected.
            service.setMainView(null);
            service = null;
        }

    };

    /**
     * Used by code outside this class to post UI_ messages.
     */
    public Handler handler() {
        return handler;
    }

    // msg.what is the index into MethodArray filled by initMethod()
    public void handleMessage_inner(Message msg) {
        // The method found is invoked on this activity with the message; exceptions from it are
        // printed and swallowed, so one failed update does not stop later messages.
        Method func = MethodArray.elementAt(msg.what);
        if (func == null) {
            return;
        }
        Log.i("poc", "handleMessage_inner" + msg.what + func.getName());
        try {
            func.invoke(this, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * UI_ methods unpack Message fields for the update methods: arg1 carries an info or group
     * value, arg2 a user id, obj a String or MyMessage.
     */
    public void UI_ShowLoginView(Message msg) {
        Log.i("poc", "UI_ShowLoginView:");
        ConstructLoginView(msg.arg1);
    }

    public void UI_ShowLoginingView(Message msg) {
        Log.i("poc", "UI_ShowLoginingView:");
        ConstructLoginingView();
    }

    public void UI_ShowLogoutView(Message msg) {
        Log.i("poc", "UI_ShowLogoutView:");
        ConstructLogoutingView();
    }


    public void UI_ShowUserListView(Message msg) {
        Log.i("poc", "UI_ShowUserListView:");
        ConstructMainView();
    }

    public void UI_UpdateUserList(Message msg) {
        Log.i("poc", "UI_UpdateUserList:");
        UpdateUserList();
    }

    public void UI_SetTalker(Message msg) {
        Log.i("poc", "UI_SetTalker:");
        // arg2 is the talking user's id, obj the talker name or null when talk ended, and arg1 a
        // flag turned into a boolean.
        SetTalker(msg.arg2, (String) msg.obj, msg.arg1 != 0);
    }

    public void UI_SetInfo(Message msg) {
        Log.i("poc", "UI_SetInfo:");
        SetInfo(msg.arg1);
    }

    public void UI_UpdateGroup(Message msg) {
        Log.i("poc", "UI_UpdateGroup:");
        UpdateGroup();
    }

    public void UI_UpdateName(Message msg) {
        Log.i("poc", "UI_UpdateName:");
        UpdateName((String) msg.obj);
    }

    public void UI_UpdateMonitor(Message msg) {
        Log.i("poc", "UI_UpdateMonitor:");
        UpdateMonitor(msg.arg1);
    }

    public void UI_NotifyMsg(Message msg) {
        Log.i("poc", "UI_NotifyMsg:");
        NotifyMsg((MyMessage) msg.obj);
    }

    public void UI_NotifyData(Message msg) {
        Log.i("poc", "UI_NotifyData:");
        NotifyData((MyMessage) msg.obj);
    }

    /**
     * Handles a new text message. The open conversation with the same user is reloaded, and kept
     * at the bottom if it was already there. A message whose text is "sos" raises an alert and
     * opens the map. Other messages increase the conversation's unread count unless it is open,
     * and the global count unless the messages page is shown.
     */
    public void NotifyMsg(MyMessage message) {
        long otherId = message.getOtherId();
        if (linkMessage != null && linkMessage.getGroupId() == 0 && linkMessage.getOtherId() == otherId) {
            dataBaseManager.getUserMessages(detailMessageList, service.GetId(), otherId);

            detailMessageListViewAdapter.notifyDataSetChanged();
            if (AndroidUtil.isListViewReachBottomEdge(detailMessageListView)) {
                detailMessageListView.setSelection(detailMessageList.size() - 1);
            }
        }

        // Trimmed and lower-cased, so " SOS " also counts as an SOS request.
        String msg = message.getMessage().trim().toLowerCase();
        if (msg.equals("sos")) {

            // The map is shown only for a sender known to the service; the alert is raised either
            // way.
            if (service.getUser(otherId) != null) {
                showAllPosition = true;
                showUsersPosition();
                ViewPager_main.setCurrentItem(Page_Map);
            }
            AndroidUtil.alert(this, "SOS", message.getOtherName() + " " + getString(R.string.sendSOSToYou), getResources().getColor(R.color.danger), new SOSAlertCallBack());
        } else {
            if (message.getGroupId() > 0) {
                // Example: a message for group 5 while group 5's conversation is open is not
                // counted as unread; one for group 6 increments "message_group_6".
                if (linkMessage == null || linkMessage.getGroupId() != message.getGroupId()) {
                    int number = AndroidUtil.loadSharedPreferences(this, "message_group_" + message.getGroupId(), 0);
                    AndroidUtil.saveSharedPreferences(this, "message_group_" + message.getGroupId(), (number + 1));
                }
            } else {
                if (linkMessage == null || linkMessage.getOtherId() != message.getOtherId()) {
                    int number = AndroidUtil.loadSharedPreferences(this, "message_user_" + message.getOtherId(), 0);
                    AndroidUtil.saveSharedPreferences(this, "message_user_" + message.getOtherId(), (number + 1));
                }
            }

            // The messages-page check covers the global badge only; per-conversation counts above
            // do not depend on the page.
            if (ViewPager_main.getCurrentItem() != Page_Message) {
                int messageNum = AndroidUtil.loadSharedPreferences(this, "message_" + service.GetId(), 0);
                AndroidUtil.saveSharedPreferences(this, "message_" + service.GetId(), (messageNum + 1));
                imageView_messageNumber.setVisibility(View.VISIBLE);
            }
        }

        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
        messageListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Handles new voice data for group conversations: only an open group conversation is reloaded,
     * and no unread counts change.
     */
    public void NotifyData(MyMessage message) {
        long groupId = message.getGroupId();
        if (linkMessage != null) {
            if (linkMessage.getGroupId() != 0 && linkMessage.getGroupId() == groupId) {
                dataBaseManager.getGroupMessages(detailMessageList, service.GetId(), groupId);

                detailMessageListViewAdapter.notifyDataSetChanged();

                if (AndroidUtil.isListViewReachBottomEdge(detailMessageListView)) {
                    detailMessageListView.setSelection(detailMessageList.size() - 1);
                }
            }
        }

        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
        messageListViewAdapter.notifyDataSetChanged();
    }

    /**
     * The position of each entry is its message code: 0 UI_ShowUserListView, 1 UI_ShowLogoutView,
     * 2 UI_ShowLoginView, 3 UI_ShowLoginingView, 4 UI_UpdateUserList, 5 UI_SetTalker, 6
     * UI_SetInfo, 7 UI_UpdateGroup, 8 UI_UpdateName, 9 UI_UpdateMonitor, 10 UI_NotifyMsg, 11
     * UI_NotifyData, 12 UI_TTSStop, 13 UI_TTSSpk. Inserting or reordering entries changes the
     * codes the sender must use.
     */
    private void initMethod() {
        try {
            Class<?>[] param = {Message.class};
            // getMethod finds only public methods, so the UI_ handlers must stay public with one
            // Message parameter.
            MethodArray.add(this.getClass().getMethod("UI_ShowUserListView", param));
            MethodArray.add(this.getClass().getMethod("UI_ShowLogoutView", param));
            MethodArray.add(this.getClass().getMethod("UI_ShowLoginView", param));
            MethodArray.add(this.getClass().getMethod("UI_ShowLoginingView", param));
            MethodArray.add(this.getClass().getMethod("UI_UpdateUserList", param));
            MethodArray.add(this.getClass().getMethod("UI_SetTalker", param));
            MethodArray.add(this.getClass().getMethod("UI_SetInfo", param));
            MethodArray.add(this.getClass().getMethod("UI_UpdateGroup", param));
            MethodArray.add(this.getClass().getMethod("UI_UpdateName", param));
            MethodArray.add(this.getClass().getMethod("UI_UpdateMonitor", param));
            MethodArray.add(this.getClass().getMethod("UI_NotifyMsg", param));
            MethodArray.add(this.getClass().getMethod("UI_NotifyData", param));
            MethodArray.add(this.getClass().getMethod("UI_TTSStop", param));
            MethodArray.add(this.getClass().getMethod("UI_TTSSpk", param));

        } catch (Exception e) {
            Log.i("poc", e.getMessage());
        }

    }

    /**
     * Requires privilege bit 0x00001000. Any earlier timer is cancelled first, so switching pages
     * never leaves two running. The first run is immediate, then one per location interval.
     */
    public void startUserPositionTimer() {
        if ((service.GetPrivilege() & 0x00001000) == 0) {
            AndroidUtil.showToast(this, getString(R.string.noPrivilege));
            return;
        }

        if (Timer_showUserPosition != null) {
            Timer_showUserPosition.cancel();
        }
        Timer_showUserPosition = new Timer();
        Timer_showUserPosition.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread only checks the page and posts to handler; the marker work runs
                // on the UI thread.
                if (ViewPager_main.getCurrentItem() == Page_Map) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the refresh if showUsersPosition ran less than one interval
                            // ago through another path, such as the toggle or an SOS.
                            if (System.currentTimeMillis() - LastTime_showUserPosition > service.GetLocationInterval()) {

                                showUsersPosition();
                            }
                        }
                    });
                }
            }
        }, 0, service.GetLocationInterval());
    }

    public void stopUserPositionTimer() {
        if (Timer_showUserPosition != null) {
            Timer_showUserPosition.cancel();
            Timer_showUserPosition = null;
        }
    }

    /**
     * Group indices above 0 only. The monitor change is announced by voice, with a toast only when
     * monitoring starts, and the list is refreshed to show the new state.
     */
    public void UpdateMonitor(int groupId) {
        int idx = service.getGroupIdx(groupId);
        if (idx > 0) {
            if (service.GroupIsMonitor(idx) == 1) {
                service.voiceBroadcast(getString(R.string.monitorGroup) + "," + service.GetGroupName(idx), true);
                AndroidUtil.showToast(this, getString(R.string.monitorGroup) + " " + service.GetGroupName(idx));
            } else {
                service.voiceBroadcast(getString(R.string.cancelMonitorGroup) + "," + service.GetGroupName(idx), true);
            }

            UpdateUserList();
        }
    }

    /**
     * Loads the track for one user over Track_startTime to Track_endTime. A user chosen through
     * getUserTrack is used once and then cleared; otherwise the spinner position indexes
     * PocService.UserItemlList. The throttle timestamp updates only when a user was found.
     */
    public void getTrack(View view) {
        if ((service.GetPrivilege() & 0x00001000) == 0) {
            AndroidUtil.showToast(this, getString(R.string.noPrivilege));
            return;
        }

        if (System.currentTimeMillis() - LastTime_showGetTrack < OperationInterval) {
            AndroidUtil.showToast(this, getString(R.string.tooFrequentOperation));
            return;
        }

        buttonTone();
        clearTrack();

        long seleId;
        if (GetTrack_userId > 0) {
            seleId = GetTrack_userId;
            int idx = service.getUserItemIdx(seleId);
            Spinner_user.setSelection(idx);

            GetTrack_userId = 0;
        } else {
            int idx = Spinner_user.getSelectedItemPosition();

            // The position is range-checked because the spinner may hold no selection or be out of
            // step with a newly rebuilt list.
            if (idx >= 0 && idx < PocService.UserItemlList.size()) {
                seleId = PocService.UserItemlList.get(idx).getId();
            } else {
                seleId = 0;
            }
        }
        if (seleId > 0) {
            if (GooglePlayServicesAvailable(true)) {
                getTrack_google(seleId);
            }

            LastTime_showGetTrack = System.currentTimeMillis();
        }

    }

    /**
     * Removes track markers and the track line from the map before a new track or after the
     * position filter changes.
     */
    public void clearTrack() {
        for (Marker marker : Marker_google_points) {
            marker.remove();
        }
        Marker_google_points.clear();
        if (Track_google != null) {
            Track_google.remove();
        }
    }

    /**
     * Runs its setup once. If the map fragment is not found, the exception reaches setMap, and
     * since hasInitGoogleMap stays false the next setMap retries.
     */
    public void initGoogleMap() throws Exception {
        if (!hasInitGoogleMap) {
            initBitmapDescriptor_google();
            View_GoogleMap = getLayoutInflater().inflate(R.layout.googlemap, null);
            MapFragment_google = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gmapView);

            MapFragment_google.getMapAsync(new MyGoogleMapReadyCallback());

            hasInitGoogleMap = true;
        }
    }

    /**
     * Rebuilds the user spinner and widens the drop-down to fit the longest name. Example: a
     * longest name measuring 420 px in a 300 px spinner gives a 420 px drop-down; the spinner
     * width wins when larger. Before layout getWidth() is 0, so the measured width is used.
     */
    public void updateSpinnerUser() {
        String[] names = service.getUserNames();
        ArrayAdapter DataAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, names);
        DataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Spinner_user.setAdapter(DataAdapter);

        // make the drop-down wide enough for the longest name
        String maxNameString = CommonUtil.getMaxLengthString(names);
        TextView_measure.setText(maxNameString);
        int[] size = AndroidUtil.getMeasuredSize(TextView_measure);

        int spinnerWidth = Spinner_user.getWidth();
        int width = size[0] > spinnerWidth ? size[0] : spinnerWidth;
        Spinner_user.setDropDownWidth(width);
    }

    /**
     * Adds the own-position marker on the first fix, then moves it and updates its title on later
     * fixes.
     */
    public void setMyLocationData_google() {
        if (LatLng_google == null || googleMap == null) {
            return;
        }
        if (Marker_google_myPosition == null) {
            MarkerOptions option = new MarkerOptions().position(LatLng_google).title(locationTime).icon(BitmapDescriptor_google_myPosition);
            Marker_google_myPosition = googleMap.addMarker(option);
        } else {
            Marker_google_myPosition.setPosition(LatLng_google);
            Marker_google_myPosition.setTitle(locationTime);
        }

    }

    /**
     * Needs the online state and privilege bit 0x00001000. The timestamp is updated even when Play
     * services are unavailable, so the position timer waits a full interval before trying again.
     */
    public void showUsersPosition() {
        if (Status_Current != Status_Online) {
            return;
        }

        if ((service.GetPrivilege() & 0x00001000) == 0) {
            AndroidUtil.showToast(this, getString(R.string.noPrivilege));
            return;
        }

        if (GooglePlayServicesAvailable(false)) {
            showUsersPosition_google();
        }
        LastTime_showUserPosition = System.currentTimeMillis();
    }

    public void selectBegin(View view) {
        showPickTimeDialog(Time_Start);
    }

    public void selectEnd(View view) {
        showPickTimeDialog(Time_End);
    }

    /**
     * The pickers start at the current start or end time; OK passes the chosen values to setTime,
     * which keeps the range valid.
     */
    public void showPickTimeDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final GregorianCalendar gregorianCalendar = new GregorianCalendar();
        if (type == Time_Start) {
            gregorianCalendar.setTimeInMillis(Track_startTime);
            builder.setTitle(getString(R.string.pickStartTime));
        } else {
            gregorianCalendar.setTimeInMillis(Track_endTime);
            builder.setTitle(getString(R.string.pickEndTime));
        }
        builder.setIcon(R.drawable.time);

        View view = getLayoutInflater().inflate(R.layout.dialog_picktime, null);
        final DatePicker DatePicker_selecttime = (DatePicker) view.findViewById(R.id.DatePicker_selecttime);
        final TimePicker TimePicker_selecttime = (TimePicker) view.findViewById(R.id.TimePicker_selecttime);
        DatePicker_selecttime.updateDate(gregorianCalendar.get(Calendar.YEAR), gregorianCalendar.get(Calendar.MONTH), gregorianCalendar.get(Calendar.DATE));
        TimePicker_selecttime.setCurrentHour(gregorianCalendar.get(Calendar.HOUR_OF_DAY));
        TimePicker_selecttime.setCurrentMinute(gregorianCalendar.get(Calendar.MINUTE));
        builder.setView(view);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setTime(type, DatePicker_selecttime.getYear(), DatePicker_selecttime.getMonth(), DatePicker_selecttime.getDayOfMonth(),
                        TimePicker_selecttime.getCurrentHour(), TimePicker_selecttime.getCurrentMinute());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog alertDialog = builder.create();
        AndroidUtil.setAlertDialogWindow(alertDialog);
        alertDialog.show();
        AndroidUtil.setAlertDialogButton(alertDialog);
    }

    // keeps the track range positive and at most 12 hours, moving the other end by one hour if needed
    public void setTime(int type, int year, int month, int day, int hour, int minute) {
        Calendar calendar = CommonUtil.getCalendar(year, month, day, hour, minute, 0);
        String timeStr = CommonUtil.getTimeString("MM-dd HH:mm", calendar);
        // Example: with the end at 18:00, picking a start of 19:00 gives a negative span, so the
        // end moves to 20:00; a start of 04:00 gives 14 hours, over the limit, so the end moves to
        // 05:00.
        if (type == Time_Start) {
            TextView_begin.setText(timeStr);
            Track_startTime = calendar.getTimeInMillis();
            try {
                long diff = Track_endTime - Track_startTime;
                // 12 * 60 * 60 * 1000 is 43,200,000 ms and fits in an int.
                if (diff <= 0 || diff > 12 * 60 * 60 * 1000) {
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    timeStr = CommonUtil.getTimeString("MM-dd HH:mm", calendar);
                    TextView_end.setText(timeStr);
                    Track_endTime = calendar.getTimeInMillis();
                }
            } catch (Exception e) {
            }

        } else {
            // Mirror case: with the start at 11:00, picking an end of 10:00 moves the start to
            // 09:00.
            TextView_end.setText(timeStr);
            Track_endTime = calendar.getTimeInMillis();
            try {
                long diff = Track_endTime - Track_startTime;
                if (diff <= 0 || diff > 12 * 60 * 60 * 1000) {
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                    timeStr = CommonUtil.getTimeString("MM-dd HH:mm", calendar);
                    TextView_begin.setText(timeStr);
                    Track_startTime = calendar.getTimeInMillis();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The tag is the user id set on the list row's track button. Switching to the map page
     * triggers onPageSelected, whose getTrack call consumes GetTrack_userId.
     */
    public void getUserTrack(View view) {
        buttonTone();
        GetTrack_userId = (Long) view.getTag();
        ViewPager_main.setCurrentItem(Page_Map);
    }

    /**
     * With showErrors, the Play services error dialog is shown when the library offers one for the
     * result code.
     */
    public boolean GooglePlayServicesAvailable(boolean showErrors) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int resultCode = googleApi.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (showErrors) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
                if (dialog != null) {
                    dialog.show();
                }
            }
            return false;
        }
    }

    /**
     * A null zoom keeps the current zoom level; failures are only logged.
     */
    public void setCenter_google(LatLng latLng, Float zoom) {
        if (latLng == null || googleMap == null) {
            return;
        }
        try {
            CameraUpdate cameraUpdate;
            if (zoom == null) {
                cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
            }
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    /**
     * Offsets are in screen pixels; positive x pans right and positive y pans down.
     */
    public void mapScrollBy(int offsetX, int offsetY) {
        if (googleMap == null) {
            return;
        }
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(offsetX, offsetY);
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    public void mapZoomIn(View view) {
        if (googleMap == null) {
            return;
        }
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    public void mapZoomOut(View view) {
        if (googleMap == null) {
            return;
        }
        try {
            CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
            googleMap.animateCamera(cameraUpdate);
        } catch (Exception e) {
            Log.e("toPosition_google", e.getMessage());
        }
    }

    /**
     * Clears every SOS mark at once: the service's SOS set is emptied first, so cancelFocus("sos")
     * then restores those markers to their status icons.
     */
    public void showCancelSOSMarkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getString(R.string.cancelSOSMark));
        builder.setIcon(R.drawable.question);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                service.getSOSUserIds().clear();
                TextView_clearSOSMark.setVisibility(View.GONE);
                cancelFocus("sos");
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        AlertDialog alertDialog = builder.create();
        AndroidUtil.setAlertDialogWindow(alertDialog);
        alertDialog.show();
        AndroidUtil.setAlertDialogButton(alertDialog);
    }

    /**
     * The key tone plays only for one configured version type; elsewhere this does nothing.
     */
    public void buttonTone() {
        if (Config.VersionType == Config.VERSION_Rongqia) {
            service.playVoice(PocEngine.Voice_Rongqia_Key);
        }
    }

    /**
     * With a conversation open, only that conversation's messages are deleted and both lists are
     * reloaded; with none open, every message of the logged-in user is deleted.
     */
    public void clearMessage(View view) {
        buttonTone();
        if (Status_Current == Status_Online) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.clear));
            builder.setMessage(getString(R.string.sureClear));
            builder.setIcon(R.drawable.question);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    if (linkMessage != null) {
                        if (linkMessage.getGroupId() > 0) {
                            dataBaseManager.deleteGroupMessages(linkMessage.getGroupId(), linkMessage.getMyId());
                        } else {
                            dataBaseManager.deleteUserMessages(linkMessage.getOtherId(), linkMessage.getMyId());
                        }
                        detailMessageList.clear();
                        detailMessageListViewAdapter.notifyDataSetChanged();
                        dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                        messageListViewAdapter.notifyDataSetChanged();
                    } else {
                        dataBaseManager.deleteMessages(service.GetId());
                        sortMessageList.clear();
                        messageListViewAdapter.notifyDataSetChanged();
                    }

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            AlertDialog alertDialog = builder.create();
            AndroidUtil.setAlertDialogWindow(alertDialog);
            alertDialog.show();
            AndroidUtil.setAlertDialogButton(alertDialog);
        } else {
            return;
        }
    }

    /**
     * Example: a first press at time t shows the toast; a second press before t + 2000 ms exits,
     * while one at t + 2500 ms shows the toast again and restarts the window.
     */
    public void doubleClickExit() {
        Log.i("poc", "OnExit()");
        if (System.currentTimeMillis() - exitTime > InfoShowTime) {
            AndroidUtil.showToast(this, getResources().getString(R.string.pressAgain));
            exitTime = System.currentTimeMillis();
        } else {
            exit();
        }
    }

    /**
     * Stops the service before finishing, so the app does not keep running in the background.
     */
    public void exit() {
        stopService(new Intent(this, PocService.class));
        finish();
        AndroidUtil.cancelNotification(this, Constant.Notification_main);
        AndroidUtil.exit();
    }

    public void SetTTSStatus(int statsusTts) {
        service.SetTTSStatus(statsusTts);
    }

    /**
     * The tapped icon's MessageTag is copied to the send button, so sendMessage knows the
     * recipient. Resize mode keeps the field above the keyboard, and MyPopupWindowDismissListener
     * restores pan mode.
     */
    public void openMessagePopup(View view) {
        ImageView_openSendMessage = (ImageView) view;
        ImageView_openSendMessage.setImageResource(R.drawable.info_select);
        Button_sendMessage.setTag(view.getTag());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Popup_sendMessage.showAsDropDown(ViewPager_main);
    }

    /**
     * Sends from the detail field while a conversation is open, otherwise from the quick-send
     * field. Text is limited to 200 UTF-8 bytes; 70 three-byte characters make 210 bytes and are
     * refused. The field is cleared before sending, and the message is stored only if a send
     * happened.
     */
    public void sendMessage(View view) {
        if (!AndroidUtil.isConnectingToInternet(this)) {
            service.voiceBroadcast(getString(R.string.NetworkNotAvailable), true);
            return;
        }

        EditText editText = EditText_message;
        if (linkMessage != null) {
            editText = EditText_detailMessage;
        }

        String msg = editText.getText().toString();
        if (msg.length() > 0) {
            int length = 0;
            try {
                length = msg.getBytes("utf-8").length;
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            if (length <= 200) {
                editText.setText(null);

                MyMessage message = new MyMessage();
                message.setMyId(service.GetId());
                message.setMessage(msg);
                message.setTime(dateFormat.format(System.currentTimeMillis()));
                message.setType(1);
                message.setData(null);

                boolean hasSend = false;
                MessageTag tag = (MessageTag) view.getTag();
                // Group sends need the group to be in the service's list at an index above 0,
                // which excludes the friend-list row; user sends need the user online with a
                // status other than 1.
                if (tag.getType() == 0) {
                    int idx = service.getGroupIdx(tag.getId());
                    if (idx > 0) {
                        message.setGroupId(tag.getId());
                        message.setOtherId(0);
                        message.setGroupName(service.GetGroupName(idx));
                        service.SendGroupMsg(tag.getId(), msg);
                        hasSend = true;
                    }
                } else {
                    long otherId = tag.getId();
                    User user = service.getOnlineUser(otherId);
                    if (user != null && user.getStatus() != 1) {
                        message.setGroupId(0);
                        message.setOtherId(otherId);
                        message.setOtherName(user.getName());
                        service.SendUserMsg(otherId, msg);
                        hasSend = true;
                    }
                }

                if (hasSend) {
                    service.playVoice(PocEngine.Voice_Success);
                    dataBaseManager.addMessage(message);
                    dataBaseManager.getSortMessages(sortMessageList, service.GetId());
                    messageListViewAdapter.notifyDataSetChanged();

                    // The open conversation is reloaded using the tag's id and scrolled to the
                    // newest message.
                    if (linkMessage != null) {
                        if (tag.getType() == 0)//group
                        {
                            dataBaseManager.getGroupMessages(detailMessageList, service.GetId(), tag.getId());
                        } else {
                            dataBaseManager.getUserMessages(detailMessageList, service.GetId(), tag.getId());
                        }
                        detailMessageListViewAdapter.notifyDataSetChanged();

                        detailMessageListView.setSelection(detailMessageList.size() - 1);
                    }

                }

                // The quick-send popup and keyboard close even when nothing was sent.
                Popup_sendMessage.dismiss();
                AndroidUtil.hideSoftInputFromWindow(this, getWindow().getDecorView().getWindowToken());
                AndroidUtil.hideSoftInputFromWindow(this, detailMessageView.getWindowToken());

            } else {
                AndroidUtil.showToast(this, getString(R.string.msgTooLong));
            }
        }


    }

    /**
     * Pull and force-join appear only while in a group and not on the friend list. Force-exit
     * needs privilege bit 0x00000200 and temporary-group invite bit 0x00000002. The menu is
     * measured first so it can be aligned to the right of the title bar.
     */
    public void showGroupMenu(View view) {

        if (service.GetActiveGroupId() != 0xffffffffL && !PocService.ShowBuddyList) {
            Button_pullUsersToGroup.setVisibility(View.VISIBLE);
            Button_disUsersJoin.setVisibility(View.VISIBLE);
            GroupMenu_line1.setVisibility(View.VISIBLE);
            GroupMenu_line2.setVisibility(View.VISIBLE);
        } else {
            Button_pullUsersToGroup.setVisibility(View.GONE);
            Button_disUsersJoin.setVisibility(View.GONE);
            GroupMenu_line1.setVisibility(View.GONE);
            GroupMenu_line2.setVisibility(View.GONE);
        }

        if ((service.GetPrivilege() & 0x00000200) == 0) {
            Button_forceUserExit.setVisibility(View.GONE);
            GroupMenu_line3.setVisibility(View.GONE);
        } else {
            Button_forceUserExit.setVisibility(View.VISIBLE);
            GroupMenu_line3.setVisibility(View.VISIBLE);
        }

        if ((service.GetPrivilege() & 0x00000002) == 0) {
            Button_inviteTmpGroup.setVisibility(View.GONE);
        } else {
            Button_inviteTmpGroup.setVisibility(View.VISIBLE);
        }
        // align the menu to the right edge of the title bar
        int rlWidth = RelativeLayout_title.getWidth();

        LinearLayout_groupMenu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int menuWidth = LinearLayout_groupMenu.getMeasuredWidth();

        int right = getResources().getDimensionPixelOffset(R.dimen.dp10);
        // Example: a 1080 px title bar, a 400 px menu and a 30 px margin put the menu at x offset
        // 650.
        PopupWindow_groupMenu.showAsDropDown(RelativeLayout_title, rlWidth - menuWidth - right, 0);
    }

    /**
     * Sets the two service flags that UserListAdapter reads, stores the mode for later rebuilds,
     * then refreshes through UpdateGroup. The group menu icon reappears for the user modes only
     * while some users are still selected.
     */
    public void changeUserListShow(int type) {
        if (type == ShowGroup) {
            service.setShowGroupList(true);
            service.setShowBuddyList(false);
            ImageView_groupMenu.setVisibility(View.INVISIBLE);
        } else if (type == ShowUser) {
            service.setShowGroupList(false);
            service.setShowBuddyList(false);
            if (service.getCheckedUserIds().size() > 0) {
                ImageView_groupMenu.setVisibility(View.VISIBLE);
            }
        } else if (type == ShowBuddy) {
            service.setShowBuddyList(true);
            service.setShowGroupList(false);
            if (service.getCheckedUserIds().size() > 0) {
                ImageView_groupMenu.setVisibility(View.VISIBLE);
            }
        }
        service.setUserListShowType(type);
        UpdateGroup();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                int result = grantResults[i];
            }
        }
    }

    /**
     * Records when the fix arrived, converts it with CoordinateUtil.wgs2gg and moves the own
     * marker; the camera centres at zoom 14 only on the first fix.
     */
    public void onReceiveLocation(Location location) {
        locationTime = dateFormat.format(System.currentTimeMillis());

        LatLng_google = CoordinateUtil.wgs2gg(location);

        setMyLocationData_google();

        if (!HasSetCenter_google) {
            setCenter_google(LatLng_google, 14f);
            HasSetCenter_google = true;
        }

    }

    /**
     * Waits for the next key to become the PTT key. The key listener is attached after show(),
     * saves the key code of the first key event and dismisses the dialog. The positive button
     * removes the stored key instead.
     */
    public void customizePTTButton(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getString(R.string.pressButton));
        builder.setIcon(R.drawable.alert);
        builder.setPositiveButton(R.string.cancelCustomize, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AndroidUtil.delSharedPreferences(MainView.this, "CustomPTTKeyCode");
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        AlertDialog alertDialog = builder.create();
        AndroidUtil.setAlertDialogWindow(alertDialog);
        alertDialog.show();
        AndroidUtil.setAlertDialogButton(alertDialog);
        // the next key pressed becomes the PTT key
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                AndroidUtil.saveSharedPreferences(MainView.this, "CustomPTTKeyCode", keyCode);
                dialog.dismiss();

                return true;
            }
        });
    }

    /**
     * The dialog is built once and reused. Its positive button starts or stops scanning by the
     * current state; a listener set on the button after show() keeps the dialog open.
     */
    public void showSearchBluetoothDeviceDialog() {
        if (AlertDialog_searchBlueTooth == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ScanBluetoothDevice));
            builder.setIcon(R.drawable.alert);
            builder.setView(Dialog_searchBluetoothDevice);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.StopScan), null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    myBluetoothEngine.stopLeScan();
                }
            });
            AlertDialog_searchBlueTooth = builder.create();
            AndroidUtil.setAlertDialogWindow(AlertDialog_searchBlueTooth);
        }
        if (AlertDialog_searchBlueTooth.isShowing()) {
            return;
        }
        AlertDialog_searchBlueTooth.show();
        AndroidUtil.setAlertDialogButton(AlertDialog_searchBlueTooth);
        AlertDialog_searchBlueTooth.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.StopScan));
        // set after show() so the button does not dismiss the dialog
        AlertDialog_searchBlueTooth.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (service.getCurrentBluetoothState() == MyBluetoothEngine.NotLeScan) {
                    myBluetoothEngine.startLeScan();
                    ((Button) view).setText(getString(R.string.StopScan));
                } else {
                    myBluetoothEngine.stopLeScan();
                    ((Button) view).setText(getString(R.string.StartScan));
                }
            }
        });
    }

    /**
     * Empties the device list after a disconnect so the next scan starts clean.
     */
    public void bluetoothDisConnected() {
        bluetoothDevices.clear();
        bluetoothDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Syncs the slider with the stream volume; MySeekBarChangeListener then sets the same volume
     * again.
     */
    public void onVolumeChange() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar_volumeControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void OnMessageBack(View view) {
        Popup_detailMessage.dismiss();
    }

    /**
     * A time from today shows as HH:mm, for example 14:05:33 shows 14:05; other days show only
     * yyyy-MM-dd. An unparsable string leaves the calendar at now, so it shows as the current
     * time.
     */
    public String getMessageTime(String timeStr) {
        Calendar calendar = new GregorianCalendar();
        try {
            calendar.setTime(dateFormat.parse(timeStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar todayCalendar = new GregorianCalendar();
        if (calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH) && calendar.get(Calendar.DATE) == todayCalendar.get(Calendar.DATE)) {
            return detailMessageTimeFormat.format(calendar.getTime());
        } else {
            return detailMessageDayFormat.format(calendar.getTime());
        }

    }

    /**
     * The confirmation dialog appears only when some user is marked SOS.
     */
    public void clearSOS(View view) {
        if (service.getSOSUserIds().size() > 0) {
            showCancelSOSMarkDialog();
        }
    }

    public void mapUp(View view) {
        // Pans by half the screen height; for a 1920 px tall screen that is 960 px.
        mapScrollBy(0, -size.y / 2);
    }

    public void mapDown(View view) {
        mapScrollBy(0, size.y / 2);
    }

    public void mapLeft(View view) {
        mapScrollBy(-size.x / 2, 0);
    }

    public void mapRight(View view) {
        mapScrollBy(size.x / 2, 0);
    }

    public void setCurrentPage(int index) {
        ViewPager_main.setCurrentItem(index);
    }

    // switches the PTT button between the normal and the big layout
    private void updateCenterButtonSize() {
        // Null-checked because the checked-change listener may run before initView has found the
        // button. The big setting stacks both rows vertically and uses the larger button image.
        if (Button_speak != null) {
            Boolean bigSizeCenter = AndroidUtil.loadSharedPreferences(this, "BigSizeCenter", false);
            Button_speak.requestLayout();
            if (bigSizeCenter) {
                llFirst.setOrientation(LinearLayout.VERTICAL);
                llSecond.setOrientation(LinearLayout.VERTICAL);
                Button_speak.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_ptt_desktop_big));
            } else {
                llFirst.setOrientation(LinearLayout.HORIZONTAL);
                llSecond.setOrientation(LinearLayout.HORIZONTAL);
                Button_speak.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selector_ptt_desktop));
            }
        }
    }



    /**
     * FLAG_NO_CREATE returns null when no PendingIntent with request code 1001 exists, so the
     * hourly alarm is scheduled only if none is registered; later launches do not reset it.
     */
    private void startCacheClearService() {
        Intent intent = new Intent(this, CacheClearService.class);
        boolean work = (PendingIntent.getService(MainView.this, 1001, intent, PendingIntent.FLAG_NO_CREATE) != null);
        if (!work) {
            AlarmManager am;
            PendingIntent pi;
            am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);// runs the service once an hour
            pi = PendingIntent.getService(MainView.this, 1001,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first run is immediate, then about hourly; RTC_WAKEUP can wake the device.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, pi);
        }
    }


    /**
     * Any previous clock timer is cancelled before a new one is scheduled at once and then every
     * 1000 ms; onResume calls this on each resume.
     */
    private void startCurrentTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        timerTask = null;
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerClockUpdate();
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        }
    }


    /**
     * Updates the map page's group line with the same total/in-group/other-group counts the list
     * uses, for the active group; on other pages it does nothing.
     */
    private void showCurrentGroupInfo() {
        if (ViewPager_main.getCurrentItem() == Page_Map) {
            if (tvCurrentGroup != null && tvCurrentGroupInfo != null) {
                int numberOfUsers = 0;
                int numberOfOtherGroupUser = 0;
                int currentGroupIndex = service.getActiveGroupIdx();
                int gpCount = service.GroupUserCount(service.getActiveGroupIdx());
                for (int j = 0; j < gpCount; j++) {
                    int userStatus = service.GetGroupUserStatus(currentGroupIndex, j);
                    switch (userStatus) {
                        case 3:
                            numberOfUsers++;
                            break;
                        case 2:
                            numberOfOtherGroupUser++;
                            break;
                    }
                }

                tvCurrentGroup.setText(service.GetActiveGroupName());
                tvCurrentGroupInfo.setText("(" + gpCount + "/" + numberOfUsers + "/" + numberOfOtherGroupUser + ")");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the map page, back returns to the group page instead of leaving.
        if (ViewPager_main != null && ViewPager_main.getCurrentItem() == Page_Map) {
            ViewPager_main.setCurrentItem(Page_Group);
        } else {
            super.onBackPressed();
        }

    }

    public void clickMyPosition(View view) {
        // Recentres on the last own position at zoom 14; does nothing before the first fix.
        setCenter_google(LatLng_google, 14f);
    }

    public void clickMapMode(View view) {
        Spinner_mapMode.performClick();
    }

    /**
     * Returns to the group list on the group page.
     */
    public void clickSlotChange(View view) {
        changeUserListShow(ShowGroup);
        ViewPager_main.setCurrentItem(Page_Group);
    }

    /**
     * Both callbacks only remove the progress dialog; the response is not read.
     */
    @Override
    public void onTaskCompleted(Call<ResponseBody> call, Response<ResponseBody> response, String result, int code) {
        AndyUtils.removeCustomProgressDialog();
    }

    @Override
    public void onTaskFailed(Call<ResponseBody> call, Throwable t, int code) {
        AndyUtils.removeCustomProgressDialog();

    }

    /**
     * Fetches all positions and rebuilds the user markers. Each line becomes a marker if the user
     * is known to the service and, unless showAllPosition is set, the position is at most 30
     * minutes old. focusOn(false) then reapplies SOS and speaker icons without moving the camera.
     */
    public void showUsersPosition_google() {
        if (googleMap == null) {
            return;
        }

        appAction.getUsersPosition(service.GetId(), "0", new ActionCallbackListener<String>() {
            @Override
            public void onSuccess(String response) {
                for (Marker marker : Marker_google_users) {
                    marker.remove();
                }
                Marker_google_users.clear();
                // each line: userId:lat,lng,time
                String[] datas = response.split("\n");
                for (int i = 0; i < datas.length; i++) {
                    // The limit of 2 splits only at the first colon, so colons inside the time
                    // stay in the location part.
                    String[] parts = datas[i].split(":", 2);
                    if (parts.length < 2) {
                        continue;
                    }
                    String userid = parts[0];
                    String location = parts[1];
                    parts = location.split(",");
                    String latitude = parts[0];
                    String longitude = parts[1];
                    String locationDate = parts[2];
                    locationDate = CommonUtil.transTime(locationDate, 1);
                    User user = service.getUser(Long.valueOf(userid.trim()));
                    if (user != null) {
                        Calendar calendar = new GregorianCalendar();
                        try {
                            calendar.setTime(dateFormat.parse(locationDate));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // 30 * 60 * 1000 is 1,800,000 ms; an older fix is drawn only when
                        // showAllPosition is true.
                        if (showAllPosition || (System.currentTimeMillis() - calendar.getTimeInMillis()) <= 30 * 60 * 1000) {
                            LatLng latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));

                            // Icons are cached per name and status; the status picks the label
                            // style, and any status other than 3 or 2 uses the offline label.
                            String key = user.getName() + "_" + user.getStatus();
                            BitmapDescriptor bitmapDescriptor = HashMap_google_bitmapDescriptor.get(key);
                            if (bitmapDescriptor == null) {
                                TextView textView = TextView_offLine;
                                if (user.getStatus() == 3) {
                                    textView = TextView_thisGroup;
                                } else if (user.getStatus() == 2) {
                                    textView = TextView_otherGroup;
                                }
                                textView.setText(user.getName());
                                Bitmap bitmap = AndroidUtil.convertViewToBitmap(textView);
                                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                                HashMap_google_bitmapDescriptor.put(key, bitmapDescriptor);
                            }

                            // The snippet holds only the user id; focusOn and cancelFocus add and
                            // strip state tags after it.
                            MarkerOptions option = new MarkerOptions().position(latLng).title(locationDate).snippet(String.valueOf(user.getId())).icon(bitmapDescriptor);
                            Marker_google_users.add(googleMap.addMarker(option));
                        }
                    }
                }
                Log.i("showUsersPosition", "" + datas.length);
                focusOn(false);
            }

            @Override
            public void onFailure(String message) {

            }
        });

    }

    /**
     * Requests the track for one user between the two range times converted by CommonUtil, then
     * draws a marker per point and a line through them. A response without ";" is treated as no
     * track.
     */
    public void getTrack_google(long userId) {
        if (googleMap == null) {
            return;
        }

        String start = CommonUtil.convertTimeZoneToMinus7(Track_startTime);
        String end = CommonUtil.convertTimeZoneToMinus7(Track_endTime);

        appAction.GetTrack(userId, start, end, new ActionCallbackListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (response.contains(";")) {
                    List<LatLng> latlngs = new ArrayList<LatLng>();
                    String[] datas = response.split(";");
                    for (int i = 0; i < datas.length; i++) {
                        // Entries of 10 characters or fewer are skipped without being parsed.
                        if (datas[i].length() > 10) {
                            String[] parts = datas[i].split(",");
                            double latitude = Double.parseDouble(parts[0]);
                            double longitude = Double.parseDouble(parts[1]);
                            String locationTime = CommonUtil.transTime(parts[2], 1);
                            LatLng latLng = new LatLng(latitude, longitude);
                            latlngs.add(latLng);
                            // the first point is the latest one
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptor_google_point;
                            // The first point gets the end icon and the camera centres on it.
                            if (i == 0) {
                                bitmapDescriptor = BitmapDescriptor_google_end;
                                setCenter_google(latLng, null);
                            } else if (i == datas.length - 2 && i > 0) {
                                bitmapDescriptor = BitmapDescriptor_google_start;
                            }

                            MarkerOptions option = new MarkerOptions().position(latLng).title(locationTime).icon(bitmapDescriptor);
                            Marker_google_points.add(googleMap.addMarker(option));
                        }
                    }
                    // A line is drawn only when at least two points were parsed; single points
                    // stay as markers.
                    if (latlngs.size() >= 2) {
                        PolylineOptions polylineOptions = new PolylineOptions().width(10).zIndex(100).color(getResources().getColor(R.color.primary)).addAll(latlngs);
                        Track_google = googleMap.addPolyline(polylineOptions);
                    }
                } else {
                    AndroidUtil.showToast(MainView.this, getString(R.string.noTrack));
                }
            }

            @Override
            public void onFailure(String message) {
                // The failure message is shown as a toast.
                AndroidUtil.showToast(MainView.this, message);
            }
        });
    }


}
