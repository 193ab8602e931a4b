/*
 * Builds the screen's view in code: a vertical, centred layout coloured from the screen JSON, a
 * photo that takes all the spare height, and a title below it. The photo first shows the cached
 * drawable named by backgroundImageName. BT_imageLoader is then handed the same ImageView and the
 * imageURL.
 */
package com.elvotra;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One Flickr photo, with its title, on the screen's background colour: the cached thumbnail shows
 * until the photo itself is loaded.
 */
public class Cr_flickr_image extends BT_fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String backgroundColor = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "backgroundColor", "");
		LinearLayout view = new LinearLayout(getActivity());
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		// An empty backgroundColor falls back to black.
		view.setBackgroundColor(backgroundColor.length() > 0 ? BT_color.getColorFromHexString(backgroundColor) : Color.BLACK);
		ImageView photo = new ImageView(getActivity());
		photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		photo.setImageDrawable(BT_fileManager.getDrawableFromCache(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "backgroundImageName", "")));
		// A height of 0 with weight 1 gives the photo whatever height the title leaves.
		view.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		BT_imageLoader.loadImage(getActivity(), screenData, photo, BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "imageURL", ""));
		TextView title = new TextView(getActivity());
		title.setText(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "titleText", ""));
		title.setTextColor(Color.WHITE);
		title.setShadowLayer(2, 1, 1, Color.BLACK);
		title.setGravity(Gravity.CENTER);
		// The padding values are in pixels, not density units.
		title.setPadding(0, 12, 0, 12);
		view.addView(title);
		return view;
	}

}
