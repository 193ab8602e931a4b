/*
 * Reports device traits. A large device is one whose smallest screen width is 600dp or more, read
 * fresh each call. The orientation is a string that the host stores and that starts as portrait.
 */
package com.elvotra;

import android.content.res.Configuration;

/**
 * The device: whether it is a large screen, and its current orientation.
 */
public class BT_device {
	private String deviceOrientation = "portrait";

	public boolean getIsLargeDevice() {
		Configuration config = community2go_appDelegate.getContext().getResources().getConfiguration();
		return config.smallestScreenWidthDp >= 600;
	}
	public String getDeviceOrientation() { return deviceOrientation; }
	public void updateDeviceOrientation(String orientation) { this.deviceOrientation = orientation; }
}
