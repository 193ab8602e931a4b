/*
 * Holds the current user's login state and profile fields in memory. Every string starts empty and
 * the user starts logged out. BT_strings.mergeBTVariablesInString reads the id, email, display
 * name, login id and password from here to fill tokens in screen URLs.
 */
package com.elvotra;

/**
 * The app's user: login state and the fields the login screens set.
 */
public class BT_user {
	/**
	 * Starts false; only setIsLoggedIn changes it.
	 */
	private boolean isLoggedIn = false;
	private String userId = "";
	private String userDisplayName = "";
	private String userEmail = "";
	private String userLogInId = "";
	private String userLogInPassword = "";

	public boolean getIsLoggedIn() { return isLoggedIn; }
	public void setIsLoggedIn(boolean isLoggedIn) { this.isLoggedIn = isLoggedIn; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserDisplayName() { return userDisplayName; }
	public void setUserDisplayName(String userDisplayName) { this.userDisplayName = userDisplayName; }
	public String getUserEmail() { return userEmail; }
	public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
	public String getUserLogInId() { return userLogInId; }
	public void setUserLogInId(String userLogInId) { this.userLogInId = userLogInId; }
	public String getUserLogInPassword() { return userLogInPassword; }
	public void setUserLogInPassword(String userLogInPassword) { this.userLogInPassword = userLogInPassword; }
}
