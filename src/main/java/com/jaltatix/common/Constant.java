/*
 * Collects the names under which settings are stored in the PocSettingFile store, plus small
 * integer codes for notification kinds, login modes, language and operation results. Each string
 * constant is the key used to save or read one setting, so editing its text makes the app read a
 * different stored entry and lose the value saved under the old key. The integer codes only need
 * to stay distinct within their own group.
 */
package com.jaltatix.common;

// 存放一些常量
public class Constant {

    // 参数存放文件名称
    public static final String SettingFileName = "PocSettingFile";

    /**
     * Stored under "Ip", the exact text used as the key.
     */
    public static final String IP = "Ip";

    // 存放参数的关键词
    public static final String Account = "Account";

    public static final String Password = "Password";

    public static final String SavePassword = "SavePassword";

    public static final String AutoLogin = "AutoLogin";

    public static final String AutoStart = "AutoStart";

    public static final String BusyAlert = "BusyAlert";// 忙音切换提示

    public static final String PressVolume = "PressVolume";// 是否强制音量

    public static final String TrackTime = "TrackTime";// 跟踪时间

    public static final String PttStartAlert = "PttStartAlert";// 按下提示

    public static final String PttEndAlert = "PttEndAlert";// 松开提示

    public static final String FocusOnSpeaker = "FocusOnSpeaker";// 提示音通过扬声器播放

    public static final String VoiceBroadcast = "VoiceBroadcast";// 语音提示

    public static final String SpeechPrompting = "SpeechPrompting";// 发言提示

    public static final String UnLock = "UnLock";// 解锁操作

    public static final String AutoStartUI = "AutoStartUI";// 自动启动系统界面

    public static final String BigSizeCenter = "BigSizeCenter";// 大尺寸

    public static final String DisplaySOS = "DisplaySOS";// 显示SOS按钮

    public static final String LoudnessEnhance = "LoudnessEnhance";// 成员响度增强

    public static final String Ptt8KCoding = "Ptt8KCoding";// 8K编码

    /**
     * The constant's name differs from its stored key, "RecordAudio". Code must use the constant,
     * not a key made from the constant's name.
     */
    public static final String SaveAudio = "RecordAudio";// 保存录音

    public static final String DisplayFlotWindow = "DisplayFlotWindow";// 飘浮窗口

    public static final String DisplayPTTButtonDesktop = "DisplayPTTButtonDesktop";// 桌面发言按钮

    public static final String HasFloatPermission = "HasFloatPermission";// 是否具备悬浮窗权限

    public static final String CustomPTTKeyCode = "CustomPTTKeyCode";// 自定义PTT按键捕获的keyCode值

    public static final String AutoConnectBluetoothBLE = "AutoConnectBluetoothBLE";// 自动连接蓝牙配件PTT

    public static final String BlueToothPTTAddress = "BlueToothPTTAddress";// 已经绑定的蓝牙配件PTT地址

    public static final String CountryIndex = "CountryIndex";

    public static final String LoginMode = "LoginMode";

    public static final String IMEI = "IMEI";

    public static final String IgnoreVersionCode = "IgnoreVersionCode";

    public static final String ErrorTitle = "ErrorTitle";

    public static final String ErrorContent = "ErrorContent";

    public static final String ShowNetworkSpeed = "ShowNetworkSpeed";

    public static final int Notification_main = 1;// 主要通知，在闲置状态下使用

    public static final int Notification_light = 2;// 次要通知，在叫入时使用

    /**
     * The two login modes are 1 and 2. CountryIndex and LoginMode are the stored keys that go with
     * them.
     */
    public static final int LoginMode_County = 1;// 根据选择的国家自动填充登录相关参数

    public static final int LoginMode_Custom = 2;// 根据自定义参数登录

    public static final int Language_EN = 1;// 英文

    /**
     * Success is 0 and failure is -1, so a caller can tell them apart by sign.
     */
    public static final int Result_Success = 0;

    public static final int Result_Failed = -1;

}
