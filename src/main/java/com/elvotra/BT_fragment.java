/*
 * Base for every screen fragment. The host's showScreen sets screenData before the fragment is
 * attached. onCreate falls back to an empty item if it was not set and records the name and id
 * used in logs, and onResume puts the screen title on the activity. The dialog and toast helpers
 * do nothing once the fragment has no activity. The load methods go through showScreen with the
 * back stack, so Back returns to this screen.
 */
package com.elvotra;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotra.swanviewhs.R;

/**
 * Base of every screen: its screen data, progress, alerts, toasts and loading other screens.
 */
public class BT_fragment extends Fragment {
	public BT_item screenData = null;
	public String fragmentName = "";
	public String screenItemId = "";
	private ProgressDialog progressBox = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The runtime class name, for example BT_screen_customURL, starts each of this screen's
		// log lines.
		fragmentName = getClass().getSimpleName();
		// An empty item stands in when the fragment was created without screen data, so later
		// reads of screenData never meet null.
		if (screenData == null) screenData = new BT_item();
		screenItemId = screenData.getItemId();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is the screen's navBarTitleText, or the app name when the screen has none. It
		// is set on every resume, so coming back with Back restores it.
		getActivity().setTitle(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "navBarTitleText", community2go_appDelegate.rootApp.getName()));
	}

	public void showProgress(String theTitle, String theMessage) {
		// Any earlier progress box closes first, so at most one is held at a time.
		hideProgress();
		// The true argument makes the dialog indeterminate: a spinner with no percentage.
		progressBox = ProgressDialog.show(getActivity(), theTitle, theMessage, true);
	}

	public void hideProgress() {
		if (progressBox != null && progressBox.isShowing()) progressBox.dismiss();
		progressBox = null;
	}

	public void showAlert(String theTitle, String theMessage) {
		if (getActivity() == null) return;
		new AlertDialog.Builder(getActivity()).setTitle(theTitle).setMessage(theMessage)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** An alert with the image at imageURL above the message and the link. */
	public void showAlertImage(String theTitle, String theMessage, String imageURL, String link) {
		if (getActivity() == null) return;
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = BT_viewUtilities.convertToPixels(16);
		content.setPadding(padding, padding, padding, 0);
		ImageView image = new ImageView(getActivity());
		image.setAdjustViewBounds(true);
		content.addView(image, LinearLayout.LayoutParams.MATCH_PARENT, BT_viewUtilities.convertToPixels(160));
		// The image loads in the background and fills in after the dialog appears; until then its
		// view keeps the fixed 160dp height.
		BT_imageLoader.loadImage(getActivity(), null, image, imageURL);
		TextView text = new TextView(getActivity());
		text.setText(theMessage.trim() + "\n\n" + link);
		// Web addresses in the message and in the link become tappable.
		Linkify.addLinks(text, Linkify.WEB_URLS);
		content.addView(text);
		new AlertDialog.Builder(getActivity()).setTitle(theTitle).setView(content)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void showToast(String theMessage, String duration) {
		if (getActivity() == null) return;
		// Any duration other than "long", in any case, gives the short length.
		Toast.makeText(getActivity(), theMessage, duration.equalsIgnoreCase("long") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public void loadScreenWithItemId(String itemId) {
		BT_item theScreen = community2go_appDelegate.rootApp.getScreenDataByItemId(itemId);
		if (theScreen == null) {
			// An unknown id shows an error alert and the screen does not change.
			showAlert(getString(R.string.errorTitle), getString(R.string.errorNoScreenConnected));
		} else {
			loadScreenObject(null, theScreen);
		}
	}

	public void loadScreenObject(BT_item theTappedItem, BT_item theScreen) {
		BT_debugger.showIt(fragmentName + ":loadScreenObject \"" + theScreen.getItemId() + "\" itemType: \"" + theScreen.getItemType() + "\"");
		// Always adds to the back stack, so Back returns to the screen that made the call.
		BT_activity_host.showScreen(getActivity(), theScreen, true);
	}

}
