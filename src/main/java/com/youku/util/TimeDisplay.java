/*
 * Formats playback times as minutes and seconds for TextViews, and shows the current wall-clock
 * time in 12-hour form split across an hour view and a minute view. Both video setters take
 * milliseconds and pass whole seconds to formatTime.
 */
package com.youku.util;

import android.widget.TextView;

import java.util.Calendar;

public class TimeDisplay {
	
	/**
	 * Rounds to the nearest second, so 61,500 ms becomes 62,500 and shows "01:02", whereas
	 * setVideoTotalTime truncates.
	 */
	public static void setVideoCurrentTime(long lLength, TextView mCurrentTime){
		
		// 进来一个long,单位是ms
		if (lLength % 1000 >= 500) {
			// 四舍五入
			lLength += 1000;
		}
		// 去掉millisecond，单位变s
		mCurrentTime.setText(formatTime(lLength / 1000));
		
	}
	
	public static void setVideoTotalTime(long lTimeLength, TextView mTotalTime){
		
		// 进来一个long,单位是ms
		// 去掉millisecond，单位变s
		lTimeLength /= 1000;
		
		mTotalTime.setText(formatTime(lTimeLength));
		
	}
	
	/**
	 * Minutes are not wrapped into hours, so 3725 s gives "62:05"; seconds are padded by prefixing
	 * "00" and keeping the last two characters.
	 */
	public static String formatTime(double s) {
		// 格式为 00:00
		
	    long mm; // 分钟
	    long ss; // 秒钟
	    
	    long lEscapedSeconds = (long)s;
	    
	    try {
	        ss = lEscapedSeconds % 60;
	        String strss = "00" + ss;
	        String strmm;     
	        mm = lEscapedSeconds / 60;
	        strmm = "" + mm;
	        if (strmm.length() == 1) {
	        	// 分钟补0
	            strmm = "0" + strmm;
	        }
	    	strss = strss.substring(strss.length() - 2, strss.length());
	        return strmm + ":" + strss;
	    } catch (Exception e) {
	        e.printStackTrace();
	        System.out.println("ERROR formatTime() e=" + e.toString());
	        return "";
	    }
	}

	public static void getSystemTime(TextView mSysCurrentHour, TextView mSysCurrentMinute){
		//Calendar初始化  日历（系统当前时间）
		Calendar mSyscurrentTime =  Calendar.getInstance();
		
		// 获取小时并判断
		int mSyshour = mSyscurrentTime.get(Calendar.HOUR_OF_DAY); 
		
		// 获取分钟
		int mSysminute = mSyscurrentTime.get(Calendar.MINUTE);
		
		// Hour 0 stays 0 and 12 stays 12 with PM; only hours 13 to 23 are reduced by 12, and "%2d"
		// pads single-digit hours with a space.
		if(mSyshour < 12){
			if(mSysminute < 10){
				//分钟补0
				mSysCurrentMinute.setText("0" + String.format("%d", mSysminute) +" AM");
			}
			else{
				mSysCurrentMinute.setText(String.format("%2d", mSysminute) + " AM");
			}
		}
		else{
			// 12小时制度，14:00变2:00
			if (mSyshour > 12) {
				mSyshour -= 12;
			}
			if(mSysminute < 10){
				mSysCurrentMinute.setText("0" + String.format("%d", mSysminute) + " PM");
			}
			else{
				mSysCurrentMinute.setText(String.format("%2d", mSysminute) +" PM");
			}
		}
		//加一个“：”
		mSysCurrentHour.setText(String.format("%2d", mSyshour) + ":");
		
	}

}
