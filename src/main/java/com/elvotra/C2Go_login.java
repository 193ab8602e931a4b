/*
 * Runs the login screen of a configurable app screen: it builds and styles the form from the
 * screen's JSON settings, logs a user in or out, and swaps between the login, registration and
 * logged-in layouts. onCreateView reads the settings and wires the listeners. onResume calls
 * updateDisplay and slides the form into place. Login and logout change state through shared
 * preferences, the app's root user and c2go_user, then call animateViewsInAndOut. That method
 * slides the form off screen, rebuilds it with updateDisplay while it is hidden, and slides it
 * back. The blocking network helpers run on a worker thread and join it, passing results back
 * through the fields imgresponse and response. DownloadScreenDataWorker hands its result to
 * parseScreenData through JSONData and a Handler.
 */
package com.elvotra;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;
import com.inscripts.cometchat.sdk.CometChat;
import com.inscripts.interfaces.Callbacks;
import com.inscripts.utils.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a login screen for the user and allows the user to log in.
 *
 */
public class C2Go_login extends BT_fragment {

    public boolean didLoadData = false;     //did we load data?
    /**
     * Becomes true only on the last step of onCreateView, after every view has been looked up and
     * every listener attached.
     */
    public boolean didCreate = false;       //did we complete create?
    /**
     * A new instance is made in each onCreateView, and logOut empties its cookie store; it is not
     * installed as the default handler, because performPost installs a separate CookieManager of
     * its own.
     */
    CookieManager cookieManager;
    /**
     * Created in onCreateView; logIn fills in its email, login id and password and calls
     * logUserIn, updateDisplay reads its display name, and logOut calls logUserOut.
     */
    C2Go_user c2go_user;
    /**
     * onStop clears this worker's running flag, but only when the field is non-null.
     */
    private DownloadScreenDataWorker downloadScreenDataWorker;


    /**
     * Run when the fragment is created.
     *
     * @param inflater   The layout inflator
     * @param container  This containers view group
     * @param savedInstanceState  The saved state bundle
     * @return Returns the view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new cookie manager on every view creation means cookies held by an earlier instance of
        // the view are not carried over.
        this.cookieManager = new CookieManager();

        // The in-memory root user is checked first; the stored preference below can still switch
        // the screen to logged in even when the root user says no.
        if (community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn()) {
            this.isLoggedIn = true;
        }

        // The preference is stored as the text "true", compared without case; when it matches, the
        // root user is also marked logged in, so both sources agree from here on.
        if (BT_strings.getPrefString("isLoggedIn").equalsIgnoreCase("true")) {
            community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
            this.isLoggedIn = true;
        }

        //load the layout from cr_screen_login
        thisScreensView = inflater.inflate(R.layout.cr_screen_login, container, false);

        //get the URL of the data for this screen
        this.dataURL = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"dataURL","");
        // An empty value here hides the password reset button further down, and its click handler
        // passes this id to loadScreenWithItemId.
        this.passwordResetScreenItemId = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"passwordResetScreenItemId","");
        this.usernameDisplayName = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"displayName","");


        //Color for text on the background (such as on the screen background)
        this.textOnBackgroundColor= BT_strings.getStyleValueForScreen(this.screenData, "textOnBackgroundColor", "#707070");

        // usernameFieldName and passwordFieldName are only stored here; the login code below posts
        // fixed parameter names instead of these.
        this.usernameFieldName = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"usernameFieldName","logInId");



        // Defaults to "logInPassword" when the screen JSON has no passwordFieldName.
        this.passwordFieldName = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"passwordFieldName","logInPassword");


        String userNamePlaceholder  =BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"userNamePlaceholder", "Email Address");

        String passwordPlaceholder  =BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"passwordPlaceholder", "Password");

        String usernameImage = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "usernameImage", "cr_user.png");

        String passwordImage = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "passwordImage", "cr_lock.png");

        //Background color of the input boxes and the buttons
        String textFieldBackgroundColor= BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "textFieldBackgroundColor", "#E31212");

        //alpha (transparency) of the input areas and the buttons
        String textFieldTransparency= BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "textFieldTransparency", ".75");

        //The text color for the user input, and button text
        String textColor = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "textColor", "#FFFFFF");

        //duration of animation, in seconds
        animationDuration = Double.parseDouble(BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "animationDuration", "1.0"));

        String buttonBackgroundColor = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "buttonBackgroundColor", "#4C8CE5");

        String showRegistrationButton = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "showRegistrationButton", "0");

        String showDisplayNameButton = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "showDisplayNameButton", "0");

        String ewlogoImage = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"logoImage","");

        // These lookups need thisScreensView to be inflated first; every later styling call
        // dereferences the results, so an id missing from cr_screen_login would fail with a
        // NullPointerException.
        usernameField = (EditText)this.thisScreensView.findViewById(R.id.username);
        passwordField = (EditText)this.thisScreensView.findViewById(R.id.password);
        nameField = (EditText)this.thisScreensView.findViewById(R.id.nameField);
        loginButton = (Button)this.thisScreensView.findViewById(R.id.loginButton);
        continueToAppButton = (Button) this.thisScreensView.findViewById(R.id.continueToApp);
        registerButton = (Button) this.thisScreensView.findViewById(R.id.registerButton);

        logoImage = (ImageView) this.thisScreensView.findViewById(R.id.logoImage);

        subContainer = (LinearLayout) this.thisScreensView.findViewById(R.id.subContainer);

        usernameContainer = (LinearLayout) this.thisScreensView.findViewById(R.id.usernameContainer);
        passwordContainer  = (LinearLayout) this.thisScreensView.findViewById(R.id.passwordContainer);
        nameContainer = (LinearLayout) this.thisScreensView.findViewById(R.id.nameContainer);

        userNameIcon = (ImageView) this.thisScreensView.findViewById(R.id.userNameIcon);
        passwordIcon = (ImageView) this.thisScreensView.findViewById(R.id.passwordIcon);

        LoggedInNameContainer = (LinearLayout) this.thisScreensView.findViewById(R.id.LoggedInNameContainer);
        loggedInName = (TextView)this.thisScreensView.findViewById(R.id.LoggedInNameField);


        // The reset button uses the same colour, transparency and text colour as the other
        // buttons; Float.parseFloat(".75") gives an alpha of 0.75.
        passwordResetButton = (Button) this.thisScreensView.findViewById(R.id.passwordResetButton);
        passwordResetButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        passwordResetButton.setAlpha(Float.parseFloat(textFieldTransparency));
        passwordResetButton.setTextColor(BT_color.getColorFromHexString(textColor));

        // A new C2Go_user is made for each view creation, so its display name is blank until a
        // login on this instance sets it.
        c2go_user = new C2Go_user();

        // Blank means no reset screen is configured, so the button is removed from layout (GONE)
        // rather than only hidden.
        if (this.passwordResetScreenItemId.equalsIgnoreCase("")){
            BT_debugger.showIt("password reset screen item id is blank");
            passwordResetButton.setVisibility(View.GONE);
        }


        nameIcon = (ImageView) this.thisScreensView.findViewById(R.id.nameIcon);


        // Tapping anywhere on the background that no child consumes closes the keyboard.
        this.thisScreensView.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													BT_debugger.showIt(fragmentName + ": background tapped");

													//hide the keyboard if it's open.
													View view = getActivity().getCurrentFocus();
													// getCurrentFocus returns null when no view has
													// focus, and in that case there is no window token
													// to hide the keyboard from.
													if (view != null) {
														InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
														imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
													}

													//keep the soft keyboard hidden
													getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

												}
											}
        );


        // Only the exact string "1", in any case, enables registration; any other value, including
        // "true", leaves showRegistration false.
        if(showRegistrationButton.equalsIgnoreCase("1")){
            this.showRegistration = true;
        }

        //set the text of the input areas.
        usernameField.setHint(userNamePlaceholder);
        passwordField.setHint(passwordPlaceholder);
        // The name field hint is always "Name"; the screen JSON cannot change it.
        nameField.setHint("Name");

        //set the image(s)
        nameIcon.setImageDrawable(getImage(usernameImage));
        // The name icon above and this username icon both load usernameImage. When that is a URL,
        // the first getImage call downloads it and caches it, and the later calls find it in the
        // cache.
        userNameIcon.setImageDrawable(getImage(usernameImage));
        passwordIcon.setImageDrawable(getImage(passwordImage));

        //Set up the login screen logo image
        if (!ewlogoImage.equals("")) {
            // For a URL that is not cached, getImage blocks this thread until the download
            // finishes.
            Drawable logoImageDrawable = getImage(ewlogoImage);
            logoImage.setImageDrawable(logoImageDrawable);
        }

        // Like showRegistration, only "1" turns this on; updateDisplay reads it when it builds the
        // plain login layout.
        if(showDisplayNameButton.equalsIgnoreCase("1")){
            this.showDisplayName = true;
        }

        //set the color of various elements
        nameContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));
        // All three input rows share one background colour.
        usernameContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));
        passwordContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));


        registerButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        loginButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        continueToAppButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));

        //set transparency of various elements
        nameContainer.setAlpha(Float.parseFloat(textFieldTransparency));
        // The transparency string is parsed again for each view; a value that is not a number,
        // such as "abc", throws NumberFormatException here and onCreateView never finishes.
        usernameContainer.setAlpha(Float.parseFloat(textFieldTransparency));
        passwordContainer.setAlpha(Float.parseFloat(textFieldTransparency));

        registerButton.setAlpha(Float.parseFloat(textFieldTransparency));
        loginButton.setAlpha(Float.parseFloat(textFieldTransparency));
        continueToAppButton.setAlpha(Float.parseFloat(textFieldTransparency));


        //set colors of the "input" fields
        nameField.setTextColor(BT_color.getColorFromHexString(textColor));
        usernameField.setTextColor(BT_color.getColorFromHexString(textColor));
        passwordField.setTextColor(BT_color.getColorFromHexString(textColor));

        //set button text color.
        registerButton.setTextColor(BT_color.getColorFromHexString(textColor));
        loginButton.setTextColor(BT_color.getColorFromHexString(textColor));
        continueToAppButton.setTextColor(BT_color.getColorFromHexString(textColor));


        // Hints use the same colour as typed text, so they differ only by content, not by colour.
        nameField.setHintTextColor(BT_color.getColorFromHexString(textColor));
        usernameField.setHintTextColor(BT_color.getColorFromHexString(textColor));
        passwordField.setHintTextColor(BT_color.getColorFromHexString(textColor));

        // The logged-in banner shares the input rows' background colour.
        LoggedInNameContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));


        //Set click listeners
        loginButton.setOnClickListener(new View.OnClickListener() {
            // One button does both jobs: its label is set to LOGIN or LOGOUT by updateDisplay, and
            // isLoggedIn decides which action runs.
            public void onClick(View view) {
                if (C2Go_login.this.isLoggedIn) {
                    C2Go_login.this.logOut();
                } else {
                    C2Go_login.this.logIn();
                }
            }
        });

        passwordResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Navigation by item id only; when the id is blank the button is GONE, so this
				// handler is never reached.
				C2Go_login.this.loadScreenWithItemId(C2Go_login.this.passwordResetScreenItemId);
			}
		});


        registerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				C2Go_login.this.registerButtonTapped();
			}
		});

        // The logo is tappable even when no logo image is configured.
        this.logoImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				C2Go_login.this.logoImageTapped();
			}
		});

        continueToAppButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The continue button is set GONE in every branch of updateDisplay, so this
				// listener only matters if other code shows the button.
				C2Go_login.this.loadNextScreen();
			}
		});


        //set the didCreate flag to true
        this.didCreate = true;


        // The same inflated view is kept in thisScreensView for later lookups.
        return thisScreensView;
    }


    /**
     * Run when the fragment resumes
     */
    public void onResume(){
        // updateDisplay must run before the slide-in so the right layout for the current login
        // state is already in place.
        super.onResume();

        //update the views on the screen.
        updateDisplay();

        //move the views off screen at once, then animate them into place.
        this.moveViewsOffScreen(0.0);
        // The slide-in always lasts 1.5 seconds here, while logIn and logOut use the configured
        // animationDuration.
        this.animateViewsIntoPlace(1.5);

    }


    /**
     * Handles stopping any threads when the fragment is stopped.
     */
    public void onStop(){
        super.onStop();

        // A null check is needed because onStop can run when no worker was ever created.
        if (this.downloadScreenDataWorker != null) {
            //stop the download thread
            this.downloadScreenDataWorker.setThreadRunning(false);
        }

    }

    /**
     * Loads the screen connected to the logo image.
     */
	public void logoImageTapped() {
		// Finds the target screen using the logo-specific keys and the same priority order as
		// registerButtonTapped and loadNextScreen.
		BT_debugger.showIt(this.fragmentName + ": logoImageTapped");

	    // A missing key yields the empty string, which then fails the length checks below.
	    String loadScreenWithItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"logoScreenToLoadItemId","");
	    String loadScreenWithNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"logoScreenToLoadNickname","");

	    // "none", in any case, means the logo deliberately loads nothing, so the method returns
	    // with no error alert.
	    if (loadScreenWithItemId.equalsIgnoreCase("none")) {
	        return;
	    }

	    BT_item tapScreenLoadObject = null;
	    // Ids of zero or one character are skipped, so a one-character id falls through to the
	    // nickname, then to the embedded object. The "none" test repeats the early return above
	    // and is always true at this point.
	    if (loadScreenWithItemId.length() > 1 && (!loadScreenWithItemId.equalsIgnoreCase("none"))  ){
	        //item loads a screen with the item id.
	        BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId +"\"");
	        tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
	    } else if (loadScreenWithNickname.length() > 1) {
	        //item loads a screen with a nickname
	        BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname +"\"");
	        tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
	    } else {
	        //item has the screen in a sub-object loadScreenObject
	        try {
	            // Reached only when neither the id nor the nickname is longer than one character.
	            // A JSONException while reading the embedded object is caught below, leaving the
	            // object partly filled or null.
	            JSONObject obj = screenData.getJsonObject();

	            if (obj.has("logoLoadScreenObject")){
	                BT_debugger.showIt(this.fragmentName + ":handleItemTap button loads screen object configured with JSON object.");

	                JSONObject tmpLoadScreen = obj.getJSONObject("logoLoadScreenObject");
	                // The BT_item is built straight from the embedded JSON, so the screen does not
	                // need to exist in the app's item lists.
	                tapScreenLoadObject = new BT_item();

	                if (tmpLoadScreen.has("itemId")) {
	                    tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
	                }

	                if (tmpLoadScreen.has("itemNickname")) {
	                    tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
	                }

	                if (tmpLoadScreen.has("itemType")) {
	                    tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
	                }

	                // This repeats the outer has() check, so the embedded JSON is always attached
	                // to the new item.
	                if (obj.has("logoLoadScreenObject")) {
	                    tapScreenLoadObject.setJsonObject(tmpLoadScreen);
	                }
	            }
	        } catch (Exception e) {
	            BT_debugger.showIt(this.fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
	        }
	    }

	    // A null result means the id or nickname lookup found nothing, or no embedded object was
	    // configured; either way the user sees an alert instead of navigating.
	    if (tapScreenLoadObject != null) {
	        loadScreenObject(this.screenData, tapScreenLoadObject);
	    } else {
	        BT_debugger.showIt(this.fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
	        showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
	    }
	}

    /**
     * Checks a string to see if it contains only AlphaNumeric characters.  Returns true if the string contains only a-zA-Z0-9
     *
     * @param stringData String containing data to check.
     * @return boolean True if the data contains ONLY AlphaNumeric character(s).
     */

	public boolean stringIsAlphanumeric(String stringData) {
	    // The character class matches any single character outside ASCII letters and digits. For
	    // example, "abc12" has no match and gives true, while "a-b" matches "-" and gives false.
	    // An empty string also gives true.
	    Pattern p = Pattern.compile("[^a-zA-Z0-9]");
	    // find() stops at the first disallowed character, so one bad character anywhere is enough
	    // to return false.
	    boolean nonAlphanumeric = p.matcher(stringData).find();
	    return !nonAlphanumeric;
	}


    /**
     * Loads the screen connected to the register button.
     */
	
    public void registerButtonTapped(){
        
    	// Resolves the registration screen with the same steps as loadNextScreen, reading the
    	// registerUserScreen keys for the id and nickname, then the shared loadScreenObject key.
    	BT_debugger.showIt(this.fragmentName + ": registerButonTapped");

        // Clearing isRegistering means the next updateDisplay shows the plain login layout rather
        // than the registration layout.
        this.isRegistering = false;
	
		BT_debugger.showIt(this.fragmentName + ": loadNextScreen");

		//check to see if the button loads a screen by item ID. If it is not set it will be null.
		//if it is set it will load the item by ID.
		String loadScreenWithItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"registerUserScreenItemId","");
		// The nickname is used only when the id is "" or a single character, since "none" has
		// already returned.
		String loadScreenWithNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"registerUserScreenNickname","");

		//Stop if the button does not load a screen.
		if (loadScreenWithItemId.equalsIgnoreCase("none")) {
		    return;
		}

		BT_item tapScreenLoadObject = null;

		// Item id has priority over nickname; the lookup can return null when no screen has that
		// id, and the alert below handles that.
		if (loadScreenWithItemId.length() > 1 && (!loadScreenWithItemId.equalsIgnoreCase("none"))  ){
		    //item loads a screen with the item id.
		    BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId +"\"");
		    tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
		} else if (loadScreenWithNickname.length() > 1) {
		    //item loads a screen with a nickname
		    BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname +"\"");
		    tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
		} else {
		    //item has the screen in a sub-object loadScreenObject
		    try {
		        JSONObject obj = screenData.getJsonObject();

		        if (obj.has("loadScreenObject")){
		            BT_debugger.showIt(this.fragmentName + ":handleItemTap button loads screen object configured with JSON object.");

		            // The fallback reads "loadScreenObject", the same key loadNextScreen uses, so
		            // both buttons open the same embedded screen when neither has an id or
		            // nickname.
		            JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
		            tapScreenLoadObject = new BT_item();

		            if (tmpLoadScreen.has("itemId")) {
		                tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
		            }

		            if (tmpLoadScreen.has("itemNickname")) {
		                tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
		            }

		            if (tmpLoadScreen.has("itemType")) {
		                tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
		            }

		            if (obj.has("loadScreenObject")) {
		                tapScreenLoadObject.setJsonObject(tmpLoadScreen);
		            }
		        }
		    } catch (Exception e) {
		        BT_debugger.showIt(this.fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
		    }
		}

		// Navigation goes through loadScreenObject with this screen as the parent.
		if (tapScreenLoadObject != null) {
		    loadScreenObject(screenData, tapScreenLoadObject);
		} else {
		    BT_debugger.showIt(this.fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
		    showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
		}

	}

	/**
     * Loads an image from the cache, the bundle or a URL.
     *
     * @param thePath String containing the file name or URL.
     * @return Drawable The image
     */
    public Drawable getImage(String thePath){
        // Returns null when no source has the image; callers pass the result straight to
        // setImageDrawable, which then shows nothing.
        Drawable theImage = null;

        String pathBeginning = thePath.substring(0,4);

        BT_debugger.showIt(fragmentName + ": pathBeginning = " + pathBeginning);

        // The first four characters can never equal the five-letter "https", so the first test
        // alone catches both http and https addresses.
        if (pathBeginning.equalsIgnoreCase("http") || pathBeginning.equalsIgnoreCase("https")) {
            //this is a URL. Has it been saved?

            //This is how the file would be saved locally if it is a URL.
            String fileNameFromPath = BT_strings.getSaveAsFileNameFromURL(thePath);

            //Does it exist?
            if(BT_fileManager.doesCachedFileExist(fileNameFromPath)){
                //load the file from cache.
                theImage = BT_fileManager.getDrawableFromCache(fileNameFromPath);
            } else {

                //load the file from URL
                Bitmap theImageAsBM = downloadImageFromURL(thePath);
                // The download blocks until it finishes; when it fails, downloadImageFromURL
                // returns null and a drawable is built from that null bitmap.
                theImage = new BitmapDrawable(this.getResources(), theImageAsBM);
                //save to cache
                BT_fileManager.saveImageToCache(theImageAsBM, fileNameFromPath);

            }


        } else {
            //we have a local path
            Drawable tmpImage = null;

            //check the cache first.
            if(BT_fileManager.doesCachedFileExist(thePath)) {
                // A cached local file is used directly; tmpImage stays null, so the check below
                // leaves theImage unchanged.
                theImage = BT_fileManager.getDrawableFromCache(thePath);

            } else {

                //try to get image by path from bundle
                tmpImage = BT_fileManager.getDrawableByName(thePath);
            }

            //did we find an image? Then use it.
            if (tmpImage != null) {
                // Only the bundle lookup sets tmpImage, so this copy applies only when the cache
                // had no file.
                theImage = tmpImage;
            }

        }


        // For a URL, the next call finds the saved cache file instead of downloading again.
        return theImage;
    }


    /**
     * Shared between downloadImageFromURL and its worker thread; join() makes the worker's write
     * visible before the caller reads it.
     */
    private Bitmap imgresponse = null;

    /**
     * Downloads an image from a URL and returns it as a bitmap.
     *
     * @param theURL String containing the URL/path.
     * @return Bitmap The image as a bitmap
     */
    public Bitmap downloadImageFromURL(final String theURL) {
        // The fetch runs on a separate thread, but join() below makes the caller wait, so the
        // method is still synchronous and blocks the calling thread for the whole download.
        Thread performPostThread = new Thread(new Runnable(){
            public void run(){
                //parse the data and get the image downloaded.
                BT_debugger.showIt(fragmentName + ": getImageFromURL: " + theURL);

                // Reset before each download so a failed fetch returns null rather than the
                // previous image.
                imgresponse = null;
                try{

                    // URL.getContent() returns an InputStream for image responses here; any other
                    // content type makes the cast fail, and the catch below leaves the result
                    // null.
                    InputStream in = (InputStream)new URL(theURL).getContent();
                    imgresponse  = BitmapFactory.decodeStream(in);
                    in.close();


                } catch(Exception je) {

                    BT_debugger.showIt(fragmentName + ": An exception occurred trying to get an image from a URL: " + je.toString());

                }

            }
        });

        // Start then join: the caller does no other work while the worker runs.
        performPostThread.start();
        try{
            performPostThread.join();
        }catch(InterruptedException e){
            e.printStackTrace();
        }

        // Null when the download or decode failed.
        return imgresponse;

    }

    /**
     * Animates the views offscreen at the speed of animationDuration.
     *
     * @param animationDuration double representing the time the animation should run.
     */
    public void moveViewsOffScreen (double animationDuration) {
        // Seconds are turned into milliseconds, so 1.5 becomes 1500 and 0.0 becomes 0, which jumps
        // straight to the end value.
        int duration = (int) (animationDuration * 1000);

        BT_debugger.showIt(fragmentName + ": moveViewsOffScreen");

        // layoutParams for the logo is read but never used; only subContainer moves, carrying its
        // children with it.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)subContainer.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)logoImage.getLayoutParams();
        // The current top margin is stored in offset so that animateViewsIntoPlace knows where to
        // return. It records the margin at the moment of this call.
        offset  = lp.topMargin;
        int height = lp.height;
        int containerHeight = subContainer.getMeasuredHeight();

        // The target is far enough above the top to hide the container. For example, a top margin
        // of 50, a layout height of 200 and a measured height of 600 give -(50 + 200 + 100 + 600)
        // = -950. The measured height is 0 before the first layout pass.
        int newMargin = ((offset + height + 100 + containerHeight) * -1);
        BT_debugger.showIt(fragmentName + ": setting top margin to:" + newMargin + " from " + height + " + " + offset + " + 100 +" + containerHeight);
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)subContainer.getLayoutParams();



        // lp and params are the same LayoutParams object, so the animation starts from the margin
        // just stored in offset.
        ValueAnimator animation = ValueAnimator.ofInt(params.topMargin,newMargin);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the margin into the shared params object and then requests a
                // layout, because changing the params alone does not redraw the view.
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                subContainer.requestLayout();

            }
        });

        // The duration passed in is used as given; the field animationDuration is not read here.
        animation.setDuration(duration);
        animation.start();
    }

    /**
     * Animates the views into place at the speed of animationDuration.
     *
     * @param animationDuration double representing the time the animation should run.
     */
    public void animateViewsIntoPlace (double animationDuration) {
        // 1.5 seconds gives 1500 ms.
        int duration = (int) (animationDuration * 1000);

        BT_debugger.showIt(fragmentName + ": animateViewsIntoPlace");
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)subContainer.getLayoutParams();

        // The animation runs from wherever the margin is now back to the offset saved by the last
        // moveViewsOffScreen call, so that method must have run first for offset to hold the
        // resting margin.
        ValueAnimator animation = ValueAnimator.ofInt(params.topMargin, offset);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                subContainer.requestLayout();

            }
        });
        // Both animations change the same params object, so if both run at once they overwrite
        // each other's value on each frame.
        animation.setDuration(duration);
        animation.start();


    }

    /**
     * Updates the display of elements on the screen based on whether or not the user is logged in.
     */
    public  void updateDisplay() {
        // The layout depends on two flags: isLoggedIn is checked first and isRegistering second,
        // and when neither is set the plain login form is shown.
        BT_debugger.showIt(this.fragmentName + ": updateDisplay");

        // All three fields are cleared on every redraw, so any text typed before a layout swap is
        // lost.
        nameField.setText("");
        usernameField.setText("");
        passwordField.setText("");

        // Logged in has priority, so the registration layout is never shown while a user is logged
        // in, even if isRegistering is true.
        if (this.isLoggedIn) {
            BT_debugger.showIt(this.fragmentName + ": Showing logged in display");

            //change the button title
            loginButton.setText("LOGOUT");
            //show the button
            loginButton.setVisibility(View.VISIBLE);

            //hide continue to app button
            continueToAppButton.setVisibility(View.GONE);
            //hide the username (email) field
            this.usernameContainer.setVisibility(View.INVISIBLE);

            //hide the password field
            this.passwordContainer.setVisibility(View.INVISIBLE);

            //Remove the height
            this.usernameContainer.setVisibility(View.GONE);
            // GONE after INVISIBLE leaves the final state GONE, so these rows no longer take up
            // any space.
            this.passwordContainer.setVisibility(View.GONE);

            //hide registration button
            registerButton.setVisibility(View.GONE);

            //hide name field
            nameContainer.setVisibility(View.GONE);

            // The banner shows c2go_user's display name; after a restart that restores login from
            // preferences, c2go_user is new, so the name may be blank.
            LoggedInNameContainer.setVisibility(View.VISIBLE);

            BT_debugger.showIt("c2go login, display name is :" + c2go_user.getUserDisplayName());

            loggedInName.setText("Logged in as: " + c2go_user.getUserDisplayName());


            // The keyboard is closed using the tokens of the password and name fields, since those
            // rows have just been hidden.
            InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
            mgr.hideSoftInputFromWindow(nameField.getWindowToken(), 0);


        } else if (this.isRegistering) {
            //show registration view
            BT_debugger.showIt(this.fragmentName + ": show registration view");

            //show the name field
            this.nameContainer.setVisibility(View.VISIBLE);
            //show the email/username
            this.usernameContainer.setVisibility(View.VISIBLE);
            //show the password field
            this.passwordContainer.setVisibility(View.VISIBLE);

            //hide the continue to app button
            this.continueToAppButton.setVisibility(View.GONE);

            //show registration button
            registerButton.setVisibility(View.VISIBLE);

            //Hide the login button
            loginButton.setVisibility(View.GONE);

            //Hide "logged in" header
            this.LoggedInNameContainer.setVisibility(View.GONE);

        } else {
            // The LOGIN label matches the click handler, which calls logIn when isLoggedIn is
            // false.
            this.loginButton.setText("LOGIN");
            BT_debugger.showIt(this.fragmentName + ": showing login screen");

            //show the button
            loginButton.setVisibility(View.VISIBLE);

            //hide the continue to app button
            this.continueToAppButton.setVisibility(View.GONE);

            //hide name field
            this.nameContainer.setVisibility(View.GONE);

            //show the email/username
            this.usernameContainer.setVisibility(View.VISIBLE);

            //show the password field
            this.passwordContainer.setVisibility(View.VISIBLE);

            //show registration button
            if (this.showRegistration) {
                // Registration is offered only when the screen JSON set showRegistrationButton to
                // "1".
                registerButton.setVisibility(View.VISIBLE);
            } else {
                registerButton.setVisibility(View.GONE);
            }

            if (this.showRegistration) {
                BT_debugger.showIt(this.fragmentName + ": showRegistration true");
            } else {
                BT_debugger.showIt(this.fragmentName + ": showRegistration false");
            }

            //show display name field if enabled
            if (this.showDisplayName) {
                // This overrides the GONE set above when the screen JSON enables the display name.
                nameContainer.setVisibility(View.VISIBLE);
            }

            //hide "logged in" header
            this.LoggedInNameContainer.setVisibility(View.GONE);


        }
    }

    /**
     * performs processing for the loadNextScreen button.
     *
     */
    public void loadNextScreen() {
        // Same lookup order as the other navigation methods: "none" stops, then an id longer than
        // one character, then a nickname longer than one character, then the embedded
        // loadScreenObject.
        BT_debugger.showIt(this.fragmentName + ": loadNextScreen");

        //check to see if the button loads a screen by item ID. If it is not set it will be null.
        //if it is set it will load the item by ID.
        String loadScreenWithItemId = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"loadScreenWithItemId","");
        String loadScreenWithNickname = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(),"loadScreenWithNickname","");

        //Stop if the button does not load a screen.
        if (loadScreenWithItemId.equalsIgnoreCase("none")) {
            return;
        }

        BT_item tapScreenLoadObject = null;

        // The "none" test is always true here because of the early return above.
        if (loadScreenWithItemId.length() > 1 && (!loadScreenWithItemId.equalsIgnoreCase("none"))  ){
            //item loads a screen with the item id.
            BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId +"\"");
            tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
        } else if (loadScreenWithNickname.length() > 1) {
            //item loads a screen with a nickname
            BT_debugger.showIt(this.fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname +"\"");
            tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
        } else {
            //item has the screen in a sub-object loadScreenObject
            try {
                JSONObject obj = this.screenData.getJsonObject();

                // With no id, no nickname and no loadScreenObject, tapScreenLoadObject stays null
                // and the alert below is shown.
                if (obj.has("loadScreenObject")){
                    BT_debugger.showIt(this.fragmentName+ ":handleItemTap button loads screen object configured with JSON object.");

                    JSONObject tmpLoadScreen = obj.getJSONObject("loadScreenObject");
                    tapScreenLoadObject = new BT_item();

                    if (tmpLoadScreen.has("itemId")) {
                        tapScreenLoadObject.setItemId(tmpLoadScreen.getString("itemId"));
                    }

                    if (tmpLoadScreen.has("itemNickname")) {
                        tapScreenLoadObject.setItemNickname(tmpLoadScreen.getString("itemNickname"));
                    }

                    if (tmpLoadScreen.has("itemType")) {
                        tapScreenLoadObject.setItemType(tmpLoadScreen.getString("itemType"));
                    }

                    if (obj.has("loadScreenObject")) {
                        tapScreenLoadObject.setJsonObject(tmpLoadScreen);
                    }
                }
            } catch (Exception e) {
                BT_debugger.showIt(this.fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
            }
        }

        // The current screenData is passed as the parent of the screen being opened.
        if (tapScreenLoadObject != null) {
            loadScreenObject(this.screenData, tapScreenLoadObject);
        } else {
            BT_debugger.showIt(this.fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
            showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
        }

    }

/**
 * Sends encodedData as a form POST to theURL and returns the response body joined with newlines,
 * or the text of an IO or protocol exception. The work runs on a thread that the caller joins, so
 * this blocks like a plain call.
 */
public String performPost(final String encodedData, final String theURL){
    Thread performPostThread = new Thread(new Runnable(){
        public void run(){
            // Replaces the process-wide default cookie handler with an empty one on every call, so
            // cookies from earlier posts are dropped before setCookies fills the new store.
            CookieHandler.setDefault(new CookieManager());

            String cookie_url="https://www.portal.example/";
            try{
                // A failure here is only logged, and the POST still goes ahead without those
                // cookies.
                C2Go_login.setCookies(cookie_url);
            }
            catch(Exception e){
                //cookies exception

                BT_debugger.showIt("set cookies exception");
            }
            BufferedReader in = null;
            DataOutputStream dataout = null;
            HttpURLConnection urlc = null;

            try{
                BT_debugger.showIt(fragmentName + ": posting to:" + theURL);

                URL url = new URL(theURL);
                // A cast failure or an open failure falls into the IOException catch and becomes
                // the returned text.
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestMethod("POST");
                urlc.setRequestProperty("Connection", "keep-alive");
                urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlc.setRequestProperty("Referer", "https://portal.example");
                // Content-Length counts characters. That equals the byte count only because
                // writeBytes sends one byte per character, which holds for URL-encoded ASCII data.
                urlc.setRequestProperty("Content-Length", Integer.toString(encodedData.length()));

                //To allow server recieve parameters as string
                urlc.setDoOutput(true);
                urlc.setDoInput(true);

                //open stream and send parameter string
                dataout = new DataOutputStream(urlc.getOutputStream());
                // writeBytes keeps only the low eight bits of each character, so encodedData is
                // expected to be already URL-encoded.
                dataout.writeBytes(encodedData);
                dataout.flush();
                dataout.close();

                in = new BufferedReader(new InputStreamReader(urlc.getInputStream()), 8096);
                StringBuilder sb = new StringBuilder();
                String line;

                BT_debugger.showIt(fragmentName + ": the response=");
                // Each line is logged as it arrives and then stored with a newline, so the result
                // always ends with "\n" when the body is not empty.
                while ((line = in.readLine()) != null) {
                    BT_debugger.showIt(line);
                    sb.append(line + "\n");
                }

                // The response field is shared with the calling thread; join() makes this write
                // visible before it is returned.
                response = sb.toString();
                in.close();


                System.out.println("Headers-------start-----");
                // Header index 0 is the status line and has a null key, so the loop starts at 1
                // and stops at the first null key.
                for (int i = 1;; i++) {

                    String hKey = urlc.getHeaderFieldKey(i);
                    if (hKey != null)
                        System.out.println(hKey + ":" + urlc.getHeaderField(i));
                    else
                        break;

                }
                System.out.println("Headers-------end-----");


            }

            catch (ProtocolException e)
            {
                // On failure the exception text replaces the body, so callers cannot tell it apart
                // from a server reply except by its content.
                response = e.toString();

            }
            catch (IOException e){
                response = e.toString();
            }
            finally{
                // in may already be closed; closing a BufferedReader twice has no effect.
                if (in != null) {
                    try{
                        in.close();
                    }catch(IOException e)
                    {
                        response = e.toString();
                    }
                }
            }


        }
    });

    // Start then join: the caller waits for the whole request.
    performPostThread.start();
    try{
        performPostThread.join();
    }catch(InterruptedException e){
        e.printStackTrace();
    }

    // Returns the shared field, so a call that ends with no assignment returns the previous call's
    // response.
    return this.response;
}


/**
 * Makes a plain request to url only for its side effect: the default CookieHandler installed in
 * performPost stores any Set-Cookie headers.
 */
private static void setCookies(String url) throws IOException {

    URL web = new URL(url);

    HttpURLConnection connect = (HttpURLConnection) web.openConnection();

    // Reading the headers is what actually sends the request; the values are thrown away.
    connect.getHeaderFields();

    // Disconnect frees the connection once the cookies have been stored.
    connect.disconnect();



}


    /**
     * Logs in the user
     */
    public void logIn(){
        // Sends the typed credentials through c2go_user, then reads a nested status from the reply
        // and updates the preferences, the root user and the layout to match.
        BT_debugger.showIt(this.fragmentName + ":logIn");

        //don't bother logging in if the fields don't have text
        if (this.usernameField.getText().length() < 1 || this.passwordField.getText().length() < 1){
            // Both the id and the password must contain at least one character; the name field is
            // optional.
            showAlert(getString(R.string.errorTitle), getString(R.string.logInIdAndPasswordRequired));
            return;
        }

        // The login id is saved before the server answers, so it stays in preferences even if the
        // login fails.
        BT_strings.setPrefString("userLogInId", this.usernameField.getText().toString());
        community2go_appDelegate.rootApp.getRootUser().setUserLogInId(this.usernameField.getText().toString());
        community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword(this.passwordField.getText().toString());

        community2go_appDelegate.rootApp.getName().replaceAll(" ", "-").toLowerCase();

        // loginURL is only logged; the request itself goes to this.dataURL through c2go_user.
        String loginURL =  this.dataURL;

         String name = nameField.getText().toString();
         email = usernameField.getText().toString();
         password = passwordField.getText().toString();
         String displayname = nameField.getText().toString();
        BT_debugger.showIt("c2go login name = " + name);
        BT_debugger.showIt("c2go login email = " + email);
        // Every value goes through encodeFormValue, so for example "a b@c" becomes "a+b%40c". A
        // null value is encoded as the text "null".
        String encodedString = "&userLogInId=" + encodeFormValue(email) + "&userLoginPassword=" + encodeFormValue(password) + "&displayName="+ encodeFormValue(displayname);

        // A missing token is still sent as the deviceToken parameter.
        String deviceToken = BT_strings.getPrefString("googleCloudMessagingToken");
        encodedString = encodedString + "&deviceToken=";
        encodedString = encodedString + encodeFormValue(deviceToken);


        BT_debugger.showIt(this.fragmentName + ": posting login to URL:" + loginURL);

        // userEmail and userLogInId both get the typed username.
        BT_strings.setPrefString("userEmail", this.usernameField.getText().toString());
        BT_strings.setPrefString("userLogInId", this.usernameField.getText().toString());

        c2go_user.setUserEmail(email);
        c2go_user.setUserLogInId(email);
        c2go_user.setUserLogInPassword(password);

        // The reply is expected to be JSON; anything else makes the JSONObject constructor below
        // throw, and the catch shows a generic alert.
        String response = c2go_user.logUserIn(this.dataURL);

        // Saves the login URL to preferences even when the login fails.
        BT_strings.setPrefString("c2gologinurl",dataURL);

        BT_debugger.showIt(this.fragmentName + ": response:" + response);


//read the login result
try {

    // "result" is read as a string and parsed again below. For example,
    // {"result":"{\"status\":\"valid\"}"} works, and so does a nested object, as long as
    // getJsonPropertyValue returns its JSON text.
    String result = BT_strings.getJsonPropertyValue(new JSONObject(response), "result", "");

    BT_debugger.showIt("string result = " + result);

    // An empty or non-JSON result throws JSONException here and goes to the catch block.
    JSONObject jsonSubResult = new JSONObject(result);

    String status = BT_strings.getJsonPropertyValue(jsonSubResult, "status", "");
    String reason = BT_strings.getJsonPropertyValue(jsonSubResult, "reason", "");
    // userDisplayName is stored on the fragment for every status, but it is saved to preferences
    // only in the valid branch.
    userDisplayName = BT_strings.getJsonPropertyValue(jsonSubResult, "userDisplayName", "");

    BT_debugger.showIt("string status = " + status);

    // Status comparisons ignore case. "failed" shows an alert chosen by reason, "valid" logs in,
    // and any other status, including a missing one, is treated as an unknown error.
    if (status.equalsIgnoreCase("failed")){

        if (reason.equalsIgnoreCase("invalidName")){
            showAlert("Error", "Invalid name specified");
        } else if (reason.equalsIgnoreCase("invalidEmail")){
            showAlert("Error", "Invalid email specified");

        } else if (reason.equalsIgnoreCase("invalidPassword")){
            showAlert("Error", "Invalid password specified");

        } else {
            // Reasons not listed above are shown to the user word for word.
            showAlert("Error: ", reason);
        }


    } else if  (status.equalsIgnoreCase("valid")) {

        // showAlert here and in the other branches does not wait, so the slide animation below
        // runs while the alert is visible.
        showAlert("Success", "You successfully Logged In!");

        BT_strings.setPrefString("userDisplayName", userDisplayName);
        BT_strings.setPrefString("userEmail", this.usernameField.getText().toString());
        BT_strings.setPrefString("userLogInId", this.usernameField.getText().toString());

        // This writes the same key a second time with a value read again from the same JSON, so it
        // matches the write three lines above.
        BT_strings.setPrefString("userDisplayName", BT_strings.getJsonPropertyValue(jsonSubResult, "userDisplayName", ""));

        // This flag is what onCreateView checks on the next launch to restore the logged-in state.
        BT_strings.setPrefString("isLoggedIn", "true");


        c2go_user.setUserDisplayName( BT_strings.getJsonPropertyValue(jsonSubResult, "userDisplayName", ""));

        community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
        // userGuid is assigned only in parseScreenData, so here it holds the value from an earlier
        // call or its empty default.
        community2go_appDelegate.rootApp.getRootUser().setUserId(this.userGuid);
        community2go_appDelegate.rootApp.getRootUser().setUserDisplayName(this.userDisplayName);
        community2go_appDelegate.rootApp.getRootUser().setUserEmail(this.usernameField.getText().toString());
        community2go_appDelegate.rootApp.getRootUser().setUserLogInId(this.usernameField.getText().toString());
        community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword(this.passwordField.getText().toString());
        community2go_appDelegate.rootApp.getRootUser().setUserDisplayName( BT_strings.getJsonPropertyValue(jsonSubResult, "userDisplayName", ""));


        // This label is replaced at the end of the slide-out, when updateDisplay writes "Logged in
        // as: " with the same name.
        loggedInName.setText("Logged In: " + c2go_user.getUserDisplayName());

        //Clear password
        this.passwordField.setText("");

        //show logout
        this.isLoggedIn = true;

        // isLoggedIn is set just before, so the updateDisplay that runs at the end of the
        // slide-out shows the logged-in layout.
        animateViewsInAndOut();

    } else {
        //something has gone wrong.
        showAlert("Error", "An unknown error has occurred");
        //Not logged in though
        BT_strings.setPrefString("userDisplayName", "");
        // Stored identity and the isLoggedIn flag are cleared on an unknown status, but the root
        // user's fields set before the request are kept.
        BT_strings.setPrefString("userEmail", "");
        BT_strings.setPrefString("userLogInId", "");
        BT_strings.setPrefString("userLogInPassword", "");
        BT_strings.setPrefString("isLoggedIn", "false");

        // SSO values are cleared on this path too, matching logOut.
        BT_strings.setPrefString("ssoToken", "");
        BT_strings.setPrefString("ssoTime", "");
        BT_strings.setPrefString("ssoAssertion", "");
    }

    // Runs after whichever status branch was taken, including after the valid branch's own call,
    // so the form slides out and back in after every reply that parsed.
    animateViewsInAndOut();

} catch (JSONException e)
        {
            // A parse failure changes no login state beyond the values saved before the request.
            e.printStackTrace();
            showAlert("Error", "An unknown issue has occurred.");

            //reset the animation
            animateViewsInAndOut();

        }


    }

    /**
     * Turns any value into application/x-www-form-urlencoded text. String.valueOf turns null into
     * the text "null" instead of throwing.
     */
    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java, so in practice this empty fallback is never
            // returned.
            return "";
        }
    }

    /**
     * Logs out the user
     */
    public void logOut(){
        // Logout clears stored identity, chat state, cookies and the root user before sliding in
        // the login layout; none of these steps waits for a server.
        BT_debugger.showIt(this.fragmentName + ":logOut");
        BT_strings.setPrefString("userId", "");
        BT_strings.setPrefString("userGuid", "");
        BT_strings.setPrefString("userDisplayName", "");
        BT_strings.setPrefString("userEmail", "");
        BT_strings.setPrefString("userLogInId", "");
        BT_strings.setPrefString("userLogInPassword", "");
        BT_strings.setPrefString("ssoToken", "");
        BT_strings.setPrefString("ssoTime", "");
        BT_strings.setPrefString("ssoAssertion", "");
        BT_strings.setPrefString("isLoggedIn", "false");
        BT_strings.setPrefString("chatAvatar", "");
        // Key names are used exactly as written; they must match the names other screens read.
        BT_strings.setPrefString("chatAlais", "");
        BT_strings.setPrefString("chatUserDisplay", "");

        // initialize must run before removeKey and get below, which use the activity's
        // preferences.
        SharedPreferenceHelper.initialize(getActivity());

        // These keys are cleared right away. The success callback clears them again along with
        // list caches, so they are gone even if the chat logout fails.
        SharedPreferenceHelper.removeKey("IS_LOGGEDIN");
        SharedPreferenceHelper.removeKey("USER_NAME");
        SharedPreferenceHelper.removeKey("PASSWORD");
        SharedPreferenceHelper.removeKey("myid");

        try {
            // The API key comes from the same preferences; any exception here or in logout is
            // swallowed, so local logout always continues.
            CometChat cometchat = CometChat.getInstance(community2go_appDelegate.getContext(), SharedPreferenceHelper.get("API_KEY"));
            cometchat.logout(new Callbacks() {

                @Override
                public void successCallback(JSONObject response) {
                    // The callback may run after this method returns, so the chat caches are
                    // cleared some time after the screen has switched.
                    SharedPreferenceHelper.removeKey("IS_LOGGEDIN");
                    SharedPreferenceHelper.removeKey("USER_NAME");
                    SharedPreferenceHelper.removeKey("PASSWORD");
                    SharedPreferenceHelper.removeKey("LOGIN_TYPE");
                    SharedPreferenceHelper.removeKey("user_list");
                    SharedPreferenceHelper.removeKey("chatroom_list");
                }

                @Override
                public void failCallback(JSONObject response) {
                    // On failure only a log line is written; keys already removed above stay
                    // removed.
                    Logger.debug("logout failed");
                }
            });

        } catch (Exception e) {

        }


        // Only clears this fragment's own manager; performPost replaces the process-wide default
        // on its next call anyway.
        this.cookieManager.getCookieStore().removeAll();

        android.webkit.CookieManager  webcookieManager = android.webkit.CookieManager.getInstance();
        // From Lollipop on, WebView cookies are removed asynchronously and the callback reports
        // success. On older versions the deprecated synchronous call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webcookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    Log.d("c2go login", "Cookie removed: " + aBoolean);
                }
            });

        }
        else {
            webcookieManager.removeAllCookie();
        }


        // The root user is reset so other screens see the logout at once, without reading
        // preferences again.
        community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(false);
        community2go_appDelegate.rootApp.getRootUser().setUserId("");
        community2go_appDelegate.rootApp.getRootUser().setUserDisplayName("");
        community2go_appDelegate.rootApp.getRootUser().setUserEmail("");
        community2go_appDelegate.rootApp.getRootUser().setUserLogInId("");
        community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword("");

        // Must be false before animateViewsInAndOut so the updateDisplay at the end of the slide
        // shows the login form.
        this.isLoggedIn = false;

        //clear out the password of the "hidden" text field
        this.passwordField.setText("");
        this.usernameField.setText("");

        //reset the animation
        animateViewsInAndOut();

        // c2go_user is told about the logout last, after the UI state has already changed.
        this.c2go_user.logUserOut();
    }

    /**
     * Handles the animation of the views off of the screen and back to their views on
     * the UI.
     */
    public void animateViewsInAndOut() {
        // Swaps layouts out of sight: updateDisplay runs only once the form has had time to leave
        // the screen, so the user never sees the views being rearranged.
        BT_debugger.showIt(this.fragmentName + ": animateViewsInAndOut");

        //move views off screen
        this.moveViewsOffScreen(this.animationDuration);

        // The delay equals the slide-out time; for example, an animationDuration of 1.0 gives 1000
        // ms, so the swap starts as the exit animation ends.
        long delayInMs = (long) (this.animationDuration * 1000);

        //update and bring the views back after the delay
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread with a Looper, in practice the main thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                //change the views displayed
                C2Go_login.this.updateDisplay();
                //animate the views back into place.
                C2Go_login.this.animateViewsIntoPlace(C2Go_login.this.animationDuration);
            }
        }, delayInMs);


    }

    /**
     * Built when the fragment is constructed, so it delivers messages on that thread's Looper and
     * lets DownloadScreenDataWorker hand its result back to the UI thread.
     */
    Handler downloadScreenDataHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The message can arrive after the fragment has been detached; getString and showAlert
            // need an activity.
            if (getActivity() == null) return; // the screen was closed while its data loaded
            // JSONData is written by the worker thread before sendMessage, so it holds that
            // download's text when this runs; an empty string means nothing was received.
            if (JSONData.length() < 1 ) {

                hideProgress();
                //No data has been downloaded.
                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            } else {

                // parseScreenData hides the progress indicator itself, so that call is only needed
                // in the empty branch above.
                parseScreenData(JSONData);

            }
        }
    };

    /**
     * Handoff field between the worker thread and the handler; it starts empty, so a handler
     * message without a download shows the error alert.
     */
    private String JSONData = "";

    /**
     * Downloads the text at dataURL in the background and posts one message to
     * downloadScreenDataHandler when it is done.
     */
    public class DownloadScreenDataWorker extends Thread {

        /**
         * Set to false by onStop and at the end of run.
         */
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning){
            this.threadRunning= bolRunning;
        }

        void setDownloadURL(String theURL){
            this.downloadURL= theURL;
        }

        void setSaveAsFileName(String theFileName){
            this.saveAsFileName= theFileName;
        }

        @Override
        public void run () {

            // Sets this screen as current before merging variables, so the merge below sees this
            // screen's data.
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);

            // dataURL may contain app variables; they are replaced before the request.
            String useURL = BT_strings.mergeBTVariablesInString(dataURL);

            BT_debugger.showIt(fragmentName + ":downloading login result from " + useURL);


            //download the result
            BT_downloader objDownloader = new BT_downloader(useURL);

            // An empty file name means nothing is saved to disk.
            objDownloader.setSaveAsFileName("");

            // Blocks this worker until the download finishes; the result may be empty, which the
            // handler treats as an error.
            JSONData= objDownloader.downloadTextData();

            //done loading so stop occurring
            this.setThreadRunning(false);

            //hand the result to the handler
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());

        }
    }



    /**
     * Reads a login reply whose "result" is a nested object with "status", "userGuid",
     * "userDisplayName" and "userEmail", then updates preferences, the root user and the layout.
     */
    public void parseScreenData(String JSONString) {
        BT_debugger.showIt(this.fragmentName + ":parseScreenData " + JSONString);
        
        //hide load progress dialog
        this.hideProgress();
        
        JSONObject raw = null;
        JSONObject result = null;

        // Stays false unless a "valid" status is found, so every other shape of reply takes the
        // logged-out branch.
        boolean validLogIn = false;



        try {

            //handle no data returned.
            if (JSONString.length() < 10) {
                // Replies shorter than ten characters are treated as a failed login without being
                // parsed; for example, "{}" is refused here.
                validLogIn = false;
            } else {
                // Text that is not JSON throws here; the empty catch at the end then leaves every
                // state unchanged and shows no alert.
                raw = new JSONObject(JSONString);

                //get the status.
                if (raw.has("result")) {
                    // getJSONObject needs "result" to be an object; a string value throws, unlike
                    // logIn, which reads it as text.
                    result = raw.getJSONObject("result");

                    if (result.has("status")) {
                        // Only "valid", in any case, counts as success. Missing user fields keep
                        // whatever the fragment held before.
                        if (result.getString("status").equalsIgnoreCase("valid")) {
                            validLogIn = true;

                            if (result.has("userGuid")) {
                                this.userGuid = result.getString("userGuid");
                            }

                            if (result.has("userDisplayName")) {
                                this.userDisplayName = result.getString("userDisplayName");
                            }

                            if (result.has("userEmail")) {
                                this.userEmail = result.getString("userEmail");
                            }
                        }
                    }

                }

            }



            //validate the user login
            if (validLogIn) {
                // The same guid goes into both userId and userGuid.
                BT_strings.setPrefString("userId", userGuid);
                BT_strings.setPrefString("userGuid", userGuid);
                BT_strings.setPrefString("userDisplayName", userDisplayName);
                BT_strings.setPrefString("userEmail", userEmail);
                // The login id comes from the text field, not the reply, so the field must still
                // hold the typed value when this runs.
                BT_strings.setPrefString("userLogInId", this.usernameField.getText().toString());

                community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
                community2go_appDelegate.rootApp.getRootUser().setUserId(this.userGuid);
                community2go_appDelegate.rootApp.getRootUser().setUserDisplayName(this.userDisplayName);
                community2go_appDelegate.rootApp.getRootUser().setUserEmail(this.userEmail);
                community2go_appDelegate.rootApp.getRootUser().setUserLogInId(this.usernameField.getText().toString());
                community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword(this.passwordField.getText().toString());

                //Clear password
                this.passwordField.setText("");

                //show logout
                this.isLoggedIn = true;

                //reset the animation
                animateViewsInAndOut();
            } else {

                // A failed login wipes every stored identity value, including any earlier valid
                // session.
                BT_strings.setPrefString("userId", "");
                BT_strings.setPrefString("userGuid", "");
                BT_strings.setPrefString("userDisplayName", "");
                BT_strings.setPrefString("userEmail", "");
                BT_strings.setPrefString("userLogInId", "");
                BT_strings.setPrefString("userLogInPassword", "");

                community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(false);
                community2go_appDelegate.rootApp.getRootUser().setUserId("");
                community2go_appDelegate.rootApp.getRootUser().setUserDisplayName("");
                community2go_appDelegate.rootApp.getRootUser().setUserEmail("");
                community2go_appDelegate.rootApp.getRootUser().setUserLogInId("");
                community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword("");

                //display user that data could not be loaded
                showAlert(getString(R.string.logInFailedTitle), getString(R.string.logInFailedDescription));

                // The flag changes, but no animation runs, so the layout keeps showing the login
                // form until the next updateDisplay.
                this.isLoggedIn= false;
            }

        } catch(Exception e){
            //nothing has been loaded. (Error)
        }

    }

    //this screens view.
    View thisScreensView = null;
    /**
     * The resting top margin of subContainer, set by moveViewsOffScreen and used as the target of
     * animateViewsIntoPlace; 0 until the first move.
     */
    private int offset = 0;

    //input fields
    private LinearLayout usernameContainer = null;
    private LinearLayout passwordContainer = null;
    private LinearLayout nameContainer = null;


    private EditText usernameField = null;
    private EditText passwordField = null;
    private EditText nameField = null;


    //Log in / register button
    private Button loginButton = null;
    private Button continueToAppButton = null;
    private Button registerButton = null;

    /**
     * The container that both slide animations move by changing its top margin.
     */
    private LinearLayout subContainer = null;

    //icons
    private ImageView userNameIcon = null;
    private ImageView passwordIcon = null;
    private ImageView nameIcon = null;
    private ImageView logoImage = null;

    //password reset
    private Button passwordResetButton = null;
    /**
     * Empty means no password reset screen; onCreateView then hides the button.
     */
    private String passwordResetScreenItemId = "";
    String usernameFieldName  = "";
    String passwordFieldName = "";

    //Color for text on the background (such as on the screen background)
    private String textOnBackgroundColor= "";

    //URL for data on the screen.
    private String dataURL = "";

    private int fieldHeight = 0;
    private int fieldWidth = 0;

    private boolean showRegistration = false;
    private boolean showDisplayName = false;
    /**
     * Decides both the button action and the layout branch; set in onCreateView, logIn, logOut and
     * parseScreenData.
     */
    private boolean isLoggedIn= false;

    /**
     * Set to false by registerButtonTapped; when true and not logged in, updateDisplay shows the
     * registration layout.
     */
    private boolean isRegistering = false;

    //duration of the animation
    private double animationDuration = 1.5;
    /**
     * The banner shown only in the logged-in layout.
     */
    LinearLayout LoggedInNameContainer = null;

    //user info after login

    String userGuid = "";
    /**
     * Filled by logIn or parseScreenData from the server reply, then copied to preferences and the
     * root user.
     */
    String userDisplayName = "";
    String userEmail = "";
    String usernameDisplayName = "";
    /**
     * Written by performPost's worker thread and returned after join.
     */
    private String response = "";

    /**
     * email and password keep the last values typed into logIn until it runs again.
     */
    String email = "";
    String password = "";
    //input field for loggedin
    TextView loggedInName = null;

}
