package com.youku.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the screen of the context set at start-up.
 */
public class PixAndDipUtil {
	public static Context mContext;

	public static int dip2px(float dip) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
}
