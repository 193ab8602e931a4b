/*
 * Passes the URL and the ImageView to Picasso, which loads the image in the background and sets it
 * when it is ready.
 */
package com.elvotra;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads a remote image into an ImageView in the background.
 */
public class BT_imageLoader {

	public static void loadImage(Context context, BT_item theItem, ImageView theImageView, String theURL) {
		Picasso.with(context).load(theURL).into(theImageView);
	}

}
