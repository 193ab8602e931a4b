/*
 * Tests for the "Valley guide" database menu: its download and cache in
 * persist_guide_screenData.txt, list and button layouts, search, favourites, header image, detail
 * screens and the BackgroundDBUpdate receiver. Data is served through AppRun.serve under db/.
 * guideWith makes a changed copy of the guide, so a reload shows up as one new title. openGuide
 * waits for the asynchronous menu load, and row climbs from a text to its list row. Several tests
 * replace the served data while the cached copy stays in place, to show which of the two the
 * screen read.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.elvotra.swanviewhs.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

/** The database menu and detail screens, their download, search, favourites and background update. */
public class DbMenuTest extends AppTest {

	/**
	 * Waits until "History" is shown, because the guide's items arrive after an asynchronous load.
	 */
	private static Activity openGuide() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Valley guide");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("History")));
		return host;
	}

	/**
	 * Reads stubs/data/db/guide.json, adds a child item titled extraTitle that opens "notes", and
	 * returns the JSON text to serve. Seeing that title later proves the served copy was loaded.
	 */
	private static String guideWith(String extraTitle) throws Exception {
		JSONObject guide = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/db/guide.json")), "UTF-8"));
		guide.getJSONArray("BT_screens").getJSONObject(0).getJSONArray("childItems")
				.put(new JSONObject().put("itemId", "extra").put("titleText", extraTitle).put("loadScreenWithItemId", "notes"));
		return guide.toString();
	}

	/**
	 * Climbs parents from the view showing text up to the view that is a direct child of a
	 * ListView, which is the whole row. The text must be inside a ListView, or the climb reaches
	 * the window root and the cast to View fails.
	 */
	private static View row(Activity host, String text) {
		View view = AppRun.find(host.getWindow().getDecorView(), text);
		while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
		return view;
	}

	@Test
	public void listRowsShowTheirItemsAndOpenTheirScreens() throws Exception {
		// Replaces the first screen's childItems with four rows: one linked by itemId, one by
		// nickname, one by an inline screen object, and one whose id matches no screen.
		AppRun.cacheConfig(config -> {
			try {
				JSONArray rows = new JSONArray()
						.put(new JSONObject().put("titleText", "By id").put("descriptionText", "opens notes").put("iconName", "bt_edit.png").put("loadScreenWithItemId", "notes").put("rowAccessoryType", "details"))
						.put(new JSONObject().put("titleText", "By nickname").put("loadScreenWithNickname", "Notes").put("rowAccessoryType", "none"))
						.put(new JSONObject().put("titleText", "Inline").put("loadScreenObject", new JSONObject().put("itemId", "inline").put("itemType", "Notepad_feature").put("navBarTitleText", "Inline notes")))
						.put(new JSONObject().put("titleText", "Nothing").put("loadScreenWithItemId", "none"));
				config.getJSONArray("BT_screens").getJSONObject(0).put("childItems", rows);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Activity host = AppRun.home();
		assertTrue(AppRun.texts(host).contains("opens notes"));
		// A "details" accessory shows the indicator and iconName loads an icon. A "none" accessory
		// hides the indicator, and a row with no iconName hides its icon view.
		assertEquals(View.VISIBLE, row(host, "By id").findViewById(R.id.indicatorView).getVisibility());
		assertNotNull(((ImageView) row(host, "By id").findViewById(R.id.iconView)).getDrawable());
		assertEquals(View.GONE, row(host, "By nickname").findViewById(R.id.indicatorView).getVisibility());
		assertEquals(View.GONE, row(host, "By nickname").findViewById(R.id.iconView).getVisibility());

		// Each pair is a row title and the screen title it should open. The row title also serves
		// as the assertion message, so a failure names the row.
		String[][] taps = {{"By id", "Notes"}, {"By nickname", "Notes"}, {"Inline", "Inline notes"}};
		for (String[] tap : taps) {
			AppRun.tap(host, tap[0]);
			assertEquals(tap[0], tap[1], host.getTitle().toString());
			AppRun.back(host);
		}
		// A row whose id matches no screen opens nothing: the home title stays and the back stack
		// stays empty.
		AppRun.tap(host, "Nothing");
		assertEquals("Swan View", host.getTitle().toString());
		assertEquals(0, host.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void buttonMenuLaysOutItsColumnsAndDoublesThemInLandscape() throws Exception {
		Activity host = openGuide();
		TableLayout table = host.findViewById(R.id.tableLayout);
		// With three items in portrait, the first table row holds two buttons and the second holds
		// one.
		assertEquals(2, ((TableRow) table.getChildAt(0)).getChildCount());
		assertEquals(1, ((TableRow) table.getChildAt(1)).getChildCount());

		// Changing the qualifiers does not relayout the activity by itself, so
		// onConfigurationChanged is called. In landscape all three items fit in the first row.
		RuntimeEnvironment.setQualifiers("+land");
		host.onConfigurationChanged(host.getResources().getConfiguration());
		AppRun.settle();
		assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());

		AppRun.tap(host, "History");
		assertEquals("History of the valley", host.getTitle().toString());
	}

	@Test
	public void databaseIsDownloadedCachedAndRefreshed() throws Exception {
		Activity host = openGuide();
		// Loading the guide registers its screens, such as db_walks, and writes the cached copy.
		assertNotNull(community2go_appDelegate.rootApp.getScreenDataByItemId("db_walks"));
		assertTrue(BT_fileManager.doesCachedFileExist("persist_guide_screenData.txt"));

		AppRun.serve("db/guide.json", guideWith("Fresh item"));
		// The Refresh item in the options menu downloads again and ignores the cache, so the
		// served change must appear.
		AppRun.menu(host, 1, "Refresh");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Fresh item")));

		// An empty response to a refresh must give the download error message.
		AppRun.serve("db/guide.json", "");
		AppRun.menu(host, 1, "Refresh");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(host.getString(R.string.errorDownloadingData))));
	}

	@Test
	public void cachedDatabaseIsUsedOfflineAndWhenPresent() throws Exception {
		Activity host = openGuide();
		AppRun.back(host);
		AppRun.serve("db/guide.json", guideWith("Fresh item"));
		AppRun.tap(host, "Valley guide");
		// A cached copy exists, so reopening the guide shows the old items and not the newly
		// served one.
		assertTrue(AppRun.texts(host).contains("History"));
		assertFalse(AppRun.texts(host).contains("Fresh item"));

		AppRun.back(host);
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the guide still opens from the cache.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.tap(host, "Valley guide");
		assertTrue(AppRun.texts(host).contains("Walks"));

		AppRun.back(host);
		// Even with unreadable text in the cache file, the guide still ends up showing its items.
		BT_fileManager.saveTextFileToCache("not a database", "persist_guide_screenData.txt");
		AppRun.tap(host, "Valley guide");
		assertTrue(AppRun.texts(host).contains("Walks"));
	}

	@Test
	public void searchListsMatchingScreensAndCancelRestoresTheMenu() throws Exception {
		Activity host = openGuide();
		EditText search = host.findViewById(R.id.inputSearch);
		// Submitting an empty search leaves the full menu in place.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppRun.settle();
		assertTrue(AppRun.texts(host).contains("History"));
		search.setText("walk");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppRun.settle();
		// The current texts are the failure message, so a failed match shows what was listed.
		assertTrue(AppRun.texts(host).toString(), AppRun.texts(host).contains("River walks"));
		assertFalse(AppRun.texts(host).contains("History"));

		// Cancel brings back all the menu items.
		AppRun.tap(host, "Cancel");
		assertTrue(AppRun.texts(host).containsAll(java.util.Arrays.asList("History", "Walks", "My notes")));
		// Clearing a previous search and submitting it must also restore the full menu, not leave
		// the old results.
		search.setText("walk");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppRun.settle();
		assertTrue(AppRun.texts(host).containsAll(java.util.Arrays.asList("History", "Walks", "My notes")));
		AppRun.tap(host, "Walks");
		assertEquals("River walks", host.getTitle().toString());
	}

	@Test
	public void favouritesShowTheSavedScreensOrSayThereAreNone() throws Exception {
		Activity host = openGuide();
		AppRun.tap(host, "Favourites");
		// With no favourites saved, a dialog says so and the menu stays behind it.
		assertTrue(AppRun.texts(host).contains("You don't have any favourites saved"));
		assertTrue(AppRun.texts(host).contains("History"));
		AppRun.tap(host, "OK");

		// Writes one favourite to "favesArray" in the "preferencename" preferences, the same store
		// the favourites screen reads.
		host.getSharedPreferences("preferencename", 0).edit()
				.putString("favesArray", new JSONArray().put(new JSONObject().put("itemId", "notes").put("titleText", "Saved notes")).toString()).commit();
		AppRun.tap(host, "Favourites");
		assertTrue(AppRun.texts(host).contains("Saved notes"));
		assertFalse(AppRun.texts(host).contains("History"));
		// "Return" leaves the favourites list and shows the menu again.
		AppRun.tap(host, "Return");
		assertTrue(AppRun.texts(host).contains("History"));
	}

	@Test
	public void headerImageIsDownloadedOnceThenReadFromTheCache() throws Exception {
		Activity host = openGuide();
		// The first visit downloads the header and saves it as persist_header.png.
		assertTrue(AppRun.until(() -> BT_fileManager.doesCachedFileExist("persist_header.png")));
		AppRun.back(host);
		// Bad bytes are now served for the header. Because the drawable still shows, the cached
		// file must have been read instead of a new download.
		AppRun.serve("images/header.png", "not an image");
		AppRun.tap(host, "Valley guide");
		ImageView header = host.findViewById(R.id.headerImageView);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertNotNull(header.getDrawable());
	}

	@Test
	public void detailScreensShowTheirOwnDataAndOpenTheirRows() throws Exception {
		Activity host = openGuide();
		AppRun.tap(host, "Walks");
		// A detail screen loads its own data, which includes its rows and its description text.
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Bridge loop")));
		assertTrue(AppRun.texts(host).contains("Three walks start at the old bridge."));
		AppRun.tap(host, "Bridge loop");
		assertEquals("History of the valley", host.getTitle().toString());
		assertTrue(AppRun.texts(host).contains("Walk the old town"));
		AppRun.back(host);
		// After coming back, the detail rows are not appended a second time.
		assertEquals(1, Collections.frequency(AppRun.texts(host), "Bridge loop"));
		AppRun.tap(host, "Closed path");
		assertEquals("River walks", host.getTitle().toString());

		// A reply with no screens counts as a failed download on refresh.
		AppRun.serve("db/walks.json", "{\"note\": \"no screens\"}");
		AppRun.menu(host, 1, "Refresh");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(host.getString(R.string.errorDownloadingData))));
	}

	@Test
	public void leavingDuringASlowDownloadDoesNotWaitForIt() throws Exception {
		// A loopback socket that is never accepted from keeps the guide download hanging. The
		// thread below closes it after 3 s.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		AppRun.cacheConfig(CommunityTest.screen("guide", "dataURL", "http://127.0.0.1:" + silent.getLocalPort() + "/guide.json"));
		Activity host = AppRun.home();
		AppRun.tap(host, "Valley guide");
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				silent.close();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		// Back must return within 2 s, before the socket closes, so leaving does not wait for the
		// download.
		long left = System.currentTimeMillis();
		AppRun.back(host);
		assertTrue(System.currentTimeMillis() - left < 2000);
		// Once the socket closes and the download ends, the app must stay on the home screen and
		// not reopen the guide.
		Thread.sleep(3000);
		AppRun.settle();
		assertEquals("Swan View", host.getTitle().toString());
	}

	@Test
	public void detailScreensOfAListMenuAreLists() throws Exception {
		AppRun.cacheConfig(config -> {
			try {
				// Sets menuStyle "List" on the third screen, so History's detail screen uses a
				// ListView with two rows.
				config.getJSONArray("BT_screens").getJSONObject(2).put("menuStyle", "List");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Activity host = openGuide();
		AppRun.tap(host, "History");
		ListView list = host.findViewById(R.id.listView);
		assertEquals(2, list.getCount());
		AppRun.tap(host, "Keep notes");
		assertEquals("Notes", host.getTitle().toString());
	}

	@Test
	public void backgroundUpdateReplacesTheCachedDatabaseOnlyWhenItChanged() throws Exception {
		Activity host = openGuide();
		AppRun.back(host);
		Context app = RuntimeEnvironment.getApplication();
		// This is an explicit broadcast to BackgroundDBUpdate carrying its heart beat action.
		Intent heartBeat = new Intent("com.elvotra.BACKGROUNDDB_HEART_BEAT").setClass(app, BackgroundDBUpdate.class);
		java.io.File cached = app.getFileStreamPath("persist_guide_screenData.txt");
		// Fixes the cache file's modified time. It stays the same after a heart beat while the
		// served data is unchanged, which shows the file was not rewritten.
		cached.setLastModified(1000000000000L);
		app.sendBroadcast(heartBeat);
		AppRun.settle();
		assertEquals(1000000000000L, cached.lastModified());

		// Once the served data changes, a heart beat rewrites the cache, and opening the guide
		// shows the new item without a refresh.
		AppRun.serve("db/guide.json", guideWith("Fresh item"));
		app.sendBroadcast(heartBeat);
		assertTrue(AppRun.until(() -> BT_fileManager.readTextFileFromCache("persist_guide_screenData.txt").contains("Fresh item")));
		AppRun.tap(host, "Valley guide");
		assertTrue(AppRun.texts(host).contains("Fresh item"));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Keeps only the scheduled alarms whose saved intent has the heart beat action.
		java.util.function.Supplier<java.util.List<ShadowAlarmManager.ScheduledAlarm>> dbAlarms = () -> alarms.getScheduledAlarms().stream()
				.filter(a -> "com.elvotra.BACKGROUNDDB_HEART_BEAT".equals(shadowOf(a.operation).getSavedIntent().getAction())).collect(java.util.stream.Collectors.toList());
		assertEquals(1, dbAlarms.get().size());
		// Low battery cancels the heart beat alarm and battery okay schedules it again.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW).setClass(app, BackgroundDBUpdate.class));
		AppRun.settle();
		assertEquals(0, dbAlarms.get().size());
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY).setClass(app, BackgroundDBUpdate.class));
		AppRun.settle();
		assertEquals(1, dbAlarms.get().size());
		long due = dbAlarms.get().get(0).triggerAtTime;
		// A second battery-okay keeps the alarm's trigger time instead of pushing it back.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY).setClass(app, BackgroundDBUpdate.class));
		AppRun.settle();
		assertEquals(due, dbAlarms.get().get(0).triggerAtTime);
	}
}
