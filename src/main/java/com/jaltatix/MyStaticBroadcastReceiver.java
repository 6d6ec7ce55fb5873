/*
 * Starts PocService on boot and on the push-to-talk key broadcasts listed in PTTS, and opens the
 * main screen after the app package is replaced. startPocService decides whether the service is
 * started at all, from a system setting on Version_Q8A6 and from the AutoLogin preference
 * otherwise.
 */
package com.jaltatix;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.jaltatix.common.Config;
import com.jaltatix.util.AndroidUtil;

public class MyStaticBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * These key-press actions are also handled by MyDynamicBroadcastReceiver. Here a match only
	 * makes sure the service is running and does not start PTT itself.
	 */
	private static final String[] PTTS={"android.intent.action.PTT.down",
					"com.android.action.ptt",
					"android.intent.action.PTT",
					"android.intent.action.PPTEVEVT_ACTION_DOWN",
					"com.runbo.poc.key.down",
					"com.agold.hy.ptt.down",
					"com.ntdj.ptt_down",
					"android.intent.action.key1.down",
					"com.chivin.action.MEDIA_PTT_DOWN",
					"com.yl.ptt.keydown",
					"com.creator.android.KEYCODE_F7",
					"com.dfl.a9.camdown",
					"com.simware.ACTION_PPTDOWN",
					"android.intent.action.DOWN_PTT_KEY"};

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action=intent.getAction();
		Log.i("poc","receiver:"+action);
		if("android.intent.action.BOOT_COMPLETED".equals(action))
		{
			startPocService(context);
		}
		else if(Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
		{
			AndroidUtil.startMainActivity((Application) context.getApplicationContext(), MainView.class);
		}
		else
		{
		   for(int i=0;i< PTTS.length;i++)
		   {
			  if(PTTS[i].equals(action))
			  {
			  	// The service is started only when it is not already running, and the loop stops
			  	// at the first matching action.
			  	if(!AndroidUtil.isServiceRunning(context,"PocService.class"))
				{
					startPocService(context);
				}
				break;
			  }
		   }
		}
	}
	private void startPocService(Context context)
	{
		// Defaults to true when the preference was never saved.
		Boolean autoLogin=AndroidUtil.loadSharedPreferences(context, "AutoLogin", true);
		if(Config.VersionType == Config.Version_Q8A6)
		{
			// On Version_Q8A6 this setting alone decides and AutoLogin is not consulted. A value
			// of 1 starts the service, and a missing setting reads as 0.
			int islock = Settings.System.getInt(context.getContentResolver(), "settings_qchat_lock", 0);
			if(islock==1)
			{
				context.startService(new Intent(context, PocService.class));
			}
		}
		else if(autoLogin)
		{
			context.startService(new Intent(context, PocService.class));
		}
	}
}
