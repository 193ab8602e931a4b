/*
 * Keeps a repeating alarm that refreshes cached app config data while the battery allows it.
 * onReceive acts on the intent action. A low-battery broadcast stores false under
 * "backgroundBatteryControl" and cancels the alarm. A battery-okay broadcast stores true and
 * re-arms it. The alarm's own heartbeat action runs the refresh. The flag must be written before
 * restartPeriodicTaskHeartBeat is called, because that method reads it to decide whether to arm.
 */
package com.elvotra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class BackgroundAppConfigUpdate extends BroadcastReceiver {
	/**
	 * Action that marks the heartbeat broadcast; the restart, stop and onReceive paths all build
	 * their intents with it, so their PendingIntents match one another.
	 */
	private static final String INTENT_ACTION =
			 "com.elvotra.APPCONFIG_HEART_BEAT";
	private static final String TAG = "BackgroundAppConfigUpdate";
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		if (intent.getAction()!=null && intent.getAction()!=""){
			// The cast requires the application class to be community2go_appDelegate, otherwise it
			// throws ClassCastException.
			community2go_appDelegate myApplication =  (community2go_appDelegate) context.getApplicationContext();
			// restartPeriodicTaskHeartBeat passes the same null name, so the flag written here is
			// the one it reads.
			SharedPreferences prefs = myApplication.getSharedPreferences((String) null, Context.MODE_PRIVATE);
			//
			// Low battery
			//
			if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
				prefs.edit().putBoolean("backgroundBatteryControl", false).apply();
				stopPeriodicTaskHeartBeat(context);
			}
			//
			// Battery okay
			//
			if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
				prefs.edit().putBoolean("backgroundBatteryControl", true).apply();

				restartPeriodicTaskHeartBeat(context, myApplication);
			}			
			//
			// Periodic config update
			//
			if(intent.getAction().equals(INTENT_ACTION)) {	
				doPeriodicTask(context, myApplication);
			}
		}
	}
	/**
	 * Runs on the main thread.
	 */	
	private void doPeriodicTask(Context theContext, community2go_appDelegate appDelegate){
		Log.i("Periodic Task", "updating the app config file in the background");
		String theDBCacheFileName = community2go_appDelegate.cachedConfigDataFileName;	
		// The refresh only runs when a cached config file already exists; with no cache, the
		// heartbeat only logs.
		if (BT_fileManager.doesCachedFileExist(theDBCacheFileName) == true) {
			// update the app config data
			EW_updateAppConfigData evtAppConfigUpdate = new EW_updateAppConfigData();
			evtAppConfigUpdate.updateData();
		} else {
			Log.i("Periodic Task", "no cache file exists so not doing anything");
		}
	}

	public void restartPeriodicTaskHeartBeat(Context theContext, community2go_appDelegate appDelegate) {
		boolean okayToStart = false;
		boolean broadcastExists = true;
		// check that low battery condition is false
		// check that intent doesn't already exist

		SharedPreferences prefs = appDelegate.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		// A missing key defaults to true, so the alarm can be armed before any battery broadcast
		// has been recorded.
		okayToStart = prefs.getBoolean("backgroundBatteryControl", true);

		Intent broadcastIntent = new Intent(theContext, BackgroundAppConfigUpdate.class).setAction(INTENT_ACTION);

		// With FLAG_NO_CREATE, getBroadcast returns null when no PendingIntent with this
		// component, action and request code 0 exists. A repeated call therefore leaves a running
		// schedule untouched.
		PendingIntent broadcast = PendingIntent.getBroadcast(theContext, 0, broadcastIntent, PendingIntent.FLAG_NO_CREATE);
		if (broadcast == null) { 
			broadcastExists = false;
		} else {
			broadcastExists = true;
		}

		if (okayToStart == true && broadcastExists == false) {
			AlarmManager mgr = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
			broadcastIntent.setAction(INTENT_ACTION);
			PendingIntent intent = PendingIntent.getBroadcast(theContext, 0, broadcastIntent, 0);
			// First run after 120 seconds, then every 2 hours

			Calendar firingCal= Calendar.getInstance();
			firingCal.setTimeInMillis(System.currentTimeMillis());
			firingCal.add(Calendar.SECOND, 120); // first time
			// Two hours in milliseconds: 1000 × 60 × 60 × 2 = 7,200,000.
			long repeatFrequency = 1000 * 60 * 60 * 2;   			

			// RTC_WAKEUP uses wall-clock time and wakes the device; the first run is due now plus
			// 120 seconds, then every 7,200,000 ms.
			mgr.setRepeating(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), repeatFrequency, intent);
		}
	}

	public void stopPeriodicTaskHeartBeat(Context theContext) {
		AlarmManager m = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
		Intent broadcastIntent = new Intent(theContext, BackgroundAppConfigUpdate.class);
		broadcastIntent.setAction(INTENT_ACTION);
		// Cancelling the PendingIntent itself as well as the alarm makes the FLAG_NO_CREATE lookup
		// return null again, so a later restart can re-arm.
		PendingIntent broadcast = PendingIntent.getBroadcast(theContext, 0, broadcastIntent, 0);
		m.cancel(broadcast);
		broadcast.cancel();
	}
}
