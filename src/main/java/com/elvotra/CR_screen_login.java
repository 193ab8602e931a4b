/*
 * Shows a login and registration form whose labels, colors, icons, transparency and targets all
 * come from the screen's JSON configuration, and slides the form container in and out by animating
 * its top margin. A login copies the entered credentials to the root user and builds a URL with
 * bracketed placeholders. DownloadScreenDataWorker then fetches it on a background thread into
 * JSONData and messages downloadScreenDataHandler, which hands the text to parseScreenData to save
 * or clear the user values and set isLoggedIn. Registration is two taps: the first reveals the
 * name field, and the second validates and posts the form through performPost, which blocks its
 * caller until its thread joins. Which controls show is decided by isLoggedIn, isRegistering and
 * showRegistration in updateDisplay. animateViewsInAndOut runs updateDisplay while the form is
 * off-screen, so a layout change is never seen mid-swap.
 */
package com.elvotra;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elvotra.swanviewhs.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for one configured login screen; everything it reads comes from the inherited
 * screenData, and every state change ends by re-running updateDisplay.
 */
public class CR_screen_login  extends BT_fragment{
    //data/vars

    public boolean didLoadData = false;
    /**
     * Becomes true at the end of onCreateView, after every view reference and listener has been
     * set.
     */
    public boolean didCreate = false;
    /**
     * Starts from the root user's logged-in state in onCreateView and is changed only by
     * parseScreenData and logOut; it decides whether loginButton logs in or out and which layout
     * updateDisplay shows.
     */
    private boolean isLoggedIn = false;
    /**
     * True only when the configuration's showRegistrationButton value is "1"; it controls the
     * register button in the plain login layout.
     */
    private boolean showRegistration = false;
    /**
     * Toggled by registerButtonTapped: true while the name field and register button are showing,
     * false otherwise; updateDisplay checks it only when not logged in.
     */
    private boolean isRegistering = false;
    /**
     * Written by the worker thread and read by downloadScreenDataHandler on the thread that owns
     * the handler; the message sent after the write orders the two.
     */
    private String JSONData = "";

    private int fieldHeight = 0;
    private int fieldWidth = 0;
    /**
     * Login endpoint from the configuration; logIn refuses to download unless it is longer than
     * one character.
     */
    private String dataURL = "";
    /**
     * Item id of the screen the reset button opens; when blank the button is removed with GONE.
     */
    private String passwordResetScreenItemId = "";
	
    private LinearLayout usernameContainer = null;
    private LinearLayout passwordContainer = null;
    private LinearLayout nameContainer = null;
    private EditText usernameField = null;
    private EditText passwordField = null;
    private EditText nameField = null;
    private Button loginButton = null;
    private Button continueToAppButton = null;
    private Button registerButton = null;
    private LinearLayout subContainer = null;
    private ImageView userNameIcon = null;
    private ImageView passwordIcon = null;
    private ImageView nameIcon = null;
    private ImageView logoImage = null;
    private Button passwordResetButton = null;
	
    private String textOnBackgroundColor = "";
    /**
     * Resting top margin of subContainer, captured by moveViewsOffScreen and used by
     * animateViewsIntoPlace as its target. moveViewsOffScreen therefore has to run before
     * animateViewsIntoPlace.
     */
    private int offset = 0;
    /**
     * Length of each slide in seconds; onCreateView replaces the 1.50 start value with the
     * configured animationDuration, default "1.0". onResume passes its own fixed values instead.
     */
    private double animationDuration = 1.50;

    /**
     * The most recently started login worker; onStop clears its running flag.
     */
    private DownloadScreenDataWorker downloadScreenDataWorker;
    /**
     * userGuid, userDisplayName and userEmail are filled by parseScreenData from a valid login
     * result and then copied into preferences and the root user.
     */
    String userGuid = "";
    String userDisplayName = "";
    String userEmail = "";
    /**
     * Query-parameter names for the login URL, defaulting to logInId and logInPassword.
     */
    String usernameFieldName = "";
    String passwordFieldName = "";
    
    /**
     * Written by performPost's thread and returned after join; on failure it holds the exception
     * text instead of a server reply.
     */
    private String response = "";
    /**
     * Written by downloadImageFromURL's thread and returned to the caller after join.
     */
    private Bitmap imgresponse = null;
    



    /**
     * Inflates the layout, reads every configured value, styles the fields and buttons, and wires
     * the click listeners. Showing the right layout and sliding it in are left to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\" itemType: \"" + screenData.getItemType() + "\" itemNickname: \"" + screenData.getItemNickname() +"\"");

        //is user logged into buzztouch?
        if(community2go_appDelegate.rootApp.getRootUser().getIsLoggedIn() == true){
            //yes, show the logged in view
            isLoggedIn = true;
        }
        
        //inflate
        View thisScreensView = inflater.inflate(R.layout.cr_screen_login, container, false);
		
        //pull from screen-data-object
        dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
        passwordResetScreenItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "passwordResetScreenItemId", "");
        textOnBackgroundColor = BT_strings.getStyleValueForScreen(screenData, "textOnBackgroundColor", "#707070");
        usernameFieldName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "usernameFieldName", "logInId");
        passwordFieldName = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "passwordFieldName", "logInPassword");
        String userNamePlaceholder = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "userNamePlaceholder", "Username");
        String passwordPlaceholder = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "passwordPlaceholder", "Password");
        String usernameImage = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "usernameImage", "cr_user.png");
        String passwordImage = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "passwordImage", "cr_lock.png");
        String textFieldBackgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "textFieldBackgroundColor", "#E31212");
        // Kept as text and parsed with Float.parseFloat for each setAlpha call: ".75" becomes
        // alpha 0.75, so the fields and buttons are three-quarters opaque.
        String textFieldTransparency = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "textFieldTransparency", ".75");
        String textColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "textColor", "#FFFFFF");
        // Parsed with Double.parseDouble, so "1.0" gives a one-second slide; text that is not a
        // number throws NumberFormatException here and stops the view from being created.
        animationDuration = Double.parseDouble(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "animationDuration", "1.0"));
        String buttonBackgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "buttonBackgroundColor", "#4C8CE5");
        String showRegistrationButton = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "showRegistrationButton", "0");
        String ewlogoImage = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "logoImage", "");

        //declare control refs.
        usernameField = (EditText)thisScreensView.findViewById(R.id.username);
        passwordField = (EditText)thisScreensView.findViewById(R.id.password);
        nameField = (EditText)thisScreensView.findViewById(R.id.nameField);
        loginButton = (Button)thisScreensView.findViewById(R.id.loginButton);
        continueToAppButton = (Button)thisScreensView.findViewById(R.id.continueToApp);
        registerButton = (Button) thisScreensView.findViewById(R.id.registerButton);
        logoImage = (ImageView)thisScreensView.findViewById(R.id.logoImage);
        subContainer = (LinearLayout)thisScreensView.findViewById(R.id.subContainer);
        usernameContainer = (LinearLayout)thisScreensView.findViewById(R.id.usernameContainer);
        passwordContainer = (LinearLayout)thisScreensView.findViewById(R.id.passwordContainer);
        nameContainer = (LinearLayout)thisScreensView.findViewById(R.id.nameContainer);
        userNameIcon = (ImageView)thisScreensView.findViewById(R.id.userNameIcon);
        passwordIcon = (ImageView)thisScreensView.findViewById(R.id.passwordIcon);
        passwordResetButton = (Button)thisScreensView.findViewById(R.id.passwordResetButton);
        // The reset button takes the same background, transparency and text color as the other
        // buttons.
        passwordResetButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        passwordResetButton.setAlpha(Float.parseFloat(textFieldTransparency));
        passwordResetButton.setTextColor(BT_color.getColorFromHexString(textColor));
        if(passwordResetScreenItemId.equalsIgnoreCase("")){
            BT_debugger.showIt("password reset screen item id is blank");
            passwordResetButton.setVisibility(View.GONE);
        }
        nameIcon = (ImageView)thisScreensView.findViewById(R.id.nameIcon);
        
        //background tap
        thisScreensView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//un-focus/close keyboard
            	BT_debugger.showIt(fragmentName + ": background tapped");
            	//hide keyboard and allow re-siz
            	View currentFocus = getActivity().getCurrentFocus();
            	if(currentFocus != null){
            		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	    	imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            	}
            	// Marks the keyboard as always hidden, so it does not pop back up when the window
            	// regains focus.
            	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
    	});
 
    	
        //does this form show a buzztouch registration option?
        if(showRegistrationButton.equalsIgnoreCase("1")){
            showRegistration = true;
        }
        
        //set a few things
        usernameField.setHint(userNamePlaceholder);
        passwordField.setHint(passwordPlaceholder);
        nameField.setHint("Name");
        // The name row reuses the username icon, so both rows show the same image.
        nameIcon.setImageDrawable(getImage(usernameImage));
        userNameIcon.setImageDrawable(getImage(usernameImage));
        passwordIcon.setImageDrawable(getImage(passwordImage));
        
        // An empty logoImage value keeps whatever image the layout already defines.
        if(!ewlogoImage.equals(""))
        {
            logoImage.setImageDrawable(getImage(ewlogoImage));
        }

        //styles for fields and buttons
        nameContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));
        usernameContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));
        passwordContainer.setBackgroundColor(BT_color.getColorFromHexString(textFieldBackgroundColor));
        registerButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        loginButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        continueToAppButton.setBackgroundColor(BT_color.getColorFromHexString(buttonBackgroundColor));
        nameContainer.setAlpha(Float.parseFloat(textFieldTransparency));
        usernameContainer.setAlpha(Float.parseFloat(textFieldTransparency));
        passwordContainer.setAlpha(Float.parseFloat(textFieldTransparency));
        registerButton.setAlpha(Float.parseFloat(textFieldTransparency));
        loginButton.setAlpha(Float.parseFloat(textFieldTransparency));
        continueToAppButton.setAlpha(Float.parseFloat(textFieldTransparency));
        nameField.setTextColor(BT_color.getColorFromHexString(textColor));
        usernameField.setTextColor(BT_color.getColorFromHexString(textColor));
        passwordField.setTextColor(BT_color.getColorFromHexString(textColor));
        registerButton.setTextColor(BT_color.getColorFromHexString(textColor));
        loginButton.setTextColor(BT_color.getColorFromHexString(textColor));
        continueToAppButton.setTextColor(BT_color.getColorFromHexString(textColor));
        nameField.setHintTextColor(BT_color.getColorFromHexString(textColor));
        usernameField.setHintTextColor(BT_color.getColorFromHexString(textColor));
        passwordField.setHintTextColor(BT_color.getColorFromHexString(textColor));



        //log in button tap
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(isLoggedIn == true){
                    logOut();
                }
                else{
                    logIn();
                }
            }
        });

        //reset password
        passwordResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens the configured reset screen directly by item id; the button is already
                // hidden when that id is blank.
                loadScreenWithItemId(passwordResetScreenItemId);
            }
        });
        
        
        //register button
        registerButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		//handle registration button tap
        		registerButtonTapped();
        	}
        });

        // logo image tapped
        logoImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                logoImageTapped();
            }
        });

        // Visible only in the logged-in layout; it moves on to the configured next screen.
        continueToAppButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadNextScreen();
            }
        });
        
        //set flag
        didCreate = true;
        
        // Views are returned in their inflated positions; onResume moves them off-screen and
        // slides them back in.
        return thisScreensView;
        
    }
    
    
    
    /**
     * Every resume clears the fields and replays the entrance. A duration of 0 puts the form
     * off-screen at once, and it then slides back over 1.5 seconds whatever the configured
     * duration.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	updateDisplay();
    	moveViewsOffScreen(0);
    	animateViewsIntoPlace(1.5);
    }
    
    
    
    /**
     * Only clears the worker's flag. run does not read it, so a download in flight still finishes
     * and posts its message, and the handler's getActivity check covers that late message.
     */
    @Override
    public void onStop() {
    	super.onStop();
    	//stop the worker thread
    	if(downloadScreenDataWorker != null){
    		downloadScreenDataWorker.setThreadRunning(false);
    	}
    }

    //logo image tapped. same as item tap.
    public void logoImageTapped(){
        BT_debugger.showIt(fragmentName + ": logoImageTapped");
        String loadScreenWithItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "logoScreenToLoadItemId", "");
        String loadScreenWithNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "logoScreenToLoadNickname", "");
        // An item id of "none", in any case, turns the logo tap off completely, with no alert.
        if (!loadScreenWithItemId.equalsIgnoreCase("none")) {
            BT_item tapScreenLoadObject = null;

            // Ids of one character or fewer count as unset, so the lookup falls through to the
            // nickname.
            if (loadScreenWithItemId.length() > 1 && !loadScreenWithItemId.equalsIgnoreCase("none")) {

                BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
                tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);

            } else if (loadScreenWithNickname.length() > 1) {

                BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
                tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);

            } else {
                // lastly, check data to see if there is screen-data from the API?
                try {
                    //buzzAPI details included in this spot?
                    JSONObject obj = screenData.getJsonObject();
                    // Builds a screen item from the inline JSON, copying only the keys that are
                    // present, and keeps the whole object as that item's JSON.
                    if (obj.has("logoLoadScreenObject")) {
                        BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
                        JSONObject tmpLoadScreen = obj.getJSONObject("logoLoadScreenObject");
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
                        if (obj.has("logoLoadScreenObject")) {
                            tapScreenLoadObject.setJsonObject(tmpLoadScreen);
                        }
                    }
                } catch (Exception e) {
                    BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
                }
            }
            //were we able to figure-out where to go?
            if (tapScreenLoadObject != null) {
                loadScreenObject(screenData, tapScreenLoadObject);
            } else {
                BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
                //show alert
                this.showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
            }
        }


    }
    
    //checks to see if a string is alphanumeric
    public boolean stringIsAlphanumeric(String stringData){
    	Pattern p = Pattern.compile("[^a-zA-Z0-9]");
    	boolean nonAlphanumeric = p.matcher(stringData).find();
    	return(!nonAlphanumeric);
    }
    
    
    //the registration button was tapped
    public void registerButtonTapped(){
    	BT_debugger.showIt(fragmentName + ": registerButonTapped");
    	
    	//toggle username/password display
    	if(isRegistering == true){
    		//currently showing form, try to register
    		isRegistering = false;
    		String name = nameField.getText().toString();
    		String email = usernameField.getText().toString();
    		String password = passwordField.getText().toString();
    		
            //only alnum chars in name/pass?
            if (stringIsAlphanumeric(name) && stringIsAlphanumeric(password)){

                // See if the data is blank..
                if(name.length() < 1 || email.length() < 1 || password.length() < 1){
                    showAlert("Error","Invalid data entered");
                    BT_debugger.showIt(fragmentName + ": blank data");
                    this.animateViewsInAndOut();
                }

                else{

                    //the email is not checked for special characters, encode it for the form post
                    String encodedEmail = email;
                    try{
                        encodedEmail = URLEncoder.encode(email, "UTF-8");
                    }
                    catch(UnsupportedEncodingException e){
                        e.printStackTrace();
                    }

                    //build data to send
                    String encodedString = "newUserDisplayName=" + name + "&newUserEmailAddress=" + encodedEmail + "&newUserEmailAddressConfirm=" + encodedEmail + "&newUserPassword=" + password + "&newUserPasswordConfirm=" + password + "&command=ADDUSER&appGuid="+community2go_appDelegate.rootApp.getBuzztouchAppId();

                    //build the post-url
                    String theURL =  BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "registerURL", "");

                    //post the data
                    BT_debugger.showIt(fragmentName + ": posting registration to URL:" + theURL);
                    if(theURL.length() > 0 ){
                        // Blocks the calling thread until the post thread has finished.
                        String response = performPost(encodedString, theURL);
                        BT_debugger.showIt(fragmentName + ": response:" + response);

                        try{
                            // A network failure makes performPost return exception text rather
                            // than JSON, so it ends up in the JSONException branch with the
                            // generic alert.
                            JSONObject jsonResponse = new JSONObject(response);
                            String result = BT_strings.getJsonPropertyValue(jsonResponse, "result", "");
                            String reason = BT_strings.getJsonPropertyValue(jsonResponse, "reason", "");
                            // Known failure reasons get fixed messages; any other reason is shown
                            // to the user exactly as the server sent it.
                            if(result.equalsIgnoreCase("failure")){
                                if(reason.equalsIgnoreCase("invalidName")){
                                    showAlert("Error", "Invalid name specified");
                                }
                                else if(reason.equalsIgnoreCase("invalidEmail")){
                                    showAlert("Error", "Invalid email specified");
                                }
                                else if(reason.equalsIgnoreCase("invalidPassword")){
                                    showAlert("Error", "Invalid password specified");
                                }
                                else if(reason.equalsIgnoreCase("duplicateName")){
                                    showAlert("Error", "Someone with your name has already registered");
                                }
                                else if(reason.equalsIgnoreCase("duplicateEmail")){
                                    showAlert("Error", "Someone with your email has already registered");
                                }
                                else {
                                    showAlert("Unknown error", reason);
                                }
                            }
                            else if(result.equalsIgnoreCase("success")){
                                showAlert("Success", "You successfully registered!");
                            }
                            else{
                                showAlert("Error", "An unknown error has occurred");
                            }
                            // Runs after the alert is queued, so the form swaps back to the login
                            // layout behind the alert.
                            this.animateViewsInAndOut();
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                            showAlert("Error", "An unknown issue has occurred.");
                            this.animateViewsInAndOut();
                        }

                    }
                    else{
                        showAlert("Error", "No registration script is connected to this app!");
                        this.animateViewsInAndOut();
                    }
                }
            }
            else{
                showAlert("Error","Invalid data entered");
                BT_debugger.showIt(fragmentName + ": name or password not alphanumeric:"+name);
                this.animateViewsInAndOut();
            }
    	}
    	else{
    		//show the registration form
    		isRegistering = true;
    		this.animateViewsInAndOut();
    	}
    }

    //get an image
    public Drawable getImage(String thePath){
        Drawable theImage = null;

        //cached or loaded from URL?
        String pathBeginning = thePath.substring(0,4);
        BT_debugger.showIt(fragmentName + ": pathBeginning = "+pathBeginning);

        //beginning with "http" means loaded from URL?
        if(pathBeginning.equalsIgnoreCase("http")){
            String fileNameFromPath = BT_strings.getSaveAsFileNameFromURL(thePath);
            if(BT_fileManager.doesCachedFileExist(fileNameFromPath)){
                theImage = BT_fileManager.getDrawableFromCache(fileNameFromPath);
            }
            else{
                // Blocks the calling thread until the image download has finished.
                Bitmap theImageAsBM = downloadImageFromURL(thePath);
                //use the resources package
                theImage = new BitmapDrawable(getResources(), theImageAsBM);
                BT_fileManager.saveImageToCache(theImageAsBM, fileNameFromPath);
            }
        }
        //local image pre-loaded in the app bundle?
        else{
            Drawable tmpImage = null;
            if(BT_fileManager.doesCachedFileExist(thePath)){
                theImage = BT_fileManager.getDrawableFromCache(thePath);
            }
            else{
                tmpImage = BT_fileManager.getDrawableByName(thePath);
            }
            if(tmpImage != null){
                theImage = tmpImage;
            }
        }
        return(theImage);
    }

    //download the image on a separate thread and wait for it
    public Bitmap downloadImageFromURL(String theURL){
        final String finalURL = theURL;
        //run the download...
        Thread performPostThread = new Thread(new Runnable(){
            public void run(){
                BT_debugger.showIt(fragmentName + ": getImageFromURL: "+finalURL);
                try{
                    // Reads the URL's content as a stream and decodes it as a bitmap; any failure
                    // is only logged.
                    imgresponse = BitmapFactory.decodeStream((InputStream)new URL(finalURL).getContent());
                }catch(Exception je){
                    BT_debugger.showIt(fragmentName+": An exception occurred trying to get an image from a URL: "+je.toString());
                }
            }
        });
        performPostThread.start();
        try{
            performPostThread.join();
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }
        return(imgresponse);
    }
    
    
    
    //move it
    public void moveViewsOffScreen(double animationDuration){
    	int duration = (int)(animationDuration * 1000);
    	
    	BT_debugger.showIt(fragmentName + ": moveViewsOffScreen");
    	//move items off-screen
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) subContainer.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();

        //get data
        offset = lp.topMargin;
        int height = lp.height;
        // Reads 0 until the view has been measured, so the first push depends only on the margin
        // and the height set in the layout params.
        int containerHeight = subContainer.getMeasuredHeight();
        // Adds the margin, the param height, 100 pixels of slack and the measured height, then
        // negates the total. For example, with offset 40, height 200 and measured 200 the result
        // is -(40+200+100+200) = -540.
        int newMargin = (offset + height + 100 + containerHeight)*-1;

        BT_debugger.showIt(fragmentName + ": setting top margin to:"+newMargin+" from "+ height+" + "+offset+" + 100 +" +containerHeight);


        //animate
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subContainer.getLayoutParams();
        ValueAnimator animation = ValueAnimator.ofInt(params.topMargin, newMargin);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                params.topMargin = (Integer)valueAnimator.getAnimatedValue();
                subContainer.requestLayout();
            }
        });
        // With a duration of 0, the margin jumps straight to the end value.
        animation.setDuration(duration);
        animation.start();
    }
    
    
    
    //move it
    public void animateViewsIntoPlace(double animationDuration){
    	int duration = (int)(animationDuration * 1000);
    	BT_debugger.showIt(fragmentName + ": animateViewsIntoPlace");
    	//animate
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) subContainer.getLayoutParams();
        ValueAnimator animation = ValueAnimator.ofInt(params.topMargin, offset);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        	@Override
        	public void onAnimationUpdate(ValueAnimator valueAnimator) {
        		params.topMargin = (Integer)valueAnimator.getAnimatedValue();
        		subContainer.requestLayout();
        	}
        });
        animation.setDuration(duration);
        animation.start();
    }
    
    
    
    
    //update
    public void updateDisplay(){
        BT_debugger.showIt(fragmentName + ": updateDisplay");

        //clear any entered data
        nameField.setText("");
        usernameField.setText("");
        passwordField.setText("");

        //logged in?
        if(isLoggedIn){
            BT_debugger.showIt(fragmentName + ": Showing logged in display");
            loginButton.setText("LOGOUT");
            loginButton.setVisibility(View.VISIBLE);
            continueToAppButton.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE, so the hidden field rows keep their space and the
            // buttons stay where they were.
            usernameContainer.setVisibility(View.INVISIBLE);
            passwordContainer.setVisibility(View.INVISIBLE);
            registerButton.setVisibility(View.GONE);
            nameContainer.setVisibility(View.GONE);
        }
        else if(isRegistering == true){
            BT_debugger.showIt(fragmentName + ": show registration view");
            nameContainer.setVisibility(View.VISIBLE);
            usernameContainer.setVisibility(View.VISIBLE);
            passwordContainer.setVisibility(View.VISIBLE);
            continueToAppButton.setVisibility(View.GONE);
            // In the registration layout, the register button is the submit action and the login
            // button is hidden.
            registerButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
        }
        else{
            //just show log-in button.
            loginButton.setText("LOGIN");
            BT_debugger.showIt(fragmentName + ": showing login screen");
            loginButton.setVisibility(View.VISIBLE);
            continueToAppButton.setVisibility(View.GONE);
            nameContainer.setVisibility(View.GONE);
            usernameContainer.setVisibility(View.VISIBLE);
            passwordContainer.setVisibility(View.VISIBLE);
            //show registration button.
            if(showRegistration == true){
                registerButton.setVisibility(View.VISIBLE);
            }
            else{
                registerButton.setVisibility(View.GONE);
            }         
            
            if(showRegistration == true){
                BT_debugger.showIt(fragmentName + ": showRegistration true");
            }
            else{
                BT_debugger.showIt(fragmentName + ": showRegistration false");
            }
        }
    }

    /**
     * Resolves the screen after login just as logoImageTapped does, but from the
     * loadScreenWithItemId and loadScreenWithNickname values and an inline loadScreenObject;
     * "none" as the item id turns the button off.
     */
    public void loadNextScreen(){
        BT_debugger.showIt(fragmentName + ": loadNextScreen");
        String loadScreenWithItemId = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "loadScreenWithItemId", "");
        String loadScreenWithNickname = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "loadScreenWithNickname", "");
        // The literal "none" turns the continue button off, with no alert.
        if (!loadScreenWithItemId.equalsIgnoreCase("none")) {
            BT_item tapScreenLoadObject = null;

            // Ids of one character or fewer fall through to the nickname lookup, and then to the
            // inline object.
            if (loadScreenWithItemId.length() > 1 && !loadScreenWithItemId.equalsIgnoreCase("none")) {

                BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
                tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);

            } else if (loadScreenWithNickname.length() > 1) {

                BT_debugger.showIt(fragmentName + ":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
                tapScreenLoadObject = community2go_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);

            } else {
                // lastly, check data to see if there is screen-data from the API?
                try {
                    //buzzAPI details included in this spot?
                    JSONObject obj = screenData.getJsonObject();
                    if (obj.has("loadScreenObject")) {
                        BT_debugger.showIt(fragmentName + ":handleItemTap button loads screen object configured with JSON object.");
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
                        // Always true at this point, because the outer check already found
                        // loadScreenObject.
                        if (obj.has("loadScreenObject")) {
                            tapScreenLoadObject.setJsonObject(tmpLoadScreen);
                        }
                    }
                } catch (Exception e) {
                    BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + e.toString());
                }
            }
            //were we able to figure-out where to go?
            if (tapScreenLoadObject != null) {
                // The current screen is passed as the source and the resolved item as the screen
                // to open.
                loadScreenObject(screenData, tapScreenLoadObject);
            } else {
                BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
                //show alert
                this.showAlert(community2go_appDelegate.getApplication().getString(R.string.errorTitle), community2go_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
            }
        }

    }

    //posts form data to a URL and waits for the response
    public String performPost(String encodedData, String theURL){
        //for the final-copies for threading below
        final String postData = encodedData;
        final String postURL = theURL;

        //run the post...
        Thread performPostThread = new Thread(new Runnable(){
            public void run(){
                OutputStreamWriter wr = null;
                BufferedReader rd = null;
                try{
                    BT_debugger.showIt(fragmentName + ": posting to:"+postURL);
                    URL url = new URL(postURL);
                    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setAllowUserInteraction(false);
                    //set the content type to url encoded
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // get the output stream and write the encoded data out... the connection doesn't actually happen until you get the inputStream
                    DataOutputStream dataOut = new DataOutputStream(urlConnection.getOutputStream());
                    // writeBytes writes only the low byte of each char. The body stays ASCII here
                    // because name and password are alphanumeric and the email is URL-encoded.
                    dataOut.writeBytes(postData);
                    //read the input stream to get the return value
                    rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8096);
                    String line;
                    //build a string from the result
                    StringBuilder sb = new StringBuilder();
                    BT_debugger.showIt(fragmentName + ": the response=");
                    // Each line is logged and then appended, so the returned text ends with a
                    // trailing newline.
                    while((line = rd.readLine()) != null){
                    	BT_debugger.showIt(line);
 	                    sb.append(line+"\n");
                    }
                    //save
                    response = sb.toString();
                    rd.close();
                }
                catch(ProtocolException pe){
                    response = pe.toString();
                }
                catch(IOException ioe){
                    response = ioe.toString();
                }
                finally{
                    //close
                    if(wr != null){
                        try{
                            wr.close();
                        }
                        catch(IOException ioe){response = ioe.toString();}
                    }
                    if(rd != null){
                        try{
                            rd.close();
                        }
                        catch(IOException ioe){response = ioe.toString();}
                    }
                }
            }
        });
        performPostThread.start();
        try{
            performPostThread.join();
        }
        catch(InterruptedException e){
            e.printStackTrace();
        }
        return(response);
    }
    
    //logs a user in
    public void logIn(){
        BT_debugger.showIt(fragmentName + ":logIn");
        if(usernameField.getText().length() >= 1 && passwordField.getText().length() >=1){
            // Only the login id is saved to preferences here; the password is kept on the root
            // user only.
            BT_strings.setPrefString("userLogInId", usernameField.getText().toString());
            community2go_appDelegate.rootApp.getRootUser().setUserLogInId(usernameField.getText().toString());
            community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword(passwordField.getText().toString());
            
            //try to connect to the log-in URL
            if(dataURL.length() > 1){
                //add user params
                String loginURL = dataURL + "?"+ usernameFieldName +"=[userLogInId]&"+ passwordFieldName+"=[userLogInPassword]&appGuid=[buzztouchAppId]";
                
                //show progress and download
                showProgress(null, null);
                // A new worker is made for every attempt, because a Thread can be started only
                // once.
                downloadScreenDataWorker = new DownloadScreenDataWorker();
                downloadScreenDataWorker.setDownloadURL(loginURL);
                downloadScreenDataWorker.setSaveAsFileName("");
                downloadScreenDataWorker.setThreadRunning(true);
                downloadScreenDataWorker.start();
            }
            else{
                this.showAlert(getString(R.string.errorTitle), getString(R.string.errorNoURL));
                BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
            }
        }
        else{
            this.showAlert(getString(R.string.errorTitle), getString(R.string.logInIdAndPasswordRequired));
        }
    }
    
    
    
    //log out
    public void logOut(){
        BT_debugger.showIt(fragmentName + ":logOut");
        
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

        isLoggedIn = false;
        passwordField.setText("");
        usernameField.setText("");
        animateViewsInAndOut();
    }
    
    

    
    //update display
    public void animateViewsInAndOut(){
    	BT_debugger.showIt(fragmentName + ": animateViewsInAndOut");
    	//move text fields off screen
        moveViewsOffScreen(animationDuration);
        //wait.
        long delayInMs = (long)(animationDuration*1000);
        // A Handler built without arguments is bound to the looper of the calling thread, so the
        // delayed swap runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
        	public void run(){
        		//update text on display
        		updateDisplay();
        		//move it back into place..
            	animateViewsIntoPlace(animationDuration);
        	}
        }, delayInMs);
    }

    
    
    //parse screen data
    public void parseScreenData(String JSONString){
        BT_debugger.showIt(fragmentName + ":parseScreenData " + JSONString);
        //stop progress
        hideProgress();

        try{
            //ok?
            boolean validLogIn = false;
            // Replies shorter than 10 characters count as a failed login without being parsed.
            if(JSONString.length() < 10){
                validLogIn = false;
            }
            else {
                JSONObject raw = new JSONObject(JSONString);

                if (raw.has("result")) {
                    JSONObject result = raw.getJSONObject("result");
                        // The status is compared without regard to case, so "VALID" is also
                        // accepted; missing user keys leave the earlier values in place.
                        if (result.has("status") && result.getString("status").equalsIgnoreCase("valid")) {
                            validLogIn = true;
                            if (result.has("userGuid")){
                                userGuid = result.getString("userGuid");
                            }
                            if (result.has("userDisplayName")){
                                userDisplayName = result.getString("userDisplayName");
                            }
                            if (result.has("userEmail")){
                                userEmail = result.getString("userEmail");
                            }
                        }
                    }
                }
            //was this a valid log-in?
            if(validLogIn){
                //save vals in shared-prefs
                BT_strings.setPrefString("userId", this.userGuid);
                BT_strings.setPrefString("userGuid", this.userGuid);
                BT_strings.setPrefString("userDisplayName", this.userDisplayName);
                BT_strings.setPrefString("userEmail", this.userEmail);
                BT_strings.setPrefString("userLogInId", usernameField.getText().toString());

                //save vals in root-user object
                community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
                community2go_appDelegate.rootApp.getRootUser().setUserId(this.userGuid);
                community2go_appDelegate.rootApp.getRootUser().setUserDisplayName(this.userDisplayName);
                community2go_appDelegate.rootApp.getRootUser().setUserEmail(this.userEmail);
                community2go_appDelegate.rootApp.getRootUser().setUserLogInId(usernameField.getText().toString());
                community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword(passwordField.getText().toString());

                //reset password field
                passwordField.setText("");
                // Setting the flag before animateViewsInAndOut means the delayed updateDisplay
                // shows the logged-in layout.
                this.isLoggedIn = true;

                //toggle view and animate
                animateViewsInAndOut();
            }
            else{
                //clear shared-prefs
                BT_strings.setPrefString("userId", "");
                BT_strings.setPrefString("userGuid", "");
                BT_strings.setPrefString("userDisplayName", "");
                BT_strings.setPrefString("userEmail", "");
                BT_strings.setPrefString("userLogInId", "");
                BT_strings.setPrefString("userLogInPassword", "");

                //set root-user
                community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(false);
                community2go_appDelegate.rootApp.getRootUser().setUserId("");
                community2go_appDelegate.rootApp.getRootUser().setUserDisplayName("");
                community2go_appDelegate.rootApp.getRootUser().setUserEmail("");
                community2go_appDelegate.rootApp.getRootUser().setUserLogInId("");
                community2go_appDelegate.rootApp.getRootUser().setUserLogInPassword("");

                //show alert
                showAlert(getString(R.string.logInFailedTitle), getString(R.string.logInFailedDescription));

                //show the log-in form
                this.isLoggedIn = false;
            }
            }catch(Exception e){
                //something went wrong
                showAlert(getString(R.string.logInFailedTitle), getString(R.string.logInFailedDescription));
            }
        }

    
    
    /**
     * Background thread for one login download. It registers this screen as the current screen
     * data, resolves the URL placeholders, reads the reply as text into JSONData, and then
     * messages the handler.
     */
    public class DownloadScreenDataWorker extends Thread{
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";

        void setThreadRunning(boolean bolRunning){
            this.threadRunning = bolRunning;
        }
        void setDownloadURL(String theURL){
            this.downloadURL = theURL;
        }
        void setSaveAsFileName(String theFileName){
            this.saveAsFileName = theFileName;
        }
        public void run(){
            //save screen-data to global handler
            community2go_appDelegate.rootApp.setCurrentScreenData(screenData);
            //we need to process the "downloadURL" that was set in this class.
            String useURL = BT_strings.mergeBTVariablesInString(downloadURL);
            BT_debugger.showIt(fragmentName + ":downloading login result from " + downloadURL);
            // download as text...
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName("");
            // Runs synchronously on this worker thread; an empty result is treated as a download
            // error by the handler.
            JSONData = objDownloader.downloadTextData();
            setThreadRunning(false);
            // An empty message is enough, because the data itself travels through the JSONData
            // field.
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }
    //handler
    Handler downloadScreenDataHandler = new Handler(){
        public void handleMessage(Message msg) {
            if (getActivity() == null) return; // the screen was closed while its data loaded
            // An empty download gets the download-error alert; anything else, even a short reply,
            // goes to parseScreenData.
            if(JSONData.length() < 1){
                hideProgress();
                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            }
            else
            {
                parseScreenData(JSONData);
            }
        }
    };

}
