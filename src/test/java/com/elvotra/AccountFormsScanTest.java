/*
 * Drives the app under Robolectric through the AppRun helpers against a local server. It taps rows
 * and buttons by their visible text, fills fields, and waits with AppRun.until for background
 * work. Screens are reconfigured by caching a changed config with CommunityTest.screen and then
 * reopening home, so every step after such a call runs with the altered settings. The tests check
 * shown texts, titles, stored preferences, the root user and the requests the server recorded.
 */
package com.elvotra;

import static com.elvotra.CommunityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.elvotra.swanviewhs.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The account login and registration screen, the forms screen and the QR reader. */
public class AccountFormsScanTest extends AppTest {

	/**
	 * Writes the login id and password fields of whichever account view the host shows.
	 */
	private static void fill(Activity host, String email, String password) {
		((EditText) host.findViewById(R.id.username)).setText(email);
		((EditText) host.findViewById(R.id.password)).setText(password);
	}

	@Test
	public void accountLogsInAndOutAgainstTheLoginScript() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "My account");
		// An empty password is refused before any request, so the message shows at once, without
		// until.
		fill(host, "anna@swanvalley.example", "");
		AppRun.tap(host, "LOGIN");
		assertTrue(AppRun.texts(host).contains(host.getString(R.string.logInIdAndPasswordRequired)));
		AppRun.tap(host, "OK");

		fill(host, "anna@swanvalley.example", "nope");
		AppRun.tap(host, "LOGIN");
		// A wrong password is answered by the login script, so the test waits for the failure
		// message, and the login id must stay empty.
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains(host.getString(R.string.logInFailedDescription))));
		assertEquals("", community2go_appDelegate.rootApp.getRootUser().getUserLogInId());
		AppRun.tap(host, "OK");

		fill(host, "anna@swanvalley.example", "river42");
		AppRun.tap(host, "LOGIN");
		assertTrue(AppRun.until(() -> community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn()));
		AppRun.settle();
		assertEquals("u-1001", BT_strings.getPrefString("userGuid"));
		// After login the guid is kept, but the password is not stored in the preferences.
		assertEquals("", BT_strings.getPrefString("userLogInPassword"));
		assertEquals("AnnaSwan", community2go_appDelegate.rootApp.getRootUser().getUserDisplayName());
		// The continue button is visible once the user is logged in, and it leads to the Messages
		// screen.
		assertEquals(View.VISIBLE, host.findViewById(R.id.continueToApp).getVisibility());
		AppRun.tap(host, "CONTINUE");
		assertEquals("Messages", host.getTitle().toString());
		AppRun.back(host);
		// Logging out clears the guid and brings the LOGIN button back.
		AppRun.tap(host, "LOGOUT");
		assertFalse(community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn());
		assertEquals("", BT_strings.getPrefString("userGuid"));
		assertTrue(AppRun.texts(host).contains("LOGIN"));
	}

	@Test
	public void accountLoginWithoutAScriptOrWithAnEmptyAnswer() throws Exception {
		// With an empty dataURL, login fails at once with the no-URL error and no request.
		AppRun.cacheConfig(screen("account", "dataURL", ""));
		Activity host = AppRun.home();
		AppRun.tap(host, "My account");
		fill(host, "anna@swanvalley.example", "river42");
		AppRun.tap(host, "LOGIN");
		assertTrue(AppRun.texts(host).contains(host.getString(R.string.errorNoURL)));
		AppRun.tap(host, "OK");

		// A reachable script that answers with an empty body is reported as a download error.
		AppRun.serve("empty.txt", "");
		AppRun.cacheConfig(screen("account", "dataURL", "http://127.0.0.1:8737/empty.txt"));
		host = AppRun.home();
		AppRun.tap(host, "My account");
		fill(host, "anna@swanvalley.example", "river42");
		AppRun.tap(host, "LOGIN");
		// A lambda needs an effectively final variable, and host was reassigned above.
		Activity shown = host;
		assertTrue(AppRun.until(() -> AppRun.texts(shown).contains(shown.getString(R.string.errorDownloadingData))));
	}

	private static void register(Activity host, String name, String email, String password) throws Exception {
		// The first tap brings up the registration fields such as nameField; the second tap sends
		// them.
		AppRun.tap(host, "REGISTER");
		((EditText) host.findViewById(R.id.nameField)).setText(name);
		fill(host, email, password);
		AppRun.tap(host, "REGISTER");
	}

	@Test
	public void registrationChecksTheDataAndAddsTheAccount() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "My account");
		// The first attempt's data is rejected as invalid.
		register(host, "Ann Swan", "ann@swanvalley.example", "pass1");
		assertTrue(AppRun.texts(host).contains("Invalid data entered"));
		AppRun.tap(host, "OK");
		// This email belongs to the account the login test uses, so the script reports it as
		// already registered.
		register(host, "AnnS", "anna@swanvalley.example", "pass1");
		assertTrue(AppRun.texts(host).contains("Someone with your email has already registered"));
		AppRun.tap(host, "OK");
		register(host, "LucyMill", "lucy@swanvalley.example", "meadow7");
		assertTrue(AppRun.texts(host).contains("You successfully registered!"));
		AppRun.tap(host, "OK");
		// The new account can log in straight away with the registered password and display name.
		fill(host, "lucy@swanvalley.example", "meadow7");
		AppRun.tap(host, "LOGIN");
		assertTrue(AppRun.until(() -> community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn()));
		assertEquals("LucyMill", community2go_appDelegate.rootApp.getRootUser().getUserDisplayName());

		// With registerURL emptied, registration is refused locally with a message.
		AppRun.cacheConfig(screen("account", "registerURL", ""));
		host = AppRun.home();
		AppRun.tap(host, "My account");
		AppRun.tap(host, "LOGOUT");
		register(host, "TomM", "tom2@swanvalley.example", "pass1");
		assertTrue(AppRun.texts(host).contains("No registration script is connected to this app!"));
	}

	@Test
	public void accountLinksOpenTheirScreensOrSaySoWhenNoneIsSet() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "My account");
		AppRun.tap(host, "FORGOT PASSWORD");
		// FORGOT PASSWORD opens its linked screen, and back returns to the account screen before
		// the logo is tapped.
		assertEquals("Forgotten password", host.getTitle().toString());
		AppRun.back(host);
		host.findViewById(R.id.logoImage).performClick();
		AppRun.settle();
		assertEquals("Valley guide", host.getTitle().toString());

		// Removing logoScreenToLoadItemId leaves the logo with no screen to open.
		AppRun.cacheConfig(screen("account", "logoScreenToLoadItemId", null));
		host = AppRun.home();
		AppRun.tap(host, "My account");
		host.findViewById(R.id.logoImage).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(host).contains("No screen is connected to this item."));
		AppRun.tap(host, "OK");

		// With the id removed but an inline logoLoadScreenObject given, the logo opens that
		// object's screen, titled from its navBarTitleText.
		AppRun.cacheConfig(screen("account", "logoScreenToLoadItemId", null).andThen(screen("account", "logoLoadScreenObject",
				new JSONObject().put("itemId", "logoNotes").put("itemType", "Notepad_feature").put("navBarTitleText", "Logo notes"))));
		host = AppRun.home();
		AppRun.tap(host, "My account");
		host.findViewById(R.id.logoImage).performClick();
		AppRun.settle();
		assertEquals("Logo notes", host.getTitle().toString());
	}

	/**
	 * getChildAt counts only the rows currently laid out, so the row indexes assume that every
	 * form row is on screen.
	 */
	private static EditText field(Activity host, int row) {
		return ((ListView) host.findViewById(R.id.listView)).getChildAt(row).findViewById(R.id.textField);
	}

	@Test
	public void formKeepsSavesOpensAndSubmitsItsFields() throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, "Report a problem");
		// Row 1 starts filled in, and row 3 is hidden.
		assertEquals("Town square", field(host, 1).getText().toString());
		assertEquals(View.INVISIBLE, field(host, 3).getVisibility());
		field(host, 0).setText("Anna");
		field(host, 2).setText("Broken lamp & bench");
		// Typed values must survive leaving the screen and coming back.
		AppRun.leaveAndReturn(host);
		assertEquals("Anna", field(host, 0).getText().toString());

		// Menu items are picked by index and title, and Save asks for a file name in a dialog.
		AppRun.menu(host, 2, "Save");
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.saveAsFileName)).setText("lamp");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		field(host, 2).setText("Something else");
		AppRun.menu(host, 3, "Open");
		AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly one saved form is listed, and opening it restores the saved text over the later
		// edit.
		assertEquals(1, open.getListView().getCount());
		shadowOf(open).clickOnItem(0);
		AppRun.settle();
		assertEquals("Broken lamp & bench", field(host, 2).getText().toString());

		// Row 1 is emptied, and the submitted fields must then equal exactly name, problem and
		// source=app.
		field(host, 1).setText("");
		// Counting the records first makes the check independent of earlier submissions.
		int before = AppRun.server.records("/forms/submit").size();
		AppRun.menu(host, 4, "Submit");
		assertTrue(AppRun.until(() -> AppRun.server.records("/forms/submit").size() == before + 1));
		Map<String, String> sent = AppRun.server.records("/forms/submit").get(before);
		assertEquals(Map.of("name", "Anna", "problem", "Broken lamp & bench", "source", "app"), sent);
	}

	private static void scan(Activity host, String result) throws Exception {
		host.findViewById(R.id.qrButton).performClick();
		// Started activities without an action are skipped until the scanner request appears.
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
		while (asked.intent.getAction() == null) asked = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
		// Feeds back a successful result carrying SCAN_RESULT, as if the scanner had answered.
		shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
		AppRun.settle();
	}

	@Test
	public void scanOpensTheScannedPageOrScreen() throws Exception {
		Activity host = AppRun.home();
		// Registering an activity that resolves the SCAN intent makes the app see a scanner as
		// installed.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		AppRun.tap(host, "Scan a code");

		// A URL result opens a web view screen that loads exactly that URL.
		scan(host, "http://127.0.0.1:8737/portal/register.html");
		assertEquals("BT_screen_customURL", host.getFragmentManager().findFragmentById(R.id.fragmentBox).getClass().getSimpleName());
		assertEquals("http://127.0.0.1:8737/portal/register.html", shadowOf((WebView) host.getFragmentManager().findFragmentById(R.id.fragmentBox).getView()).getLastLoadedUrl());
		AppRun.back(host);
		// A result that is not a URL opens the screen it names, here titled Notes.
		scan(host, "NOTES");
		assertEquals("Notes", host.getTitle().toString());
		AppRun.back(host);
		// An empty result only shows a toast.
		scan(host, "");
		assertEquals("No scan data received!", ShadowToast.getTextOfLatestToast());
	}
}
