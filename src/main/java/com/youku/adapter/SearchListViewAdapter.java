/*
 * Lists search results in a ListView, each row showing thumbnail, title, duration and type for one
 * VideoInfo. getView binds a row through the holder kept in its tag, fills what the duration and
 * thumbnail loaders return at once and blanks the rest; later results reach the row through
 * callbacks that look it up in the list by tag. The thumbnail tag is the video path and the
 * duration tag is the path plus "duration", matching the keys passed to the callbacks. The result
 * list can be swapped with setmVideoList, and clearImage passes through to the thumbnail loader.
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
 * 搜索列表的Adapter
 *
 */
public class SearchListViewAdapter extends BaseAdapter {
	public static final String TAG = "ListViewAdapter";

	private LayoutInflater mInflater;
	private ListView mListView;
	private ArrayList<VideoInfo> mVideoList;

	private AsyncThumbnailLoader asyncThumbnailLoader;
	private AsyncDurationLoader asyncDurationLoader;
	private HashMap<String, SoftReference<String>> durationCache;
	

	public SearchListViewAdapter(Context context, ListView listView, ArrayList<VideoInfo> videoList) {
		super();
		mInflater = LayoutInflater.from(context);
		mListView = listView;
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
	
	public void setmVideoList(ArrayList<VideoInfo> mVideoList) {
		// Only replaces the reference; getCount and getView read the new list on the next pass,
		// which the caller has to trigger, for example with notifyDataSetChanged.
		this.mVideoList = mVideoList;
	}
	
	public void setDurationCache(String url, String duration)
    {
    	durationCache.put(url, new SoftReference<String>(duration));
    }

	@Override
	public int getCount() {
		return mVideoList.size();
	}

	@Override
	public Object getItem(int position) {
		// The boxed position is returned when the lookup throws, for example on an index past the
		// end of the list, so callers must check for a VideoInfo.
		Object item = position;
		try
		{
			item = mVideoList.get(position);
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
		ViewCache viewCache;
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.item_search_listview, null);
			viewCache = new ViewCache();
			viewCache.thumbnail= (ImageView)convertView.findViewById(R.id.thumbnail);
			viewCache.title = (TextView)convertView.findViewById(R.id.title);
			viewCache.duration = (TextView)convertView.findViewById(R.id.duration);
			viewCache.type = (TextView)convertView.findViewById(R.id.type);
			convertView.setTag(viewCache);
		}
		else
		{    		
			viewCache = (ViewCache)convertView.getTag();
		}
		
		VideoInfo videoInfo = mVideoList.get(position);
		viewCache.title.setText(videoInfo.name);
		String tagMark = videoInfo.path+"duration";
		viewCache.duration.setTag(tagMark);
		viewCache.type.setText(videoInfo.type);
		viewCache.thumbnail.setTag(videoInfo.path);
		String cacheDuration = asyncDurationLoader.loadDuration(videoInfo.path, durationCache, 
				new AsyncDurationLoader.DurationCallback() {				
					@Override
					public void durationLoaded(String duration, String durationPath) 
					{
						TextView durationTextView = (TextView) mListView.findViewWithTag(durationPath);
						// A failed lookup means the row has since been rebound to another video,
						// and a null duration leaves the text blank.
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
			// Blanked so a recycled row shows no stale duration before the callback arrives.
			viewCache.duration.setText("");
		}

		
		Drawable cacheImage = asyncThumbnailLoader.loadDrawable(videoInfo.path, new AsyncThumbnailLoader.ImageCallback() {				
			@Override
			public void imageLoaded(Drawable imageDrawable, String videoImagePath) 
			{
				ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(videoImagePath);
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
			viewCache.thumbnail.setImageDrawable(null);
		}
		return convertView;
	}

	/**
	 * Child views found once at inflation and reused for every later bind of the same row.
	 */
	static class ViewCache {
		public ImageView thumbnail;
		public TextView title;
		public TextView duration;
		public TextView type;
	}
}
