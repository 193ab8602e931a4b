/*
 * Tests for push notifications: the Parse channel subscriptions made from "News topics", push
 * broadcasts that open the displayUAMessage screen, and the reports posted to the server's /report
 * path. The subscribed helper reads the current ParseInstallation's channels, and tick finds a
 * topic row's indicator. Both are polled with AppRun.until because subscription changes finish
 * asynchronously. Report counts are taken relative to a baseline read at the start, so reports
 * sent by app start-up are not counted.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Topic subscriptions, push messages and the push reports. */
public class PushTest extends AppTest {

	/**
	 * Reads the channels list of the current Parse installation. A missing list counts as not
	 * subscribed.
	 */
	private static boolean subscribed(String channel) {
		List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		return channels != null && channels.contains(channel);
	}

	/**
	 * Climbs from the topic title to its ListView row and returns the row's indicatorView, which
	 * is visible only while the topic is subscribed.
	 */
	private static View tick(Activity host, String title) {
		View view = AppRun.find(host.getWindow().getDecorView(), title);
		while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
		return view.findViewById(R.id.indicatorView);
	}

	@Test
	public void startSubscribesToTheGlobalChannel() throws Exception {
		AppRun.home();
		// Starting the app subscribes to "global" asynchronously.
		assertTrue(AppRun.until(() -> subscribed("global")));
	}

	@Test
	public void topicTapsSubscribeAndUnsubscribe() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "News topics");
		assertEquals(View.GONE, tick(host, "Events & markets").getVisibility());
		AppRun.tap(host, "Events & markets");
		assertEquals(View.VISIBLE, tick(host, "Events & markets").getVisibility());
		// The channel for "Events & markets" is "Events___markets": the space, the ampersand and
		// the second space each become an underscore.
		assertTrue(AppRun.until(() -> subscribed("Events___markets")));
		AppRun.tap(host, "Events & markets");
		assertEquals(View.GONE, tick(host, "Events & markets").getVisibility());
		assertTrue(AppRun.until(() -> !subscribed("Events___markets")));

		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and no networks, tapping a topic shows a toast and leaves its
		// tick hidden.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).clearAllNetworks();
		AppRun.tap(host, "Road works");
		assertEquals("You need internet access for this operation", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tick(host, "Road works").getVisibility());
	}

	@Test
	public void topicsComeFromTheDataURL() throws Exception {
		AppRun.cacheConfig(config -> {
			try {
				// Gives the fourth screen a dataURL, so its topics come from the served
				// topics.json instead of the built-in list.
				config.getJSONArray("BT_screens").getJSONObject(3).put("dataURL", "http://127.0.0.1:8737/topics.json");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		Activity host = AppRun.home();
		AppRun.tap(host, "News topics");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Weather warnings")));
		assertFalse(AppRun.texts(host).contains("Town news"));
		AppRun.back(host);
		AppRun.serve("topics.json", "");
		// Deletes the cached topics, so the empty reply cannot be covered by a cached copy and the
		// error must show.
		host.getFileStreamPath("topics_screenData.txt").delete();
		AppRun.tap(host, "News topics");
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(host.getString(R.string.errorDownloadingData))));
	}

	@Test
	public void pushesOpenTheMessageScreenAndReportIt() throws Exception {
		AppRun.home();
		// Records how many reports exist now, so only reports from this test are counted.
		int reports = AppRun.server.records("/report").size();
		Context app = RuntimeEnvironment.getApplication();
		// A push with a "text" extra opens displayUAMessage showing that text. AppRun.follow is
		// used to get the activity the broadcast started.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "Market today, see https://example.org/market"));
		Activity message = AppRun.follow(BT_activity_start.fa);
		assertTrue(message instanceof displayUAMessage);
		TextView text = message.findViewById(R.id.textView1);
		assertEquals("Market today, see https://example.org/market", text.getText().toString());
		// The message text has LinkMovementMethod, so the link in it can be tapped.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

		// A Parse push takes its message from the "alert" field of the com.parse.Data JSON.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", new JSONObject().put("alert", "Road closed").toString()));
		Activity parseMessage = AppRun.follow(message);
		assertEquals("Road closed", ((TextView) parseMessage.findViewById(R.id.textView1)).getText().toString());

		app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setClass(app, MyParseReceiver.class)
				.putExtra("com.parse.Data", new JSONObject().put("alert", "Road closed").toString()));
		// Opening the Parse push, together with the two messages above, makes three new reports.
		// All three are "onPushOpen", exactly one comes from MyParseReceiver, and the first
		// carries appId "swanviewhs".
		assertTrue(AppRun.until(() -> AppRun.server.records("/report").size() == reports + 3));
		List<Map<String, String>> sent = AppRun.server.records("/report").subList(reports, reports + 3);
		for (Map<String, String> report : sent) assertEquals("onPushOpen", report.get("event"));
		assertEquals(1, sent.stream().filter(r -> r.get("source").equals("MyParseReceiver")).count());
		assertEquals("swanviewhs", sent.get(0).get("appId"));

		Activity host = BT_activity_start.fa;
		// "Done" finishes both the message and the host activity captured before, then starts
		// EW_activity_first.
		AppRun.tap(parseMessage, "Done");
		assertTrue(host.isFinishing());
		assertTrue(parseMessage.isFinishing());
		assertTrue(AppRun.follow(parseMessage) instanceof EW_activity_first);

		// Started with no extras, the message screen shows empty text.
		Activity empty = org.robolectric.Robolectric.buildActivity(displayUAMessage.class, new Intent()).setup().get();
		assertEquals("", ((TextView) empty.findViewById(R.id.textView1)).getText().toString());
	}
}
