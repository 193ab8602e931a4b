/*
 * Reads and writes named files in the app's private files folder, using the context from
 * community2go_appDelegate, and reads the app's bundled drawables and assets. Every file name is a
 * flat name in that one folder. Reads return an empty string or null when a file is missing or
 * fails. Writes only log their failures.
 */
package com.elvotra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The app's file cache (its private files folder) and its bundled drawables and assets.
 */
public class BT_fileManager {

	private static Context context() {
		return community2go_appDelegate.getContext();
	}

	public static boolean doesCachedFileExist(String fileName) {
		// Null or empty names count as missing, so the readers below return their empty result for
		// them.
		return fileName != null && fileName.length() > 0 && context().getFileStreamPath(fileName).exists();
	}

	public static String readTextFileFromCache(String fileName) {
		if (!doesCachedFileExist(fileName)) return "";
		// Reads the whole file into memory as UTF-8 text.
		try (InputStream in = context().openFileInput(fileName)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager:readTextFileFromCache EXCEPTION " + e.toString());
			return "";
		}
	}

	public static void saveTextFileToCache(String theText, String fileName) {
		// MODE_PRIVATE replaces any existing file with the same name.
		try (OutputStream out = context().openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(theText.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager:saveTextFileToCache EXCEPTION " + e.toString());
		}
	}

	public static void saveImageToCache(Bitmap theImage, String fileName) {
		if (theImage == null) return;
		try (OutputStream out = context().openFileOutput(fileName, Context.MODE_PRIVATE)) {
			// The format follows the name: ".png" in any case gives PNG, and every other name
			// gives JPEG at quality 90. PNG ignores the quality value.
			boolean png = fileName.toLowerCase().endsWith(".png");
			theImage.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager:saveImageToCache EXCEPTION " + e.toString());
		}
	}

	public static Bitmap getBitmapFromCache(String fileName) {
		if (!doesCachedFileExist(fileName)) return null;
		// A file that is not an image decodes to null.
		return BitmapFactory.decodeFile(context().getFileStreamPath(fileName).getAbsolutePath());
	}

	public static Drawable getDrawableFromCache(String fileName) {
		Bitmap bitmap = getBitmapFromCache(fileName);
		return bitmap == null ? null : new BitmapDrawable(context().getResources(), bitmap);
	}

	public static void deleteFile(String fileName) {
		if (doesCachedFileExist(fileName)) context().deleteFile(fileName);
	}

	public static void deleteAllCachedData(String keepFileName) {
		for (String fileName : context().fileList()) {
			// Deletes every file except the one to keep and any whose name starts with persist_.
			// For example, keeping "config.txt" deletes "logo.png" but not "persist_user".
			if (!fileName.equals(keepFileName) && !fileName.startsWith("persist_")) context().deleteFile(fileName);
		}
	}

	public static Drawable getDrawableByName(String fileName) {
		// Resource names carry no extension and are lower case, so "Back.PNG" is looked up as the
		// drawable back. An unknown name gives id 0 and returns null.
		String name = BT_strings.removeExtension(fileName).toLowerCase();
		int id = context().getResources().getIdentifier(name, "drawable", context().getPackageName());
		return id == 0 ? null : context().getResources().getDrawable(id, null);
	}

	public static boolean doesProjectAssetExist(String folder, String fileName) {
		try {
			// Looks for an exact name in that asset folder. Any failure to list the folder counts
			// as absent.
			return Arrays.asList(context().getAssets().list(folder)).contains(fileName);
		} catch (Exception e) {
			return false;
		}
	}

	public static void copyAssetToCache(String folder, String fileName) {
		// The cached copy gets the asset's bare name, so folder/x.png is saved as x.png and
		// replaces any file with that name.
		try (InputStream in = context().getAssets().open(folder + File.separator + fileName);
				FileOutputStream out = context().openFileOutput(fileName, Context.MODE_PRIVATE)) {
			in.transferTo(out);
		} catch (Exception e) {
			BT_debugger.showIt("BT_fileManager:copyAssetToCache EXCEPTION " + e.toString());
		}
	}

}
