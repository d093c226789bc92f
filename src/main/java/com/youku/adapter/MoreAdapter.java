/*
 * Shows a whole list of videos in a GridView, reusing the home row layout with title, duration and
 * thumbnail per cell. Each getView call fills a cell at once from whatever the duration and
 * thumbnail loaders return and blanks what they do not yet have; late results arrive through
 * callbacks that find the cell in the grid by tag. Thumbnails are tagged with the video path and
 * duration fields with the path plus "duration", the same keys the callbacks receive. The duration
 * map lives here, is passed to the loader on each bind and can be filled from outside via
 * setDurationCache.
 */
package com.youku.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.youku.ui.R;
import com.youku.util.AsyncDurationLoader;
import com.youku.util.AsyncThumbnailLoader;
import com.youku.util.LogOutput;
import com.youku.vo.VideoInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 更多GridView的Adapter
 */
public class MoreAdapter extends BaseAdapter {
	public static final String TAG = "MoreAdapter";
	private LayoutInflater mInflater;
	private GridView mGridView;
	/**
	 * Held by reference, so getCount and getView see changes made to this list elsewhere once the
	 * adapter is notified.
	 */
	private ArrayList<VideoInfo> mVideoList;
	
	private AsyncThumbnailLoader asyncThumbnailLoader;
	private AsyncDurationLoader asyncDurationLoader;
	private HashMap<String, SoftReference<String>> durationCache;
	
	public MoreAdapter(Context context, GridView girdView, ArrayList<VideoInfo> videoList) {
		super();
        mInflater = LayoutInflater.from(context);
        mGridView = girdView;
        mVideoList = videoList;
        if (asyncThumbnailLoader == null)
        {
        	asyncThumbnailLoader = new AsyncThumbnailLoader(context, true);
        }
        
        if (asyncDurationLoader == null)
        {
        	asyncDurationLoader = new AsyncDurationLoader(context);
			durationCache = new HashMap<String, SoftReference<String>>();
        }
	}	
	
	public void setDurationCache(String url, String duration)
    {
    	// Wrapped in a soft reference, so the entry may vanish under memory pressure and the
    	// duration would then be fetched again.
    	durationCache.put(url, new SoftReference<String>(duration));
    }
	
	@Override
	public int getCount() {
		LogOutput.log(TAG, "getCount size = " + mVideoList.size());
		return mVideoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mVideoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogOutput.log(TAG, "getView()");
		ViewCache viewCache;
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.list_item_home, null);
			viewCache = new ViewCache();
			viewCache.thumbnail= (ImageView)convertView.findViewById(R.id.thumbnail);
			viewCache.mask = (ImageView)convertView.findViewById(R.id.mask);
			viewCache.title = (TextView)convertView.findViewById(R.id.title);
			viewCache.duration = (TextView)convertView.findViewById(R.id.duration);
			convertView.setTag(viewCache);
		}
		else
		{    		
			// A recycled cell carries the ViewCache set when it was first inflated, so
			// findViewById runs only once per cell.
			viewCache = (ViewCache)convertView.getTag();
		}
		
		VideoInfo videoInfo = mVideoList.get(position);
		viewCache.title.setText(videoInfo.name);
		String tagMark = videoInfo.path+"duration";
		viewCache.duration.setTag(tagMark);
		viewCache.thumbnail.setTag(videoInfo.path);
		String cacheDuration = asyncDurationLoader.loadDuration(videoInfo.path, durationCache, 
				new AsyncDurationLoader.DurationCallback() {				
					@Override
					public void durationLoaded(String duration, String durationPath) 
					{
						TextView durationTextView = (TextView) mGridView.findViewWithTag(durationPath);
						if(durationTextView != null && duration != null){
							durationTextView.setText(duration);
						}
					}
		});
		if (cacheDuration != null)
		{
			viewCache.duration.setText(cacheDuration);
		}
		else
		{
			// Blanking prevents a reused cell from showing the previous video's duration while the
			// new one loads.
			viewCache.duration.setText("");
		}
		
		Drawable cacheImage = asyncThumbnailLoader.loadDrawable(videoInfo.path, new AsyncThumbnailLoader.ImageCallback() {				
			@Override
			public void imageLoaded(Drawable imageDrawable, String videoImagePath) 
			{
				ImageView imageViewByTag = (ImageView) mGridView.findViewWithTag(videoImagePath);
				if(imageViewByTag != null){
					imageViewByTag.setImageDrawable(imageDrawable);
				}
			}
		});
		if (cacheImage != null)
		{
			viewCache.thumbnail.setImageDrawable(cacheImage);
		}
		else
		{
			// Clearing the image likewise stops an old thumbnail from staying in a reused cell.
			viewCache.thumbnail.setImageDrawable(null);
		}
		return convertView;
	}

	static class ViewCache {
		public ImageView thumbnail;
		public ImageView mask;
		public TextView title;
		public TextView duration;
	}
}
