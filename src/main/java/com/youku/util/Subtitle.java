/*
 * Holds one subtitle entry: its text and its start and end times.
 */
package com.youku.util;

public class Subtitle {
	public long start;
	public long end;
	public String subtitles;
}
