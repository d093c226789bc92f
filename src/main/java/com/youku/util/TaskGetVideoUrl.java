/*
 * Fetches playback data for the video held in PlayData off the UI thread and reports back through
 * a Handler. doInBackground runs connectAPI, which builds the request URL from PlayData's id and
 * stage and performs a GET. On HTTP 200 it parses the JSON reply into PlayData's static setters:
 * status, code, title, ids, duration, head and tail points, audio languages and flvhd segments.
 * The reply text, exception text and code are fields written on the background thread and read in
 * onPostExecute on the UI thread, which sends a Message with what set to taskMark and obj set to
 * an ErrorInfo. The Handler must be the first argument passed to execute.
 */
package com.youku.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.youku.statistics.Profile;
import com.youku.statistics.UrlContainer;
import com.youku.uplayer.PlayData;
import com.youku.vo.ErrorInfo;
import com.youku.vo.ItemSeg;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* AsyncTask调用API获得JSON数据，并得到Url、ID等最终用于播放的数据
*/
public class TaskGetVideoUrl extends AsyncTask<Handler, Object, Handler>{
	private static final String TAG = "com.adapt.youku.phone.TaskGetVideoUrl";

	/**
	 * In milliseconds, applied separately to connecting and to reading, so each phase may wait up
	 * to 30 seconds.
	 */
	public final int TIMEOUT = 30*1000;	// 超时时间30秒
	private String exceptionString = null;	// 异常报错信息
	private String responseString = null;	// API返回数据
	private int taskMark;	// 开启此Task的Activity标记，用于通知哪个Activity
	/**
	 * Holds the reply's "code" field; it stays 0 unless an HTTP 200 reply was parsed, and
	 * onPostExecute writes it to PlayData again.
	 */
	private int code;

	/**
	 * 构造函数，传入taskMark
	 * @param TaskMark	int	通知的Activity标记
	 */
	public TaskGetVideoUrl(int TaskMark){
		taskMark = TaskMark;
		code = 0;
	}

	@Override
	protected Handler doInBackground(Handler... params) {
		connectAPI();

		// Calling execute() with no arguments makes this throw; a null Handler is accepted, and
		// onPostExecute then sends nothing.
		return params[0];
	}

	@Override
	protected void onPostExecute(Handler result) {
		// The message is sent in finally, so the Activity is notified even when building the
		// ErrorInfo or setting the code fails.
		Message message = Message.obtain();

		try {
			message.what = taskMark;

			// 记录API返回数据与异常信息
			message.obj = new ErrorInfo(responseString, exceptionString);

			PlayData.setCode(code);
		} catch (Exception e) {
			exceptionString += e.toString();
			LogOutput.log(TAG, "Task_getVideoUrl.onPostExecute()" + e);
		} finally {
			if (result != null){
				result.sendMessage(message);
			}
		}

		super.onPostExecute(result);
	}

	/**
	 * 调用视频播放API获取视频播放地址，JSON解析
	 * 
	 * 更新PlayData中的数据
	 */
	private void connectAPI(){
		// Cleared so the ErrorInfo reflects only this request.
		exceptionString = null;
		responseString = null;

		try {
			// 实例化URL类,返回值为预设的API
			URL url;
			// A non-zero stage is passed as an extra URL argument; stage 0 selects the shorter
			// form.
			if (PlayData.getVideoStage() != 0) {
				url = new URL(
						UrlContainer.getVideoUrl(
								PlayData.getId(),
								F.getFormatAll("5"),
								Profile.langCode,
								PlayData.getVideoStage()
						)
				);
			} else {
				url = new URL(
						UrlContainer.getVideoUrl(
								PlayData.getId(),
								F.getFormatAll("5"),
								Profile.langCode
						)
				);
			}
			Log.i(TAG, "connectAPI url " + url.toString());

			URLConnection conn = url.openConnection();	//打开连接

			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("User-Agent", UrlContainer.getPhoneUserAgent());
			httpConn.connect();

			int response = httpConn.getResponseCode();

			// Any other status leaves responseString null and PlayData unchanged by connectAPI, so
			// the receiver gets an ErrorInfo with no response text.
			if(response == HttpURLConnection.HTTP_OK){
				// 记录Response的code码
				PlayData.setHttpResponseCode(response);

				// 将网络上得到的JSON数据转为字符串，用于错误信息的输出
				responseString = F.convertStreamToString(httpConn.getInputStream());

				JSONObject object = new JSONObject(responseString);

				String status = F.getJsonValue(object, "status");
				PlayData.setStatus(status);

				code = F.getJsonInit(object, "code", 0);
				PlayData.setCode(code);

				String showid = F.getJsonValue(object, "showid");
				// optString returns an empty string for a missing key, so a blank or absent title
				// keeps the previous one.
				String title = object.optString("title");
				if (title != null && title.trim().length() > 0) {
					PlayData.setTitle(title);
				}

				// 保存信息至静态变量类
				if (!F.isNull(showid)){
					PlayData.setShowId(showid);
				}

				String weburl = F.getJsonValue(object, "weburl");
				if (!F.isNull(weburl)){
					PlayData.setWeburl(weburl);
				}

				// Unlike title, showid, weburl and videoid, the language, duration and webview URL
				// are written unconditionally, so a missing key overwrites the old value with ""
				// or 0.
				String lang = object.optString("lang");
				PlayData.setVideoLanguage(lang);

				String videoid = F.getJsonValue(object, "videoid");
				if (!F.isNull(videoid)){
					PlayData.setVid(videoid);
				}

				int duration = object.optInt("totalseconds");
				PlayData.setDurationSecs(duration);

				String webViewUrl = object.optString("webviewurl");
				PlayData.setWebViewUrl(webViewUrl);

				// Points and languages are parsed before results, and both clear their PlayData
				// lists first even when the reply has no matching array.
				getPointInfo(object);

				getLanguageInfo(object);

				// 判断是否含有results段，此段包含视频相关内容
				if(object.has("results")){
					JSONObject results = object.getJSONObject("results");
					parseVideoInfo(results);
				}
			}
		} catch (MalformedURLException e) {
			// Each failure appends its text to exceptionString for the ErrorInfo; parsing stops at
			// the first exception, so PlayData may be left partly updated.
			exceptionString += e.toString();
			LogOutput.log(TAG, "Task_getVideoUrl.connectAPI()," + exceptionString + e);
		} catch (IOException e) {
			exceptionString += e.toString();
			LogOutput.log(TAG, "Task_getVideoUrl.connectAPI()," + exceptionString + e);
		} catch (Exception e) {
			exceptionString += e.toString();
			LogOutput.log(TAG, "Task_getVideoUrl.connectAPI()," + exceptionString + e);
		}
	}

	/**
	 * 解析视频格式，目前只解析flvhd分段
	 * @param result
	 * @return
	 */
	private boolean parseVideoInfo(JSONObject result) {
		// Only flvhd segments are read, and because parseSegFLVHD returns true in every case, this
		// method does too.
		if (! parseSegFLVHD(result)) {
			return false;
		}

		return true;
	}

	/**
	 * Adds one ItemSeg per object in the "hd2" array under tag "7", built from id, seconds and the
	 * url resolved through F.getFinnalUrl; non-object entries are skipped, a missing array adds
	 * nothing, and both cases return true.
	 */
	private boolean parseSegHD2(JSONObject result) {
		JSONArray jarry = result.optJSONArray("hd2");
		if (jarry != null) {
			for (int i = 0; i < jarry.length(); i++) {
				JSONObject obj = jarry.optJSONObject(i);
				if (obj != null) {
					PlayData.addSeg(new ItemSeg(obj.optString("id"), 
							null, obj.optString("seconds"), 
							F.getFinnalUrl(obj.optString("url"), exceptionString)),
							"7"
							);
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Uses only the first element of the named array: sets PlayData's url from it, marks it not
	 * cached and overwrites the duration with its seconds; an empty or missing array changes
	 * nothing.
	 */
	private boolean parseOther(JSONObject result,  String videotpye) {
		JSONArray jarry = result.optJSONArray(videotpye);
		if (jarry != null && jarry.length() > 0) {
			JSONObject obj = jarry.optJSONObject(0);
			if (obj != null) {
				PlayData.setUrl(F.getFinnalUrl(obj.optString("url"), exceptionString));
				PlayData.setCached(false);
				PlayData.setDurationSecs(obj.optInt("seconds"));
			}
		}
		return true;		
	}

	/**
	 * Reads "flvhd" the same way as the hd2 parser but tags each segment "5"; segments are
	 * appended to PlayData in array order.
	 */
	private boolean parseSegFLVHD(JSONObject result) {
		JSONArray jarry = result.optJSONArray("flvhd");
		if (jarry != null) {
			for (int i = 0; i < jarry.length(); i++) {
				JSONObject obj = jarry.optJSONObject(i);
				if (obj != null) {
					PlayData.addSeg(new ItemSeg(obj.optString("id"), 
							null, obj.optString("seconds"), 
							F.getFinnalUrl(obj.optString("url"), exceptionString)),
							"5"
							);
				}
			}
			return true;

		}
		return true;
	}

	/**
	 * Reads "mp4" the same way and tags each segment "1".
	 */
	private boolean parseSegMP4(JSONObject result) {
		JSONArray jarry = result.optJSONArray("mp4");
		if (jarry != null) {
			for (int i = 0; i < jarry.length(); i++) {
				JSONObject obj = jarry.optJSONObject(i);
				if (obj != null) {
					PlayData.addSeg(new ItemSeg(obj.optString("id"), 
							null, obj.optString("seconds"), 
							F.getFinnalUrl(obj.optString("url"), exceptionString)),
							"1"
							);
				}
			}
			return true;

		}
		return true;
	}

	/**
	 * Each array sets one URL and duration pair from its first element only: m3u8_flv sets SD,
	 * m3u8_mp4 sets HD and m3u8_hd sets HD2; an absent key leaves its pair unchanged.
	 */
	private boolean parseM3U8(JSONObject result) {
		if (result.has("m3u8_flv")) {
			JSONArray M3U8FLV = result.optJSONArray("m3u8_flv");
			if (M3U8FLV != null && M3U8FLV.length() > 0) {
				JSONObject M3U8FLVObject = M3U8FLV.optJSONObject(0);
				if (M3U8FLVObject != null) {
					PlayData.setM3u8SD(M3U8FLVObject.optString("url"));
					PlayData.setM3u8SDDuration(M3U8FLVObject.optInt("seconds"));
				}
			}
		}
		if (result.has("m3u8_mp4")) {
			JSONArray M3U8MP4 = result.optJSONArray("m3u8_mp4");
			if (M3U8MP4 != null && M3U8MP4.length() > 0) {
				JSONObject M3U8MP4Object = M3U8MP4.optJSONObject(0);
				if (M3U8MP4Object != null) {
					PlayData.setM3u8HD(M3U8MP4Object.optString("url"));
					PlayData.setM3u8HDDuration(M3U8MP4Object.optInt("seconds"));
				}
			}
		}
		if (result.has("m3u8_hd")) {
			JSONArray M3U8HD = result.optJSONArray("m3u8_hd");
			if (M3U8HD != null && M3U8HD.length() > 0) {
				JSONObject M3U8HDObject = M3U8HD.optJSONObject(0);
				if (M3U8HDObject != null) {
					PlayData.setM3u8HD2(M3U8HDObject.optString("url"));
					PlayData.setM3u8HD2Duration(M3U8HDObject.optInt("seconds"));
				}
			}
		}

		return true;
	}

	/**
	 * 视频各进度点的信息（片头、片尾等）
	 * @param result API返回的JSON数据
	 */
	private void getPointInfo(JSONObject result) {
		// The flags and the list are reset first, so a reply without points keeps no head or tail
		// from the previous video.
		PlayData.setHasHead(false);
		PlayData.setHasTail(false);

		PlayData.getPoints().clear();

		JSONArray jarry = result.optJSONArray("points");
		if (jarry != null) {
			for (int i = 0; i < jarry.length(); i++) {
				JSONObject obj = jarry.optJSONObject(i);

				if (obj != null) {
					PlayData.Point p = new PlayData.Point();
					// Converts seconds to milliseconds, so 12.5 becomes 12500.0, later truncated
					// by the int casts; a missing start makes optDouble return NaN, which casts to
					// 0.
					p.start = obj.optDouble("start") * 1000;
					p.type = obj.optString("type");	// standard, head, tail

					// When several head or tail points appear, the last one sets the position.
					if ("head".equals(p.type)) {
						PlayData.setHasHead(true);
						PlayData.setHeadPosition((int) p.start);
					}

					if ("tail".equals(p.type)) {
						PlayData.setHasTail(true);
						PlayData.setTailPosition((int) p.start);
					}

					p.title = obj.optString("title");
					p.desc = obj.optString("desc");

					// Points typed "standard" are dropped; any other type, including an empty one,
					// is kept.
					if ( ! p.type.equals("standard")) {
						PlayData.getPoints().add(p);
					}
				}
			}
		}
	}

	/**
	 * 视频各语言的信息
	 * @param result API返回的JSON数据
	 */
	private void getLanguageInfo(JSONObject result) {
		// Cleared first so no languages from an earlier reply remain; one entry is added for each
		// object in "audiolang".
		PlayData.getLanguage().clear();

		JSONArray jarry = result.optJSONArray("audiolang");
		if (jarry != null) {
			for (int i = 0; i < jarry.length(); i++) {
				JSONObject obj = jarry.optJSONObject(i);

				if (obj != null) {
					PlayData.Language lang = new PlayData.Language();
					lang.lang = obj.optString("lang");
					lang.vid = obj.optString("videoid");
					lang.isDisplay = obj.optBoolean("isplay");
					lang.langCode = obj.optString("langcode");

					PlayData.getLanguage().add(lang);
				}
			}
		}
	}
}
