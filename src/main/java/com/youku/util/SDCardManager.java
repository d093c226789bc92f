/*
 * Returns the external storage root path when storage is mounted and null otherwise;
 * isAvailableSDcard only tests that path for null.
 */
package com.youku.util;

import android.os.Environment;

import java.io.File;

public class SDCardManager {

	public static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File tempFile = Environment.getExternalStorageDirectory();
			String sdDir = tempFile.toString(); // 获取跟目录
			return sdDir;
		} else {
			return null;
		}
	}

	public static Boolean isAvailableSDcard() {
		String rootPath = getSDPath();
		if (rootPath != null) {
			return true;
		} else {
			return false;
		}
	}
}
