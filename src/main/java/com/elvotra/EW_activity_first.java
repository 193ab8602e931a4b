package com.elvotra;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elvotra.swanviewhs.R;

/**
 * Full-screen intro activity showing the theme's first screen, with a "don't show again" checkbox
 * and a close button.
 */
public class EW_activity_first extends Activity {
	public String activityName = "EW_activity_first";

	private Button btnClose;
	private CheckBox chkbox;
	
	/**
	 * onCreate "inflates" the activity's user interface and sets up the first screen and its listeners.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BT_debugger.showIt(activityName + ":onCreate");
		BT_debugger.showIt(activityName + ":onCreate This device is running Android Build Vers:" + Build.VERSION.SDK_INT);
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		setContentView(R.layout.ew_activity_first);
		
		// Runs after setContentView, since it looks up introText and fragmentBox in the inflated
		// layout.
		configureScreen();
		
		// Both listeners find their views in the inflated layout, so they also need setContentView
		// done first.
		addListenerOnChkBox(); 
		addListenerOnButton(); 
		
	}

	
	/**
	 * onResume is performed after onCreate. It is also performed when a user navigates back to the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Reads the first screen's item id and intro text from the root theme, shows the text
	 * and loads the first screen's fragment.
	 */
	public void configureScreen() {
		BT_debugger.showIt(activityName + ":configureScreen");

		
		BT_item theThemeData = community2go_appDelegate.rootApp.getRootTheme();
		String firstScreenItemId = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "firstScreenItemId", "");
		String firstScreenText = BT_strings.getJsonPropertyValue(theThemeData.getJsonObject(), "firstScreenText", "");	
		
		BT_debugger.showIt(activityName + ":the first screen text is : " + firstScreenText);
		
		// An empty firstScreenText leaves the text that the layout already shows.
		if (!firstScreenText.equals("")) {
			TextView introText = (TextView) findViewById(R.id.introText);
			introText.setText(firstScreenText);
		}
		
		BT_item firstScreenJSON = community2go_appDelegate.rootApp.getScreenDataByItemId(firstScreenItemId);
		Fragment firstFrag = community2go_appDelegate.rootApp.initPluginWithScreenData(firstScreenJSON);
		showFragmentForFirstScreen(firstFrag);

	}
	
	public void showFragmentForFirstScreen(Fragment theFragment) {
		BT_debugger.showIt(activityName + ":showFragmentForFirstScreen");
		
		// A null fragment is only logged, so fragmentBox stays empty and the intro text and
		// buttons still show.
		if (theFragment != null)  {
			
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// Whatever fragment is already in fragmentBox is replaced, under the tag
			// "currentFragment".
			ft.replace(R.id.fragmentBox, theFragment, "currentFragment");
			ft.commit();
		} else {
			
			BT_debugger.showIt(activityName + ":showFragmentForFirstScreen ERROR: First Screen fragment is null?");
		}
	}
	
	public void addListenerOnChkBox() {
		 
		chkbox = (CheckBox) findViewById(R.id.chkbox);
  
		chkbox.setOnClickListener(new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			
			//remember that the first screen should not be shown again
			if (((CheckBox) v).isChecked()) {
				BT_debugger.showIt("checkbox has been set to not show again");
				BT_strings.setPrefInteger("firstscreendone",1);
			} else {
				BT_strings.setPrefInteger("firstscreendone",0);
			}
 
			}
		});
 
	}
	
	public void addListenerOnButton() {
		 
		btnClose = (Button) findViewById(R.id.btnClose);
  
		btnClose.setOnClickListener(new View.OnClickListener() {
 
		@Override
		public void onClick(View v) {
			BT_debugger.showIt("button has been pressed to close window");
			closeActivity();
			// This runs right after finish(), so the fade applies to this activity closing.
			overridePendingTransition(R.anim.bt_fadein, R.anim.bt_fadeout);

		}
 
		});
	}
		
	
	public void closeActivity() {
		this.finish();
	}
	
	//the back button is ignored; the screen is closed with the close button
	@Override
	public void onBackPressed() {
		Log.i("BACK PRESSED", "BACK PRESSED");
	}

}
