/*
 * Holds static build settings: whether the account and password can be edited, which numbered
 * variant this build is, and the time zone used for GPS and server times. VersionType picks one of
 * the Version_ or VERSION_ codes, and it is the only field here that can change at run time.
 */
package com.jaltatix.common;

public class Config {

	public static final boolean AccountPwdEditable = true; // true:允许修改用户名密码,false:显示密码且不允许修改

	/**
	 * Not final, so it can be reassigned while running. It defaults to Version_Normal (1).
	 */
	public static int VersionType = 1;

	public static final int Version_Normal = 1;

	public static final int Version_FixedAccount = 2;

	public static final int Version_MOTOPLUS = 3;

	public static final int Version_P2Talk = 4;

	public static final int Version_Mega = 5;

	public static final int Version_OpenPoc = 6;

	public static final int Version_iPTT = 7;

	public static final int Version_Neural = 8;

	public static final int Version_GalaxyPTT = 9;

	public static final int Version_Pink = 10;

	public static final int Version_Radio = 11;

	public static final int Version_Xinwh = 12;

	public static final int Version_HaloPTT = 13;

	public static final int Version_GRS = 14;

	public static final int Version_Dispacther = 15;

	public static final int Version_PTT = 16;

	public static final int VERSION_PTToC = 17;

	/**
	 * Declared out of order with VERSION_Xinwei. All variant codes from 1 to 36 are still
	 * distinct.
	 */
	public static final int VERSION_Rongqia = 19;

	public static final int VERSION_Xinwei = 18;

	public static final int VERSION_RadioTrunk = 20;

	public static final int VERSION_RedPTT = 21;

	public static final int VERSION_KOM = 22;

	public static final int VERSION_UNIVOX = 23;

	public static final int VERSION_LTE = 24;

	public static final int Version_Xinwh2 = 25;

	public static final int Version_Talkee = 26;

	public static final int Version_Toooair = 27;

	public static final int Version_Bdwt = 28;

	public static final int Version_Aero = 29;

	public static final int Version_Salvador = 30;

	public static final int Version_JTSD = 31;

	public static final int Version_JXT = 32;

	public static final int Version_FORTECOM = 33;

	public static final int Version_YK = 34;

	public static final int Version_Q8A6 = 35;

	public static final int Version_Nuevin = 36;

	/**
	 * GpsTimeZone 与 ServerTimeZone 对应
	 */
	public static final String GpsTimeZone = "GMT-7:00";// 显示gps时间时所用的时区
	/**
	 * A signed whole-hour offset, so -7 matches the "GMT-7:00" text used for display. Change both
	 * fields together.
	 */
	public static final int ServerTimeZone = -7; // 服务器时间是东几区的？
}
