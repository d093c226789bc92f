/*
 * Central constants and static flags for the player: the local save directory and fixed names of
 * the version, CPU, decoder and description files, the download server base path, recognised video
 * extensions, and mutable runtime state such as debug mode, play mode, DLNA initialisation, CPU
 * architecture and the update kind.
 */
package com.youku.config;

public class Config {
	/**
	 * 本地保存目录
	 */
	public static final String SAVE_PATH = ".UPlayer/";
	public static final String VERSION_FILE = "UPlayer_Version.xml";
	public static final String CPU_FILE = "CPU_ABI_Version.xml";
	public static final String FFMPEG_VERSION_FILE = "FFmpeg_Version.xml";
	
	/**
	 * 更新apk或者下载的Apk固定的名字
	 */
	public static final String UPDATE_APK = "UpdateRelease.apk";
	/**
	 * Fixed name of the downloaded decoder package, the decoder counterpart of UPDATE_APK.
	 */
	public static final String DECODE_APK = "DecodeLib.apk";
	public static final String DESCRIPTION_FILE_CH="Version_Description_CH.xml";
	public static final String DESCRIPTION_FILE_EN="Version_Description_EN.xml";
	
	/**
	 * 更新和解码器下载的服务器地址
	 */
	public static final String SERVER_PATH = "http://dl.m.example/android/phone/";
	
	/**
	 * 是否是调试模式
	 */
	public static boolean ISDEBUG = false;
	
	/**
	 * 用于记录应用程序播放的模式
	 */
	public static int PLAYER_MODE = 0;
	/**
	 * 用来记录DLNA是否初始化
	 */
	public static Boolean DLNA_INITED = false;
	
	//Video Format 资源格式
	public final static String[] VIDEO_FORMAT = { ".mp4", ".flv", ".avi", ".wmv", ".3gp", ".rmvb", ".mkv", ".mov", ".asf", ".f4v", ".3g2" };
	
	/**
	 * 记录当前CPU架构
	 */
	public static String cpuarch = null;
	
	public static boolean allSupport = true;

	//更新升级的方式
	public static int UPDATE = 0;
	/**
	 * UPDATE and DECODER must keep distinct values (0 and 1) so the two kinds of upgrade can be
	 * told apart.
	 */
	public static int DECODER = 1;
}
