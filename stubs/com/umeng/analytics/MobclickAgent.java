/*
 * Stand-in for the analytics SDK (com.umeng.analytics.MobclickAgent), written from the app's own
 * calls. It sends nothing: it records what it is told, in order, for whoever wants to look.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {

	/** Every call, as "method:arguments", oldest first. */
	public static final List<String> record = Collections.synchronizedList(new ArrayList<String>());

	private static void note(String what) {
		record.add(what);
	}

	public static void onResume(Context context) {
		note("onResume:" + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		note("onPause:" + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String event) {
		note("onEvent:" + event);
	}

	public static void onEvent(Context context, String event, String label) {
		note("onEvent:" + event + "," + label);
	}

	public static void onEventBegin(Context context, String event, String label) {
		note("onEventBegin:" + event + "," + label);
	}

	public static void onEventEnd(Context context, String event, String label) {
		note("onEventEnd:" + event + "," + label);
	}

	public static void onError(Context context) {
		note("onError");
	}

	/**
	 * Fetches nothing, unlike the Umeng SDK, which pulls the app's online parameters from its
	 * servers on this call.
	 */
	public static void updateOnlineConfig(Context context) {
		note("updateOnlineConfig");
	}

	public static void flush(Context context) {
		note("flush");
	}
}
