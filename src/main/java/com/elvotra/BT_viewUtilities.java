/*
 * Size, image and background helpers, all reading display metrics through the app context.
 * convertToPixels scales density-independent units, and convertToPixelsWithRatio scales by the
 * shorter screen side. getRoundedImage masks a bitmap to rounded corners.
 * updateBackgroundImageForScreen applies a screen's background colour and bundled image, with the
 * theme as the fallback.
 */
package com.elvotra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * View helpers: unit conversion, rounded images and a screen's background.
 */
public class BT_viewUtilities {

	private static DisplayMetrics metrics() {
		return community2go_appDelegate.getContext().getResources().getDisplayMetrics();
	}

	/** dp to pixels. */
	public static int convertToPixels(int dp) {
		// Adding 0.5 rounds to the nearest pixel: 12dp at density 2.625 is 31.5, which becomes 32.
		return (int) (dp * metrics().density + 0.5f);
	}

	/** A size laid out for a 320 pixel wide screen, scaled to this screen's width. */
	public static int convertToPixelsWithRatio(int size) {
		DisplayMetrics metrics = metrics();
		// Uses the shorter side, so rotation does not change the result: 100 on a 1080 by 1920
		// screen gives 100*1080/320 = 337.5, rounded to 338.
		return (int) (size * Math.min(metrics.widthPixels, metrics.heightPixels) / 320f + 0.5f);
	}

	public static Bitmap getRoundedImage(Bitmap theImage, int cornerRadius) {
		// The rounded rectangle is drawn first; then SRC_IN keeps the image only where that shape
		// was drawn, leaving the corners transparent.
		Bitmap output = Bitmap.createBitmap(theImage.getWidth(), theImage.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, theImage.getWidth(), theImage.getHeight());
		canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(theImage, rect, rect, paint);
		return output;
	}

	public static void updateBackgroundImageForScreen(ImageView theImageView, BT_item theScreenData) {
		if (theImageView == null) return;
		String color = BT_strings.getStyleValueForScreen(theScreenData, "backgroundColor", "clear");
		// On a large device only the large-device name counts, and if it is empty no image shows.
		String imageName = BT_strings.getStyleValueForScreen(theScreenData, "backgroundImageNameSmallDevice", "");
		if (community2go_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
			imageName = BT_strings.getStyleValueForScreen(theScreenData, "backgroundImageNameLargeDevice", "");
		}
		// An empty colour gives transparent, and so does the default "clear", through BT_color.
		theImageView.setBackgroundColor(color.length() > 0 ? BT_color.getColorFromHexString(color) : Color.TRANSPARENT);
		// Images come from the bundled drawables, not the file cache. An empty or unknown name
		// clears the image.
		theImageView.setImageDrawable(imageName.length() > 0 ? BT_fileManager.getDrawableByName(imageName) : null);
	}

}
