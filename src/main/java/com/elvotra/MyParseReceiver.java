package com.elvotra;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class MyParseReceiver extends ParsePushBroadcastReceiver {

  String alert;
  
  //the default push handling is not performed: the push is shown as IntentReceiver shows it
  @Override
  protected void onPushReceive(Context mContext, Intent intent) {
    new IntentReceiver().onReceive(mContext, intent);
  }

  @Override
  protected void onPushOpen(Context mContext, Intent intent) {

	  String push = "";
	  
	  // The report is always sent with an empty push string. The intent's payload is not read.
	  BT_activity_host.reportToElvoTra("onPushOpen", mContext, "MyParseReceiver", push);
  }
}
