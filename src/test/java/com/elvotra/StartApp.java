/*
 * Each text in the tap property is tapped in the current activity, and the activity AppRun.follow
 * hands back becomes the one for the next tap and for the final dump, so a chain of taps can cross
 * screens. The dump prints that activity's texts and renders its decor view into a bitmap saved as
 * PNG; the NATIVE graphics mode lets Robolectric draw real pixels.
 */
package com.elvotra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the app, taps the texts given in -Dtap (comma separated),
 * prints what the screen shows and writes target/screenshot.png; -Dlog=true prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
		Activity activity = AppRun.start();
		// An unset property splits into one empty string, which the length check skips, as it does
		// the gap left by doubled commas.
		for (String text : System.getProperty("tap", "").split(",")) {
			if (text.length() > 0) activity = tapAndFollow(activity, text);
		}
		System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
		for (String text : AppRun.texts(activity)) System.out.println("  " + text);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; the target folder must already exist,
		// or the file cannot be opened.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: target/screenshot.png");
	}

	private static Activity tapAndFollow(Activity activity, String text) throws Exception {
		AppRun.tap(activity, text);
		return AppRun.follow(activity);
	}
}
