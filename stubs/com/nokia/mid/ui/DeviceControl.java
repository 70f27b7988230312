/*
 * Stand-in for the phone's device control API (backlight). The emulated phone has no
 * backlight to drive, so a request changes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}
}
