/*
 * Stores player settings and activation data as key/value pairs in one SharedPreferences file
 * named by PREFS_NAME. Each setting has a save method that writes one key and commits, and a get
 * method that reads the key back with a fixed default. The time, volume and file location getters
 * also copy the value they read into public static fields. Those fields therefore reflect the last
 * read, not the last save.
 */
package com.youku.util;

import android.content.Context;
import android.content.SharedPreferences;

public class InformationSave {
	//播放文件的时间信息
	public static long time;
	//音量
	public static int volume;
	//文件位置,本地还是网络
	public static int fileLocation;
	
	public static final String IP_ADDR = "ip_addr";

	public static final String SAVE_TIME = "Time";
	public static final String SAVE_VOLUME = "Volume";
	public static final String SAVE_FILE_LOCATION = "FileLocation";
	//CPU架构
	public static final String CPU_ARCH = "cpu_arch";
	// 设置文件
	public static final String PREFS_NAME = "com.youku.ui";
	//激活文件保存的GUID
	public static final String GUID = "guid";
	//激活的时间戳
	public static final String ACTIVE_TIME = "active_time";
	//解码库是否已经导入
	public static final String IMPORTED_FLAG = "imported_flag";
	//屏幕是否锁定，true--锁定状态
	public static final String IS_LOCK = "is_lock";
	//屏幕方向
	public static final String ORIENTATION = "orientation";
	//Uplayer支持标志
	public static final String UPLAYER_SUPPORT_FLAG="uplayer_support_flag";
	//播放方式
	public static final String PLAY_MODE = "play_mode";
	/**
	 * commit blocks until the file is written. Its boolean result is not checked, so a failed
	 * write goes unnoticed.
	 */
	public static void save(final Context context, final long time) {
		// Mode 0 is Context.MODE_PRIVATE. Every method reopens the same file by name rather than
		// holding on to a reference.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SAVE_TIME, time);
		editor.commit();
	}
	
	public static long getTime(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Assigns the static field as a side effect; a missing key yields 0.
		time = settings.getLong(SAVE_TIME, 0L);
		return time;
	}
	
	public static void saveVolume(final Context context, final int volume)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SAVE_VOLUME, volume);
		editor.commit();
	}

	public static int getVolume(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Volume defaults to 4 when none has been saved.
		volume = settings.getInt(SAVE_VOLUME, 4);
		return volume;
	}
	
	public static void saveFileLocation(final Context context, final int fileLocation)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SAVE_FILE_LOCATION, fileLocation);
		editor.commit();

	}

	public static int getFileLocation(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// File location defaults to 0 when nothing has been saved.
		fileLocation = settings.getInt(SAVE_FILE_LOCATION, 0);
		return fileLocation;
	}

	public static void saveIpAddr(final Context context, final String ip_addr)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(IP_ADDR, ip_addr);
		editor.commit();
	}

	public static String getIpAddr(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Returns null, not an empty string, when no address was saved, so callers must check for
		// null.
		return settings.getString(IP_ADDR, null);
	}
	
	public static void saveGuid(final Context context, final String guid)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(GUID, guid);
		editor.commit();
	}

	public static String getGuid(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// A GUID that was never saved reads back as an empty string.
		return settings.getString(GUID, "");
	}
	
	public static void saveActiveTime(final Context context, final String active_time)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(ACTIVE_TIME, active_time);
		editor.commit();
	}
	public static String getActiveTime(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// A missing activation time also reads back as an empty string.
		return settings.getString(ACTIVE_TIME, "");
	}
	
	/**
	 * putBoolean unboxes the Boolean parameter, so passing null throws NullPointerException.
	 */
	public static void saveImportedFlag(final Context context, final Boolean imported_flag)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IMPORTED_FLAG, imported_flag);
		editor.commit();
	}
	/**
	 * Returns false until the flag has been saved.
	 */
	public static Boolean getImportedFlag(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean(IMPORTED_FLAG, false);
	}
	
	/**
	 * As with saveImportedFlag, a null Boolean fails when it is unboxed.
	 */
	public static void saveLockFlag(final Context context, final Boolean is_lock)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(IS_LOCK, is_lock);
		editor.commit();
	}
	
	public static Boolean getLockFlag(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean(IS_LOCK, false);
	}
	
	public static void saveOrientation(final Context context, final int orientation)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(ORIENTATION, orientation);
		editor.commit();
	}
	
	public static int getOrientation(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Orientation defaults to 0.
		return settings.getInt(ORIENTATION, 0);
	}
	public static void saveUplayerSupportFlag(final Context context, final Boolean uplayerSupportFlag)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(UPLAYER_SUPPORT_FLAG, uplayerSupportFlag);
		editor.commit();
	}
	
	public static Boolean getUplayerSupportFlag(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		return settings.getBoolean(UPLAYER_SUPPORT_FLAG, false);
	}
	public static void saveCpuArch(final Context context, final String cpuArch)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CPU_ARCH, cpuArch);
		editor.commit();
	}
	
	public static String getCpuArch(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// A missing CPU architecture reads back as an empty string.
		return settings.getString(CPU_ARCH, "");
	}
	public static void savePlayMode(final Context context, final int playMode)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAY_MODE, playMode);
		editor.commit();
	}
	
	public static int getPlayMode(final Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		// Play mode defaults to 1, unlike the other integer settings, which default to 0 or 4.
		return settings.getInt(PLAY_MODE, 1);
	}
	
}
