/*
 * Logs at info level under the tag ZZ, and only while community2go_appDelegate.showDebugInfo is
 * true.
 */
package com.elvotra;

import android.util.Log;

/**
 * Writes the app's debug messages to the log.
 */
public class BT_debugger {

	public static void showIt(String theMessage) {
		if (community2go_appDelegate.showDebugInfo) Log.i("ZZ", theMessage);
	}

}
