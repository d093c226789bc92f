package com.youku;

import android.content.ContentValues;

import com.youku.database.DirectoryPathDatabase;

import device.StandInPhone;

import webservice.OnlineServices;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test data on the stand-in phone: a clean SD card and small video files. */
public class Phone {

	/** Sets the phone up with an empty SD card. */
	public static void fresh() throws Exception {
		StandInPhone.setUp();
		clear(StandInPhone.SD_CARD);
		clear(new File("/data/data/com.youku.ui/www"));
	}

	private static void clear(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				clear(f);
				f.delete();
			}
		}
	}

	/** A folder row of the folder table, as an import leaves it. */
	public static void addFolder(String name, int checked) {
		ContentValues row = new ContentValues();
		row.put("directoryName", name);
		row.put("directoryPath", "/mnt/sdcard/" + name);
		row.put("directoryCheckedFlag", checked);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DirectoryPathDatabase.CONTENT_URI, row);
	}

	/** An MP4 file whose movie header gives it this length. */
	public static File mp4(String path, int millis) throws IOException {
		File file = new File(StandInPhone.SD_CARD, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(OnlineServices.mp4(millis));
		out.close();
		return file;
	}
}
