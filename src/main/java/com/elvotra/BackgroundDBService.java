package com.elvotra;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

/**
 * Records the current battery state in preferences, then schedules the database heart-beat alarm,
 * which reads that state.
 */
public class BackgroundDBService extends Service {
	private static final String TAG = "BackgroundService";
	/**
	 * This static flag lives only as long as the process and is cleared in onDestroy.
	 */
	private static boolean isStarted = false;
	BackgroundDBUpdate mPeriodicTaskReceiver = new BackgroundDBUpdate();
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		setStarted(true);
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		community2go_appDelegate myApplication = ((community2go_appDelegate) getApplicationContext());
		SharedPreferences prefs = myApplication.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		//
		// Check the battery status
		//
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
		// registering anything.
		Intent batteryStatus = registerReceiver(null, ifilter);

		if (batteryStatus != null) {
			// Battery Level
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// For example, level 50 with scale 100 gives 0.5.
			float batteryPct = level / (float) scale; // % left
			
			//
			// Try and get the low battery warning level.
			//
			float lowBatteryWarningLevel = 0.14f; // default to 14% if the lookup fails

			try {
				Resources system = Resources.getSystem();
				int buildLevel = system.getInteger(system.getIdentifier("config_lowBatteryWarningLevel",
						"integer", "android"));

				// The system value is divided by the same scale as the level. A value of 15 with
				// scale 100 gives 0.15.
				lowBatteryWarningLevel = buildLevel / (float) scale; // % to warn at
			} catch (Resources.NotFoundException e) {
				Log.e(TAG, "Missing low battery threshold resource");
			}

			if (batteryPct >= lowBatteryWarningLevel) {
				// True if the battery is charged enough
				prefs.edit().putBoolean("backgroundBatteryControl", true).apply();
			} else { // False if the battery needs to be charged
				prefs.edit().putBoolean("backgroundBatteryControl", false).apply();
			}

		} else { // Could not check battery status
			// An unknown battery state is treated as charged, so scheduling is not blocked.
			prefs.edit().putBoolean("backgroundBatteryControl", true).apply();
		}
		mPeriodicTaskReceiver.restartPeriodicTaskHeartBeat(this, myApplication);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}	
	@Override
	public IBinder onBind(Intent intent)
	{	
		// We don't provide binding, so return null
		return null;
	}
	@Override
	public void onDestroy() { 
		setStarted(false);
	}
	public static boolean isStarted() {
		return isStarted;
	}
	public static void setStarted(boolean isStarted) {
		BackgroundDBService.isStarted = isStarted;
	}
}
