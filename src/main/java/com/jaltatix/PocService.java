/*
 * Runs the push-to-talk client as a sticky Android service. It creates a PocEngine, starts the
 * engine's task loop on a separate POCThread, and exposes most engine calls through thin wrapper
 * methods. Engine events such as login results, group changes, talker changes and incoming
 * messages arrive through the public Show*, Update*, Notify* and SetTalker methods. These post
 * work to the service's main-thread handler and send UI messages to MainView's handler when
 * setMainView has attached one. Key-press broadcasts, Bluetooth state callbacks and location fixes
 * drive the PTT, SOS, group-switching and user-selection logic. That logic shares the static user
 * and group lists, the checked user ids and the PTT timing flags.
 */
package com.jaltatix;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaltatix.api.AppAction;
import com.jaltatix.car.audio.Voice;
import com.jaltatix.common.Config;
import com.jaltatix.common.Constant;
import com.jaltatix.common.Methods;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.engine.MyBluetoothEngine;
import com.jaltatix.entity.Group;
import com.jaltatix.entity.MyMessage;
import com.jaltatix.entity.User;
import com.jaltatix.listener.MyActivityLifecycleCallbacks;
import com.jaltatix.listener.MyGpsLocationListener;
import com.jaltatix.listener.MyNetworkLocationListener;
import com.jaltatix.manager.SpeakWindowManager;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.CommonUtil;
import com.jaltatix.util.MySpeechSynthesizer;
import com.jaltatix.util.MyUserComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the binder, the engine and all client state; bound clients reach this instance through
 * PocBinder.getService.
 */
public class PocService extends Service {
	public static final String SETTINGS_QCHAT_LOCK = "settings_qchat_lock";
	/**
	 * Connection states as compared against GetCurrentState(); SuspendViewClickEvent cancels login
	 * in the OffLine and Logining states.
	 */
	public static final int OffLine = 0;
	public static final int Logining = 1;
	public static final int OnLine = 2;
	public static final int Logouting = 3;
	public static final int MaxInviteCount = 5;

	/**
	 * Time_RecordDelay is the delay in ms before EndPTT runs after a release. MinRecordInterval is
	 * the minimum gap in ms between that EndPTT and the next StartPTT that OnStartPtt accepts.
	 */
	private static final int Time_RecordDelay = 500;
	private static final int TONE_RELATIVE_VOLUME = 80;
	private static final int TONE_LENGTH_MS = 100;
	private static final int MinRecordInterval = 300;
	/**
	 * Lower bound in ms for the location update interval; GetLocationInterval raises smaller
	 * engine values to it.
	 */
	private static final int MinLocationInterval = 30000;
	/**
	 * Passed to the engine in onPostTaskRun through SetLogType and SetHeartTime, before any
	 * automatic login.
	 */
	private static final int LogType = 1;
	private static final int HeartTime = 18;

	/**
	 * Id of the sound loop started by loopPlayVoice; a value above 0 means a loop is active, and
	 * StopPlay resets it to 0.
	 */
	public int PlayVoiceId;

	private ToneGenerator mToneGenerator;
	/**
	 * Guards creation, use and release of mToneGenerator, so playTone never uses a generator that
	 * onDestroy is releasing.
	 */
	private Object mToneGeneratorLock = new Object();
	private MyUserComparator myUserComparator = new MyUserComparator();
	private IBinder mBinder = new PocBinder();
	private PocEngine pocEngine;
	/**
	 * User ids picked for temporary-group invite, pull, disjoin and force-exit. singleCall resets
	 * it to one id, and it is cleared after a pull, disjoin or force-exit that sent ids, and when
	 * UpdateGroup sees the temporary group end.
	 */
	private ArrayList<Long> checkedUserIds = new ArrayList<Long>(
			MaxInviteCount);
	/**
	 * Created while the service is constructed, which for an Android service happens on the main
	 * thread, so every Runnable posted here runs on the main looper.
	 */
	private Handler handler = new Handler();
	/**
	 * When set, ShowLoginView clears it and calls OnLogin, so the next switch to the login view
	 * triggers a fresh login.
	 */
	public boolean ReLogin_TimeChange = false;
	private ArrayList<String> SOSMessageList = new ArrayList<String>();
	private int currentBluetoothState = 0;
	private String PocStrings[];
	/**
	 * Checked by ShowUserListView and ShowLoginView: a successful login is logged out again, and
	 * the following login view clears the flag and logs in with the stored account.
	 */
	private boolean ReLogin_ReloadAccountPwd = false;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private boolean hasTmpGroup = false;
	private OnlineLightsCallback onlineLightsCallback = new OnlineLightsCallback();
	private MySpeechSynthesizer mySpeechSynthesizer;
	private ArrayList<Long> SOSUserIds = new ArrayList<Long>();
	/**
	 * HasStartRecord is true from an accepted StartPTT until the delayed EndPTT runs.
	 * HasPostEndPTT is true while that delayed EndPTT is pending, so repeated releases post it
	 * only once.
	 */
	private boolean HasStartRecord = false;
	private boolean HasPostEndPTT = false;
	private boolean firstHasWindowFocusAndService = true;
	/**
	 * Wall-clock ms at which the last delayed EndPTT ran, used by OnStartPtt for the
	 * MinRecordInterval check.
	 */
	private long StopRecordTime;
	private MainView mainView;
	private DataBaseManager dataBaseManager;
	private Handler mainViewHandler;
	private MyDynamicBroadcastReceiver myDynamicBroadcastReceiver;
	private MyBateryBroadcastReceiver myBateryBroadcastReceiver;
	private boolean hasRegisteDynamicBroadcastReceiver = false;
	private boolean hasRegisteBateryBroadcastReceiver = false;
	private int UserListShowType = MainView.ShowGroup; // 1 组列表 2 组用户列表
	private AppAction appAction;
	public static boolean ShowBuddyList = false;
	/**
	 * Static snapshots rebuilt by updateUserItemlList and updateGroupItemList.
	 * getShowGroupOnlineUserIds, getUserNames and getUserItemIdx read UserItemlList, so they see
	 * whatever the last rebuild left.
	 */
	public static ArrayList<User> UserItemlList = new ArrayList<User>();
	public static ArrayList<Group> GroupItemlList = new ArrayList<Group>();
	public static boolean ShowGroupList = true;
	/**
	 * Currently selected user for single calls; 0 means none, and getNextOnlineUserId then starts
	 * from the first online user.
	 */
	private long selectedUserId;
	private MyBluetoothEngine myBluetoothEngine;
	/**
	 * Id of the group UserGroup last announced; 0 makes the next group update announce again.
	 */
	private long voiceGroupId;
	/**
	 * Floating note view made by showSubView; null until a note is first shown and again after an
	 * attached note is removed.
	 */
	private View suspendView;
	private MyGpsLocationListener myGpsLocationListener;
	private MyNetworkLocationListener myNetworkLocationListener;
	private Voice voice;

	/**
	 * initData must run before StartPOCThread because the thread uses the pocEngine created there.
	 */
	@Override
	public void onCreate() {
		Log.i("poc", "onCreate");
		initData();
		StartPOCThread();
	}

	/**
	 * Builds the engine and helpers, registers the key and Bluetooth receiver, may open MainView,
	 * and holds the CPU via AndroidUtil.keepCPU. onDestroy undoes the receiver registration and
	 * the CPU hold.
	 */
	public void initData() {
		pocEngine = new PocEngine(this);

		mySpeechSynthesizer = new MySpeechSynthesizer(this);
		PocStrings = getResources().getStringArray(R.array.PocString);

		appAction = AppAction.getInstance(this);
		myBluetoothEngine = MyBluetoothEngine.getInstance(this,
				new MyBLEBluetoothStateChangeCallBack());

		myGpsLocationListener = new MyGpsLocationListener(this);
		myNetworkLocationListener = new MyNetworkLocationListener(this);

		dataBaseManager = DataBaseManager.getInstance(this);

		voice = new Voice(this);

		registerDynamicReceiver();

		startMianView();

		AndroidUtil.keepCPU(this);
	}

	/**
	 * Each call starts a new POCThread that runs pocEngine.Init and then TaskRun.
	 */
	public void StartPOCThread() {
		Log.i("poc", "StartPOCThread()");
		new POCThread().start();
	}

	/**
	 * Caches MainView's handler so the posted UI updates can message it. Passing null detaches the
	 * view, so those updates skip UI messages and SetTalker falls back to the floating note.
	 */
	public void setMainView(MainView mainView) {
		this.mainView = mainView;
		if (this.mainView != null) {
			mainViewHandler = this.mainView.handler();
		} else {
			mainViewHandler = null;
		}
	}

	/**
	 * Returns the stored CountryIndex preference; the -1 default, or any negative value, falls
	 * back to AndroidUtil.THAILAND_INDEX.
	 */
	public int getCountryIndex() {
		int cIndex = AndroidUtil.loadSharedPreferences(this, "CountryIndex",
				-1);
		if (cIndex >= 0) {
			return cIndex;
		}
		return AndroidUtil.THAILAND_INDEX;
	}

	/**
	 * After a 100 ms delay on the main handler, pushes language, log type and heartbeat time to
	 * the engine. It then calls OnLogin when the AutoLogin preference (default true) is set, so
	 * these settings are in place before login starts.
	 */
	public void onPostTaskRun() {
		handler.postDelayed(new Runnable() {
			public void run() {
				setLanguage(getLanguage());
				SetLogType(LogType);
				SetHeartTime(HeartTime);
				boolean AutoLogin = AndroidUtil.loadSharedPreferences(
						PocService.this, "AutoLogin", true);
				if (AutoLogin) {
					OnLogin();
				}
			}
		}, 100);
	}

	/**
	 * Does nothing unless the engine is OffLine. Otherwise it loads Account and Password from
	 * preferences on the main handler, and goes on only when both exist and SaveParams succeeds.
	 * It then announces logging in and calls Login.
	 */
	public void OnLogin() {
		AndroidUtil.keepCPU(this);
		if (GetCurrentState() == OffLine) {
			handler.post(new Runnable() {
				public void run() {
					String Account = AndroidUtil.loadSharedPreferences(
							PocService.this, "Account", null);
					String Password = AndroidUtil.loadSharedPreferences(
							PocService.this, "Password", null);
					if (Account != null && Password != null) {
						int result = SaveParams(Account, Password);
						if (result == Constant.Result_Success) {
							voiceBroadcast(getString(R.string.logining), false);
							Login();
						}
					}
				}
			});
		}
	}

	/**
	 * Sets up the engine for login according to the LoginMode preference: the default mode sets
	 * the URL template and keeps the default IP, the other mode reads the Ip preference. A SetUrl
	 * failure returns at once and shows PocStrings[46]. Otherwise a password shorter than 40
	 * characters goes to SetParam and a longer one to SetParamEncode; for example, a 12-character
	 * password uses SetParam. Returns the engine's result code, showing PocStrings[45] on failure.
	 */
	public int SaveParams(String Account, String Password) {
		int LoginMode = AndroidUtil.loadSharedPreferences(this, "LoginMode", Constant.LoginMode_County);
		String Ip = "0.0.0.0";
		if (LoginMode == Constant.LoginMode_County) {
			// 如果为 http登录
			int result = SetUrl("http://ptt%d.poc.example:29999/");
			if (result == Constant.Result_Failed) {
				if (mainView != null) {
					mainView.setLoginInfo(PocStrings[46]);
				}
				return result;
			}
		} else {
			// 如果为ip登录
			Ip = AndroidUtil.loadSharedPreferences(this, "Ip", "203.0.113.10");
		}
		int result = 0;
		if (Password.length() < 40) {
			result = SetParam(Ip, Account, Password);
		} else {
			result = SetParamEncode(Ip, Account, Password);
		}
		if (result == Constant.Result_Failed) {
			if (mainView != null) {
				mainView.setLoginInfo(PocStrings[45]);
			}
		}
		return result;
	}

	/**
	 * Returns START_STICKY so the system recreates the service after killing it; the intent itself
	 * is only logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("poc", "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}

	/**
	 * Unregisters only receivers whose flags show they were registered, then stops location
	 * updates and releases the tone generator under its lock. It releases the CPU hold last, then
	 * cancels and destroys the engine, printing any exception the engine throws.
	 */
	@Override
	public void onDestroy() {
		Log.i("poc", "onServiceDestroy");
		if (hasRegisteDynamicBroadcastReceiver) {
			unregisterReceiver(myDynamicBroadcastReceiver);
		}
		if (hasRegisteBateryBroadcastReceiver) {
			unregisterReceiver(myBateryBroadcastReceiver);
		}
		stopLocationUpdates();
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
		AndroidUtil.releaseCPU();
		try {
			pocEngine.TaskCancel();
			pocEngine.Destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("poc", "onBind");
		return mBinder;
	}

	/**
	 * Local binder returned by onBind; getService is package-private, so only classes in this
	 * package can reach the service through it.
	 */
	public class PocBinder extends Binder {
		PocService getService() {
			return PocService.this;
		}
	}

	/**
	 * Creates the ToneGenerator on first use, on the music stream at relative volume 80, and plays
	 * the tone for 100 ms, all under mToneGeneratorLock.
	 */
	void playTone(int tone) {
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_RELATIVE_VOLUME);
			}
			mToneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	/**
	 * Runs engine initialization and then its task loop off the main thread.
	 */
	class POCThread extends Thread {

		public void run() {
			Log.i("poc", "pocEngine.TaskRun()");
			pocEngine.Init();
			pocEngine.TaskRun();
		}
	}

	/**
	 * From here most methods forward to PocEngine with the same arguments and return its result
	 * codes. Group and user accessors take positions in the engine's current group and member
	 * lists.
	 */
	public long GetId() {
		return pocEngine.GetID();
	}

	public String GetIp() {
		return pocEngine.GetIp();
	}

	public String GetAccount() {
		return pocEngine.GetAccount();
	}

	public String GetPassword() {
		return pocEngine.GetPwd();
	}

	public int SetParam(String Ip, String Account, String Password) {
		return pocEngine.SetParam(Ip, Account, Password);
	}

	public int SetParamEncode(String Ip, String Account, String Password) {
		return pocEngine.SetParamEncode(Ip, Account, Password);
	}

	public int SetUrl(String url) {
		return pocEngine.SetUrl(url);
	}

	public String GetUrl() {
		return pocEngine.GetUrl();
	}

	public int Login() {
		return pocEngine.Login();
	}

	public int CancelLogin() {
		return pocEngine.CancelLogin();
	}

	/**
	 * Announces logging out before asking the engine to log out.
	 */
	public int LogOut() {
		voiceBroadcast(getString(R.string.logouting), false);
		return pocEngine.Logout();
	}

	public int StartPTT() {
		return pocEngine.StartPTT();
	}

	public int EndPTT() {
		return pocEngine.EndPTT();
	}

	public int EnterGroup(long GroupId) {
		return pocEngine.EnterGroup(GroupId);
	}

	public int LeaveGroup() {
		return pocEngine.LeaveGroup();
	}

	public int AddMonitorGroup(long GroupId) {
		return pocEngine.AddMonitorGroup(GroupId);
	}

	public int RemoveMonitorGroup(long GroupId) {
		return pocEngine.RemoveMonitorGroup(GroupId);
	}

	public int InviteTmpGroup(long[] UserIds) {
		return pocEngine.InviteTmpGroup(UserIds);
	}

	public int PullUsersToGroup(long[] UserIds) {
		return pocEngine.PullUsersToGroup(UserIds);
	}

	public int DisJoinUser(long[] UserIds) {
		return pocEngine.DisJoinUser(UserIds);
	}

	public int GroupCount() {
		return pocEngine.GroupCount();
	}

	public long GetGroupId(int index) {
		return pocEngine.GetGroupId(index);
	}

	public String GetGroupName(int index) {
		return pocEngine.GetGroupName(index);
	}

	public int GroupIsMonitor(int index) {
		return pocEngine.GroupIsMonitor(index);
	}

	public int GroupIsTmpGroup(int index) {
		return pocEngine.GroupIsTmpGroup(index);
	}

	public int setLanguage(int index) {
		return pocEngine.SetLanguage(index);
	}

	public int SetTTSStatus(int status) {
		return pocEngine.SetTTSStatus(status);
	}

	public int GroupUserCount(int GroupIndex) {
		return pocEngine.GroupUserCount(GroupIndex);
	}

	public String GetGroupUserName(int GroupIndex, int UserIndex) {
		return pocEngine.GetGroupUserName(GroupIndex, UserIndex);
	}

	public int GetGroupUserStatus(int GroupIndex, int UserIndex) {
		return pocEngine.GetGroupUserStatus(GroupIndex, UserIndex);
	}

	public long GetGroupUserId(int GroupIndex, int UserIndex) {
		return pocEngine.GetGroupUserId(GroupIndex, UserIndex);
	}

	public long GetActiveGroupId() {
		return pocEngine.GetActiveGroupId();
	}

	public String GetActiveGroupName() {
		return pocEngine.GetActiveGroupName();
	}

	public String GetSelfName() {
		return pocEngine.GetSelfName();
	}

	public int GetCurrentState() {
		return pocEngine.GetCurrentState();
	}

	public int GetPrivilege() {
		return pocEngine.GetPrivilege();
	}

	public int GetTmpGroupStatus() {
		return pocEngine.HasTmpGroup();
	}

	/**
	 * Treats the engine interval as seconds: multiplies it by 1000, then raises it to at least
	 * MinLocationInterval. Example: 10 gives 10000, raised to 30000; 60 gives 60000, unchanged.
	 */
	public int GetLocationInterval() {
		int interval = pocEngine.GetGpsInterval();
		interval = interval * 1000;
		if (interval < MinLocationInterval)
			interval = MinLocationInterval;
		return interval;
	}

	public void SetGps(float Lat, float Lng) {
		pocEngine.SetGps(Lat, Lng);
	}

	public void SendGroupMsg(long GroupId, String msg) {
		pocEngine.SendGroupMsg(GroupId, msg);
	}

	public void SendUserMsg(long userId, String msg) {
		pocEngine.SendUserMsg(userId, msg);
	}

	public void SendGroupData(long GroupId, byte[] data) {
		pocEngine.SendGroupData(GroupId, data);
	}

	public void SendUserData(long userId, byte[] data) {
		pocEngine.SendUserData(userId, data);
	}

	public void SetHeartTime(int heartTime) {
		pocEngine.SetHeartTime(heartTime);
	}

	public void SetLogType(int logType) {
		pocEngine.SetLogType(logType);
	}

	public void ForceUserExit(long[] userIds) {
		pocEngine.ForceUserExit(userIds);
	}

	/**
	 * playVoice plays once through a static engine call. loopPlayVoice first stops any current
	 * loop, so only one loop id is ever tracked.
	 */
	public void playVoice(int index) {
		PocEngine.playVoice(index);
	}

	public void loopPlayVoice(int index) {
		StopPlay();
		PlayVoiceId = pocEngine.loopPlayVoice(index);
	}

	public void StopPlay() {
		if (PlayVoiceId > 0) {
			pocEngine.stopPlay(PlayVoiceId);
			PlayVoiceId = 0;
		}
	}

	/**
	 * Returns the live list, so callers that add or remove ids change what the invite and group
	 * actions below send.
	 */
	public ArrayList<Long> getCheckedUserIds() {
		return checkedUserIds;
	}

	/**
	 * Index of the group whose users are listed. It is normally the active group, but when the
	 * buddy list is shown and there is no temporary group it is index 0.
	 */
	public int getShowGroupIdx() {
		int showGroupIndex = getActiveGroupIdx();
		if (ShowBuddyList) {
			if (!HasTmpGroup()) {
				showGroupIndex = 0;
			}
		}
		return showGroupIndex;
	}

	/**
	 * Rebuilds the static UserItemlList from the shown group, one User per engine entry, then
	 * sorts it with MyUserComparator. Indexes into the list follow the sorted order, not the
	 * engine's.
	 */
	public void updateUserItemlList() {
		UserItemlList.clear();
		int showGroupIndex = getShowGroupIdx();
		int usersCount = GroupUserCount(showGroupIndex);
		for (int i = 0; i < usersCount; i++) {
			User user = new User();
			user.setName(GetGroupUserName(showGroupIndex, i));
			user.setStatus(GetGroupUserStatus(showGroupIndex, i));
			user.setId(GetGroupUserId(showGroupIndex, i));
			UserItemlList.add(user);
		}
		Collections.sort(UserItemlList, myUserComparator);
	}

	/**
	 * Counts users of the active group whose status is not 1. It reads the active group even when
	 * getShowGroupIdx would choose index 0.
	 */
	public int getOnlineUserCount() {
		int onlineUserCount = 0;
		int index = getActiveGroupIdx();
		int usersCount = GroupUserCount(index);
		for (int i = 0; i < usersCount; i++) {
			// status 1 means the user is offline
			if (GetGroupUserStatus(index, i) != 1)
				onlineUserCount++;
		}
		return onlineUserCount;
	}

	public int getActiveGroupIdx() {
		return getGroupIdx(GetActiveGroupId());
	}

	/**
	 * Linear search over all groups that keeps the last matching index and returns 0 when nothing
	 * matches. A missing id therefore yields the same index as group 0, which toLeaveGroup treats
	 * as not in a group.
	 */
	public int getGroupIdx(long GroupId) {
		int GroupIdx = 0;
		int GroupsCount = GroupCount();
		for (int i = 0; i < GroupsCount; i++) {
			if (GetGroupId(i) == GroupId) {
				GroupIdx = i;
			}
		}
		return GroupIdx;
	}

	/**
	 * Finds the user's position in the shown group (getShowGroupIdx), keeping the last match; -1
	 * means not found.
	 */
	public int getUserIdx(long userId) {
		int curGroupIdx = getShowGroupIdx();
		int userIdx = -1;
		int groupUserCount = GroupUserCount(curGroupIdx);
		for (int j = 0; j < groupUserCount; j++) {
			long id = GetGroupUserId(curGroupIdx, j);
			if (id == userId)
				userIdx = j;
		}
		return userIdx;
	}

	/**
	 * Looks only in the active group, unlike getUserIdx, and builds a fresh User from the last
	 * matching entry, or returns null.
	 */
	public User getUser(long userId) {
		int activeGroupIdx = getActiveGroupIdx();
		int groupUserCount = GroupUserCount(activeGroupIdx);
		User user = null;
		for (int j = 0; j < groupUserCount; j++) {
			long id = GetGroupUserId(activeGroupIdx, j);
			if (id == userId) {
				user = new User();
				user.setName(GetGroupUserName(activeGroupIdx, j));
				user.setStatus(GetGroupUserStatus(activeGroupIdx, j));
				user.setId(GetGroupUserId(activeGroupIdx, j));
			}
		}
		return user;
	}

	/**
	 * A press while an alarm loop plays only silences it. Otherwise, with more than one group, it
	 * sends the text sos. With a temporary group it goes to each member of the active group one by
	 * one; without one it is a group message to the active group, or to group index 1 when the
	 * active id is 4294967295, the value checkIsInGroup reports as no group. With one group or
	 * none, nothing is sent.
	 */
	public void SendSOSData() {
		if (PlayVoiceId > 0) {
			StopPlay();
		} else {
			int groupCount = GroupCount();
			if (groupCount > 1) {
				if (HasTmpGroup()) {
					int activeGroupIdx = getGroupIdx(GetActiveGroupId());
					int count = GroupUserCount(activeGroupIdx);
					for (int i = 0; i < count; i++) {
						SendUserMsg(GetGroupUserId(activeGroupIdx, i), "sos");
					}
				} else {
					long GroupId = GetActiveGroupId();
					if (GroupId == 4294967295L)
						GroupId = GetGroupId(1);
					SendGroupMsg(GroupId, "sos");
				}
				if (mainView != null && !mainView.isFinishing()) {
					AndroidUtil.alert(mainView, null,
							getString(R.string.sendSOSSuccess),
							getResources().getColor(R.color.info), null);
				}
				playVoice(PocEngine.Voice_Success);
			}
		}
	}

	/**
	 * Handles a PTT press. It first silences TTS and the SOS alarm, warns when there is no
	 * network, and logs in when offline. When online it announces if no group is active, brings
	 * MainView forward for two build variants, and refuses to talk while the phone is not idle.
	 */
	public void OnStartPtt() {

		TTSStop();
		stopSOSWarn();
		
		if (!AndroidUtil.isConnectingToInternet(PocService.this)) {
			voiceBroadcast(getString(R.string.NetworkNotAvailable), true);
		}
		if (GetCurrentState() == OffLine) {
			OnLogin();
		} else if (GetCurrentState() == OnLine) {
			checkIsInGroup();
			if (Config.VersionType == Config.Version_OpenPoc
					|| Config.VersionType == Config.VERSION_Xinwei) {
				AndroidUtil.startMainActivity(getApplication(), MainView.class);
			}
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);// 获取电话通讯服务
			int callState = telephonyManager.getCallState();// 获取当前电话状态
			if (callState != TelephonyManager.CALL_STATE_IDLE) {
				AndroidUtil.showToast(this, "CALLING");
				return;
			}
			// Starts talking only when no talk is in progress and at least 300 ms have passed
			// since the last EndPTT ran. For example, EndPTT at 10000 ms means a press at 10200 ms
			// is ignored and one at 10300 ms is accepted. If the engine is already playing
			// incoming audio, the busy sound plays instead when BusyAlert is on, and
			// HasStartRecord stays false.
			if (!HasStartRecord
					&& System.currentTimeMillis() - StopRecordTime >= MinRecordInterval) {
				if (PocEngine.isPlaying) {
					boolean busiAlert = AndroidUtil.loadSharedPreferences(this,
							"BusyAlert", true);
					if (busiAlert)
						PocEngine.soundPool.play(
								PocEngine.SoundId[PocEngine.Voice_Rongqia_Begin], 0.5F,
								0.5F, Integer.MAX_VALUE, 0, 1.0F);
				} else {
					StartPTT();
					HasStartRecord = true;
				}
			}
		}
	}

	/**
	 * Releases are debounced: EndPTT runs 500 ms later on the main handler, then StopRecordTime is
	 * stamped and both flags reset. A release without an accepted press, or a second release while
	 * one is pending, is ignored.
	 */
	public void OnEndPtt() {
		if (!HasPostEndPTT && HasStartRecord) {
			HasPostEndPTT = true;
			handler.postDelayed(new Runnable() {
				public void run() {
					EndPTT();
					StopRecordTime = System.currentTimeMillis();
					HasStartRecord = false;
					HasPostEndPTT = false;
				}
			}, Time_RecordDelay);
		}
	}

	/**
	 * Speech is skipped entirely while the phone is ringing or in a call, that is, whenever the
	 * call state is not idle.
	 */
	public void TTSSpeak(String text, boolean canInterrupt) {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);// 获取电话通讯服务
		int callState = telephonyManager.getCallState();// 获取当前电话状态
		if (callState != TelephonyManager.CALL_STATE_IDLE) {
			return;
		}
		mySpeechSynthesizer.speak(text, canInterrupt);
	}

	public void TTSStop() {
		mySpeechSynthesizer.stop();
	}

	/**
	 * An active group id of 4294967295 is the value this class handles throughout as being in no
	 * group.
	 */
	public void checkIsInGroup() {
		if (GetActiveGroupId() == 4294967295L) {
			voiceBroadcast(getString(R.string.notInGroup), true);
		}
	}

	/**
	 * Every spoken prompt in this class goes through here; the VoiceBroadcast preference (default
	 * true) turns them all off.
	 */
	public void voiceBroadcast(String text, boolean canInterrupt) {
		if (AndroidUtil.loadSharedPreferences(this, "VoiceBroadcast", true)) {
			TTSSpeak(text, canInterrupt);
		}
	}

	/**
	 * The first call only registers the battery receiver and says nothing. Later calls speak the
	 * percentage that receiver reports, skipping 0 or below.
	 */
	public void voiceBroadcastBatery(boolean canInterrupt) {
		if (!hasRegisteBateryBroadcastReceiver) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mFilter.setPriority(Integer.MAX_VALUE);
			myBateryBroadcastReceiver = new MyBateryBroadcastReceiver(this);
			registerReceiver(myBateryBroadcastReceiver, mFilter);
			hasRegisteBateryBroadcastReceiver = true;
		} else {
			int batery = myBateryBroadcastReceiver.getCurrentPowerPercent();
			if (batery > 0) {
				voiceBroadcast(
						getString(R.string.battery) + "," + batery + "%",
						canInterrupt);
			}
		}
	}

	/**
	 * When online, speaks the user's own name followed by either the active group or not-in-group.
	 * When not online, it speaks not logged in and always allows interruption.
	 */
	public void voiceNameAndGroup(boolean canInterrupt) {
		// 播报当前名字 部门
		if (GetCurrentState() == OnLine) {
			String name = GetSelfName();
			if (GetActiveGroupId() == 4294967295L) {
				voiceBroadcast(getString(R.string.currentUser) + name
						+ getString(R.string.notInGroup), canInterrupt);
			} else {
				String groupName = GetActiveGroupName();
				voiceBroadcast(getString(R.string.currentUser) + name
						+ getString(R.string.currentGroup) + groupName,
						canInterrupt);
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Flips ShowGroupList. Leaving single-call mode with a temporary group calls singleCall first,
	 * which ends that group if the selected user is still found and not offline.
	 */
	public void toggleSingleMode() {
		// 进入单呼模式
		if (ShowGroupList) {
			setShowGroupList(false);
			voiceBroadcast(getString(R.string.enterSingleCall), true);
		} else {
			if (HasTmpGroup()) {
				singleCall();
			}
			setShowGroupList(true);
			voiceBroadcast(getString(R.string.exitSingleCall), true);
		}
	}

	/**
	 * Also refreshes MainView's list so the change shows at once.
	 */
	public void setShowGroupList(boolean ShowGroupList) {
		PocService.ShowGroupList = ShowGroupList;
		if (mainView != null) {
			mainView.UpdateUserList();
		}
	}

	public void setShowBuddyList(boolean ShowBuddyList) {
		PocService.ShowBuddyList = ShowBuddyList;
	}

	/**
	 * The engine reports 1 when a temporary group exists.
	 */
	public boolean HasTmpGroup() {
		return GetTmpGroupStatus() == 1;
	}

	/**
	 * Steps to the previous group and never lands on index 0. From index 2 it goes to 1; from
	 * index 1 the result 0 wraps to the last index, e.g. 3 of 4 groups. With no active group it
	 * enters index 1. Needs an online state and more than one group.
	 */
	public void enterPreviousGroup() {
		if (GetCurrentState() == OnLine) {
			int groupCount = GroupCount();
			if (groupCount > 1) {
				int activeGroupIdx = 1;
				long GroupId = GetActiveGroupId();
				if (GroupId != 4294967295L) {
					activeGroupIdx = getGroupIdx(GroupId);
					activeGroupIdx--;
					if (activeGroupIdx <= 0 || activeGroupIdx >= GroupCount()) {
						activeGroupIdx = GroupCount() - 1;
					}
				}
				EnterGroup(GetGroupId(activeGroupIdx));
			} else {
				voiceBroadcast(getString(R.string.noGroup), true);
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Mirror of enterPreviousGroup that moves one index up: past the end it wraps back to 1, so
	 * with 4 groups index 3 goes to 1. With no active group it enters index 1.
	 */
	public void enterNextGroup() {
		if (GetCurrentState() == OnLine) {
			int groupCount = GroupCount();
			if (groupCount > 1) {
				int activeGroupIdx = 1;
				long groupId = GetActiveGroupId();
				if (groupId != 4294967295L) {
					activeGroupIdx = getGroupIdx(groupId);
					activeGroupIdx++;
					if (activeGroupIdx <= 0 || activeGroupIdx >= GroupCount()) {
						activeGroupIdx = 1;
					}
				}
				EnterGroup(GetGroupId(activeGroupIdx));
			} else {
				voiceBroadcast(getString(R.string.noGroup), true);
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Enters the group at a list index, accepting only 1 through GroupCount()-1. Picking the
	 * current group only announces it instead of entering it again.
	 */
	public void EnterGroup(int index) {
		if (GetCurrentState() == OnLine) {
			if (GroupCount() > index && index > 0) {
				if (getActiveGroupIdx() == index) {
					voiceBroadcast(getString(R.string.currentGroup)
							+ GetActiveGroupName(), true);
				} else {
					EnterGroup(GetGroupId(index));
				}
			} else {
				voiceBroadcast(getString(R.string.noGroup), true);
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Moves the selection to the next online user in UserItemlList order and announces the name
	 * found in the shown group. Nothing is spoken if that id is not in the shown group.
	 */
	public void selectNextUser() {
		if (GetCurrentState() == OnLine) {
			if (getOnlineUserCount() > 0) {
				selectedUserId = getNextOnlineUserId(1);
				int userIdx = getUserIdx(selectedUserId);
				if (userIdx >= 0) {
					voiceBroadcast(
							getString(R.string.selectUser)
									+ GetGroupUserName(getShowGroupIdx(),
											userIdx), true);
				}
			} else {
				voiceBroadcast(getString(R.string.noOnlineUser), true);
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Same as selectNextUser but steps backwards through the online users.
	 */
	public void selectPreviousUser() {
		if (GetCurrentState() == OnLine) {
			if (getOnlineUserCount() > 0) {
				selectedUserId = getNextOnlineUserId(-1);
				int userIdx = getUserIdx(selectedUserId);
				if (userIdx >= 0) {
					voiceBroadcast(
							getString(R.string.selectUser)
									+ GetGroupUserName(getShowGroupIdx(),
											userIdx), true);
				}
			} else {
				voiceBroadcast(getString(R.string.noOnlineUser), true);
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Picks a neighbour of selectedUserId in the online list, with wrap-around. With list [7, 9,
	 * 12]: selected 12 and +1 gives index 3, past the end, so 7; selected 7 and -1 gives -1, so
	 * 12. An unset or unknown selection yields the first id, and an empty list yields 0.
	 */
	public long getNextOnlineUserId(int addValue) {
		ArrayList<Long> onlineUserIds = getShowGroupOnlineUserIds();
		if (onlineUserIds.size() > 0) {
			if (selectedUserId > 0) {
				for (int i = 0; i < onlineUserIds.size(); i++) {
					long id = onlineUserIds.get(i);
					if (id == selectedUserId) {
						int index = i + addValue;
						if (index < onlineUserIds.size()) {
							if (index < 0)
								index = onlineUserIds.size() - 1;
							return onlineUserIds.get(index);
						} else {
							return onlineUserIds.get(0);
						}
					}
				}
				return onlineUserIds.get(0);
			} else {
				return onlineUserIds.get(0);
			}
		}

		return 0;
	}

	/**
	 * Here online means a status other than 1 and not the user's own id. The ids come from the
	 * sorted UserItemlList, so their order follows MyUserComparator.
	 */
	public ArrayList<Long> getShowGroupOnlineUserIds() {
		ArrayList<Long> onlineUserIds = new ArrayList<Long>();
		for (int i = 0; i < UserItemlList.size(); i++) {
			User user = UserItemlList.get(i);
			if (user.getStatus() != 1 && user.getId() != GetId()) {
				onlineUserIds.add(user.getId());
			}
		}
		return onlineUserIds;
	}

	/**
	 * Calls the selected user. An offline target (status 1) is only announced. Otherwise the
	 * checked list is reset to that one id and inviteTmpGroup toggles: it leaves an existing
	 * temporary group or invites the user to a new one. A selection missing from the shown group
	 * asks for a new selection.
	 */
	public void singleCall() {
		if (GetCurrentState() == OnLine) {
			if (selectedUserId >= 0) {
				int userIdx = getUserIdx(selectedUserId);
				if (userIdx >= 0) {
					int otherUserStatus = GetGroupUserStatus(
							getShowGroupIdx(), userIdx);
					if (otherUserStatus == 1) {
						// 告诉不在线
						voiceBroadcast(
								GetGroupUserName(getShowGroupIdx(), userIdx)
										+ getString(R.string.offline), true);
					} else {
						checkedUserIds.clear();
						checkedUserIds.add(selectedUserId);
						if (HasTmpGroup()) {
							voiceBroadcast(
									getString(R.string.cancelInviteTmp)
											+ GetGroupUserName(
													getShowGroupIdx(),
													userIdx), true);
						} else {
							voiceBroadcast(
									getString(R.string.InviteTmp)
											+ GetGroupUserName(
													getShowGroupIdx(),
													userIdx), true);
						}
						// 呼叫他
						inviteTmpGroup();
					}
				} else {
					voiceBroadcast(getString(R.string.selectUserAgain), true);
				}
			}
		} else {
			voiceBroadcast(getString(R.string.nowIsNotLogged), true);
		}
	}

	/**
	 * Toggle: with a temporary group it leaves the group; otherwise it invites the checked users,
	 * doing nothing when none are checked.
	 */
	public void inviteTmpGroup() {
		if (HasTmpGroup()) {
			pocEngine.LeaveGroup();
		} else {
			long[] InviteUserIds = CommonUtil.ArrayListToArray(checkedUserIds);
			if (InviteUserIds.length > 0) {
				pocEngine.InviteTmpGroup(InviteUserIds);
			}
		}
	}

	/**
	 * Each group action below filters checkedUserIds by the status seen in the active group. It
	 * sends only when at least one id passes and then clears the checks; when no id passes, the
	 * checks are kept.
	 */
	public void pullUsersToGroup() {
		long[] inviteUserIds = getOtherGroupUserIds();
		if (inviteUserIds.length > 0) {
			PullUsersToGroup(inviteUserIds);
			checkedUserIds.clear();
		}
	}

	public void disJoinUser() {
		long[] disJoinUserIds = getThisGroupUserIds();
		if (disJoinUserIds.length > 0) {
			pocEngine.DisJoinUser(disJoinUserIds);
			checkedUserIds.clear();
		}
	}

	public void forceExitUser() {
		long[] forceUserIds = getOnlineUserIds();
		if (forceUserIds.length > 0) {
			ForceUserExit(forceUserIds);
			checkedUserIds.clear();
		}
	}

	/**
	 * Keeps checked ids whose active-group status is 2; ids missing from the active group are
	 * dropped. getThisGroupUserIds does the same for status 3.
	 */
	public long[] getOtherGroupUserIds() {
		checkedUserIds.trimToSize();
		ArrayList<Long> inviteUserIds = new ArrayList<Long>();
		for (int i = 0; i < checkedUserIds.size(); i++) {
			User otherGroupUser = getUser(checkedUserIds.get(i));
			if (otherGroupUser != null
					&& otherGroupUser.getStatus() == 2) {
				inviteUserIds.add(checkedUserIds.get(i));
			}
		}
		return CommonUtil.ArrayListToArray(inviteUserIds);
	}

	public long[] getThisGroupUserIds() {
		checkedUserIds.trimToSize();
		ArrayList<Long> userIds = new ArrayList<Long>();
		for (int i = 0; i < checkedUserIds.size(); i++) {
			User user = getUser(checkedUserIds.get(i));
			if (user != null
					&& user.getStatus() == 3) {
				userIds.add(checkedUserIds.get(i));
			}
		}
		return CommonUtil.ArrayListToArray(userIds);
	}

	/**
	 * Keeps checked ids whose active-group status is 2 or 3, the union of the two filters above.
	 */
	public long[] getOnlineUserIds() {
		checkedUserIds.trimToSize();
		ArrayList<Long> userIds = new ArrayList<Long>();
		for (int i = 0; i < checkedUserIds.size(); i++) {
			User user = getUser(checkedUserIds.get(i));
			if (user != null
					&& (user.getStatus() == 3 || user
							.getStatus() == 2)) {
				userIds.add(checkedUserIds.get(i));
			}
		}
		return CommonUtil.ArrayListToArray(userIds);
	}

	/**
	 * Decides whether to open MainView at service start. One build variant opens it when the
	 * system setting SETTINGS_QCHAT_LOCK is 1; all other variants follow the AutoStartUI
	 * preference, default false.
	 */
	private void startMianView() {
		// 是否自动显示
		Boolean AutoStartUI = AndroidUtil.loadSharedPreferences(this,
				"AutoStartUI", false);
		if (Config.VersionType == Config.Version_Q8A6) {
			if (Settings.System.getInt(getContentResolver(), SETTINGS_QCHAT_LOCK, 0) == 1)
				AndroidUtil.startMainActivity(getApplication(), MainView.class);
		} else {
			if (AutoStartUI) {
				AndroidUtil.startMainActivity(getApplication(), MainView.class);
			}
		}
	}

	/**
	 * Called when the engine returns to the login screen. On the main handler it speaks
	 * PocStrings[index] when the index is in range, refreshes the status notification, clears the
	 * user-name broadcast and lights, removes the speak window and stops location updates. Then it
	 * passes the index and info to MainView.
	 */
	public void ShowLoginView(final int index, final String info) {
		handler.post(new Runnable() {
			public void run() {

				if (index >= 0 && index < PocStrings.length) {
					voiceBroadcast(PocStrings[index], true);
				}
				sendNotification();
				AndroidUtil.sendBroadcast(PocService.this,
						"com.jaltatix.ptt.user", "name", null);
				AndroidUtil.notififyLights(PocService.this, Constant.Notification_light, 0, 0, 0);

				SpeakWindowManager.removeSpeakWindow(PocService.this);
				stopLocationUpdates();

				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(Methods.UI_ShowLoginView,
							index, 0, info);
					mainViewHandler.sendMessage(msg);
				}

				// Relogin requests are handled last, after the UI has switched to the login view.
				// Each flag is cleared before OnLogin, so each request fires only once.
				if (ReLogin_TimeChange) {
					ReLogin_TimeChange = false;
					OnLogin();
				}
				if (ReLogin_ReloadAccountPwd) {
					ReLogin_ReloadAccountPwd = false;
					OnLogin();
				}
			}
		});
	}

	public void ShowLoginingView() {
		handler.post(new Runnable() {
			public void run() {
				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_ShowLoginingView, 0, 0, null);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	public void ShowLogoutView() {
		handler.post(new Runnable() {
			public void run() {
				voiceBroadcast(getString(R.string.logouting), false);
				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_ShowLogoutView, 0, 0, null);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * On the main handler, announces and broadcasts the group name only for a non-empty,
	 * non-temporary group that differs from voiceGroupId, so repeated updates for the same group
	 * stay silent. Leaving all groups resets voiceGroupId and broadcasts a null group.
	 */
	public void UpdateGroup() {
		handler.post(new Runnable() {
			public void run() {
				int index = getActiveGroupIdx();
				long groupId = GetActiveGroupId();
				if (groupId == 4294967295L) {
					voiceGroupId = 0;
					AndroidUtil.sendBroadcast(PocService.this,
							"com.jaltatix.ptt.group", "group", null);
				} else {
					String groupName = GetActiveGroupName();
					if (groupName.length() > 0
							&& GroupIsTmpGroup(index) != 1
							&& (voiceGroupId == 0 || voiceGroupId != groupId)) {
						voiceGroupId = groupId;
						voiceBroadcast(
								getString(R.string.enterGroup) + groupName,
								true);
						AndroidUtil.sendBroadcast(PocService.this,
								"com.jaltatix.ptt.group", "group", groupName);
					}
				}
				// hasTmpGroup keeps the last seen state, so the success prompts are spoken only
				// when it changes. When the temporary group ends, the checked ids are cleared as
				// well.
				if (HasTmpGroup()) {// 是否有临时群组
					if (!hasTmpGroup) {
						voiceBroadcast(
								getString(R.string.InviteTmp)
										+ getString(R.string.success), false);
						hasTmpGroup = true;
					}
				} else {// 否
					if (hasTmpGroup) {
						checkedUserIds.clear();
						voiceBroadcast(
								getString(R.string.exit)
										+ getString(R.string.InviteTmp)
										+ getString(R.string.success), false);
						hasTmpGroup = false;
					}
				}

				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_UpdateGroup, 0, 0, null);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Only indexes from 1 to PocStrings.length-1 are spoken and sent to MainView; any other index
	 * is ignored.
	 */
	public void SetInfo(final int index) {
		handler.post(new Runnable() {
			public void run() {
				if (index > 0 && index < PocStrings.length) {
					String info = PocStrings[index];
					voiceBroadcast(info, true);
					if (mainViewHandler != null) {
						Message msg = mainViewHandler.obtainMessage(Methods.UI_SetInfo,
								index, 0, info);
						mainViewHandler.sendMessage(msg);
					}
				}
			}
		});
	}

	public void UpdateUserList() {
		handler.post(new Runnable() {
			public void run() {
				if (mainView != null)
					mainView.UpdateUserList();
			}
		});
	}

	public void UpdateName(final String info) {
		handler.post(new Runnable() {
			public void run() {
				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(Methods.UI_UpdateName, 0,
							0, info);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	public void UpdateMonitor(final long groupId, final int monitor) {
		handler.post(new Runnable() {
			public void run() {
				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_UpdateMonitor, (int) groupId,
							monitor);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Stores each incoming text message as a user message (type 0, group 0), stamped with local
	 * time, then handles it on the main handler.
	 */
	public void NotifyMsg(final String msg, final int userId,
			final String userName) {
		handler.post(new Runnable() {
			public void run() {
				MyMessage myMessage = new MyMessage();
				myMessage.setOtherId(userId);
				myMessage.setMyId(GetId());
				myMessage.setOtherName(userName);
				myMessage.setTime(dateFormat.format(System.currentTimeMillis()));
				myMessage.setType(0);
				myMessage.setGroupId(0);
				myMessage.setData(null);
				myMessage.setMessage(msg);
				dataBaseManager.addMessage(myMessage);
				// A message equal to sos after trimming and lower-casing, e.g. " SOS ", records
				// the sender once in SOSUserIds, queues a warning text and starts the looping
				// alarm. The alarm runs until stopSOSWarn, a PTT press or SendSOSData stops it.
				if (myMessage.getMessage().trim().toLowerCase().equals("sos")) {
					if (!SOSUserIds.contains(myMessage.getOtherId())) {
						SOSUserIds.add(myMessage.getOtherId());
					}
					String sosWarn = myMessage.getOtherName()
							+ " "
							+ getString(R.string.sendSOSToYou);
					SOSMessageList.add(sosWarn);
					voiceBroadcast(sosWarn, false);
					loopPlayVoice(PocEngine.Voice_Alarm);
				} else {
					playVoice(PocEngine.Voice_Success);
					// Unread counters are kept in shared preferences only while no MainView is
					// attached. One counter is per sender or group, and one total counter is keyed
					// by the user's own id.
					if (mainView == null) {
						if (myMessage.getGroupId() > 0) {
							int unReadCount = AndroidUtil.loadSharedPreferences(
									PocService.this,
									"message_group_"
											+ myMessage.getGroupId(), 0);
							AndroidUtil.saveSharedPreferences(
									PocService.this,
									"message_group_" + myMessage.getGroupId(),
									unReadCount + 1);
						} else {
							int unReadCount = AndroidUtil.loadSharedPreferences(
									PocService.this,
									"message_user_" + myMessage.getOtherId(),
									0);
							AndroidUtil.saveSharedPreferences(PocService.this,
									"message_user_" + myMessage.getOtherId(),
									unReadCount + 1);
						}
						int unReadCount = AndroidUtil.loadSharedPreferences(
								PocService.this, "message_" + GetId(), 0);
						AndroidUtil.saveSharedPreferences(PocService.this,
								"message_" + GetId(), unReadCount + 1);
					}
				}

				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_NotifyMsg, 0, 0, myMessage);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	public ArrayList<Long> getSOSUserIds() {
		return SOSUserIds;
	}

	public void stopSOSWarn() {
		StopPlay();
		SOSMessageList.clear();
	}

	/**
	 * userId 0 marks a group payload (type 1) and anything else a user payload (type 0). The group
	 * id and name come from whichever group is active when the Runnable runs.
	 */
	public void NotifyData(final byte[] data, final int userId,
			final String userName) {
		handler.post(new Runnable() {
			public void run() {
				MyMessage myMessage = new MyMessage();
				myMessage.setMyId(GetId());
				myMessage.setTime(dateFormat.format(System
						.currentTimeMillis()));
				if (userId == 0)// ==0 group
					myMessage.setType(1);
				else
					// !=0 user
					myMessage.setType(0);
				myMessage.setData(data);
				myMessage.setGroupId(GetActiveGroupId());
				myMessage.setGroupName(GetActiveGroupName());
				myMessage.setOtherId(userId);
				myMessage.setOtherName(userName);
				dataBaseManager.addMessage(myMessage);
				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_NotifyData, 0, 0, myMessage);
					mainViewHandler.sendMessage(msg);
				}
			}
		});
	}

	public void ShowToast(final String text) {
		handler.post(new Runnable() {
			public void run() {
				AndroidUtil.showToast(PocService.this, text);
			}
		});
	}

	public String[] getPocStrings() {
		return PocStrings;
	}

	/**
	 * Registers one receiver for Bluetooth headset events, Bluetooth on/off, screen-off, volume
	 * changes and many device-specific PTT, SOS, channel and key actions. The flag prevents a
	 * second registration and tells onDestroy to unregister.
	 */
	public void registerDynamicReceiver() {
		if (!hasRegisteDynamicBroadcastReceiver) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); // 蓝牙状态改变
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF); // 锁屏
			intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION"); // 音量改变
			intentFilter.addAction("android.intent.action.SOS.down"); // SOS键

			intentFilter.addAction("android.intent.action.sos.down");

			intentFilter.addAction("android.intent.action.PTT.down"); // ptt键
																			// down

			intentFilter.addAction("android.intent.action.PTT.up"); // ptt键
																		// up

			intentFilter.addAction("com.android.action.ptt");

			intentFilter.addAction("android.intent.action.PTT");

			intentFilter.addAction("android.intent.action.PPTEVEVT_ACTION_DOWN");

			intentFilter.addAction("android.intent.action.PPTEVEVT_ACTION_UP");

			intentFilter.addAction("com.runbo.sos.key.down");
			intentFilter.addAction("com.runbo.poc.key.down");
			intentFilter.addAction("com.runbo.poc.key.up");

			intentFilter.addAction("com.tintele.knobkey.channel");
			intentFilter.addAction("android.intent.action.limitChannelKey");
			intentFilter.addAction("android.intent.action.SOS");
			intentFilter.addAction("android.intent.action.button1Key");
			intentFilter.addAction("android.intent.action.button2Key");
			intentFilter.addAction("android.intent.action.volumeUpKey.down");
			intentFilter.addAction("android.intent.action.volumeDownKey.down");
			intentFilter.addAction("com.agold.hy.ptt.down");
			intentFilter.addAction("com.agold.hy.ptt");

			intentFilter.addAction("com.ntdj.ptt_down");
			intentFilter.addAction("com.ntdj.ptt_up");

			intentFilter.addAction("android.intent.action.knob.up");
			intentFilter.addAction("android.intent.action.knob.down");

			intentFilter.addAction("android.intent.action.key1.down");
			intentFilter.addAction("android.intent.action.key1.up");
			intentFilter.addAction("android.intent.action.key2.down");
			intentFilter.addAction("android.intent.action.key2.up");
			intentFilter.addAction("android.intent.action.key3.up");
			intentFilter.addAction("android.intent.action.key3.down");

			intentFilter.addAction("com.chivin.action.MEDIA_PTT_DOWN");
			intentFilter.addAction("com.chivin.action.MEDIA_PTT_UP");

			intentFilter.addAction("android.intent.action.conquest.SOS");

			intentFilter.addAction("com.fm.ptt_press");
			intentFilter.addAction("com.fm.sos_down");
			intentFilter.addAction("android.intent.action.CHANNELUP.down");
			intentFilter.addAction("android.intent.action.CHANNELUP.up");
			intentFilter.addAction("android.intent.action.CHANNELDOWN.down");
			intentFilter.addAction("android.intent.action.CHANNELDOWN.up");

			intentFilter.addAction("com.yl.sos.alert");
			intentFilter.addAction("com.yl.ptt.keydown");
			intentFilter.addAction("com.yl.ptt.keyup");
			intentFilter.addAction("com.creator.android.KEYCODE_F7");

			intentFilter.addAction("com.dfl.a9.camdown");
			intentFilter.addAction("com.dfl.a9.camup");

			intentFilter.addAction("com.android.extKey.voice.down");
			intentFilter.addAction("com.android.extKey.voice.up");
			intentFilter.addAction("com.android.extKey.one.down");

			intentFilter.addAction("com.dfl.knob");
			intentFilter.addAction("com.dfl.channel.left");
			intentFilter.addAction("com.dfl.channel.right");
			intentFilter.addAction("com.dfl.voice.longpress");

			intentFilter.addAction("com.simware.ACTION_PPTUP");
			intentFilter.addAction("com.simware.ACTION_PPTDOWN");
			intentFilter.addAction("com.simware.ACTION_KEY_UP");
			intentFilter.addAction("com.simware.ACTION_KEY_DOWN");
			intentFilter.addAction("com.simware.ACTION_KEY_DOWN_LONG");

			intentFilter.addAction("android.intent.action.DOWN_PTT_KEY");
			intentFilter.addAction("android.intent.action.UP_PTT_KEY");

			// Headset vendor events need this category to match the filter. The maximum priority
			// puts this receiver first for ordered broadcasts.
			intentFilter
					.addCategory("android.bluetooth.headset.intent.category.companyid.85");
			intentFilter.setPriority(Integer.MAX_VALUE);
			myDynamicBroadcastReceiver = new MyDynamicBroadcastReceiver(this);
			registerReceiver(myDynamicBroadcastReceiver, intentFilter); // 注册广播
			hasRegisteDynamicBroadcastReceiver = true;
		}

	}

	/**
	 * Builds the status notification: its text says online or offline from the engine state, and
	 * its icon depends on Config.VersionType, with the launcher icon as the default.
	 */
	public void sendNotification() {
		String statu = getString(R.string.offline);
		if (GetCurrentState() == OnLine) {
			statu = getString(R.string.online);
		}
		int icon = R.mipmap.ic_launcher1;
		if (Config.VersionType == Config.Version_MOTOPLUS)
			icon = R.drawable.mynet;
		else if (Config.VersionType == Config.Version_P2Talk)
			icon = R.drawable.ptotalk;
		else if (Config.VersionType == Config.Version_Mega)
			icon = R.drawable.megaptt;
		else if (Config.VersionType == Config.Version_iPTT)
			icon = R.drawable.iptt;
		else if (Config.VersionType == Config.Version_Neural)
			icon = R.drawable.neural;
		else if (Config.VersionType == Config.Version_GalaxyPTT)
			icon = R.drawable.galaxyptt;
		else if (Config.VersionType == Config.Version_Pink)
			icon = R.drawable.pink;
		else if (Config.VersionType == Config.Version_Radio)
			icon = R.drawable.smart_radio;
		else if (Config.VersionType == Config.Version_HaloPTT)
			icon = R.drawable.haloptt;
		else if (Config.VersionType == Config.Version_GRS)
			icon = R.drawable.grs;
		else if (Config.VersionType == Config.Version_Dispacther)
			icon = R.drawable.dispacther;
		else if (Config.VersionType == Config.VERSION_RadioTrunk)
			icon = R.drawable.radiotrunk;
		else if (Config.VersionType == Config.VERSION_RedPTT)
			icon = R.drawable.red;
		else if (Config.VersionType == Config.VERSION_KOM)
			icon = R.drawable.kom;
		else if (Config.VersionType == Config.VERSION_UNIVOX)
			icon = R.drawable.univox;
		else if (Config.VersionType == Config.VERSION_LTE)
			icon = R.drawable.lte;
		else if (Config.VersionType == Config.Version_Talkee)
			icon = R.drawable.talkee;
		else if (Config.VersionType == Config.Version_Toooair)
			icon = R.drawable.toooair;
		else if (Config.VersionType == Config.Version_Bdwt)
			icon = R.drawable.bdwt;
		else if (Config.VersionType == Config.Version_Aero)
			icon = R.drawable.aero;
		else if (Config.VersionType == Config.Version_JTSD)
			icon = R.drawable.jtsd;
		else if (Config.VersionType == Config.Version_JXT)
			icon = R.drawable.jxt;
		else if (Config.VersionType == Config.Version_FORTECOM)
			icon = R.drawable.fortecom;
		else if (Config.VersionType == Config.Version_Nuevin)
			icon = R.drawable.nuevin;
		// 这里显示的是 “离线” 或者 “在线”
		String mainMsg = getString(R.string.currentStatus) + statu; // 信息
		String bottomMsg = getString(R.string.touchCanOpenSoftware);// 查看软件
		AndroidUtil.sendNotification(this, GetCurrentState(), Constant.Notification_main, mainMsg,
				bottomMsg, mainMsg, BitmapFactory.decodeResource(
						getResources(), icon), icon);
	}

	/**
	 * Works only while online with MainView attached. A request for the user list with no active
	 * group is refused with a prompt; otherwise the group page is selected and the activity is
	 * brought to the front.
	 */
	public void changeUserListShow(int showKey) {
		if (GetCurrentState() == OnLine) {
			if (mainView != null) {
				// 判断是否在组内
				if (showKey == MainView.ShowUser && GetActiveGroupId() == 4294967295L) {
					voiceBroadcast(getString(R.string.notInGroup), true);
				} else {
					mainView.setCurrentPage(MainView.Page_Group);
					mainView.changeUserListShow(showKey);
					AndroidUtil.startMainActivity(getApplication(),
							MainView.class);
				}
			}
		}
	}

	/**
	 * Handles a talker change from the engine on the main handler. A null talker means talking
	 * stopped: the lights and LED broadcasts are turned off and, if online, the online light is
	 * re-armed after 1 s.
	 */
	public void SetTalker(final int userId, final String talker,
			final boolean canInterrupt) {
		handler.post(new Runnable() {
			public void run() {
				String note = null;

				if (talker == null) {
					AndroidUtil.notififyLights(PocService.this, Constant.Notification_light, 0, 0, 0);
					if (GetCurrentState() == OnLine) {
						handler.postDelayed(onlineLightsCallback, 1000);
					}
					AndroidUtil.sendBroadcast(PocService.this,
							"com.jaltatix.ptt.end");
					AndroidUtil.sendBroadcast(PocService.this,
							"com.dfl.redled.off");
					AndroidUtil.sendBroadcast(PocService.this,
							"com.dfl.greenled.off");
				} else {
					// Cancels any pending online-light callback so it cannot replace the talking
					// light. The note is the own-talking text PocStrings[22] when the talker is
					// this user, otherwise the talker's name plus speaking.
					handler.removeCallbacks(onlineLightsCallback);
					if (userId == GetId()) {
						AndroidUtil.sendBroadcast(PocService.this,
								"com.jaltatix.ptt.start", "speaker", null);
						AndroidUtil.sendBroadcast(PocService.this,
								"com.dfl.redled.on");
						if (Config.VersionType == Config.Version_Xinwh
								|| Config.VersionType == Config.Version_Xinwh2) {
							AndroidUtil.notififyLights(PocService.this, Constant.Notification_light,
									0xFFFF0000, 1000, 0);
						}
						note = getPocStrings()[22];
					} else {
						AndroidUtil.sendBroadcast(PocService.this,
								"com.jaltatix.ptt.start", "speaker", talker);
						AndroidUtil.sendBroadcast(PocService.this,
								"com.dfl.greenled.on");
						if (Config.VersionType == Config.Version_Xinwh
								|| Config.VersionType == Config.Version_Xinwh2) {
							AndroidUtil.notififyLights(PocService.this, Constant.Notification_light,
									0xFF00FF00, 1000, 0);
						}
						note = talker + " " + getString(R.string.speaking);
					}

					// 屏幕解锁
					boolean UnLock = AndroidUtil.loadSharedPreferences(
							PocService.this, "UnLock", false);
					if (UnLock) {
						AndroidUtil.ScreenOn(PocService.this);
					}
				}

				// MainView receives canInterrupt as arg1 and the user id as arg2. Without a view
				// the floating note is used instead: a null note always removes it, and a note is
				// shown only for the three listed overlay window types.
				if (mainViewHandler != null) {
					Message msg = mainViewHandler.obtainMessage(
							Methods.UI_SetTalker,
							canInterrupt ? 1 : 0, userId, note);
					mainViewHandler.sendMessage(msg);
				} else {
					int type = AndroidUtil.getFloatWindowType(PocService.this);
					if (note == null || type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
							|| type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							|| type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
						showSubView(note,
								(WindowManager) getApplicationContext()
										.getSystemService(Context.WINDOW_SERVICE));
					}
				}
			}
		});
	}

	/**
	 * Handles a successful login. If a relogin with reloaded credentials is pending, it logs out
	 * at once and lets ShowLoginView log back in. Otherwise it resets voiceGroupId so the first
	 * group gets announced, starts location updates, announces success and notifies listeners and
	 * the view.
	 */
	public void ShowUserListView() {
		handler.post(new Runnable() {
			public void run() {
				if (ReLogin_ReloadAccountPwd) {
					LogOut();
				} else {
					voiceGroupId = 0;
					requestLocationUpdates();
					voiceBroadcast(getString(R.string.loginSuccess), false);
					sendNotification();
					AndroidUtil.sendBroadcast(PocService.this,
							"com.dfl.login");
					AndroidUtil.sendBroadcast(PocService.this,
							"com.jaltatix.ptt.user", "name", GetSelfName());
					if (Config.VersionType == Config.Version_Xinwh
							|| Config.VersionType == Config.Version_Xinwh2)
						AndroidUtil.notififyLights(PocService.this, Constant.Notification_light,
								0xFF00FF00, 1000, 4000);

					// Shows the speak window only while the app is not in the foreground;
					// showSubView(null) then removes any leftover talker note.
					if(!MyActivityLifecycleCallbacks.getInstance().isForground()){
						SpeakWindowManager.showSpeakWindow(PocService.this);
					}

					showSubView(null, (WindowManager) getApplicationContext()
							.getSystemService(Context.WINDOW_SERVICE));
					

					if (mainViewHandler != null) {

						Message msg = mainViewHandler.obtainMessage(Methods.UI_ShowUserListView);
						mainViewHandler.sendMessage(msg);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds GroupItemlList in engine index order, so list positions match the engine's group
	 * indexes.
	 */
	public void updateGroupItemList() {
		GroupItemlList.clear();
		int groupCount = GroupCount();
		for (int i = 0; i < groupCount; i++) {
			Group group = new Group();
			group.setGroupId(GetGroupId(i));
			group.setGroupName(GetGroupName(i));
			GroupItemlList.add(group);
		}
	}

	public ArrayList<String> getSOSMessageList() {
		return SOSMessageList;
	}

	public void setSOSMessageList(ArrayList<String> sOSMessageList) {
		SOSMessageList = sOSMessageList;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Acts on a tap according to the last reported Bluetooth state. It scans when idle or
	 * disabled, stops an active scan and reconnects when disconnected. It retries service
	 * discovery after a failure and disconnects in the other connected or half-connected states.
	 */
	public void bluetoothStateClick() {
		if (currentBluetoothState == MyBluetoothEngine.NotLeScan) {
			myBluetoothEngine.startLeScan();
		} else if (currentBluetoothState == MyBluetoothEngine.LeScaning) {
			myBluetoothEngine.stopLeScan();
		} else if (currentBluetoothState == MyBluetoothEngine.Connected) {
			myBluetoothEngine.disconnect();
		} else if (currentBluetoothState == MyBluetoothEngine.DisConnected) {
			myBluetoothEngine.connectGatt();
		} else if (currentBluetoothState == MyBluetoothEngine.DisCoverServiceing) {
			myBluetoothEngine.disconnect();
		} else if (currentBluetoothState == MyBluetoothEngine.NotDiscoverService) {
			myBluetoothEngine.disconnect();
		} else if (currentBluetoothState == MyBluetoothEngine.DiscoverServiceFailed) {
			myBluetoothEngine.discoverServices();
		} else if (currentBluetoothState == MyBluetoothEngine.NoCharacteristic) {
			myBluetoothEngine.disconnect();
		} else if (currentBluetoothState == MyBluetoothEngine.ConnectSuccess) {
			myBluetoothEngine.disconnect();
		} else if (currentBluetoothState == MyBluetoothEngine.BluetoothDisabled) {
			myBluetoothEngine.startLeScan();
		}
	}

	/**
	 * A long press rescans from the disconnected state, or gives up after a failed service
	 * discovery.
	 */
	public void bluetoothStateLongClick() {
		if (currentBluetoothState == MyBluetoothEngine.DisConnected) {
			myBluetoothEngine.startLeScan();
		} else if (currentBluetoothState == MyBluetoothEngine.DiscoverServiceFailed) {
			myBluetoothEngine.disconnect();
		}
	}

	public void bluetoothConnected() {
		myBluetoothEngine.autoStartLeScan();
	}

	/**
	 * Stops an active scan, empties the engine's static device list and tells MainView.
	 */
	public void bluetoothDisConnected() {
		if (currentBluetoothState == MyBluetoothEngine.LeScaning)
			myBluetoothEngine.stopLeScan();
		MyBluetoothEngine.getBluetoothDevices().clear();
		if (mainView != null) {
			mainView.bluetoothDisConnected();
		}
	}

	public MyBluetoothEngine getBluetoothEngine() {
		return myBluetoothEngine;
	}

	class MyBLEBluetoothStateChangeCallBack implements
			com.jaltatix.engine.MyBluetoothEngine.StateChangeCallBack {

		@Override
		public void onStateChange(int state) {
			// A NotLeScan report is ignored once the state is numerically past FindDevice, so the
			// end of a scan does not overwrite a later connection state. This relies on the
			// numeric order of the MyBluetoothEngine constants.
			if (state == MyBluetoothEngine.NotLeScan) {
				if (currentBluetoothState > MyBluetoothEngine.FindDevice) {
					return;
				}
			}
			currentBluetoothState = state;
			// The view update is posted to the main handler, and mainView is checked again there
			// because it may be detached before the Runnable runs.
			if (mainView != null) {
				handler.post(new Runnable() {
					public void run() {
						if (mainView != null) {
							mainView.onBlueToothStateChange();
						}
					}
				});
			}
		}

	}

	public int getCurrentBluetoothState() {
		return currentBluetoothState;
	}

	/**
	 * Needs fine or coarse location permission and otherwise returns silently. A GPS registration
	 * failure is caught on its own so the network provider still registers. Both use
	 * GetLocationInterval as the minimum time and 0 m as the minimum distance.
	 */
	public void requestLocationUpdates() {
		try {
			int locationInterval = GetLocationInterval();

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat
							.checkSelfPermission(
									this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			try {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, locationInterval, 0,
						myGpsLocationListener);
			} catch (Exception e) {
				e.printStackTrace();
			}

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, locationInterval, 0,
					myNetworkLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stopLocationUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(myGpsLocationListener);
		locationManager.removeUpdates(myNetworkLocationListener);
	}

	/**
	 * Uploads the position only when bit 0x800 of the privilege value is set; for example,
	 * privilege 0x801 uploads and 0x001 does not. MainView gets every non-null fix either way.
	 */
	public void onReceiveLocation(Location location) {
		if (location != null) {
			if ((GetPrivilege() & 0x800) > 0) {
				SetGps((float) location.getLatitude(),
						(float) location.getLongitude());
			}
			if (mainView != null) {
				mainView.onReceiveLocation(location);
			}
		}
	}

	public void onVolumeChange() {
		if (mainView != null) {
			mainView.onVolumeChange();
		}
	}

	public MainView getMainView() {
		return mainView;
	}

	/**
	 * Searches all groups and returns the first name found for the id, or null.
	 */
	public String getUserName(long userId) {
		// 在组列表 或 在组内
		int GroupsCount = GroupCount();
		for (int i = 0; i < GroupsCount; i++) {
			int usersCount = GroupUserCount(i);
			for (int j = 0; j < usersCount; j++) {
				if (GetGroupUserId(i, j) == userId) {
					return GetGroupUserName(i, j);
				}
			}
		}
		return null;
	}

	/**
	 * An index of 0 from getActiveGroupIdx is treated as not in a group, which also covers an
	 * active id missing from the list.
	 */
	public void toLeaveGroup() {
		int index = getActiveGroupIdx();
		if (index > 0) {
			// 播报当前组
			voiceBroadcast(getString(R.string.leaveGroup) + GetGroupName(index),
					true);
			LeaveGroup();
		} else {
			voiceBroadcast(getString(R.string.notInGroup), true);
		}
	}

	/**
	 * A null note removes the floating view, but only when it is attached. Otherwise the note is
	 * shown or updated, and refused during a phone call. The view is inflated once, made
	 * non-focusable, centered and sized to its content. An addView failure is only printed, which
	 * leaves suspendView set but not attached.
	 */
	public void showSubView(String note, WindowManager windowManager) {
		if (note == null) {
			if (suspendView != null) {
				if (suspendView.getParent() != null) {
					windowManager.removeView(suspendView);
					suspendView = null;
				}
			}
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);// 获取电话通讯服务
			int callState = telephonyManager.getCallState();// 获取当前电话状态
			if (callState != TelephonyManager.CALL_STATE_IDLE) {
				AndroidUtil.showToast(this, "CALLING");
				return;
			}
			if (suspendView == null) {
				// 获取LayoutInflater实例
				LayoutInflater inflater = LayoutInflater.from(this);
				// 调用inflate方法加载该布局
				suspendView = inflater.inflate(R.layout.note, null);

				// 设置Window type
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.type = AndroidUtil.getFloatWindowType(this);
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				params.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
				params.gravity = Gravity.CENTER;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT; // 设置浮动窗口长宽
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				suspendView.setOnClickListener(new SuspendViewClickEvent());
				TextView textView = (TextView) suspendView
						.findViewById(R.id.textNote);
				textView.setText(note);
				try {
					windowManager.addView(suspendView, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TextView textView = (TextView) suspendView
						.findViewById(R.id.textNote);
				textView.setText(note);
			}
		}
	}

	/**
	 * Tapping the note while offline or logging in cancels login and rebuilds MainView's login
	 * view.
	 */
	class SuspendViewClickEvent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int currentState = GetCurrentState();
			if (currentState == OffLine || currentState == Logining) {
				CancelLogin();
				if (mainView != null) {
					mainView.ConstructLoginView(-1);
				}
			}
		}
	}

	public void ScreenOff() {
		AndroidUtil.reenableKeyguard();
	}

	public String[] getUserNames() {
		String[] userNames = new String[UserItemlList.size()];
		for (int i = 0; i < UserItemlList.size(); i++) {
			userNames[i] = UserItemlList.get(i).getName();
		}
		return userNames;
	}

	/**
	 * Position of the id in the sorted UserItemlList, keeping the last match, or -1 when it is
	 * absent.
	 */
	public int getUserItemIdx(long id) {
		int index = -1;
		for (int i = 0; i < UserItemlList.size(); i++) {
			if (UserItemlList.get(i).getId() == id) {
				index = i;
			}
		}
		return index;
	}

	public boolean isFirstHasWindowFocusAndService() {
		return firstHasWindowFocusAndService;
	}

	public void setFirstHasWindowFocusAndService(
			boolean firstHasWindowFocusAndService) {
		this.firstHasWindowFocusAndService = firstHasWindowFocusAndService;
	}

	/**
	 * Restores the online light for two build variants. SetTalker schedules this 1 s after talking
	 * ends and cancels it when talking starts.
	 */
	class OnlineLightsCallback implements Runnable {
		@Override
		public void run() {
			if (Config.VersionType == Config.Version_Xinwh
					|| Config.VersionType == Config.Version_Xinwh2) {
				AndroidUtil.notififyLights(PocService.this, Constant.Notification_light, 0xFF00FF00,
						1000, 4000);
			}
		}

	}

	public int getUserListShowType() {
		return UserListShowType;
	}

	public void setUserListShowType(int userListShowType) {
		UserListShowType = userListShowType;
	}

	/**
	 * Like getUserName, but returns a fresh User with status, id and name from the first group
	 * that contains the id.
	 */
	public User getOnlineUser(long userId) {
		// 在组列表 或 在组内
		int GroupsCount = GroupCount();
		for (int i = 0; i < GroupsCount; i++) {
			int usersCount = GroupUserCount(i);
			for (int j = 0; j < usersCount; j++) {
				if (GetGroupUserId(i, j) == userId) {
					User user = new User();
					user.setStatus(GetGroupUserStatus(i, j));
					user.setId(userId);
					user.setName(GetGroupUserName(i, j));
					return user;
				}
			}
		}
		return null;
	}

	public Voice getVoice() {
		return voice;
	}

	public void setVoice(Voice voice) {
		this.voice = voice;
	}

	/**
	 * Hands the buffer to Voice and starts playback; null data is ignored.
	 */
	public void PlayVoice(byte[] data) {
		if (data != null) {
			voice.saveData(data);
			voice.StartPlay();
		}
	}

	/**
	 * Always returns Constant.Language_EN whatever getCountryIndex gives; onPostTaskRun passes it
	 * to the engine.
	 */
	public int getLanguage() {
		return Constant.Language_EN;
	}
}
