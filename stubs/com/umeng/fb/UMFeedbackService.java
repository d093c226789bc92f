/*
 * Stand-in for the feedback SDK (com.umeng.fb.UMFeedbackService), written from the app's own calls.
 * There is no feedback server here: it only records what it was asked to do.
 */
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;

public class UMFeedbackService {

	/** How new replies are to be announced; null until the app enables it. */
	public static NotificationType replyNotification;

	public static boolean goBackButtonVisible;

	/** The screen that last asked for the feedback form. */
	public static Activity openedFrom;

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		replyNotification = type;
	}

	public static void setGoBackButtonVisible() {
		goBackButtonVisible = true;
	}

	/**
	 * Only keeps the activity here, unlike the Umeng SDK, which opens its feedback screen from it.
	 */
	public static void openUmengFeedbackSDK(Activity activity) {
		openedFrom = activity;
	}
}
