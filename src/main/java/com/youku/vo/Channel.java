package com.youku.vo;

import java.util.ArrayList;

public class Channel {
	public String channelName;
	public String channelType;
	public String channelCid;
	public String url;
	public ArrayList<VideoInfo> videoList;
	public int totalVideo = -1;
	public int nowPage = 0;
	public int nowSize = 0;
	public int Pagesize = 30;
	public boolean isFetching;
	public static final int MAX_ITEM = 100;
	
	public Channel(){videoList = new ArrayList<VideoInfo>();}
	public Channel(String name) {
		channelName = name;
		videoList = new ArrayList<VideoInfo>();
	}
	
	public boolean isgetnextPage(){
		// A totalVideo of -1 means the total is unknown, so paging continues. With 95 items at 30
		// per page, more pages while nowPage < 4.
		return ((totalVideo == -1) || ((totalVideo + Pagesize - 1) / Pagesize > nowPage));
	}
	public String nextPage(){
		// Increments before appending, so the first call builds page 1.
		return (this.url + String.valueOf(++nowPage));
	}
	public String nowPage(){
		return (this.url + String.valueOf(nowPage));
	}
	public void rollBackPage(){
		nowPage--;
	}
}
