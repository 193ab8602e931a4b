/*
 * Runs the database service's start work first, then restarts the app config heart-beat on every
 * start command, and returns the parent's result unchanged.
 */
package com.elvotra;

import android.content.Intent;

/**
 * Records the battery state and schedules the heart-beats: the database one (as a
 * BackgroundDBService) and the app config one.
 */
public class BackgroundAppConfigService extends BackgroundDBService {
	BackgroundAppConfigUpdate mAppConfigTaskReceiver = new BackgroundAppConfigUpdate();

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		// The cast throws unless the application object is a community2go_appDelegate.
		mAppConfigTaskReceiver.restartPeriodicTaskHeartBeat(this, (community2go_appDelegate) getApplicationContext());
		return result;
	}
}
