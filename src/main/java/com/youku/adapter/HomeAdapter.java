/*
 * Feeds up to ten videos of a HomeFolder into a HorizontalListView, one row each with title,
 * duration and thumbnail. getView fills a row at once from whatever the two async loaders return
 * and leaves the rest blank. Late results come back through callbacks that find the target view in
 * the gallery by tag, so the tags set in getView must match the keys the callbacks receive. The
 * duration map is owned here, handed to the duration loader on each bind and can be filled from
 * outside through setDurationCache.
 */
package com.youku.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.youku.ui.R;
import com.youku.util.AsyncDurationLoader;
import com.youku.util.AsyncThumbnailLoader;
import com.youku.util.LogOutput;
import com.youku.vo.HomeFolder;
import com.youku.vo.VideoInfo;
import com.youku.widget.HorizontalListView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 首页HorizontalListView的Adapter
 */
public class HomeAdapter extends BaseAdapter {
	public static final String TAG = "HomeAdapter";
	
	private LayoutInflater mInflater;
	private HorizontalListView mGallery;
	private HomeFolder mFolder;
	
	private AsyncThumbnailLoader asyncThumbnailLoader;
	private AsyncDurationLoader asyncDurationLoader;
	/**
	 * Keyed by video path; the values are soft references, so the garbage collector may clear an
	 * entry under memory pressure and that duration then has to be loaded again.
	 */
	private HashMap<String, SoftReference<String>> durationCache;
	
	public boolean isLocalMode;
	
	public HomeAdapter(Context context, HorizontalListView gallery, HomeFolder folder) {
		super();
		LogOutput.log(TAG, "HomeAdapter called!");
        mInflater = LayoutInflater.from(context);
        mGallery = gallery;
        mFolder = folder;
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
    	durationCache.put(url, new SoftReference<String>(duration));
    }
	
	@Override
	public int getCount() {
		// Caps the row count at ten: nowSize 15 gives 10 and nowSize 3 gives 3, so positions past
		// nine are never requested even when videoList holds more.
		return (mFolder.nowSize <= 10) ? mFolder.nowSize: 10;
	}

	@Override
	public Object getItem(int position) {
		return mFolder.videoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogOutput.log(TAG, "HomeAdapter : getView()");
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
			viewCache = (ViewCache)convertView.getTag();
		}
		
		VideoInfo videoInfo = mFolder.videoList.get(position);
		viewCache.title.setText(videoInfo.name);
		// The suffix keeps the duration tag apart from the thumbnail tag, which is the bare path:
		// for path "/a.mp4" the TextView gets "/a.mp4duration" and the ImageView "/a.mp4", so each
		// findViewWithTag in the callbacks hits the right child.
		String tagMark = videoInfo.path+"duration";
		viewCache.duration.setTag(tagMark);
		viewCache.thumbnail.setTag(videoInfo.path);
		String cacheDuration = asyncDurationLoader.loadDuration(videoInfo.path, durationCache, 
				new AsyncDurationLoader.DurationCallback() {				
					@Override
					public void durationLoaded(String duration, String durationPath) 
					{
						// A recycled row has been retagged for another video, so the lookup finds
						// nothing and a late result for the old video is dropped instead of
						// landing in the wrong row.
						TextView durationTextView = (TextView) mGallery.findViewWithTag(durationPath);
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
			// Clearing stops a recycled row from showing the previous video's duration until the
			// callback arrives.
			viewCache.duration.setText("");
		}

		
		Drawable cacheImage = asyncThumbnailLoader.loadDrawable(videoInfo.path, new AsyncThumbnailLoader.ImageCallback() {				
			@Override
			public void imageLoaded(Drawable imageDrawable, String videoImagePath) 
			{
				ImageView imageViewByTag = (ImageView) mGallery.findViewWithTag(videoImagePath);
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

	static class ViewCache {
		public ImageView thumbnail;
		public ImageView mask;
		public TextView title;
		public TextView duration;
	}
}
