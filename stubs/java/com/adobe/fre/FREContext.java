package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's extension context. The host that plays the runtime hands
 * in its activity, reads the data set for ActionScript and the status events sent to it.
 */
public abstract class FREContext {
	private static Activity runtimeActivity;
	private FREObject actionScriptData;
	private final List<String> statusEvents = new ArrayList<String>();

	/** The host's part: the activity that the runtime runs in. */
	public static void setRuntimeActivity(Activity activity) {
		runtimeActivity = activity;
	}

	public Activity getActivity() {
		return runtimeActivity;
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public void setActionScriptData(FREObject data) {
		actionScriptData = data;
	}

	public FREObject getActionScriptData() {
		return actionScriptData;
	}

	/**
	 * This stub only records level and code for the host, whereas the AIR runtime delivers them
	 * asynchronously as a StatusEvent on the ActionScript ExtensionContext.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		synchronized (statusEvents) {
			statusEvents.add(level + ": " + code);
		}
	}

	/** The host's part: the status events sent to ActionScript, oldest first. */
	public List<String> getStatusEvents() {
		synchronized (statusEvents) {
			return new ArrayList<String>(statusEvents);
		}
	}
}
