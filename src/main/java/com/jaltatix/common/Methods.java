/*
 * Defines the integer codes for messages the service sends to the UI. Each code names one kind of
 * UI update, so every value must stay unique. The values run from 0 to 11 and then jump to 21 and
 * 22 for the text-to-speech messages.
 */
package com.jaltatix.common;

public class Methods {

	   // -----------------------------------从服务端向客户端发送UI操作的消息代码------------------------------------------------
	   // -----------------------------------开始-------------------------------------------------------------

	    public final static int UI_ShowUserListView = 0;// 显示和隐藏主UI相关代码

	    public final static int UI_ShowLogoutView = 1;

	    public final static int UI_ShowLoginView = 2;

	    public final static int UI_ShowLoginingView = 3;

	    public final static int UI_UpdateUserList = 4;// 更新成员相关代码

	    public final static int UI_SetTalker = 5;

	    public final static int UI_SetInfo = 6;

	    public final static int UI_UpdateGroup = 7;

	    public final static int UI_UpdateName = 8;

	    public final static int UI_UpdateMonitor = 9;

	    public final static int UI_NotifyMsg = 10;

	    public final static int UI_NotifyData = 11;

	    public  final static int UI_TTSStop = 21;// 停止TTS

	    public  final static int UI_TTSSpk = 22;// TTS朗读相关代码

		// -----------------------------------结束-------------------------------------------------------------
}
