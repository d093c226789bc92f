/*
 * Plain holder for a named folder path with its list of VideoInfo entries, a more-available flag
 * and a count.
 */
package com.youku.vo;

import java.util.ArrayList;

public class HomeFolder {
	public String folderName;
	public String folderPath;
	public ArrayList<VideoInfo> videoList;
	public Boolean haveMore;
	public int nowSize;

	public HomeFolder() {
		videoList = new ArrayList<VideoInfo>();
	}

	public HomeFolder(String name, String path) {
		folderName = name;
		folderPath = path;
		videoList = new ArrayList<VideoInfo>();
	}
}
