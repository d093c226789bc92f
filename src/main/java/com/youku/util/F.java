/*
 * Static helpers shared across the app. Every sendMessage overload funnels into the five-argument
 * form, filling unused args with -1 and obj with null. The JSON readers turn a missing, null or
 * unreadable key into a fallback value instead of an exception. getFinnalUrl follows HTTP 302
 * redirects by hand until it reaches a URL that isFinalUrl accepts as a media file. The
 * startPlayer methods hand one or more paths to MediaplayerActivity.
 */
package com.youku.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class F {

	public static void sendMessage(Handler mhandler, int mwhat, int marg1, int marg2, Object mobj) {
		try {
			// Message.obtain reuses a pooled message. Any exception, such as a null handler, is
			// only logged, so callers never learn that the send failed.
			Message message = Message.obtain();
			message.what = mwhat;
			message.arg1 = marg1;
			message.arg2 = marg2;
			message.obj = mobj;
			mhandler.sendMessage(message);
		} catch (Exception e) {
			LogOutput.log("F", e.toString());
		}
	}

	public static void sendMessage(Handler mhandler, int mwhat, Object obj) {
		sendMessage(mhandler, mwhat, -1, -1, obj);
	}

	public static void sendMessage(Handler mhandler, int mwhat, int marg1) {
		sendMessage(mhandler, mwhat, marg1, -1, null);
	}

	public static void sendMessage(int mwhat, Handler mhandler) {
		sendMessage(mhandler, mwhat, -1, -1, null);
	}

	/**
	 * Returns "" for a missing key, an explicit JSON null or a read error, so callers cannot tell
	 * these cases from a real empty string.
	 */
	public static String getJsonValue(JSONObject json, String key) {
		try {
			if (!json.isNull(key)) {
				return json.getString(key);
			} else {
				return "";
			}
		} catch (JSONException e) {
			LogOutput.err("F", "getJsonValue JSONException");
			return "";
		}
	}

	public static float getJsonDoubleHalf(JSONObject json, String key) {
		try {
			if (!json.isNull(key)) {
				// The value is cast to float and then divided, so a stored 7 gives 3.5f; a
				// missing, null or unreadable key gives 0.
				return (float) json.getDouble(key) / 2;
			} else {
				return 0;
			}
		} catch (JSONException e) {
			LogOutput.err("F", "getJsonDoubleHalf JSONException");
		}
		return 0;
	}

	/**
	 * Returns true if any network the system reports is CONNECTED, not only the active one; a null
	 * service or list gives false.
	 */
	public static boolean hasInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isNull(String str) {
		if (str == null || str.equals("")) {
			return true;
		}
		return false;
	}

	public static String URLEncoder(String content) {
		if (content == null || "".equals(content)) {
			return "";
		}
		try {
			// The text is lowercased before encoding, so "Hello World" becomes "hello+world". If
			// encoding fails, the original unencoded text is returned.
			content = URLEncoder.encode(content.toLowerCase(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogOutput.err("F", "F.URLEncoder()" + e);
		} catch (NullPointerException ne) {
			LogOutput.err("F", "F.URLEncoder()" + ne);
		}
		return content;
	}

	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators and each line gets "\n" back, so "\r\n" endings
				// become "\n" and the result always ends with a newline when there is any text.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			LogOutput.err("F", "F.convertStreamToString()" + e);
		} finally {
			try {
				// The caller's stream is closed here in all cases, even after a read error, which
				// returns whatever text was read so far.
				is.close();
			} catch (IOException e) {
				LogOutput.err("F", "F.convertStreamToString()" + e);
			}
		}
		return sb.toString();
	}

	/**
	 * Falls back to the caller's default in for a missing key, a null, or a value getInt cannot
	 * read as an int.
	 */
	public static int getJsonInit(JSONObject json, String key, int in) {
		try {
			if (!json.isNull(key)) {
				return json.getInt(key);
			} else {
				return in;
			}
		} catch (JSONException e) {
			LogOutput.err("F", "F.getJsonInit()" + e);
		}
		return in;
	}

	/**
	 * "1", "5" and "7" all widen to "1,5,7", while "2", "4", "6" and any other value pass through
	 * unchanged; null or "" gives "".
	 */
	public static String getFormatAll(String format) {
		if (isNull(format)) {
			return "";
		} else if (format.equals("4") || format.equals("2") || format.equals("6")) {

		} else if (format.equals("5")) {
			format = "1,5,7";
		} else if (format.equals("7")) {
			format = "1,5,7";
		} else if (format.equals("1")) {
			format = "1,5,7";
		}
		return format;
	}

	public static boolean isFinalUrl(String url) {
		// The check ignores case and surrounding spaces, so " VIDEO.MP4 " counts as final.
		url = url.toLowerCase().trim();
		return url.endsWith(".3gp") || url.endsWith(".mp4") || url.endsWith(".3gphd")
				|| url.endsWith(".flv") || url.endsWith(".3gp") || url.endsWith(".m3u8");
	}

	/**
	 * A URL that already ends in a media extension is returned as is. Otherwise one request is
	 * made with automatic redirects off: a 302 takes the Location header, either accepting it or
	 * recursing on it, and any other status, bad URL or I/O error yields null.
	 */
	public static String getFinnalUrl(String url, String Tag) {
		try {
			if (!isFinalUrl(url)) {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setInstanceFollowRedirects(false);
				con.connect();
				if (con.getResponseCode() == 302) {
					String location = con.getHeaderField("Location");
					con.disconnect();
					if (isFinalUrl(location)) {
						url = location;
					} else {
						url = getFinnalUrl(location, Tag);
					}
				} else {
					url = null;
				}
			}
		} catch (MalformedURLException e) {
			Tag = Tag + e.toString();
			LogOutput.err("F", "Task_getVideoUrl.getLastUrl()," + e);
			url = null;
		} catch (IOException ioe) {
			Tag = Tag + ioe.toString();
			LogOutput.err("F", "Task_getVideoUrl.getLastUrl()," + ioe);
			url = null;
		}
		return url;
	}
	
	public static void startPlayer(Context context,String[] filePath){
		Intent intent = new Intent(context,MediaplayerActivity.class);
		// The extra key is the text of the input_file string resource. This overload stores a
		// String[] under it and the other stores a single String.
		intent.putExtra(context.getResources().getString(R.string.input_file), filePath);
		context.startActivity(intent);
	}
	public static void startPlayer(Context context,String filePath){
		Intent intent = new Intent(context,MediaplayerActivity.class);
		intent.putExtra(context.getResources().getString(R.string.input_file), filePath);
		context.startActivity(intent);
	}
}
