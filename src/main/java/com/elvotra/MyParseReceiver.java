package com.elvotra;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class MyParseReceiver extends ParsePushBroadcastReceiver {

  String alert;
  
  //left empty so the default push handling is not performed
  @Override
  protected void onPushReceive(Context mContext, Intent intent) {
  }

  @Override
  protected void onPushOpen(Context mContext, Intent intent) {

	  String push = "";
	  
	  // The report is always sent with an empty push string. The intent's payload is not read.
	  BT_activity_host.reportToElvoTra("onPushOpen", mContext, "MyParseReceiver", push);
  }
}
