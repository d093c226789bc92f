/*
 * Pairs a device name with a CheckBox field the constructor leaves unset.
 */
package com.youku.util;

import android.widget.CheckBox;

public class DlnaDeviceItem {
	CheckBox selected;
	String deviceName;
	
	public DlnaDeviceItem(String deviceName) {
		super();
		this.deviceName = deviceName;
	}
}
