/*
 * Fetches one URL on the calling thread, so it must be called off the main thread. download reads
 * the whole body into memory. The text and image methods decode that body, cache it under the name
 * from setSaveAsFileName when one is set, and turn any failure into an empty string or null
 * instead of throwing.
 */
package com.elvotra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking download of text or an image, optionally saved in the cache.
 */
public class BT_downloader {
	private String downloadURL = "";
	private String saveAsFileName = "";

	public BT_downloader(String theURL) {
		this.downloadURL = theURL;
	}

	public void setSaveAsFileName(String fileName) {
		// Null is stored as an empty name, which turns caching off.
		this.saveAsFileName = fileName == null ? "" : fileName;
	}

	private byte[] download() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(downloadURL).openConnection();
		// The connection waits at most 15 seconds and each read at most 30. Going past either
		// limit throws, and the callers turn that into a failed result.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		} finally {
			connection.disconnect();
		}
	}

	public String downloadTextData() {
		BT_debugger.showIt("BT_downloader:downloadTextData from " + downloadURL);
		try {
			String text = new String(download(), StandardCharsets.UTF_8);
			// Empty text is never cached, so a blank answer leaves any earlier cached copy in
			// place.
			if (saveAsFileName.length() > 0 && text.length() > 0) BT_fileManager.saveTextFileToCache(text, saveAsFileName);
			return text;
		} catch (Exception e) {
			BT_debugger.showIt("BT_downloader:downloadTextData EXCEPTION " + e.toString());
			return "";
		}
	}

	public Drawable downloadDrawable() {
		BT_debugger.showIt("BT_downloader:downloadDrawable from " + downloadURL);
		try {
			byte[] data = download();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Bytes that are not an image decode to null and are not cached.
			if (bitmap == null) return null;
			if (saveAsFileName.length() > 0) BT_fileManager.saveImageToCache(bitmap, saveAsFileName);
			return new BitmapDrawable(community2go_appDelegate.getContext().getResources(), bitmap);
		} catch (Exception e) {
			BT_debugger.showIt("BT_downloader:downloadDrawable EXCEPTION " + e.toString());
			return null;
		}
	}

}
