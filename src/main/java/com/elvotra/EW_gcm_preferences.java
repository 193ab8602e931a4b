/*
 * Declares two public static final string constants that other code can reference by name.
 */
package com.elvotra;

public class EW_gcm_preferences {
   public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
   public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
