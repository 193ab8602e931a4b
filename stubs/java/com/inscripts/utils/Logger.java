package com.inscripts.utils;

import android.util.Log;

/**
 * Stand-in for the CometChat SDK's logger.
 */
public class Logger {
	public static void debug(String message) {
		Log.d("CometChat", message);
	}
}
