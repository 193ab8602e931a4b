/*
 * Builds one scrollable white page from the screen's JSON: a heading from titleText, an italic
 * date joined from the day, month and year fields, and then the fullText HTML. The page is a plain
 * TextView rendered through Html.fromHtml, not a web view, and links in it can be tapped.
 */
package com.elvotra;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One blog post: its title, date and full text (HTML), as a blog list row hands them on.
 */
public class BTA_screen_blogProWebView extends BT_fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + screenData.getItemId() + "\"");
		// Missing parts are empty strings, but their separating spaces remain. For example, day
		// "5" with no month or year gives "5  ", which trim later turns into "5".
		String date = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "blogDateDay", "") + " "
				+ BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "blogDateMonth", "") + " "
				+ BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "blogDateYear", "");
		// Title and date are escaped, so their characters show literally. fullText is added
		// unescaped, so its markup is rendered.
		String html = "<h2>" + Html.escapeHtml(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "titleText", "")) + "</h2>"
				+ "<p><i>" + Html.escapeHtml(date.trim()) + "</i></p>"
				+ BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "fullText", "");
		TextView post = new TextView(getActivity());
		int padding = BT_viewUtilities.convertToPixels(12);
		post.setPadding(padding, padding, padding, padding);
		post.setTextColor(0xff222222);
		post.setText(Html.fromHtml(html));
		// Without this movement method, links in the rendered HTML would show but not respond to
		// taps.
		post.setMovementMethod(LinkMovementMethod.getInstance());
		ScrollView scroller = new ScrollView(getActivity());
		scroller.setBackgroundColor(Color.WHITE);
		scroller.addView(post);
		return scroller;
	}

}
