/*
 * Stand-in for the native DLNA control point (com.youku.dlna.UDlna), written from the app's own
 * calls. TVs are devices, so there is one stand-in renderer on the network once init() has run.
 * It keeps its own transport state and clock; start() fetches the given URL as a TV would, so a
 * file the phone does not serve fails with the HTTP answer, and a phone server that does not
 * answer fails as a phone-side network error; either way the TV is left with no media.
 */
package com.youku.dlna;

import com.youku.uplayer.UMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;

public class UDlna {

	public static final String RENDERER = "Living room TV";

	private static final int PHONE_ASIDE_NETWORK_ERROR = -2;

	private static boolean inited;
	private static boolean searched;
	private static String state = "NO_MEDIA_PRESENT";
	private static long position;
	private static long startedAt;
	private static long duration;
	private static int volume;

	public static synchronized void init() {
		inited = true;
	}

	public static synchronized void release() {
		inited = false;
		searched = false;
		state = "NO_MEDIA_PRESENT";
	}

	public static synchronized void sendSearchPack() {
		searched = inited;
	}

	/** The renderers found by the last search, ";"-separated, or null for none. */
	public static synchronized String getClientNameList() {
		return searched ? RENDERER : null;
	}

	/**
	 * Plays the URL; resume 1 goes on from a pause. 0 on success, the HTTP status when the phone's
	 * server refuses the file, or -2 when it cannot be reached.
	 */
	public static int start(String url, String metadata, String device, int resume) {
		synchronized (UDlna.class) {
			if (resume == 1 && state.equals("PAUSED_PLAYBACK")) {
				startedAt = System.currentTimeMillis();
				state = "PLAYING";
				return 0;
			}
		}
		long length;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				synchronized (UDlna.class) {
					state = "NO_MEDIA_PRESENT";
				}
				return status;
			}
			conn.disconnect();
			length = UMediaPlayer.getFileDuration(url);
		} catch (Exception e) {
			synchronized (UDlna.class) {
				state = "NO_MEDIA_PRESENT";
			}
			return PHONE_ASIDE_NETWORK_ERROR;
		}
		synchronized (UDlna.class) {
			duration = length;
			position = 0;
			startedAt = System.currentTimeMillis();
			state = "PLAYING";
		}
		return 0;
	}

	private static long now() {
		if (state.equals("PLAYING")) {
			long at = position + System.currentTimeMillis() - startedAt;
			if (at >= duration) {
				position = duration;
				state = "STOPPED";
				return duration;
			}
			return at;
		}
		return position;
	}

	public static synchronized void pause() {
		position = now();
		if (state.equals("PLAYING")) {
			state = "PAUSED_PLAYBACK";
		}
	}

	public static synchronized void stop() {
		position = 0;
		state = "STOPPED";
	}

	public static synchronized int seek(int ms) {
		if (state.equals("NO_MEDIA_PRESENT") || state.equals("STOPPED")) {
			return -1;
		}
		position = Math.max(0, Math.min(ms, duration));
		startedAt = System.currentTimeMillis();
		return 0;
	}

	/** The play position in ms. */
	public static synchronized long getCurrentPosition() {
		return now();
	}

	public static synchronized String getCurrentTransportState(String device) {
		now();
		return state;
	}

	public static synchronized void setVolume(int level) {
		volume = level;
	}

	/** Takes the TV back from the phone: it stops showing the video. */
	public static synchronized void getBack(int which) {
		position = 0;
		state = "STOPPED";
	}
}
