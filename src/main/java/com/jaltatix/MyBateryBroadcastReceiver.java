/*
 * Handles battery broadcasts. Each BATTERY_CHANGED update turns level and scale into a whole
 * percentage, kept for getCurrentPowerPercent. The first update also calls
 * voiceBroadcastBatery(true) on the PocService.
 */
package com.jaltatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBateryBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Stays 0 until the first battery broadcast arrives.
	 */
	private int CurrentPowerPercent;
	private PocService pocService;
	/**
	 * Starts true and is never set back, so only the first battery update per receiver triggers
	 * the voice call.
	 */
	private boolean NeedVoiceBatery=true;
	public  MyBateryBroadcastReceiver(PocService pocService)
	{
		this.pocService = pocService;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action=intent.getAction();
		Log.i("poc","receiver:"+action);
		// Integer division truncates: level 37 with scale 40 gives 3700/40 = 92.
		if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
			//获取当前电量
			int level = intent.getExtras().getInt("level");
			//电量的总刻度
			int scale = intent.getExtras().getInt("scale");
			//把它转成百分比
			CurrentPowerPercent=(level*100)/scale;
			if(NeedVoiceBatery)
			{
				pocService.voiceBroadcastBatery(true);
				NeedVoiceBatery=false;
			}
		}
	}

	public int getCurrentPowerPercent()
	{
		return CurrentPowerPercent;
	}
}
