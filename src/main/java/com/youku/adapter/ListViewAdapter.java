/*
 * Adapts a Channel's video list to a ListView, one row per video with thumbnail, star rating,
 * title, duration and a numeric grade. Thumbnails come from an AsyncThumbnailLoader keyed by the
 * image URL: a drawable returned at once is used directly, otherwise a loading placeholder shows
 * until the callback finds the ImageView by that URL tag, sets it and asks the list to redraw.
 * clearImage passes straight through to the loader.
 */
package com.youku.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.youku.ui.R;
import com.youku.util.AsyncThumbnailLoader;
import com.youku.util.LogOutput;
import com.youku.vo.Channel;
import com.youku.vo.VideoInfo;

/**
 * 首页展开列表的Adapter
 */
public class ListViewAdapter extends BaseAdapter {
	public static final String TAG = "ListViewAdapter";

	private LayoutInflater mInflater;
	private ListView mListView;
	private Channel mChannel;

	private AsyncThumbnailLoader asyncThumbnailLoader;

	public ListViewAdapter(Context context, ListView listView, Channel channels) {
		super();
		mInflater = LayoutInflater.from(context);
		mListView = listView;
		mChannel = channels;
		if (asyncThumbnailLoader == null)
		{
			asyncThumbnailLoader = new AsyncThumbnailLoader(context, false);
		}
	}

	@Override
	public int getCount() {
		return mChannel.nowSize;
	}

	@Override
	public Object getItem(int position) {
		// Starts as the boxed position, so a failed lookup, such as an index past the end of
		// videoList, returns an Integer rather than a VideoInfo and callers must check the type.
		Object item = position;
		try
		{
			item = mChannel.videoList.get(position);
		}
		catch (Exception e) 
		{
			LogOutput.log(TAG, "ListViewAdapter.getItem() Exception");
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void clearImage()
	{
		asyncThumbnailLoader.clearImage();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.item_video_listview, null);

		// A new holder is filled on every call, even for recycled views, so the setTag below
		// always replaces the old one.
		VideoHolder holder = new VideoHolder();
		holder.imageView = (ImageView) convertView
				.findViewById(R.id.thumbnail);
		holder.rateView = (RatingBar) convertView.findViewById(R.id.ratingbar);
		holder.titleView = (TextView) convertView.findViewById(R.id.title);
		holder.durationView = (TextView) convertView
				.findViewById(R.id.duration);
		holder.gradeView = (TextView) convertView.findViewById(R.id.grade);

		convertView.setTag(holder);
		VideoInfo video = mChannel.videoList.get(position);
		holder.imageView.setTag(video.imageURL);
		Drawable imageDrawable = asyncThumbnailLoader.loadDrawable(
				video.imageURL, new AsyncThumbnailLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) mListView
								.findViewWithTag(imageUrl);
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag
									.setBackgroundDrawable(imageDrawable);
							// Forces every visible row through getView again after a thumbnail
							// arrives.
							notifyDataSetChanged();
						}
					}
				});
		if (imageDrawable == null) {
			holder.imageView
					.setBackgroundResource(R.drawable.img_loading);
		} else {
			holder.imageView.setBackgroundDrawable(imageDrawable);
		}
		holder.rateView.setRating(video.starNum);
		holder.titleView.setText(video.name);
		holder.durationView.setText(video.duration);
		// Doubles the star value and keeps one decimal: starNum 4.3 becomes 86 after rounding,
		// then 8.6.
		holder.gradeView.setText(String.valueOf((float) Math
				.round(video.starNum * 20) / 10));

		return convertView;
	}
}
