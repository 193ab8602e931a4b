package com.inscripts.interfaces;

import org.json.JSONObject;

/**
 * Stand-in for the CometChat SDK's answer callbacks (the chat service is not rebuilt here).
 */
public interface Callbacks {
	void successCallback(JSONObject response);

	void failCallback(JSONObject response);
}
