/*
 * Plain data record for one video: ids, thumbnail location, duration, name, type, play count and
 * rating.
 */
package com.youku.vo;

public class VideoInfo {
	public String vid; // 视频id
	public String showid; // 专辑id
	public String imageURL; // 缩略图URL
	public String path; // 缩略图本地路径
	public String duration; 
	public String name;
	public String type;
	public int playTime; // 播放次数
	public float starNum;
}
