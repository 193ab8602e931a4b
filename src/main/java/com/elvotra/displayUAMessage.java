/*
 * Shows the text of a push notification the user opened, and on the done button goes back to the
 * start activity. Text from a "text" extra takes priority; without it, the "alert" field of the
 * JSON string stored under "com.parse.Data" in the extras is shown. The push open is reported
 * before the layout is set.
 */
package com.elvotra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class displayUAMessage extends Activity {
	
	Button doneButton;
	TextView mTextview; 
	String text;
	String mytext = "";
	String airshiptext = "";
	String parsetext = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BT_activity_host.reportToElvoTra("onPushOpen", this.getApplicationContext(), "displayUAMessage", "push");
		setContentView(R.layout.displayuamessage);
		mTextview = (TextView)findViewById(R.id.textView1);
		Intent intent = getIntent();
		String notificationData = "";
		if (intent != null) {
			BT_debugger.showIt("extras are not null");
			airshiptext = intent.getStringExtra("text");
			if(airshiptext != null)
				{
				BT_debugger.showIt("airship text not blank so using airship");
				}else{
					
					BT_debugger.showIt("airship text blank so assume message from parse");
					// An intent without extras is given an empty bundle, so the key logging loop
					// and the lookup below still run.
					Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
					for (String key : bundle.keySet()){
						  Log.d("myApplication", key + " is a key in the bundle");
						}
					if (bundle != null) {
						BT_debugger.showIt("bundle not null");
					  notificationData = bundle.getString(
					    "com.parse.Data", "");
					if (notificationData != null) {
					   Log.d("display UA Message, detected Parse PushNotificationMessage",
					    "notificationData =" + notificationData);
								  }
					}
					
					// Extract the alert text from the Parse push data
						JSONObject jsonObject;
						// If the data string is empty or has no "alert" field, the JSONException
						// is caught and parsetext stays empty.
						try {
						   jsonObject = new JSONObject(notificationData);
						   parsetext = jsonObject.getString("alert");
						} catch (JSONException e) {
						   Log.d("JSONException: " + e.getMessage(),
						    notificationData);
						}				
						
					
				}
			
		   	if (intent.hasExtra("text")) {
		   		airshiptext = intent.getStringExtra("text");
		   		}
		   	BT_debugger.showIt("this is airship text : "+airshiptext);
		   	BT_debugger.showIt("this is parsetext "+parsetext);
		   			   	
		   	// airship check first 
		   	
		   	if(airshiptext != null)
		   		{
				// The "text" extra wins whenever present; otherwise the Parse alert is used, and
				// since parsetext starts as "" the view shows empty text at worst.
				mytext = airshiptext;
		   		}
		   	else{
		   		if(parsetext != null)
		   		{
			   		mytext = parsetext;
		   		}
		   	}
		   mTextview.setText(mytext);
		   // Lets links inside the message be tapped.
		   mTextview.setMovementMethod(LinkMovementMethod.getInstance());
		   mTextview.setText(mytext);
		}else{
			BT_debugger.showIt("extras is null");
		}
		// The button listener is attached even when there was no intent, so the screen can still
		// be left.
		addListenerOnButton();
	}
	//Create a click Listener to take us to home screen.
	
	public void addListenerOnButton(){
		
		doneButton= (Button)findViewById(R.id.done_button);
		
		doneButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View myview){
				//close first view of the application to avoid nested multiple instances of application launch being only 1 instance of bt_activity_host
				if(BT_activity_start.fa!=null)
				{					
				// Finishes the open start screen first so that starting it again leaves only one
				// instance.
				BT_activity_start.fa.finish();
				}
				Intent myIntent = new Intent(myview.getContext(), BT_activity_start.class);
				startActivity(myIntent);
				finish();
			}
			
		});
	}
}
