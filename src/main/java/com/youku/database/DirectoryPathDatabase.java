package com.youku.database;

import android.net.Uri;

/**
 * Column names and content-provider constants for the directory path table and the duration table.
 */
public class DirectoryPathDatabase 
{
	/**
	 * Key id
	 */
	public final static String KEY_ID = "_id";
	/**
	 * The directory name on the SD card
	 */
	public final static String KEY_DIRECTORY_NAME = "directoryName";
	/**
	 * The directory path on the SD card
	 */
	public final static String KEY_DIRECTORY_PATH = "directoryPath";
	/**
	 * The check flag of directory that check the directory contain the video files 
	 */
	public final static String KEY_DIRECTORY_CHECKED_FLAG = "directoryCheckedFlag"; 
	
	
	/**
	 * The time that the user played in a video file
	 */
	public final static String VIDEO_PLAYED_TIME = "videoPlayedTime";
	/**
	 * The total time of a video file
	 */
	public final static String VIDEO_TOTAL_TIME = "videoTotalTime";
	/**
	 * The path of the video file recorded the played time and total time
	 */
	public final static String VIDEO_FILE_PATH = "videoFilePath";
	
	
	
	/**
	 * Acution about the database provider relative
	 */
	public final static String AUTHORITY = "com.youku.uplayer.directorypath.provider";
	public final static String MIME_ITEM = "vnd.youku.uplayer";
	public final static String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
	public final static String MIME_ITEM_PREFIX = "vnd.android.cursor.item";
	/**
	 * In UriMatcher patterns "#" matches one numeric segment, so this form addresses a single row
	 * by id.
	 */
	public final static String PATH_SINGLE = "directoryPath/#";
	public final static String PATH_MULTIPLE = "directoryPath";
	public final static String CONTENT_URI_STRING = "content://" + AUTHORITY + "/" + PATH_MULTIPLE;
	public final static String DURATION_TABLE = "durationTable";
	public final static String DURATION_CONTENT_URI_STRING =  "content://" + AUTHORITY + "/" + DURATION_TABLE;
	/**
	 * Yields vnd.android.cursor.item/vnd.youku.uplayer for a single row. MIME_TYPE_MULTIPLE uses
	 * the dir prefix for many rows.
	 */
	public final static String MIME_TYPE_SINGLE = MIME_ITEM_PREFIX + "/" + MIME_ITEM;
	public final static String MIME_TYPE_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_ITEM;
	public final static Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	public final static Uri DURATION_CONTENT_URI = Uri.parse(DURATION_CONTENT_URI_STRING);
}
