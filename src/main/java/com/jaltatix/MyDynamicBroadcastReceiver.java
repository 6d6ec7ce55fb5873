/*
 * Turns system and device-maker broadcasts into calls on the PocService passed to the constructor.
 * Most calls start or end push-to-talk, send SOS data, or switch groups or users. onReceive
 * compares the action against a long chain of fixed strings and the first match wins, so each
 * broadcast triggers at most one branch. Several button branches measure press length across
 * separate down and up broadcasts, using static timestamps shared by every instance, and treat
 * anything over 2000 ms as a long press. Some branches also read Config.VersionType or the
 * service's ShowGroupList flag to decide what a key does.
 */
package com.jaltatix;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.jaltatix.common.Config;
import com.jaltatix.listener.MyActivityLifecycleCallbacks;
import com.jaltatix.util.AndroidUtil;

public class MyDynamicBroadcastReceiver extends BroadcastReceiver
{
	private PocService pocService;
	/**
	 * Set by several down broadcasts (button2Key keycode 1, key2.down and extKey.voice.down) and
	 * read by their matching up broadcasts. While it is still 0, an up without a prior down gives
	 * a huge elapsed time, so it counts as a long press.
	 */
	private static long key2_down_time = 0;
	private static long key1_down_time = 0;
	/**
	 * Counts KEYCODE_F7 broadcasts so that alternate ones start and end PTT. Because it is static,
	 * the count persists across receiver instances in the process.
	 */
	private static int PTTCount = 0;

	public MyDynamicBroadcastReceiver(PocService pocService)
	{
		this.pocService = pocService;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action=intent.getAction();
		Log.i("poc","receiver:"+action);
		if (Intent.ACTION_SCREEN_OFF.equals(action))
	    {
			pocService.ScreenOff();
	    }
		else if("android.media.VOLUME_CHANGED_ACTION".equals(action))
		{
			pocService.onVolumeChange();
		}
		else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			// A missing extra gives 0. Only STATE_OFF and STATE_ON are acted on, and transitional
			// states fall out of the switch.
			int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
			switch (blueToothState)
			{
				case BluetoothAdapter.STATE_OFF:
					pocService.bluetoothDisConnected();
                    break;
                case BluetoothAdapter.STATE_ON:
					pocService.bluetoothConnected();
			}
		}
		else if("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT".equals(action))
		{
			try
			{
				// args[0] is the command and args[1] its value. Any failure, such as absent
				// extras, is caught by the outer catch and only logged.
				Object[] args = (Object[]) intent.getExtras().get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
				if(args.length>=2)
				{
					String command = (String) args[0];
					Integer value = 0;
					try
					{
						// The value may arrive as an Integer or as a String. A ClassCastException
						// here falls back to parsing the text, so "1" becomes 1.
						value= (Integer)args[1];
					}catch(Exception e)
					{
						value= Integer.valueOf((String)args[1]);
					}
					if (command.equals("TALK"))
					{
						// Value 1 starts PTT and 0 ends it. Other values do nothing.
						if (value == 1)
							pocService.OnStartPtt();
						else if (value == 0)
							pocService.OnEndPtt();
					}
					else if (command.equals("SOS"))
					{
						if (value == 1)
							pocService.SendSOSData();
					}
				}
			} catch (Exception e)
			{
				Log.e("ACTION_VENDOR_SPECIFIC_HEADSET_EVENT", e.getMessage());
			}
		}
		else if("android.intent.action.SOS.down".equals(action))
		{
			pocService.SendSOSData();
		}
		else if("android.intent.action.sos.down".equals(action))
		{
			pocService.SendSOSData();
		}
		else if("android.intent.action.PTT.down".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if("android.intent.action.PTT.up".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if("com.android.action.ptt".equals(action))
		{
			// getInt returns 0 when the extra is absent, so a broadcast with no ptt_action starts
			// PTT.
			int ptt_action=intent.getExtras().getInt("ptt_action");
			if(ptt_action==0)
			{
				pocService.OnStartPtt();
			}
			else if(ptt_action==1)
			{
				pocService.OnEndPtt();
			}	
		}
		else if("android.intent.action.PTT".equals(action))
		{
			// Both extras are checked independently, so one broadcast carrying ptt_action and
			// keycode can trigger two calls. A ptt_action of 0 or 1 means start or end, and a
			// keycode of 1 or 3 means down or up.
			Object obj=intent.getExtras().get("ptt_action");
			if(obj!=null)
			{
				int ptt_action=(int) obj;
				if(ptt_action==0)
				{
					pocService.OnStartPtt();
				}
				else if(ptt_action==1)
				{
					pocService.OnEndPtt();
				}
			}
			obj=intent.getExtras().get("keycode");
			if(obj!=null)
			{
				int keycode=(int) obj;
				if(keycode==1)
				{
					pocService.OnStartPtt();
				}
				else if(keycode==3)
				{
					pocService.OnEndPtt();
				}
			}
		}
		else if("android.intent.action.PPTEVEVT_ACTION_DOWN".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if("android.intent.action.PPTEVEVT_ACTION_UP".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if("com.runbo.sos.key.down".equals(action))
		{
			//ACTION = com.runbo.sos.key.down
			pocService.SendSOSData();
		}
		else if("com.runbo.poc.key.down".equals(action))
		{
			//ACTION = com.runbo.poc.key.down
			if(MyActivityLifecycleCallbacks.getInstance().getActivityCount()==0) {
				// When no activity is counted as open, the main screen is launched before PTT
				// starts.
				AndroidUtil.startMainActivity((Application) context.getApplicationContext(), MainView.class);
			}
			pocService.OnStartPtt();
		}
		else if("com.runbo.poc.key.up".equals(action))
		{
			//ACTION = com.runbo.poc.key.up
			pocService.OnEndPtt();
		}
		else if("com.tintele.knobkey.channel".equals(action))
		{
			// The knob's channel number is passed directly to EnterGroup as the group to enter.
			int channel=intent.getExtras().getInt("channel");
			pocService.EnterGroup(channel);
		}
		else if ("android.intent.action.limitChannelKey".equals(action))
		{
			int keycode=intent.getIntExtra("keycode",0);
			pocService.EnterGroup(keycode);
		}
		else if ("android.intent.action.SOS".equals(action))
		{
			int keycode=intent.getIntExtra("keycode",0);
			if (keycode==1)
				pocService.SendSOSData();
		}
		else if ("android.intent.action.button1Key".equals(action))
		{
			int keycode=intent.getIntExtra("keycode",0);
			// Keycode 1 is the press and 3 the release. For example, on Version_Xinwh, a press at
			// t and a release at t+1500 gives 1500 <= 2000, so selectNextUser runs, while a
			// release at t+2500 runs singleCall. Other version types do nothing on release.
			if (keycode==1)
				key1_down_time = System.currentTimeMillis();
			else if (keycode==3)
			{
				long gTime = System.currentTimeMillis();
				long key1_longpressed_time = gTime - key1_down_time;
				if (Config.VersionType == Config.Version_Xinwh)
				{
					if (key1_longpressed_time <= 2000)
					{
						pocService.selectNextUser();
					}
					else
					{
						pocService.singleCall();
					}
				}
				else if (Config.VersionType == Config.Version_Xinwh2)
				{
					if (key1_longpressed_time <= 2000)
					{
						pocService.changeUserListShow(MainView.ShowGroup);
					}
					else
					{
						pocService.changeUserListShow(MainView.ShowUser);
					}
				}
			}
		}
 		else if ("android.intent.action.button2Key".equals(action))
		{
			int keycode=intent.getIntExtra("keycode",0);
			if (keycode==1)
				key2_down_time = System.currentTimeMillis();
			else if (keycode==3)
			{
				long gTime = System.currentTimeMillis();
				long key2_longpressed_time = gTime - key2_down_time;
				if (Config.VersionType == Config.Version_Xinwh)
				{
					// Only a press longer than 2000 ms acts here. A short press of button2 on
					// Version_Xinwh has no effect.
					if (key2_longpressed_time > 2000)
					{
						pocService.voiceNameAndGroup(true);
					}
				}
				else if (Config.VersionType == Config.Version_Xinwh2)
				{
					if (key2_longpressed_time <= 2000)
					{
						pocService.changeUserListShow(MainView.ShowBuddy);
					}
					else
					{
						pocService.SendSOSData();  // Send SOS
						// After the SOS data is sent, the main screen is brought up.
						AndroidUtil.startMainActivity(pocService.getApplication(), MainView.class);
					}
				}
			}

		}
		else if ("android.intent.action.volumeUpKey.down".equals(action))
		{
			AudioManager mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Adjusts the media stream rather than the ringer, and shows the system volume panel.
			mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);		
			
		}
		else if ("android.intent.action.volumeDownKey.down".equals(action))
		{
			AudioManager mAM = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			mAM.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);		
			
		}
		else if ("com.agold.hy.ptt.down".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if ("com.agold.hy.ptt".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("com.ntdj.ptt_down".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if ("com.ntdj.ptt_up".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("android.intent.action.knob.up".equals(action))
		{
			// The knob moves between groups when the group list is shown, and between users
			// otherwise.
			if (pocService.ShowGroupList)
				pocService.enterNextGroup();
			else
				pocService.selectNextUser();
		}
		else if ("android.intent.action.knob.down".equals(action))
		{
			if (pocService.ShowGroupList)
				pocService.enterPreviousGroup();
			else
				pocService.selectPreviousUser();
		}
		else if ("android.intent.action.key1.down".equals(action))
		{
			// With the group list shown or a temporary group present, the key talks to the group.
			// Otherwise it starts a single call to the selected user.
			if (pocService.ShowGroupList || pocService.HasTmpGroup())
				pocService.OnStartPtt();
			else
				pocService.singleCall();
		}
		else if ("android.intent.action.key1.up".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("android.intent.action.key2.down".equals(action))
			key2_down_time = System.currentTimeMillis();
		else if ("android.intent.action.key2.up".equals(action))
		{
			long gTime = System.currentTimeMillis();
			long key2_longpressed_time = gTime - key2_down_time;
			// A short press (<= 2000 ms) announces the name and group. A longer press toggles
			// single mode.
			if (key2_longpressed_time <= 2000)
			{
				pocService.voiceNameAndGroup(true);
			}
			else
			{
				pocService.toggleSingleMode();
			}
		}
		else if ("android.intent.action.key3.up".equals(action))
		{
			pocService.voiceBroadcastBatery(true);
		}
		else if ("com.chivin.action.MEDIA_PTT_DOWN".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if ("com.chivin.action.MEDIA_PTT_UP".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("android.intent.action.conquest.SOS".equals(action))
		{
			String EXTRA_KEY_EVENT = intent.getStringExtra("Intent.EXTRA_KEY_EVENT");
			// Only the down event sends SOS, and other values of this extra are ignored.
			if (EXTRA_KEY_EVENT.equals("KeyEvent.ACTION_DOWN"))
				pocService.SendSOSData();
		}
		else if ("com.fm.ptt_press".equals(action))
		{
			// Unlike the other PTT actions, this one only wakes the device. It brings up the main
			// screen, turns the screen on and disables the keyguard without starting PTT.
			AndroidUtil.startMainActivity(pocService.getApplication(), MainView.class);
			AndroidUtil.ScreenOn(context);
			AndroidUtil.disableKeyguard(context);
		}
		else if ("com.fm.sos_down".equals(action))
		{
			pocService.SendSOSData();
		}
		else if ("android.intent.action.CHANNELDOWN.down".equals(action))
		{
			pocService.enterNextGroup();
		}
		else if ("android.intent.action.CHANNELUP.up".equals(action))
		{
			pocService.enterPreviousGroup();
		}
		else if ("com.yl.sos.alert".equals(action))
		{
			pocService.SendSOSData();
		}
		else if ("com.yl.ptt.keydown".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if ("com.yl.ptt.keyup".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("com.creator.android.KEYCODE_F7".equals(action))
		{
			// the same broadcast toggles between PTT start and end
			PTTCount++;
			// For example, the first broadcast makes the count 1 and starts PTT, and the second
			// makes it 2 and ends it.
			if (PTTCount % 2 == 1)
				pocService.OnStartPtt();
			else
				pocService.OnEndPtt();
		}
		else if ("com.dfl.a9.camdown".equals(action))
		{
			// This also uses group PTT when no users are checked, so singleCall is reached only in
			// user view with a selection.
			if (pocService.ShowGroupList || pocService.HasTmpGroup()|| pocService.getCheckedUserIds().size()==0)
			{
				pocService.OnStartPtt();
			}
			else
			{
				pocService.singleCall();
			}
		}
		else if ("com.dfl.a9.camup".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("com.android.extKey.voice.down".equals(action))
		{
			key2_down_time = System.currentTimeMillis();
		}
		else if ("com.android.extKey.voice.up".equals(action))
		{
			long gTime = System.currentTimeMillis();
			long key2_longpressed_time = gTime - key2_down_time;
			// The same 2000 ms rule applies with key2_down_time: a short press selects the next
			// user and a long press starts a single call.
			if (key2_longpressed_time <= 2000)
			{
				pocService.selectNextUser();
			}
			else
			{
				pocService.singleCall();
			}
		}
		else if ("com.dfl.knob".equals(action))
		{
			int frequencyNum=intent.getExtras().getInt("frequencyNum");
			pocService.EnterGroup(frequencyNum);
		}
		else if ("com.android.extKey.one.down".equals(action))
		{
			pocService.SendSOSData();
		}
		else if ("com.dfl.channel.left".equals(action))
		{
			if (pocService.ShowGroupList)
				pocService.enterNextGroup();
			else
				pocService.selectNextUser();
		}
		else if ("com.dfl.channel.right".equals(action))
		{
			if (pocService.ShowGroupList)
				pocService.enterPreviousGroup();
			else
				pocService.selectPreviousUser();
		}
		else if ("com.dfl.voice.longpress".equals(action))
		{
			pocService.toggleSingleMode();
		}
		else if ("com.simware.ACTION_PPTUP".equals(action))
		{
			pocService.OnEndPtt();
		}
		else if ("com.simware.ACTION_PPTDOWN".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if ("com.simware.ACTION_KEY_UP".equals(action))
		{
			// Announces the battery and then the name and group. The two boolean arguments differ
			// and are passed as written.
			pocService.voiceBroadcastBatery(true);
			pocService.voiceNameAndGroup(false);
		}
		else if ("com.simware.ACTION_KEY_DOWN".equals(action))
		{
			// key down is ignored; only the long press is handled
		}
		else if ("com.simware.ACTION_KEY_DOWN_LONG".equals(action))
		{
			pocService.toLeaveGroup();
		}
		else if ("android.intent.action.DOWN_PTT_KEY".equals(action))
		{
			pocService.OnStartPtt();
		}
		else if ("android.intent.action.UP_PTT_KEY".equals(action))
		{
			pocService.OnEndPtt();
		}
	}
}
