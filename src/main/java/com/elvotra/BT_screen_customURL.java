/*
 * Loads the screen's dataURL into a full-screen web view after merging app and user values into
 * it, so for example [userId] becomes the current user's id.
 */
package com.elvotra;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page at the screen's dataURL.
 */
public class BT_screen_customURL extends BT_fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String dataURL = BT_strings.mergeBTVariablesInString(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", ""));
		BT_debugger.showIt(fragmentName + ":onCreateView loading " + dataURL);
		WebView webView = new WebView(getActivity());
		// A plain WebViewClient keeps links that are followed inside this view instead of handing
		// them to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(dataURL);
		return webView;
	}

}
