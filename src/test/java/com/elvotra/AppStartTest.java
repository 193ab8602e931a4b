/*
 * Starts the app through AppRun, sometimes after changing its config with AppRun.cacheConfig. It
 * checks the visible texts and titles of the home rows, the first-start screen, the notes screen
 * and a row whose screen is missing. Each test runs in a fresh process state set up by AppTest.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.elvotra.swanviewhs.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The app's start, the first-start screen, the notes screen and a row without a screen. */
public class AppStartTest extends AppTest {

	/**
	 * The first entry of BT_screens is taken as the home screen and its childItems as its rows. A
	 * JSONException becomes an AssertionError, since a Consumer cannot throw it.
	 */
	private static JSONObject homeRow(JSONObject config, int index) {
		try {
			return config.getJSONArray("BT_screens").getJSONObject(0).getJSONArray("childItems").getJSONObject(index);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void launcherPrefersTheCachedConfigAndShowsTheHomeRows() throws Exception {
		AppRun.cacheConfig(config -> {
			try {
				homeRow(config, 0).put("titleText", "Cached Notes");
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		});
		// The changed title can only appear if the launcher read the cached config instead of the
		// asset.
		Activity host = AppRun.home();
		assertTrue(host instanceof BT_activity_host);
		List<String> texts = AppRun.texts(host);
		assertTrue(texts.toString(), texts.contains("Cached Notes"));
		assertTrue(texts.contains("Keep your own notes"));
		assertEquals("Swan View", host.getTitle().toString());
	}

	@Test
	public void firstStartScreenShowsUntilTickedThenTheAppGoesHome() throws Exception {
		// Uses start rather than home, so the first-start screen is returned and not closed.
		Activity first = AppRun.start();
		assertTrue(first instanceof EW_activity_first);
		List<String> texts = AppRun.texts(first);
		assertTrue(texts.toString(), texts.contains("Welcome to Swan View. Here is what you will find in the app."));
		assertTrue(texts.contains("Write notes that stay on this device"));
		AppRun.tap(first, "Don't show this again");
		AppRun.tap(first, "Close");
		assertTrue(first.isFinishing());

		// The second start ends the first run's activities. Once the box is ticked the first-start
		// screen no longer shows, so the host comes first.
		assertTrue(AppRun.start() instanceof BT_activity_host);
	}

	@Test
	public void notesAreSavedAndShownAgain() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Notes");
		assertEquals("Notes", host.getTitle().toString());
		// Menu id 1 is one item whose title switches: Edit opens the editor and Done saves.
		AppRun.menu(host, 1, "Edit");
		((EditText) host.findViewById(R.id.txtEdit)).setText("Buy bread\nCall Anna");
		AppRun.menu(host, 1, "Done");
		assertEquals("Buy bread\nCall Anna", BT_fileManager.readTextFileFromCache("persist_notes.txt"));

		AppRun.back(host);
		assertTrue(AppRun.texts(host).contains("Keep your own notes"));
		assertEquals("Swan View", host.getTitle().toString());
		AppRun.tap(host, "Notes");
		// The shown text ends with a newline that the saved text lacks, so the test looks for it
		// with one.
		assertTrue(AppRun.texts(host).toString(), AppRun.texts(host).contains("Buy bread\nCall Anna\n"));
	}

	@Test
	public void rowWithoutItsScreenShowsTheNoScreenAlert() throws Exception {
		AppRun.cacheConfig(config -> {
			try {
				// The only home row now points at a screen id that no screen has.
				config.getJSONArray("BT_screens").getJSONObject(0).put("childItems", new org.json.JSONArray()
						.put(new JSONObject().put("itemId", "gone").put("titleText", "Gone").put("loadScreenWithItemId", "noSuchScreen")));
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		});
		Activity host = AppRun.home();
		AppRun.tap(host, "Gone");
		assertTrue(AppRun.texts(host).contains("No screen is connected to this item."));
		assertFalse(AppRun.texts(host).contains("Edit"));
	}
}
