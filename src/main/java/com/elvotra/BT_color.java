/*
 * Turns colour strings into ints: "clear" in any case gives transparent, and a missing # is added,
 * so "ff0000" equals "#ff0000".
 */
package com.elvotra;

import android.graphics.Color;

/**
 * Turns the configuration's colour strings into colours.
 */
public class BT_color {

	public static int getColorFromHexString(String theHex) {
		String hex = theHex.trim();
		if (hex.equalsIgnoreCase("clear")) return Color.TRANSPARENT;
		if (!hex.startsWith("#")) hex = "#" + hex;
		return Color.parseColor(hex);
	}

}
