package com.youku.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view that shows a recommendation in a video row.
 */
public class RobbinTextView extends TextView {
	public RobbinTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
