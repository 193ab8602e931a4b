/*
 * Tests the app's background work under Robolectric. It finds heart-beat alarms through the shadow
 * AlarmManager and sends broadcasts straight to BackgroundAppConfigUpdate. It also covers choosing
 * the config file by locale, the media player started for each screen, and the Volley request
 * queue. Config changes are served from the local test server with set modification times, and the
 * results are read back from the cached config file.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The app-level jobs: background config update, battery control, language, screen audio, request queue. */
public class AppConfigTest extends AppTest {
	/**
	 * This intent action marks the config heart-beat among all the scheduled alarms.
	 */
	private static final String HEART_BEAT = "com.elvotra.APPCONFIG_HEART_BEAT";

	private static String configWithHomeRow(String title) throws Exception {
		// Starts from the bundled config asset, so only the first home row's title differs.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/BT_config.txt")), StandardCharsets.UTF_8));
		config.getJSONArray("BT_screens").getJSONObject(0).getJSONArray("childItems").getJSONObject(0).put("titleText", title);
		return config.toString();
	}

	private static List<ShadowAlarmManager.ScheduledAlarm> configAlarms() {
		Context app = RuntimeEnvironment.getApplication();
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Only alarms whose PendingIntent carries the heart-beat action are counted; any other
			// alarm is ignored.
			if (HEART_BEAT.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) found.add(alarm);
		}
		return found;
	}

	@Test
	public void heartBeatDownloadsAChangedConfigAndSkipsAnUnchangedOrInvalidOne() throws Exception {
		long started = System.currentTimeMillis();
		AppRun.home();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = configAlarms();
		assertEquals(1, alarms.size());
		// The heart-beat repeats every two hours and first fires about two minutes after start,
		// within a tolerance of 15 seconds.
		assertEquals(2 * 60 * 60 * 1000L, alarms.get(0).interval);
		assertEquals(started + 120000, alarms.get(0).triggerAtTime, 15000);

		Context app = RuntimeEnvironment.getApplication();
		File cached = app.getFileStreamPath(community2go_appDelegate.cachedConfigDataFileName);
		// The served file carries a modification time the app hasn't downloaded yet, so the
		// heart-beat fetches it.
		AppRun.serve("BT_config.txt", configWithHomeRow("Renamed guide")).setLastModified(1700000000000L);
		app.sendBroadcast(new Intent(HEART_BEAT).setClass(app, BackgroundAppConfigUpdate.class));
		assertTrue(AppRun.until(() -> BT_fileManager.readTextFileFromCache(community2go_appDelegate.cachedConfigDataFileName).contains("Renamed guide")));
		assertTrue(AppRun.texts(AppRun.home()).contains("Renamed guide"));

		// The server's file keeps the modification time already downloaded, so there is no new
		// download, and the cache's time stays at the value set here.
		cached.setLastModified(1000000000000L);
		app.sendBroadcast(new Intent(HEART_BEAT).setClass(app, BackgroundAppConfigUpdate.class));
		AppRun.settle();
		// The sleep gives an unwanted download time to happen before the check.
		Thread.sleep(1500);
		assertEquals(1000000000000L, cached.lastModified());

		// A file with a new time but no BT_screens is refused, and the cache keeps the renamed
		// config.
		AppRun.serve("BT_config.txt", "{\"name\": \"no screens\"}").setLastModified(1710000000000L);
		app.sendBroadcast(new Intent(HEART_BEAT).setClass(app, BackgroundAppConfigUpdate.class));
		AppRun.settle();
		Thread.sleep(1500);
		assertEquals(1000000000000L, cached.lastModified());
		assertEquals("Renamed guide", BT_strings.getJsonPropertyValue(new JSONObject(BT_fileManager.readTextFileFromCache(cached.getName()))
				.getJSONArray("BT_screens").getJSONObject(0).getJSONArray("childItems").getJSONObject(0), "titleText", ""));

		// A valid file with the same time as the refused one is still downloaded, so a refused
		// answer isn't counted as seen.
		AppRun.serve("BT_config.txt", configWithHomeRow("Mended guide")).setLastModified(1710000000000L);
		app.sendBroadcast(new Intent(HEART_BEAT).setClass(app, BackgroundAppConfigUpdate.class));
		assertTrue(AppRun.until(() -> BT_fileManager.readTextFileFromCache(community2go_appDelegate.cachedConfigDataFileName).contains("Mended guide")));
	}

	@Test
	public void lowBatteryStopsTheHeartBeatAndOkayRestartsItOnce() throws Exception {
		AppRun.home();
		Context app = RuntimeEnvironment.getApplication();
		// Low battery turns off backgroundBatteryControl in the default-named preferences and
		// cancels the heart-beat alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW).setClass(app, BackgroundAppConfigUpdate.class));
		AppRun.settle();
		assertFalse(app.getSharedPreferences((String) null, 0).getBoolean("backgroundBatteryControl", true));
		assertEquals(0, configAlarms().size());
		long due = 0;
		// Sends OKAY twice: the second broadcast must neither add an alarm nor reschedule one, so
		// the due time stays the one set by the first.
		for (int i = 0; i < 2; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY).setClass(app, BackgroundAppConfigUpdate.class));
			AppRun.settle();
			if (i == 0) due = configAlarms().get(0).triggerAtTime;
		}
		assertTrue(app.getSharedPreferences((String) null, 0).getBoolean("backgroundBatteryControl", false));
		assertEquals(1, configAlarms().size());
		assertEquals(due, configAlarms().get(0).triggerAtTime);
	}

	@Test
	public void configFileFollowsTheListedLanguages() {
		Context app = RuntimeEnvironment.getApplication();
		// A French default locale picks the French config file; German falls back to the default
		// file name.
		Locale.setDefault(Locale.FRENCH);
		assertEquals("BT_config_fr.txt", community2go_appDelegate.configFileNameForLocale(app));
		Locale.setDefault(Locale.GERMAN);
		assertEquals("BT_config.txt", community2go_appDelegate.configFileNameForLocale(app));
	}

	@Test
	@Config(qualifiers = "fr")
	public void frenchDeviceStartsWithTheFrenchConfig() throws Exception {
		// With the fr qualifier, the app starts on the French config, and heart-beats then fetch
		// that same file name.
		assertEquals("BT_config_fr.txt", community2go_appDelegate.configurationFileName);
		assertTrue(AppRun.texts(AppRun.home()).contains("Notes personnelles"));

		Context app = RuntimeEnvironment.getApplication();
		AppRun.serve("BT_config_fr.txt", new String(Files.readAllBytes(Paths.get("src/main/assets/BT_config_fr.txt")), StandardCharsets.UTF_8).replace("Notes personnelles", "Carnet"));
		app.sendBroadcast(new Intent(HEART_BEAT).setClass(app, BackgroundAppConfigUpdate.class));
		assertTrue(AppRun.until(() -> BT_fileManager.readTextFileFromCache(community2go_appDelegate.cachedConfigDataFileName).contains("Carnet")));
	}

	@Test
	public void screenAudioPlaysTheAssetTheCachedFileOrTheURL() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// The provider records every data source the shadow player is asked to play and reports a
		// length of 600000 ms, ten minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(600000, 0);
		});
		Activity host = AppRun.home();
		// No player exists before a screen with audio is opened.
		assertNull(community2go_appDelegate.getInstance().audioPlayer);
		AppRun.tap(host, "Valley guide");
		MediaPlayer player = community2go_appDelegate.getInstance().audioPlayer;
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(1, played.size());

		// Once chime.wav is in the cache, reopening the screen plays the cached file, and the
		// earlier player ends.
		BT_fileManager.saveTextFileToCache("cached sound", "chime.wav");
		AppRun.back(host);
		AppRun.tap(host, "Valley guide");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(community2go_appDelegate.getInstance().audioPlayer).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(DataSource.toDataSource(host.getFileStreamPath("chime.wav").getPath()), played.get(1));

		// A screen object built in code with only audioFileURL plays straight from that URL.
		BT_item urlScreen = new BT_item();
		urlScreen.setItemType("Notepad_feature");
		urlScreen.setJsonObject(new JSONObject().put("audioFileURL", "http://127.0.0.1:8737/audio/river.wav"));
		BT_activity_host.showScreen(host, urlScreen, true);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:8737/audio/river.wav"), played.get(2));
	}

	@Test
	public void requestQueueDeliversAnswersAndCancelsByTag() throws Exception {
		AppRun.home();
		community2go_appDelegate delegate = community2go_appDelegate.getInstance();
		AtomicReference<String> answer = new AtomicReference<>();
		// The error listener is null, so only a success is expected.
		delegate.addToRequestQueue(new StringRequest("http://127.0.0.1:8737/db/walks.json", answer::set, null));
		assertTrue(AppRun.until(() -> answer.get() != null && answer.get().contains("Bridge loop")));

		AtomicReference<String> cancelled = new AtomicReference<>();
		StringRequest request = new StringRequest("http://127.0.0.1:8737/db/guide.json", cancelled::set, null);
		// Cancelling by tag right after adding the request keeps its listener from ever receiving
		// an answer.
		delegate.addToRequestQueue(request, "screenData");
		delegate.cancelPendingRequests("screenData");
		AppRun.settle();
		assertTrue(request.isCanceled());
		assertNull(cancelled.get());
	}
}
