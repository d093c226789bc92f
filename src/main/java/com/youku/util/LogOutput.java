/*
 * Sends debug text to standard output or to the verbose and error log channels, but only while
 * Config.ISDEBUG is true; otherwise the calls do nothing.
 */
package com.youku.util;

import android.util.Log;

import com.youku.config.Config;

public class LogOutput {
	
	
	public static void out(String str)
	{
		if(Config.ISDEBUG)
		    System.out.println(str);
	}
	public static void log(String strTag, String strContent)
	{
		if(Config.ISDEBUG)
			Log.v(strTag, strContent);
	}
	public static void err(String strTag, String strContent)
	{
		if(Config.ISDEBUG)
			Log.e(strTag, strContent);
	}
	
}
