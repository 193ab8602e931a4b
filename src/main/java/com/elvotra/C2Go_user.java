/*
 * Keeps the app's signed-in user state, restoring it from stored preferences when the object is
 * built and saving it back there after a login or logout. logUserIn builds a URL-encoded form body
 * with formEncode, sends it through performPost, and reads a nested JSON reply to decide whether
 * the login succeeded. On success it stores the single sign-on values both in the fields and in
 * preferences, so a later instance picks them up in its constructor. performPost runs the HTTP
 * request on a worker thread but joins it at once, so every caller still waits for the reply.
 */
package com.elvotra;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class that manages c2go user related data: whether there is a
 * valid and logged in user, and the single sign-on values returned at login.
 */
public class C2Go_user {

    /**
     * Not read inside this class; logUserIn posts to whatever URL its caller passes in.
     */
    public static final String C2GO_LOGIN_URL = "https://www.portal.example/BT-server/files/plugins/bt_screen_settingsLogIn/authenticate_sso.php";
    public static final String C2GO_LOGOUT_URL = "";

    private String objectName = "C2Go_user";
    private String userDisplayName = "";
    private String userId = "";
    private String userEmail = "";
    private String userLogInId = "";
    private String userLogInPassword = "";
    private String userLogInURL = "";
    /**
     * Written by the worker thread in performPost and returned after the join; it holds the last
     * reply body or exception text and is shared by every call on this object.
     */
    private String response = "";
    public String ssoAssertion = "";
    public String ssoTime = "";
    public String ssoToken = "";
    private boolean isLoggedIn;

    /**
     * Rebuilds the state entirely from preferences, so a new instance matches whatever the last
     * login or logout stored.
     */
    public C2Go_user() {
        BT_debugger.showIt(objectName + ": Creating c2go-user object.");
        // Only a stored value equal to "true", ignoring case, marks the user as logged in; any
        // other text leaves the flag false.
        if (BT_strings.getPrefString("isLoggedIn").equalsIgnoreCase("true")) {
            this.isLoggedIn = true;
        } else {
            this.isLoggedIn = false;
        }
        this.userDisplayName = BT_strings.getPrefString("userDisplayName");
        this.userId = BT_strings.getPrefString("userId");
        this.userEmail = BT_strings.getPrefString("userEmail");
        this.userLogInId = BT_strings.getPrefString("userLogInId");
        this.userLogInPassword = BT_strings.getPrefString("userLogInPassword");
        this.userLogInURL = BT_strings.getPrefString("userLogInURL");
        this.userDisplayName = BT_strings.getPrefString("userDisplayName");
        this.ssoAssertion = BT_strings.getPrefString("ssoAssertion");
        this.ssoToken = BT_strings.getPrefString("ssoToken");
        this.ssoTime = BT_strings.getPrefString("ssoTime");
    }

    // url-encodes a form value; null is sent as the text "null"
    private static String formEncode(String value) {
        // A null value becomes the literal text "null" in the form body rather than an empty
        // field.
        if (value == null) {
            return "null";
        }
        try {
            // Spaces become '+' and reserved characters are percent-escaped, so "a b&c" is sent as
            // "a+b%26c" and cannot break the field separators.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Posts the stored credentials and device token to dataURL and returns the raw reply text
     * whether or not the login succeeded.
     */
    public String logUserIn(String dataURL) {
        // The body begins with '&' and carries the email field's value under the userLogInId form
        // name, followed by the password and then the device token.
        String encodedString = "&userLogInId=" + formEncode(this.userEmail) + "&userLoginPassword=" + formEncode(this.userLogInPassword);

        String deviceToken = BT_strings.getPrefString("googleCloudMessagingToken");
        encodedString  += "&deviceToken=";
        encodedString += formEncode(deviceToken);
        BT_debugger.showIt("the login url is: " + dataURL);
        String theResponse = performPost(encodedString,dataURL);

        // Cleared before parsing so that an unparseable reply, a "failed" status or any unknown
        // status all leave the user logged out.
        this.isLoggedIn=false;

        try {
            // If performPost caught an exception, its text is not JSON, so this throws, the catch
            // below runs and the flag stays false.
            JSONObject json = new JSONObject(theResponse);
            String theResult = BT_strings.getJsonPropertyValue(json, "result", "");
            // The "result" value is read as a string and parsed a second time, so the reply must
            // look like {"result": {"status": "valid", ...}} with status inside the inner object.
            JSONObject theResultObject = new JSONObject(theResult);
            String theReason = BT_strings.getJsonPropertyValue(theResultObject, "status", "");
            BT_debugger.showIt("c2go user reason is : "+theReason);
            if (theReason.equalsIgnoreCase("failed")) {
                //we are not logged in
            } else if (theReason.equalsIgnoreCase("valid")) {
                // we are logged in
                this.isLoggedIn = true;
                // The root user object and this object are both marked, since the app may read
                // either one.
                community2go_appDelegate.rootApp.getRootUser().setIsLoggedIn(true);
                setIsLoggedIn(true);
                // Both preference keys are written; the constructor reads only "isLoggedIn", and
                // logUserOut clears both.
                BT_strings.setPrefString("userIsLoggedIn", "true");
                BT_strings.setPrefString("isLoggedIn", "true");

                // Missing SSO fields default to empty strings rather than failing the login.
                String theSsoToken = BT_strings.getJsonPropertyValue(theResultObject, "ssoToken", "");
                String theSsoTime = BT_strings.getJsonPropertyValue(theResultObject, "ssoTime", "");
                String theSsoAssertion = BT_strings.getJsonPropertyValue(theResultObject, "ssoAssertion", "");

                // Persisted so a later instance's constructor restores the same SSO values.
                BT_strings.setPrefString("ssoAssertion", theSsoAssertion);
                BT_strings.setPrefString("ssoToken", theSsoToken);
                BT_strings.setPrefString("ssoTime", theSsoTime);

                setSsoAssertion(theSsoAssertion);
                setSsoTime(theSsoTime);
                setSsoToken(theSsoToken);
            }

        } catch (JSONException e) {
            // Parse errors are only printed; the caller still receives the raw reply through the
            // return value.
            e.printStackTrace();
        }



        return theResponse;
    }

    /**
     * Works only on local state and makes no request, always returning an empty string.
     */
    public String logUserOut() {
        // clears the user's stored login data
        String theResponse="";

        BT_debugger.showIt("c2go user logging user out");
        this.isLoggedIn = false;

        // The SSO values and the stored credentials are left in place; only the login flags, the
        // chat profile values and the saved id are cleared.
        BT_strings.setPrefString("userIsLoggedIn", "");
        BT_strings.setPrefString("isLoggedIn", "");
        BT_strings.setPrefString("chatAlias","");
        BT_strings.setPrefString("chatAvatar","");
        BT_strings.setPrefString("chatUserDisplay","");
        SharedPreferenceHelper.save("myid","");

        return theResponse;
    }


    /*  The getters and setters */

    public boolean getIsLoggedIn() {
        return this.isLoggedIn;
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public void setUserEmail(String theEmail) {
        this.userEmail = theEmail;
    }

    public String getUserLogInId() {
        return this.userLogInId;
    }

    public void setUserLogInId(String theLoginID) {
        this.userLogInId = theLoginID;
    }

    public String getUserLogInPassword() {
        return this.userLogInPassword;
    }

    public void setUserLogInPassword(String thePassword) {
        this.userLogInPassword = thePassword;
    }

    public String getUserDisplayName() {
        return this.userDisplayName;
    }

    public void setUserDisplayName(String theDisplayName) {
        this.userDisplayName = theDisplayName;
    }


    public void setSsoAssertion(String theAssertion) {
        this.ssoAssertion = theAssertion;
    }

    public String getSsoAssertion() {
        return this.ssoAssertion;
    }

    public void setSsoTime(String theTime) {
        this.ssoTime = theTime;
    }

    public String getSsoTime() {
        return this.ssoTime;
    }

    public void setSsoToken(String theToken) {
        this.ssoToken = theToken;
    }

    public String getSsoToken() {
        return this.ssoToken;
    }


    /**
     * Sends data as a form POST to theURL and returns the reply body, or an exception's text if
     * the request failed.
     */
    public String performPost(String data, String theURL) {
        // this does http post in background thread
        // generally specific to this object

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Replaces the process-wide cookie handler with a fresh, empty store on every
                // call, so cookies from earlier requests are not sent.
                CookieHandler.setDefault( new CookieManager( ) );

                URL url;
                HttpURLConnection httpConnection;
                DataOutputStream wr;
                BufferedReader in=null;
                OutputStreamWriter out = null;
                try
                {
                    BT_debugger.showIt("c2go user : posting to:"+theURL);
                    url = new URL(theURL);
                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Connection", "keep-alive");
                    httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpConnection.setRequestProperty("Referer","https://central.portal.example");
                    // writeBytes below writes one byte per char, so the character count matches
                    // the number of bytes sent.
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(data.length()));
                    httpConnection.setDoOutput(true);
                    httpConnection.setDoInput(true);
                    wr = new DataOutputStream(
                            httpConnection.getOutputStream());
                    wr.writeBytes(data);
                    wr.flush();
                    wr.close();
                    // readLine drops line terminators and each line gets a "\n" back, so the
                    // returned text always ends with a newline when the body is not empty.
                    in= new BufferedReader(new InputStreamReader(
                            httpConnection.getInputStream()),8096);
                    StringBuilder sbResponse=new StringBuilder();
                    String line;
                    while ((line= in.readLine()) != null) {
                        sbResponse.append(line+"\n");
                    }
                    response=sbResponse.toString();
                    in.close();

                    // Print all response headers until no more keys are returned.
                    System.out.println("Headers-------start-----");
                    // Starts at index 1 because index 0 holds the status line, which has no key;
                    // the loop stops at the first null key.
                    for(int i=1;;i++){
                        String headerName = httpConnection.getHeaderFieldKey(i);
                        if(headerName != null ){
                            System.out.println(headerName+":"+httpConnection.getHeaderField(i));
                        }else {
                            break;
                        }
                    }
                    System.out.println("Headers-------end-----");
                }
                catch (ProtocolException e)
                {
                    // Failures are turned into text in response instead of being thrown, so
                    // callers must tell a reply from an error message by its content.
                    response = e.toString();
                }
                catch (IOException e)
                {
                    response = e.toString();
                }
                finally
                {

                    if (out!=null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            response = e.toString();
                        }
                    }
                    if (in!=null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            response = e.toString();
                        }
                    }
                }
            }
        };

        Thread worker = new Thread(task);

        // Start the thread, never call method run() direct
        worker.start();
        //  now join this thread to that one until we're finished
        try {
            // Blocks the caller until the worker finishes; the join also makes the worker's write
            // to response visible to this thread.
            worker.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If the join was interrupted, this returns whatever response holds at that moment, which
        // may be text left over from an earlier call.
        return response;
    }

}
