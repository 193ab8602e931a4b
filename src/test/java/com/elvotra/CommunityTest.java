/*
 * Robolectric tests for the community portal login and log-out, its linked screens and the
 * messages list. Each test starts the app with AppRun.home(), taps into a screen by its visible
 * text, and checks what the user would see through AppRun.texts. When a test needs other settings,
 * it applies a screen() edit with AppRun.cacheConfig before starting the app. A login is checked
 * in several places that must agree: the BT_strings preferences, the root user on
 * community2go_appDelegate.rootApp, and, after log-out, the CometChat session and the WebView
 * cookies.
 */
package com.elvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.elvotra.swanviewhs.R;
import com.inscripts.cometchat.sdk.CometChat;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.function.Consumer;

/** The community login and log-out, its linked screens, and the messages screen. */
public class CommunityTest extends AppTest {

	/**
	 * Returns a config edit that sets key to value on every BT_screens entry whose itemId matches,
	 * or removes key when value is null. All matching entries change, not just the first, and an
	 * itemId with no match leaves the config as it was. For example, screen("community",
	 * "dataURL", null) strips dataURL from the community screen.
	 */
	static Consumer<JSONObject> screen(String itemId, String key, Object value) {
		return config -> {
			try {
				for (int i = 0; i < config.getJSONArray("BT_screens").length(); i++) {
					JSONObject screen = config.getJSONArray("BT_screens").getJSONObject(i);
					if (screen.getString("itemId").equals(itemId)) {
						if (value == null) screen.remove(key);
						else screen.put(key, value);
					}
				}
			} catch (Exception e) {
				// A Consumer cannot throw the checked JSONException, so any JSON failure becomes
				// an AssertionError that fails the test.
				throw new AssertionError(e);
			}
		};
	}

	/**
	 * Fills both fields and taps LOGIN on the same host activity, which it returns. The result
	 * dialog is left open, so callers tap "OK" before they go on.
	 */
	static Activity logIn(String screenTitle, String email, String password) throws Exception {
		Activity host = AppRun.home();
		AppRun.tap(host, screenTitle);
		((EditText) host.findViewById(R.id.username)).setText(email);
		((EditText) host.findViewById(R.id.password)).setText(password);
		AppRun.tap(host, "LOGIN");
		return host;
	}

	@Test
	public void logInNeedsBothFieldsAndAKnownAccount() throws Exception {
		// An empty password must be rejected with the required-fields message before any account
		// is checked.
		Activity host = logIn("Community", "anna@swanvalley.example", "");
		assertTrue(AppRun.texts(host).contains(host.getString(R.string.logInIdAndPasswordRequired)));
		AppRun.tap(host, "OK");
		((EditText) host.findViewById(R.id.username)).setText("anna@swanvalley.example");
		((EditText) host.findViewById(R.id.password)).setText("wrong");
		AppRun.tap(host, "LOGIN");
		// With a known id but a wrong password, this exact message must appear.
		assertTrue(AppRun.texts(host).contains("Invalid password specified"));
		AppRun.tap(host, "OK");

		((EditText) host.findViewById(R.id.username)).setText("anna@swanvalley.example");
		((EditText) host.findViewById(R.id.password)).setText("river42");
		AppRun.tap(host, "LOGIN");
		assertTrue(AppRun.texts(host).contains("You successfully Logged In!"));
		AppRun.tap(host, "OK");
		assertTrue(AppRun.texts(host).contains("Logged in as: AnnaSwan"));
		assertTrue(AppRun.texts(host).contains("LOGOUT"));
		// A successful login stores isLoggedIn as "true" and an empty stored password, and keeps
		// an ssoToken longer than 10 characters.
		assertEquals("true", BT_strings.getPrefString("isLoggedIn"));
		assertEquals("", BT_strings.getPrefString("userLogInPassword"));
		assertTrue(BT_strings.getPrefString("ssoToken").length() > 10);
		assertTrue(community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn());
		assertEquals("anna@swanvalley.example", community2go_appDelegate.rootApp.getRootUser().getUserLogInId());
	}

	@Test
	public void logInToAPortalThatCannotBeReached() throws Exception {
		// Points the community screen's dataURL at an address where the login request fails. The
		// app must then show the generic error and leave the root user logged out.
		AppRun.cacheConfig(screen("community", "dataURL", "http://127.0.0.1:9/portal/login"));
		Activity host = logIn("Community", "anna@swanvalley.example", "river42");
		assertTrue(AppRun.texts(host).contains("An unknown issue has occurred."));
		assertFalse(community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn());
	}

	@Test
	public void logOutClearsTheUserTheChatSessionAndTheCookies() throws Exception {
		Activity host = logIn("Community", "anna@swanvalley.example", "river42");
		AppRun.tap(host, "OK");
		// A cookie is set first, so hasCookies() being false afterwards proves that log-out
		// cleared it.
		android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1:8737", "portal=1");
		AppRun.tap(host, "LOGOUT");
		assertFalse(BT_strings.getPrefString("isLoggedIn").equals("true"));
		assertEquals("", BT_strings.getPrefString("ssoToken"));
		assertFalse(community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn());
		// The chat session is checked on the CometChat instance built with the API_KEY from
		// SharedPreferenceHelper.
		assertFalse(CometChat.getInstance(host, SharedPreferenceHelper.get("API_KEY")).isLoggedIn());
		assertFalse(android.webkit.CookieManager.getInstance().hasCookies());
		assertTrue(AppRun.texts(host).contains("LOGIN"));
		// After log-out the LOGIN button returns and the username field is shown again.
		assertEquals(View.VISIBLE, host.findViewById(R.id.usernameContainer).getVisibility());
	}

	@Test
	public void linkedScreensOpenByIdNicknameOrInlineObject() throws Exception {
		// Four edits run in order through andThen. Without registerUserScreenItemId, REGISTER has
		// to use the nickname "Notes". Without logoScreenToLoadNickname, the logo has to use the
		// inline logoLoadScreenObject.
		AppRun.cacheConfig(screen("community", "registerUserScreenItemId", null).andThen(config -> {
			try {
				screen("community", "registerUserScreenNickname", "Notes").accept(config);
				screen("community", "logoScreenToLoadNickname", null).accept(config);
				screen("community", "logoLoadScreenObject", new JSONObject().put("itemId", "logoScreen").put("itemType", "BT_screen_customURL")
						.put("navBarTitleText", "About the portal").put("dataURL", "http://127.0.0.1:8737/portal/register.html")).accept(config);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}));
		Activity host = AppRun.home();
		AppRun.tap(host, "Community");
		AppRun.tap(host, "FORGOT PASSWORD");
		assertEquals("Forgotten password", host.getTitle().toString());
		// The fragment in fragmentBox has a WebView as its view, so the Robolectric shadow can
		// report the URL that was last loaded.
		assertEquals("http://127.0.0.1:8737/portal/reset.html", shadowOf((WebView) host.getFragmentManager().findFragmentById(R.id.fragmentBox).getView()).getLastLoadedUrl());
		AppRun.back(host);
		AppRun.tap(host, "REGISTER");
		assertEquals("Notes", host.getTitle().toString());
		AppRun.back(host);
		// The logo is clicked directly rather than through AppRun.tap, so settle() is called to
		// let the new screen open.
		host.findViewById(R.id.logoImage).performClick();
		AppRun.settle();
		assertEquals("About the portal", host.getTitle().toString());
	}

	@Test
	public void linkedScreenThatIsNotConfiguredSaysSo() throws Exception {
		// An itemId that names no screen must give the "not connected" message instead of opening
		// anything.
		AppRun.cacheConfig(screen("community", "registerUserScreenItemId", "noSuchScreen"));
		Activity host = AppRun.home();
		AppRun.tap(host, "Community");
		AppRun.tap(host, "REGISTER");
		assertTrue(AppRun.texts(host).contains("No screen is connected to this item."));
	}

	@Test
	public void messagesListTheLoggedInUsersMessagesOnce() throws Exception {
		Activity host = logIn("Community", "anna@swanvalley.example", "river42");
		AppRun.tap(host, "OK");
		// Going back from the community screen to home is what makes the Messages item reachable.
		AppRun.back(host);
		AppRun.tap(host, "Messages");
		// Messages load asynchronously. The list must hold the logged-in user's messages and must
		// not show "Mill tour on Friday".
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Market stall booked")));
		assertTrue(AppRun.texts(host).contains("Welcome to the community"));
		assertFalse(AppRun.texts(host).contains("Mill tour on Friday"));
		assertTrue(AppRun.texts(host).contains("Your stall for Saturday is booked: stall 12, by the fountain."));

		AppRun.tap(host, "Market stall booked");
		// Tapping a message shows its body, a blank line, then its link.
		assertTrue(AppRun.texts(host).contains("Your stall for Saturday is booked: stall 12, by the fountain.\n\nhttp://127.0.0.1:8737/news/2"));
		AppRun.tap(host, "OK");
		// Opens the notes screen directly and comes back, so the messages reload. They must not be
		// added twice, so "Welcome to the community" appears once.
		BT_activity_host.showScreen(host, community2go_appDelegate.rootApp.getScreenDataByItemId("notes"), true);
		AppRun.settle();
		AppRun.back(host);
		assertTrue(AppRun.until(() -> AppRun.texts(host).contains("Market stall booked")));
		assertEquals(1, Collections.frequency(AppRun.texts(host), "Welcome to the community"));

		// The header image is saved in the cache as header.png and shown in headerImageView.
		assertTrue(BT_fileManager.doesCachedFileExist("header.png"));
		ImageView header = host.findViewById(R.id.headerImageView);
		assertNotNull(header.getDrawable());
	}
}
