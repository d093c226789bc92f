/*
 * Supplies static helpers for SRT subtitles: finding a .srt file beside a video, detecting its
 * text encoding, reading one cue at a time from a BufferedReader into a Subtitle with millisecond
 * start and end, and finding which cue covers a playback time. A typical caller finds the file,
 * detects the charset to open a reader, calls readSubtitle repeatedly to build a list, then passes
 * that list and the current position to findSubtitle. time2string and getTime convert between
 * milliseconds and clock strings.
 */
package com.youku.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.mozilla.universalchardet.UniversalDetector;

public class SubtitleManager {

	private static String TAG = "SubtitleManager";
	
	/**
	 * Splits milliseconds into hours, minutes and whole seconds, dropping the leftover
	 * milliseconds, and zero-pads each part to at least two digits; hours are not wrapped, so
	 * 3,723,450 ms gives "01:02:03" and 100 hours gives "100:00:00".
	 */
	public static String time2string(long mSeconds) {
		
		String Watch;
		
		long hour = mSeconds/(60*60*1000);
		mSeconds = mSeconds%(60*60*1000);
		
		long mins= mSeconds/(60*1000);
		mSeconds = mSeconds%(60*1000);
		
		long seconds = mSeconds/1000;
		
		String hour_string, min_string, second_string;
		if (hour < 10) {
			hour_string = '0' + String.valueOf(hour);
		} else {
			hour_string = String.valueOf(hour);
		}
		if (mins < 10) {
			min_string = '0' + String.valueOf(mins);
		} else {
			min_string = String.valueOf(mins);
		}
		if (seconds < 10) {
			second_string = '0' + String.valueOf(seconds);
		} else {
			second_string = String.valueOf(seconds);
		}
		Watch = hour_string + ":" + min_string + ":" + second_string;
		
		return Watch;
		
	}

	//解析字幕文件中的时间
	public static long getTime(String times) {	
		// Expects "HH:MM:SS,mmm": the comma split separates the milliseconds and the colon split
		// the clock parts, so "01:02:03,450" yields 3,723,450; a missing comma or field throws
		// ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException.
		LogOutput.log(TAG, "getTime called!");
		
		String []splithms = times.split(",");
		String []splitday = splithms[0].split(":");
		long hour = Long.parseLong(splitday[0]);
		long minutes = Long.parseLong(splitday[1]);
		long seconds = Long.parseLong(splitday[2]);
		long mill = Long.parseLong(splithms[1]);
		
		LogOutput.log(TAG, "hour = " + hour + "minute = " + minutes + "second = " + seconds + "mill = " + mill);
		return hour*3600*1000 + minutes*60*1000 + seconds*1000 + mill;
	}
	
	//根据文件路径获取字幕文件
	public static String findSubtitleFile(String videoPath) {
		
		// Returns the absolute path of the first regular file in the video's directory whose name
		// ends in ".srt" and starts with the video name (up to its last dot) plus a dot, so
		// "movie.mp4" matches "movie.srt" or "movie.en.srt"; returns null when nothing matches,
		// and "first" follows listFiles order, which is unspecified.
		LogOutput.log(TAG, "findSubtitleFile called!");
		
		LogOutput.log(TAG, "videoPath = " + videoPath);
		
		String videoName = null;
		String subFilePath = null;
		videoName = VideoNameDisplay.getFileName(videoPath);
		String dirPath = DirectoryManager.getLastdirectory(videoPath);
		// The video file name must contain a dot, since lastIndexOf returning -1 would make
		// substring throw.
		videoName = videoName.substring(0, videoName.lastIndexOf("."));
		
		LogOutput.log(TAG, "videoName = " + videoName);
		LogOutput.log(TAG, "dirPath = " + dirPath);
		
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// An online playlist has no folder to look in.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				continue;
			} else {
				String subtitleName = files[i].getName();
				LogOutput.log(TAG, "subtitleName = " + subtitleName);
				if (subtitleName.endsWith(".srt") && subtitleName.startsWith(videoName + ".")) {
					subFilePath = files[i].getAbsolutePath();
					break;
				}
			}
		}
		LogOutput.log(TAG, "subFilePath = " + subFilePath);
		return subFilePath;
	}

	/**
	 * Reads one SRT cue starting from line, which must be non-null: lines before the timing line
	 * are skipped, the timing line sets start and end, and every later non-empty line is appended
	 * with a "<br/>" separator until a blank line ends the cue.
	 */
	public static Subtitle readSubtitle(String line, BufferedReader mSubtitleReader) {		
		Subtitle subtitle = new Subtitle();		
		try {
			LogOutput.log(TAG, "readSubtitle ");
			Boolean is_get_time_completed;
			String regex;
			is_get_time_completed = false;
			subtitle.start = 0;
			subtitle.end = 0;
			subtitle.subtitles = "";
			// Matched against the whole line with exactly two digits per clock field and three for
			// milliseconds, so trailing spaces or position tags after the end time prevent a
			// match.
			regex = "\\d\\d:\\d\\d:\\d\\d,\\d\\d\\d --> \\d\\d:\\d\\d:\\d\\d,\\d\\d\\d";
			do {
				LogOutput.log(TAG, "readSubtitle : line " + line);
				if (line.length() == 0) {
					// 去掉末尾的"<br/>"
					if (subtitle.subtitles.length() >= 2) {
						// Removes the trailing five-character "<br/>"; any non-empty text here
						// ends with it, so no cue text is cut.
						subtitle.subtitles = subtitle.subtitles.substring(0, subtitle.subtitles.length() - 5);
					}
					// Consumes the run of blank lines and then the first non-empty line after it,
					// which is read and dropped here, leaving the reader just past it.
					while ((line = mSubtitleReader.readLine()) != null) {
						if (line.length() == 0) 
							continue;
						break;
					}
					return subtitle;
				} else if (is_get_time_completed && line.length() > 0){
					subtitle.subtitles += line + "<br/>";
				} else if (Pattern.matches(regex, line)){
					 // Fixed offsets follow the regex: start fields at 0, 3, 6, 9 and, after the
					 // five-character " --> ", end fields at 17, 20, 23, 26; "00:01:02,500 -->
					 // 00:01:05,000" gives start 62500 and end 65000, and even 99:59:59,999
					 // (359,999,999) fits in an int.
					 int begin_hour =Integer.parseInt(line.substring(0, 2));
				     int begin_mintue = Integer.parseInt(line.substring(3,5));
				     int begin_scend = Integer.parseInt(line.substring(6, 8));
				     int begin_milli =Integer.parseInt(line.substring(9, 12));
				     int beginTime = (begin_hour * 3600 + begin_mintue * 60 + begin_scend) *1000 + begin_milli;
				     int end_hour =Integer.parseInt(line.substring(17, 19));
				     int end_mintue = Integer.parseInt(line.substring(20 ,22));
				     int end_scend = Integer.parseInt(line.substring(23 ,25));
				     int end_milli =Integer.parseInt(line.substring(26, 29));
				     int endTime = ( end_hour * 3600+ end_mintue * 60+ end_scend ) *1000 + end_milli;
				     subtitle.start = beginTime;
				     subtitle.end = endTime;
					 is_get_time_completed = true;
				}
				// With no reader only the passed line is examined.
				if (mSubtitleReader == null) {
					return subtitle;
				}
			} while ((line = mSubtitleReader.readLine()) != null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached at end of stream or after an IOException; a cue cut off by end of file keeps its
		// trailing "<br/>", and one with no timing line keeps start and end at 0.
		return subtitle;	
	}
	
	/**
	 * Feeds the file to the detector in 4096-byte chunks until end of file or until the detector
	 * reports it is done, then calls dataEnd and returns the charset name, or null when none was
	 * recognised; reset runs only after the result has been read.
	 */
	public static String detectCharCode(String filePath) {
		
		byte[] buf = new byte[4096];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		UniversalDetector detector = new UniversalDetector(null);
		
		int nread;
		try {
			while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		detector.dataEnd();

		String encoding = detector.getDetectedCharset();
		if (encoding != null) {
			LogOutput.log(TAG, "Detected encoding = " + encoding);
		} else {
			LogOutput.log(TAG, "No encoding detected.");
		}

		detector.reset();
		
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return encoding;
	}

	// 获得当前字幕的序号
	public static int findSubtitle(ArrayList<Subtitle> mSubtitles, long time) {
		// Linear scan returning the index of the first cue whose inclusive start-to-end range
		// contains time, so 65000 matches a cue ending at 65000; returns -1 when none matches or
		// the list is null.
		Subtitle subtitle; 
		int i;
		for (i = 0; mSubtitles != null && i < mSubtitles.size(); i ++) {
			subtitle = mSubtitles.get(i);
			if (time >= subtitle.start && time <= subtitle.end) {
				return i;
			}
		}
		return -1;
	}

}
