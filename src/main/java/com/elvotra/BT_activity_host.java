/*
 * Hosts every screen as a fragment inside one activity. onCreate records this activity in the
 * start class's shared field, stores the orientation and, on a fresh start only, shows the first
 * configured screen, possibly opening the first-run activity over it. showScreen is the route for
 * changing screens: it builds the fragment from the item type, records it as current, starts its
 * audio, sets the background and swaps it into fragmentBox. The report method posts a form-encoded
 * event on its own thread.
 */
package com.elvotra;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.elvotra.swanviewhs.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The activity that shows the screens: the home screen first, then each screen that is loaded,
 * with Back returning to the one before.
 */
public class BT_activity_host extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BT_debugger.showIt("BT_activity_host:onCreate");
		// Overwrites the shared static field fa, which the start activity set to itself just
		// before it finished.
		BT_activity_start.fa = this;
		setContentView(R.layout.bt_activity_host);
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Stored as the string the device object keeps, each time this activity is created.
		community2go_appDelegate.rootApp.getRootDevice().updateDeviceOrientation(landscape ? "landscape" : "portrait");
		// Skipped when state is saved: the fragment manager then restores the shown screen itself,
		// and showing the home screen here would replace it. The home screen is not put on the
		// back stack, so Back from it leaves the activity.
		if (savedInstanceState == null && community2go_appDelegate.rootApp.getScreens().size() > 0) {
			showScreen(this, community2go_appDelegate.rootApp.getScreens().get(0), false);
			BT_item theme = community2go_appDelegate.rootApp.getRootTheme();
			String firstScreenItemId = BT_strings.getJsonPropertyValue(theme.getJsonObject(), "firstScreenItemId", "");
			// The first-run activity opens only when the theme names a first screen and the
			// firstscreendone preference is not 1. This code only reads that preference.
			if (firstScreenItemId.length() > 0 && PreferenceManager.getDefaultSharedPreferences(this).getInt("firstscreendone", 0) != 1) {
				startActivity(new Intent(this, EW_activity_first.class));
			}
		}
	}

	/** Shows the screen in the activity's fragmentBox and plays its audio. */
	public static void showScreen(Activity theActivity, BT_item theScreen, boolean addToBackStack) {
		// The fragment is chosen by the screen's item type. If no fragment comes back, the error
		// is logged and the current screen stays.
		Fragment theFragment = community2go_appDelegate.rootApp.initPluginWithScreenData(theScreen);
		if (theFragment == null) {
			BT_debugger.showIt("BT_activity_host:showScreen ERROR no screen of type \"" + theScreen.getItemType() + "\"");
			return;
		}
		// Current screen, audio and background change before the transaction, so they already
		// follow the new screen while the fragment appears only when the commit runs.
		community2go_appDelegate.rootApp.setCurrentScreenData(theScreen);
		community2go_appDelegate.getInstance().loadAudioForScreen(theScreen);
		BT_viewUtilities.updateBackgroundImageForScreen((ImageView) theActivity.findViewById(R.id.backgroundImageView), theScreen);
		FragmentTransaction ft = theActivity.getFragmentManager().beginTransaction();
		// Replace keeps a single fragment in fragmentBox, tagged currentFragment. When added to
		// the back stack, Back undoes the replace and brings the previous fragment back.
		ft.replace(R.id.fragmentBox, theFragment, "currentFragment");
		if (addToBackStack) ft.addToBackStack(null);
		ft.commit();
	}

	/** Sends an event to the config's reportURL in the background; without one it only logs. */
	public static void reportToElvoTra(String event, Context context, String source, String detail) {
		// Every event is logged, even when no report URL is configured.
		BT_debugger.showIt("reportToElvoTra: " + event + " from " + source + ": " + detail);
		final String reportURL = community2go_appDelegate.rootApp.getReportURL();
		// An empty reportURL turns reporting off: nothing is sent.
		if (reportURL.length() < 1) return;
		try {
			// The body is built on the calling thread, with each value URL-encoded as UTF-8. A
			// null value throws here, and the outer catch logs it.
			final byte[] body = ("appId=" + URLEncoder.encode(community2go_appDelegate.rootApp.getBuzztouchAppId(), "UTF-8")
					+ "&event=" + URLEncoder.encode(event, "UTF-8") + "&source=" + URLEncoder.encode(source, "UTF-8")
					+ "&detail=" + URLEncoder.encode(detail, "UTF-8")).getBytes(StandardCharsets.UTF_8);
			// The request runs on a new thread because Android forbids network calls on the main
			// thread. The caller gets no result, and failures show only in the log.
			new Thread() {
				public void run() {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(reportURL).openConnection();
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						try (OutputStream out = connection.getOutputStream()) {
							out.write(body);
						}
						// getResponseCode waits for the server's answer; the response body is
						// never read.
						BT_debugger.showIt("reportToElvoTra: answered " + connection.getResponseCode());
						connection.disconnect();
					} catch (Exception e) {
						BT_debugger.showIt("reportToElvoTra: EXCEPTION " + e.toString());
					}
				}
			}.start();
		} catch (Exception e) {
			BT_debugger.showIt("reportToElvoTra: EXCEPTION " + e.toString());
		}
	}

}
