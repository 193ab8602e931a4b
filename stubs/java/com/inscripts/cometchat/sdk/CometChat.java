package com.inscripts.cometchat.sdk;

import android.content.Context;

import com.inscripts.interfaces.Callbacks;

import org.json.JSONObject;

/**
 * Stand-in for the CometChat SDK's client (the chat sign-in service is not rebuilt here): one
 * session per API key, open from getInstance until logout ends it.
 */
public class CometChat {
	private static CometChat instance;
	private final String apiKey;
	private boolean sessionOpen = true;

	private CometChat(String apiKey) {
		this.apiKey = apiKey;
	}

	public static synchronized CometChat getInstance(Context context, String apiKey) {
		if (instance == null || !instance.apiKey.equals(apiKey)) instance = new CometChat(apiKey);
		return instance;
	}

	public void logout(Callbacks callbacks) {
		try {
			if (sessionOpen) {
				sessionOpen = false;
				callbacks.successCallback(new JSONObject().put("status", "logged out"));
			} else {
				callbacks.failCallback(new JSONObject().put("status", "no session"));
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isLoggedIn() {
		return sessionOpen;
	}
}
