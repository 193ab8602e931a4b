package com.elvotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

/**
 * Logs received push intents and their extras.
 */
public class IntentReceiver extends BroadcastReceiver {
  private static final String logTag = "Push receiver";

  /**
   * Logs the push and its extras, then shows the push in displayUAMessage.
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    Log.i(logTag, "Received intent: " + intent.toString());
    logPushExtras(intent);
    
    Intent launchIntent = new Intent(context, displayUAMessage.class);
    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    launchIntent.putExtras(intent.getExtras());
    context.startActivity(launchIntent);

  }
  
  /**
   * Log all push notification extras (for app debugging).
   * 
   * @param intent the received intent
   */
  private void logPushExtras(Intent intent) {
    Set<String> keys = intent.getExtras().keySet();
    for (String key : keys) {
      // getStringExtra returns null for extras that are not Strings, so those extras are logged as
      // null.
      Log.i(logTag, "Push Notification Extra: [" + key + " : " + intent.getStringExtra(key) + "]");
    }
  }
}
