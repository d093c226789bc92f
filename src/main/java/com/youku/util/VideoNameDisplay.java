/*
 * Derives a display title for a video path and writes it to a TextView: playlist text is reduced
 * to its first entry, then the directory and a known format suffix from Config.VIDEO_FORMAT are
 * stripped.
 */
package com.youku.util;

import android.widget.TextView;

import com.youku.config.Config;

import java.io.File;

public class VideoNameDisplay {
	/**
	 * Shows the video name without suffix; for a playlist the first entry is used
	 */
	public static void displayFileName(String mfilepath, TextView video_name) {
		// For playlist text, the line after the first #EXTINF: line becomes the path; if that line
		// is the last one, the loop ends without a match and the whole text is used.
		if (mfilepath.startsWith("#PLSEXTM3U")) {
			String[] strArray = mfilepath.split("\n");
			for (int i = 1; i < strArray.length; i++) {
				if (strArray[i].startsWith("#EXTINF:")) {
					i++;
					if (i < strArray.length) {
						mfilepath = strArray[i];
						break;
					}
				}
			}
		}
		
		String video_name_content = getFileName(mfilepath);
		// removeSuffix returns an empty string for unknown formats, so such files get a blank
		// title.
		video_name_content = removeSuffix(video_name_content);
		video_name.setText(video_name_content);
		
	}
	
	/**
	 * Gets the file name from a path
	 * 
	 * @param object the filepath of the video file
	 *
	 * @return the file name, or null if object is not a String
	 */
	public static String getFileName(Object object) {
		String fileName = null;
		if (object instanceof String) {

			String s = (String) object;
			File file = new File(s);

			// Keeps only the part after the last separator, so "/sdcard/a.flv" gives "a.flv".
			fileName = file.getName();

		}
		return fileName;
	}
	
	/**
	 * Removes a known video format suffix from the name
	 * 
	 * @param videoName the name of the video file
	 *
	 * @return the name without suffix, or an empty string if no known format matches
	 */
	public static String removeSuffix(String videoName) {

		String result = "";
		int len = Config.VIDEO_FORMAT.length;
		for(int i = 0; i < len; i++) {
			// Formats are tested in array order and the first match wins: "a.flv" against ".flv"
			// gives "a".
			if (videoName.endsWith(Config.VIDEO_FORMAT[i])) {
				result = videoName.substring(0, videoName.length() - Config.VIDEO_FORMAT[i].length());
				break;
			}
		}

		return result;
	}
	
	/**
	 * Splits the name into name without suffix and video format
	 * 
	 * @param videoName the name of the video file
	 *
	 * @return the name without suffix and the upper-case video format
	 */
	public static String[] getVideoNameWithEXT(String videoName) {

		String[] result = new String[2];
		int len = Config.VIDEO_FORMAT.length;
		for(int i = 0; i < len; i++) {
			if (videoName.endsWith(Config.VIDEO_FORMAT[i])) {
				result[0] = videoName.substring(0, videoName.length() - Config.VIDEO_FORMAT[i].length());
				// The format's first character is dropped before upper-casing, so ".mp4" gives
				// "MP4"; with no match both entries stay null.
				result[1] = Config.VIDEO_FORMAT[i].substring(1).toUpperCase();
				break;
			}
		}

		return result;
	}

}
