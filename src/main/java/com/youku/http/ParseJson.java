/*
 * Turns search-service JSON into app data. A shared helper parses the stored string into
 * jsonObject and returns its results array. Each parse method walks that array to fill the
 * Channel's video list, the static hot-search list on SearchInputActivity, or a suggestion array.
 * Errors are swallowed, so a bad element stops the loop and leaves earlier entries added.
 * parseResponseFailCode instead maps failures to negative codes.
 */
package com.youku.http;

import android.text.TextUtils;

import com.youku.search.SearchInputActivity;
import com.youku.util.F;
import com.youku.util.LogOutput;
import com.youku.vo.Channel;
import com.youku.vo.VideoInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {

	public static final String TAG = "ParseJson";

	protected JSONObject jsonObject;

	private Channel channel;

	/**
	 * 原始JSON数据
	 */
	private String jsonString;

	public void setJsonString(String json) {
		this.jsonString = json;
	}

	public ParseJson(String json) {
		this.jsonString = json;
	}

	public ParseJson(String json, Channel channel) {
		this.channel = channel;
		this.jsonString = json;
	}

	/**
	 * Returns null when the string is empty or lacks a results key. Callers then throw on
	 * jsonArray.length(), and their catch blocks absorb it, so nothing is added.
	 */
	private JSONArray getResultArray() throws JSONException {
		if (!TextUtils.isEmpty(this.jsonString)) {
			jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("results")) {
				return jsonObject.getJSONArray("results");
			}
		}
		return null;
	}

	/**
	 * 解析访问错误的返回码
	 * 
	 * @return 返回码
	 */
	public int parseResponseFailCode() {
		// -6 means there was no response string; -5 means the body is not JSON or has no usable
		// code field.
		int resultCode = 0;
		if (jsonString == null) {
			resultCode = -6;
			return resultCode;
		}
		try {
			jsonObject = new JSONObject(jsonString);
			resultCode = jsonObject.getInt("code");
		} catch (JSONException e) {
			LogOutput.log(TAG, "parseResponseFailCode JSONException");
			resultCode = -5;
		} catch (Exception e) {
			LogOutput.log(TAG, "parseResponseFailCode Exception");
			resultCode = -5;
		}
		return resultCode;
	}

	/**
	 * 分离Show
	 */
	public void parseSearchResult() {
		JSONArray jsonArray;
		try {
			jsonArray = getResultArray();

			// total is read only after getResultArray, because that call sets jsonObject. A
			// non-numeric total throws and aborts the whole parse.
			if (jsonObject.has("total")) {
				channel.totalVideo = Integer.valueOf(jsonObject
						.getString("total"));
			}

			JSONObject obj = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				obj = jsonArray.getJSONObject(i);
				VideoInfo videoInfo = new VideoInfo();

				// Show results fill both vid and showid from the same showid field.
				videoInfo.vid = F.getJsonValue(obj, "showid");
				videoInfo.showid = F.getJsonValue(obj, "showid");
				videoInfo.starNum = F.getJsonDoubleHalf(obj, "reputation");
				videoInfo.imageURL = F.getJsonValue(obj, "show_thumburl");
				videoInfo.name = F.getJsonValue(obj, "showname");

				// A show without a readable play count counts as 0 plays.
				long time = 0;
				try {
					time = Long.valueOf(F.getJsonValue(obj, "showtotal_vv"));
				} catch (NumberFormatException e) {
				}
				String timeString = "播放:";
				// One decimal is kept: 250,000,000 shows "2.5亿次"; 123,456 shows "12.3万次". Both
				// bounds are strict, so exactly 10000 shows "10000次".
				if (time > 100000000) {
					DecimalFormat df = new DecimalFormat(".0");
					// time / 10000 is integer division, so digits below ten thousand are dropped
					// before the 亿 figure is formatted.
					timeString += df.format((time / 10000 / 10000.0)) + "亿次";
				} else if (time > 10000) {
					DecimalFormat df = new DecimalFormat(".0");
					timeString += df.format((time / 10000.0)) + "万次";
				} else {
					timeString += time + "次";
				}

				// For shows, duration holds the play-count text; parseSearchVideosResult stores a
				// real duration in the same field.
				videoInfo.duration = timeString;

				// channel must be set through the two-argument constructor; otherwise this throws,
				// the exception is swallowed and nothing is parsed.
				channel.videoList.add(videoInfo);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 分离Video
	 */
	public void parseSearchVideosResult() {
		JSONArray jsonArray;
		try {
			jsonArray = getResultArray();

			if (jsonObject.has("total")) {
				channel.totalVideo = Integer.valueOf(jsonObject
						.getString("total"));
			}

			JSONObject obj = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				obj = jsonArray.getJSONObject(i);
				VideoInfo videoInfo = new VideoInfo();

				videoInfo.vid = F.getJsonValue(obj, "videoid");
				videoInfo.starNum = F.getJsonDoubleHalf(obj, "reputation");
				videoInfo.imageURL = F.getJsonValue(obj, "img");
				videoInfo.name = F.getJsonValue(obj, "title");

				videoInfo.duration = F.getJsonValue(obj, "duration");

				channel.videoList.add(videoInfo);
			}
		} catch (Exception e) {
		}
	}

	// 热门搜索
	public void parseHotWords() {
		JSONArray jsonArray;
		try {
			jsonArray = getResultArray();
			JSONObject obj = null;
			String str = "";
			// hotSearch is created lazily and only appended to here, so a repeated call adds the
			// same words again.
			if (SearchInputActivity.hotSearch == null) {
				SearchInputActivity.hotSearch = new ArrayList<String>();
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				obj = jsonArray.getJSONObject(i);
				str = obj.getString("title");
				SearchInputActivity.hotSearch.add(str);
			}
		} catch (Exception e) {
			LogOutput.log(TAG, "parseHotWords Exception");
		}
	}

	// AutoSuggest 搜索框可能输入词
	public String[] parseAutoSuggestWords() {
		String[] strings = null;
		JSONArray jsonArray;
		try {
			jsonArray = getResultArray();
			// The array is sized to the results count; an entry with an empty keyword leaves a
			// null in its slot. An exception yields an empty array, never null.
			strings = new String[jsonArray.length()];
			JSONObject obj = null;
			String str = "";

			for (int i = 0; i < jsonArray.length(); i++) {
				obj = jsonArray.getJSONObject(i);
				// A missing keyword becomes "", which is then treated as empty.
				str = obj.optString("keyword", "");
				if (TextUtils.isEmpty(str)) {
					LogOutput
							.log(TAG,
									"ParseJson.parseAutoSuggestWords(),suggest keywod null");
				} else {
					strings[i] = str;
				}
			}
		} catch (Exception e) {
			strings = new String[] {};
			LogOutput.log(TAG, "parseAutoSuggestWords Exception");
		}
		return strings;
	}


}
