/*
 * Plain holder of a row's child views, attached as a view tag so an adapter can bind image,
 * rating, title, duration and grade.
 */
package com.youku.adapter;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.youku.widget.RobbinTextView;

/**
 * ListView绑定的模型
 */
public class VideoHolder {
	public TextView pathView;
	public ImageView imageView;
	public TextView titleView;
	public TextView durationView;
	public TextView gradeView;
	public RatingBar rateView;
	public RobbinTextView recommendView;
}
