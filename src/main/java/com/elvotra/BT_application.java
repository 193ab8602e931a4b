/*
 * Holds the configuration once parsed. parseAppJSONData validates the text, then fills the app
 * values, the theme and the screen list, which the lookups and initPluginWithScreenData then
 * serve. The screens list is one object for the life of the app, cleared and refilled on each
 * parse, so a list taken from getScreens sees later screens. initPluginWithScreenData turns a
 * screen's item type into a fragment class by reflection and hands it the screen.
 */
package com.elvotra;

import android.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The parsed app configuration: app values, root theme, screens, current screen, user and device.
 */
public class BT_application {
	private String name = "";
	private String buzztouchAppId = "";
	private String dataURL = "";
	private String currentMode = "";
	private String reportURL = "";
	private BT_item rootTheme = new BT_item();
	/**
	 * Final and handed out by getScreens. A parse clears and refills it in place while holding its
	 * lock.
	 */
	private final ArrayList<BT_item> screens = new ArrayList<BT_item>();
	/**
	 * Written by setCurrentScreenData each time the host shows a screen.
	 */
	private BT_item currentScreenData = null;
	private final BT_user rootUser = new BT_user();
	private final BT_device rootDevice = new BT_device();

	/** Valid when the text parses and holds at least one screen. */
	public boolean validateApplicationData(String theJSONData) {
		try {
			// Unparsable text, null, a missing BT_screens array or an empty one all end in false.
			return new JSONObject(theJSONData).getJSONArray("BT_screens").length() > 0;
		} catch (Exception e) {
			BT_debugger.showIt("BT_application:validateApplicationData EXCEPTION " + e.toString());
			return false;
		}
	}

	public boolean parseAppJSONData(String theJSONData) {
		// A config that fails validation leaves every current value untouched.
		if (!validateApplicationData(theJSONData)) return false;
		try {
			JSONObject app = new JSONObject(theJSONData);
			// optString gives an empty string for a missing key, so these fields are never null
			// after a parse.
			name = app.optString("name");
			buzztouchAppId = app.optString("buzztouchAppId");
			dataURL = app.optString("dataURL");
			currentMode = app.optString("currentMode");
			reportURL = app.optString("reportURL");
			BT_item theme = new BT_item();
			// A missing or non-object BT_theme becomes an empty object, so style lookups fall back
			// to their defaults.
			theme.setJsonObject(app.optJSONObject("BT_theme") == null ? new JSONObject() : app.getJSONObject("BT_theme"));
			rootTheme = theme;
			JSONArray items = app.getJSONArray("BT_screens");
			synchronized (screens) {
				screens.clear();
				for (int i = 0; i < items.length(); i++) {
					JSONObject json = items.getJSONObject(i);
					BT_item screen = new BT_item();
					// The id, nickname and type are copied out for lookups. The whole JSON object
					// is kept too, and each screen reads its own settings from it later.
					screen.setItemId(json.optString("itemId"));
					screen.setItemNickname(json.optString("itemNickname"));
					screen.setItemType(json.optString("itemType"));
					screen.setJsonObject(json);
					screens.add(screen);
				}
			}
			return true;
		} catch (Exception e) {
			BT_debugger.showIt("BT_application:parseAppJSONData EXCEPTION " + e.toString());
			return false;
		}
	}

	public BT_item getScreenDataByItemId(String itemId) {
		for (BT_item screen : screens) {
			// When ids repeat, the first match wins. Returns null when no screen matches.
			if (screen.getItemId().equals(itemId)) return screen;
		}
		return null;
	}

	public BT_item getScreenDataByItemNickname(String nickname) {
		for (BT_item screen : screens) {
			// Nicknames compare without regard to case, so "Home" finds a screen nicknamed "home".
			if (screen.getItemNickname().equalsIgnoreCase(nickname)) return screen;
		}
		return null;
	}

	/** The fragment of class com.elvotra.itemType showing this screen, or null. */
	public Fragment initPluginWithScreenData(BT_item theScreenData) {
		if (theScreenData == null) return null;
		try {
			// The item type must name a BT_fragment subclass in this package that has a
			// no-argument constructor, for example BT_screen_customURL. Any other type, or a
			// constructor that fails, throws, and null is returned.
			BT_fragment fragment = (BT_fragment) Class.forName("com.elvotra." + theScreenData.getItemType()).getDeclaredConstructor().newInstance();
			// Screen data is set on the new fragment before it is attached, so its onCreate finds
			// it.
			fragment.screenData = theScreenData;
			return fragment;
		} catch (Exception e) {
			BT_debugger.showIt("BT_application:initPluginWithScreenData EXCEPTION " + e.toString());
			return null;
		}
	}

	public String getName() { return name; }
	public String getBuzztouchAppId() { return buzztouchAppId; }
	public String getDataURL() { return dataURL; }
	public String getCurrentMode() { return currentMode; }
	public String getReportURL() { return reportURL; }
	public BT_item getRootTheme() { return rootTheme; }
	public ArrayList<BT_item> getScreens() { return screens; }
	public void setCurrentScreenData(BT_item theScreenData) { this.currentScreenData = theScreenData; }
	public BT_user getRootUser() { return rootUser; }
	public BT_device getRootDevice() { return rootDevice; }
}
