/*
 * Shared static store of device, SIM, screen, network and app details. UrlContainer.getProfile
 * fills these fields, and UrlContainer then reads them to build request URLs and the user agent.
 * Values stay as the last writer left them.
 */
package com.youku.statistics;

public class Profile {
	public static final String Wireless_pid = "YOUR_WIRELESS_PID";
	public static String VER;
	public static String VER_KEY = "android_general";
	public static String DEVICEID;
	public static String ACTIVE_TIME = ""; 
	public static String BRAND = ""; 
	public static String BTYPE = ""; 
	public static String OS = "Android"; 
	public static String OS_VER;
	public static int WT = 0; 
	public static int HT = 0;
	public static String IMEI = ""; 
	public static String IMSI = ""; 
	public static String MOBILE = ""; 
	public static String OPERATOR = ""; 
	public static String MAC = ""; 
	public static String UUID = ""; 
	public static String GUID = ""; 
	public static String NETWORKTYPE = ""; 
	public static String NETWORKINFO = "";
	
	public static String langCode = "guoyu";
};
