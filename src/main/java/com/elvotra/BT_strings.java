/*
 * Static string helpers. JSON values are read as strings with a fallback. Style values come from
 * the screen first and from the root theme otherwise. The preference helpers use the default
 * shared preferences of the app context. Merge fields are filled from the shared application and
 * user objects.
 */
package com.elvotra;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;

import org.json.JSONObject;

/**
 * String helpers: JSON and style values, preferences, merge fields and text clean-up.
 */
public class BT_strings {

	public static String getJsonPropertyValue(JSONObject theJsonObject, String nameOfProperty, String defaultValue) {
		// A missing key or a JSON null gives the default. Any other value goes through toString,
		// so the number 12 gives "12".
		if (theJsonObject == null || theJsonObject.isNull(nameOfProperty)) return defaultValue;
		return theJsonObject.opt(nameOfProperty).toString();
	}

	public static String getStyleValueForScreen(BT_item theScreenData, String nameOfProperty, String defaultValue) {
		// The screen wins whenever it has the key at all. A screen value of JSON null still yields
		// the default, not the theme's value.
		if (theScreenData != null && theScreenData.getJsonObject().has(nameOfProperty)) {
			return getJsonPropertyValue(theScreenData.getJsonObject(), nameOfProperty, defaultValue);
		}
		BT_item theme = community2go_appDelegate.rootApp.getRootTheme();
		return getJsonPropertyValue(theme.getJsonObject(), nameOfProperty, defaultValue);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(community2go_appDelegate.getContext());
	}

	public static String getPrefString(String name) {
		return prefs().getString(name, "");
	}

	public static void setPrefString(String name, String value) {
		// apply writes in the background and reports no failure.
		prefs().edit().putString(name, value).apply();
	}

	public static void setPrefInteger(String name, int value) {
		prefs().edit().putInt(name, value).apply();
	}

	public static String mergeBTVariablesInString(String theString) {
		if (theString == null) return "";
		BT_application app = community2go_appDelegate.rootApp;
		BT_user user = app.getRootUser();
		// Each bracketed token is replaced as plain text at every occurrence. Tokens not listed
		// here stay as they are.
		return theString.replace("[buzztouchAppId]", app.getBuzztouchAppId())
				.replace("[userId]", user.getUserId())
				.replace("[userEmail]", user.getUserEmail())
				.replace("[userDisplayName]", user.getUserDisplayName())
				.replace("[userLogInId]", user.getUserLogInId())
				.replace("[userLogInPassword]", user.getUserLogInPassword());
	}

	public static String getSaveAsFileNameFromURL(String theURL) {
		// Drops any query or fragment, keeps the last path segment and turns every other character
		// into _. For example, "a/b/my pic.png?x=1" gives "my_pic.png".
		String name = theURL.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static String stripHTMLFromString(String theString) {
		return Html.fromHtml(theString).toString().trim();
	}

	public static String cleanUpCharacterData(String theString) {
		// Only these entities are decoded, in this order. &amp; goes first, so "&amp;lt;" becomes
		// "<".
		return theString.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").trim();
	}

	public static String removeExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A dot at position 0 is kept, so ".hidden" stays whole, while "a.b.png" gives "a.b".
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

}
