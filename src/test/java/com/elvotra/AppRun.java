/*
 * Drives the app under Robolectric the way a device and its network would. start installs
 * process-wide hooks, grants the manifest's permissions and launches the launcher intent. follow
 * then builds each service and activity that the app asks for, and records every activity's
 * controller in a static map. end and leaveAndReturn drive lifecycles through that map, and end
 * runs between starts. tap, menu and back act on the view tree or on the showing dialog, and each
 * ends with settle so that looper tasks and background threads catch up before a test asserts.
 */
package com.elvotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import stubserver.StubServer;

/**
 * Starts the app as Android does (launcher intent, manifest permissions granted) against the
 * stand-in server, follows the activities it starts, and finds, taps and lists what it shows.
 */
public class AppRun {
	public static StubServer server;
	/**
	 * Folder of answers written by serve. It is null until the first serve after endServing, and
	 * that serve then creates a new folder and adds it to the server.
	 */
	private static File served;
	/**
	 * Each activity built by start or follow, mapped to its controller; because the map is static,
	 * entries outlive a test until end clears them.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/**
	 * The two factories below can be set only once per JVM, so every later start keeps the first
	 * start's hooks.
	 */
	public static Activity start() throws Exception {
		server = StubServer.start();
		try {
			// As on Android, URL.getContent() gives the stream (the JVM would give an AWT image source).
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier start in this JVM
		}
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
		try {
			// The Flickr hosts that the app names reach the stand-in server on the host of the
			// setting flickr.host (this machine by default); other https URLs go out as usual.
			final URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (url.getHost().equals("api.flickr.com") || url.getHost().endsWith(".static.flickr.com")) {
						return new URL("http", System.getProperty("flickr.host", "127.0.0.1"), StubServer.PORT, "/flickr/" + url.getHost() + url.getFile()).openConnection();
					}
					return new URL(https, url.toExternalForm()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// set by an earlier start in this JVM
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Activities from an earlier start in the same test are destroyed first, so only one run
		// of the app is live.
		end();
		return follow(started(Robolectric.buildActivity(BT_activity_start.class, launch).setup()));
	}

	/** Has the stand-in server answer this path with this text, until the test ends. */
	public static File serve(String path, String text) throws IOException {
		// Created and put first among the server's folders once per test; CalendarTest relies on a
		// served file replacing the server's own answer at the same path.
		if (served == null) {
			served = Files.createTempDirectory("served").toFile();
			StubServer.start().addFirstFolder(served);
		}
		// mkdirs makes any folders the path names; writing again truncates, so a second serve of
		// the same path replaces its text.
		File file = new File(served, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static void endServing() throws IOException {
		if (served != null) StubServer.start().removeFolder(served);
		served = null;
	}

	/** As Android's, its SAX parsers are namespace aware: elements come with their local names. */
	public static class AndroidSaxParserFactory extends SAXParserFactory {
		/**
		 * newDefaultInstance ignores the javax.xml.parsers.SAXParserFactory property, so wrapping
		 * it cannot recurse into this class.
		 */
		private final SAXParserFactory parsers = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParserFactory() {
			// Parsers always come from the wrapped factory, and only features are passed on to it,
			// so setNamespaceAware or setValidating on this object does not reach them.
			parsers.setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			return parsers.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			parsers.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return parsers.getFeature(name);
		}
	}

	/** Starts the app and closes the first-start screen if it shows: gives the host activity. */
	public static Activity home() throws Exception {
		// tap closes the first-start screen but only settles, so nothing it starts is followed,
		// and the result is read from BT_activity_start.fa.
		Activity activity = start();
		if (activity instanceof EW_activity_first) tap(activity, "Close");
		return BT_activity_start.fa;
	}

	/** The asset config with its JSON changed, saved as the cached config that the launcher prefers. */
	public static void cacheConfig(java.util.function.Consumer<org.json.JSONObject> change) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Read from the assets on every call, so changes never pile up across calls; it must run
		// before start or home for the launch to read it.
		org.json.JSONObject config = new org.json.JSONObject(new String(app.getAssets().open("BT_config.txt").readAllBytes(), "UTF-8"));
		change.accept(config);
		BT_fileManager.saveTextFileToCache(config.toString(), community2go_appDelegate.cachedConfigDataFileName);
	}

	/** Starts each service and activity that was asked for, and gives the last activity (the host when it finished). */
	public static Activity follow(Activity activity) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Settling first lets the activity's start-up work make its start requests before they are
		// drained.
		settle();
		Intent next;
		// Services are drained once, before the activity loop, and each is created and given
		// startCommand with flags 0 and start id 1. Services asked for by activities built below
		// are not started here.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
			Robolectric.buildService(type, next).create().startCommand(0, 1);
		}
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// The loop runs until nothing is pending, so a chain of starts is followed to its end
			// and the last activity built becomes the result.
			activity = started(Robolectric.buildActivity(type, next).setup());
			settle();
		}
		// When the last activity is finishing, BT_activity_start.fa is returned instead, if it is
		// set.
		return activity.isFinishing() && BT_activity_start.fa != null ? BT_activity_start.fa : activity;
	}

	private static Activity started(ActivityController<? extends Activity> controller) {
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Ends the app as its process ends: its activities are paused, stopped and destroyed, so their loops stop. */
	public static void end() {
		for (ActivityController<? extends Activity> controller : controllers.values()) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException alreadyEnded) {
				// finished and destroyed by the app itself
			}
		}
		controllers.clear();
	}

	/** Leaves the app and comes back to this activity, as a user does: pause, stop, restart, start, resume. */
	public static void leaveAndReturn(Activity activity) throws InterruptedException {
		// The activity must have been built by start or follow since the last end, or no
		// controller is found.
		controllers.get(activity).pause().stop().restart().start().resume();
		settle();
	}

	/** Taps the options menu item with this id, which the screen must have offered with this title. */
	public static void menu(Activity activity, int id, String title) throws InterruptedException {
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem item = menu == null ? null : menu.findItem(id);
		// Checking the title makes a toggled item fail with the menu shown; in the notes screen,
		// id 1 reads Edit or Done.
		if (item == null || !title.contentEquals(item.getTitle())) throw new AssertionError("no menu item " + id + " \"" + title + "\" in " + menu);
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** Runs the main looper while background work finishes. */
	public static void settle() throws InterruptedException {
		// Each round advances the looper clock by 100 ms, running due tasks, then sleeps 30 ms of
		// real time for background threads. That gives 1 s of looper time and at least 300 ms of
		// wall time per call.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	public static boolean until(BooleanSupplier condition) throws InterruptedException {
		// The condition is tested after each 100 ms of looper time, and a true result returns at
		// once. The 200 rounds bound the wait at 20 s of looper time and about 10 s of sleeps.
		// Callers assert the result.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The visible texts of the activity, then those of the dialog on top, if any. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		// Walks depth-first from the decor view, so texts come in view order. Hidden subtrees and
		// empty TextViews are left out, but views scrolled off screen are not.
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, hence the isShowing check.
		if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** Back, as Activity.onBackPressed does it on a device (Robolectric's only finishes). */
	public static void back(Activity activity) throws InterruptedException {
		// A fragment back-stack entry is popped first, and the activity finishes only when there
		// is none; the notes test returns from Notes to the home rows on the same host this way.
		if (!activity.getFragmentManager().popBackStackImmediate()) activity.finish();
		settle();
	}

	/** Taps the visible view showing this text where a finger would: at its centre. */
	public static void tap(Activity activity, String text) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog is searched alone and without scrolling; otherwise reveal may scroll
		// the screen's list to bring the text into view.
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : reveal(activity.getWindow().getDecorView(), text);
		if (view == null) throw new AssertionError("nothing shows \"" + text + "\" in " + texts(activity));
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Example: a view at window position (40, 300) sized 200 by 60 is tapped at (140, 330).
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Sent to the root view, the touch is routed to whatever is on top at that point. The up
		// comes 50 ms after the down, so it is a short press and not a long one.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Finds the text on the screen, scrolling the screen's list through its rows as a user would. */
	private static View reveal(View root, String text) {
		View view = find(root, text);
		// A list is searched only when the text is missing or off screen, and the first
		// AbsListView found depth-first is used.
		AbsListView list = view != null && onScreen(view) ? null : (AbsListView) first(root, AbsListView.class);
		for (int position = 0; list != null && position < list.getCount(); position++) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			view = find(root, text);
			if (view != null && onScreen(view)) break;
		}
		// If no position brings the text on screen, the last find result is returned as it is, off
		// screen or null, and the list stays at its last selection.
		return view;
	}

	private static boolean onScreen(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		// Checks only the vertical position. Example: in a root 800 high, a view whose top is at
		// 760 and that is 60 high ends at 820, so it is not on screen.
		return location[1] >= 0 && location[1] + view.getHeight() <= view.getRootView().getHeight();
	}

	private static View first(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Gives the first visible TextView, depth-first, whose characters equal the text exactly;
	 * matches under a hidden parent are skipped.
	 */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
