/*
 * Schedules a twelve-hourly alarm that downloads a JSON data file and rewrites the cached copy
 * only when its text has changed. onReceive handles the same battery actions as the config
 * receiver: it stores the "backgroundBatteryControl" flag and then stops or re-arms the alarm. On
 * its own heartbeat action it runs doPeriodicTask. doPeriodicTask loads the URL and file name into
 * fields and starts a DownloadScreenDataWorker thread. That thread fills JSONData and posts an
 * empty message to downloadScreenDataHandler. The fields dataURL, JSONData and saveAsFileName
 * carry the data across this hand-off.
 */
package com.elvotra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public class BackgroundDBUpdate extends BroadcastReceiver {
	private static final String INTENT_ACTION =
			"com.elvotra.BACKGROUNDDB_HEART_BEAT";
	private static final String TAG = "BackgroundDBUpdate";
	private String dataURL = "";
	private String JSONData = "";
	private DownloadScreenDataWorker downloadScreenDataWorker = null;
	private String saveAsFileName = "";
	@Override
	public void onReceive(Context context, Intent intent) {		
		if (intent.getAction()!=null && intent.getAction()!=""){
			community2go_appDelegate myApplication =  (community2go_appDelegate) context.getApplicationContext();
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
			// Periodic dB update
			//
			if(intent.getAction().equals(INTENT_ACTION)) {	
				doPeriodicTask(context, myApplication);
			}
		}
	}
	/**
	 * Runs on the main thread; the download itself is done on a worker thread.
	 */	
	private void doPeriodicTask(Context theContext, community2go_appDelegate appDelegate){
		BT_debugger.showIt("updating the db file in the background");
		// Both values come from string preferences; variables in the URL are merged later, on the
		// worker thread.
		saveAsFileName = BT_strings.getPrefString("dbFileName");
		dataURL = BT_strings.getPrefString("dbFileURL");
		// A URL of zero or one character counts as unset, so an empty preference skips the
		// download entirely.
		if (dataURL.length() > 1)  {
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(dataURL);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			// start() moves the download off the calling thread; the result returns through
			// downloadScreenDataHandler.
			downloadScreenDataWorker.start();
		} 
	}
	public void restartPeriodicTaskHeartBeat(Context theContext, community2go_appDelegate appDelegate) {
		boolean okayToStart = false;
		boolean broadcastExists = true;
		// check that low battery condition is false
		// check that intent doesn't already exist

		SharedPreferences prefs = appDelegate.getSharedPreferences((String) null, Context.MODE_PRIVATE);
		// A missing key defaults to true, so the first restart can arm the alarm before any
		// battery event.
		okayToStart = prefs.getBoolean("backgroundBatteryControl", true);

		Intent broadcastIntent = new Intent(theContext, BackgroundDBUpdate.class).setAction(INTENT_ACTION);

		// getBroadcast returns null here only when no matching PendingIntent exists, so an already
		// armed schedule is not reset.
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

			// 12 × INTERVAL_HOUR (3,600,000 ms) = 43,200,000 ms.
			long repeatFrequency = AlarmManager.INTERVAL_HOUR * 12;   // every 12 hours

			// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. Using the current
			// elapsedRealtime as the trigger makes the first run due at once, and inexact
			// repeating lets the system batch later runs.
			mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), repeatFrequency, intent);
		} 
	}

	public void stopPeriodicTaskHeartBeat(Context theContext) {
		AlarmManager m = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
		Intent broadcastIntent = new Intent(theContext, BackgroundDBUpdate.class);
		broadcastIntent.setAction(INTENT_ACTION);
		// Rebuilds the same component, action and request code 0 as the restart path so that
		// cancel hits that alarm; cancelling the PendingIntent lets a later FLAG_NO_CREATE lookup
		// return null.
		PendingIntent broadcast = PendingIntent.getBroadcast(theContext, 0, broadcastIntent, 0);
		m.cancel(broadcast);
		broadcast.cancel();
	}

	/**
	 * One instance is created per heartbeat; run fetches the text and then signals the handler.
	 */
	public class DownloadScreenDataWorker extends Thread{
		boolean threadRunning = false;
		String downloadURL = "";
		String saveAsFileName = "";

		void setThreadRunning(boolean bolRunning) {
			threadRunning = bolRunning;
		}

		void setDownloadURL(String theURL) {
			downloadURL = theURL;
		}

		void setSaveAsFileName(String theFileName) {
		}

		@Override
		public void run() {
			// use BT_downloader to get the data from the dataURL
			String useURL = BT_strings.mergeBTVariablesInString(dataURL);
			BT_debugger.showIt("background downloading screen data from " + useURL);
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName("");
			// Stores into the enclosing receiver's JSONData, which the handler reads after the
			// message below arrives.
			JSONData = objDownloader.downloadTextData();
			setThreadRunning(false);	
			// The message carries no payload; it only passes control to the thread the handler is
			// bound to.
			downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());	
		}
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the receiver, and
	 * handleMessage runs there rather than on the worker.
	 */
	Handler downloadScreenDataHandler = new Handler () {
		@Override
		public void handleMessage(Message mesg)
		{
			// An empty download result leaves the cached file untouched.
			if (JSONData.length() < 1) {
				BT_debugger.showIt("in downloadscreendata handler, jsondata is blank");
			} else {
				//
				// This is where the download has finished
				//
				BT_debugger.showIt("in the download screen handler, after downloading");				
				String localJSON = BT_fileManager.readTextFileFromCache(saveAsFileName);
				// Comparing the full text skips the write when the downloaded copy matches the
				// cached one.
				if (JSONData.equals(localJSON)){
					// files are the same, don't do anything			
					BT_debugger.showIt("the files are the same so do nothing");
				} else {
					// files are different, so update the local version of the file.
					BT_debugger.showIt("files are different so updating the local version of the file..");
					BT_fileManager.saveTextFileToCache(JSONData, saveAsFileName);
				}
			}
		}	
	};
}
