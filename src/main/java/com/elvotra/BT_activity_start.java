/*
 * Launcher that loads the configuration into the shared application object and then hands over to
 * the host activity. It tries the cached config first. If that is missing or invalid, it reads the
 * bundled asset and caches it only if it parses. The host starts in every case, and this activity
 * finishes so Back does not return to it.
 */
package com.elvotra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The launcher: loads the app configuration (the cached copy first, else the bundled asset) and
 * starts the host activity.
 */
public class BT_activity_start extends Activity {
	public static Activity fa;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the shared activity field; the host activity overwrites it in its own onCreate.
		fa = this;
		BT_debugger.showIt("BT_activity_start:onCreate");
		String cachedName = community2go_appDelegate.cachedConfigDataFileName;
		String configData = BT_fileManager.readTextFileFromCache(cachedName);
		// A missing cache file reads as an empty string, which fails validation, so the asset is
		// loaded instead.
		if (!community2go_appDelegate.rootApp.parseAppJSONData(configData)) {
			BT_debugger.showIt("BT_activity_start:onCreate loading " + community2go_appDelegate.configurationFileName);
			try (InputStream in = getAssets().open(community2go_appDelegate.configurationFileName)) {
				configData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} catch (Exception e) {
				BT_debugger.showIt("BT_activity_start:onCreate EXCEPTION reading the config " + e.toString());
			}
			// If reading the asset threw, configData still holds the cached text, which fails
			// again, so nothing is saved.
			if (community2go_appDelegate.rootApp.parseAppJSONData(configData)) {
				BT_fileManager.saveTextFileToCache(configData, cachedName);
			}
		}
		startActivity(new Intent(this, BT_activity_host.class));
		finish();
	}

}
