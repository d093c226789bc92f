/*
 * Loads an animation resource by id through AnimationUtils, and returns null instead when no
 * Context is given.
 */
package com.youku.widget;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class YoukuAnimation {
	public static Animation obtain(Context context, int animId) {
		if(context == null) {
			return null;
		}
		return AnimationUtils.loadAnimation(context, animId);
	}
}
