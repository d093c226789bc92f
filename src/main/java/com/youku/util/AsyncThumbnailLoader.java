/*
 * Loads video thumbnails off the main thread: from a network URL when isLocalMode is false,
 * otherwise by reading or generating a local thumbnail through UThumbnailer. Results go into a
 * private map of soft references keyed by path. loadDrawable returns a cached drawable straight
 * away, or else returns null and later calls ImageCallback through a Handler created in the
 * calling thread. The thumbnail region is read once in the constructor and gives the size of
 * generated thumbnails. An out-of-memory error while decoding empties the whole cache.
 */
package com.youku.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.youku.thumbnailer.UThumbnailer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 在AsyncTask中去加载图片并加入缓存
 */
public class AsyncThumbnailLoader {

	public static final String TAG = "AsyncThumbnailLoader";
	
	// 成功
	private static final int SUCCESS = 1;
	// 失败
	private static final int FAILED = 0;
	
	//消息
	private int message;
	//缓存集合
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	//上下文
	public Context mContext;
	//是否是本地模式
	public Boolean isLocalMode;
	
    //竖屏取缩略图的区域
	private UThumbnailer.ThumbnailRegion mThumbnailRegion;
	
	/**
	 * isLocalMode must not be null, since the background task unboxes it to choose the load path.
	 */
	public AsyncThumbnailLoader(Context context, Boolean isLocalMode) {
		this.mContext = context;
		this.isLocalMode = isLocalMode;
		mThumbnailRegion = UThumbnailer.getThumbnailRegion(mContext);
	}
	
	//最外调动加载方法
	public Drawable loadDrawable(final String videoPath, final ImageCallback imageCallback) {
		//把加载完毕的数据返回到主线程中
		final Handler handler = new Handler() {
		
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
					case FAILED:
						imageCallback.imageLoaded(null, videoPath);
						break;
					case SUCCESS:
						imageCallback.imageLoaded((Drawable)(message.obj), videoPath);
						break;
					default:
						break;
				}
			}
			
		};
		
		//先从内存集合中获取……
		if (imageCache.containsKey(videoPath)) {
			SoftReference<Drawable> softReference = imageCache.get(videoPath);
			// A cleared reference gives null, and the image is loaded again.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		
		//再异步加载……
		new YoukuAsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				Drawable drawable = null;
				//加载在线视频……
				if (!isLocalMode) {
					 drawable = loadImageFromUrl(videoPath);
				//加载本地视频……
				} else {
					drawable = loadThumbnailFromPath(videoPath);
				}
				return drawable;
			}
			
			@Override
			protected void onPostExecute(Drawable drawable) {
				//把新下载的图片放回集合中……
				synchronized (AsyncThumbnailLoader.this) {
					// The entry is written even for a null drawable; a later call finds a null
					// referent and reloads.
					imageCache.put(videoPath, new SoftReference<Drawable>(drawable));
				}
				//把新下载的图片发送到主线程中……
				// The what follows from this task's own drawable, as the load methods set it; the
				// shared message field may already hold another task's result.
				Message message = handler.obtainMessage(drawable == null ? FAILED : SUCCESS, drawable);
				handler.sendMessage(message);
			}
		}.execute();
		return null;
	}
	
	// 清楚图片
	public synchronized void clearImage() {
		Drawable drawable = null;
		// Detaching each drawable's callback drops its link to the view that drew it before the
		// references are cleared.
		for (String key : imageCache.keySet()) {
			drawable = imageCache.get(key).get();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			imageCache.get(key).clear();
		}
		imageCache.clear();
	}

	// 根据url清楚图片
	public void clearImage(String url) {
		// Unlike clearImage(), this overload is not synchronized; unknown paths are ignored.
		if (imageCache != null && imageCache.get(url) != null) {
			Drawable drawable = null;
			drawable =imageCache.get(url).get();
			if (drawable != null) {
				drawable.setCallback(null);
			}
			imageCache.get(url).clear();
			imageCache.remove(url);
		}
	}
		
	//通过网络地址下载图片并返回成功还是失败（默认失败）
	public Drawable loadImageFromUrl(String urlpath) {
		URL url = null;
	    InputStream myFileInputStream = null;
	    Drawable drawable = null;
	    
	    try {
	        url = new URL(urlpath);
	        // On any failure here the stream stays null and FAILED is recorded, but decoding is
	        // still attempted below.
	        myFileInputStream = (InputStream) url.getContent();
        } catch (Exception e) {
        	message = FAILED;
        	LogOutput.err(TAG, "AsyncImageLoader.loadImageFromUrl() Exception");
        }
	    
        try {
        	drawable = Drawable.createFromStream(myFileInputStream, "src");
        	message = (drawable == null ? FAILED : SUCCESS);
        } catch (OutOfMemoryError e) {
        	LogOutput.err(TAG, "AsyncImageLoader.loadImageFromUrl() OutOfMemoryError");
        	// Decoding ran out of memory, so every cached image is released before reporting
        	// failure.
        	clearImage();
        	drawable = null;
        	message = FAILED;
        }
        try {
        	if (myFileInputStream != null) {
        		myFileInputStream.close();
        	}
        } catch (IOException e) {
        	LogOutput.err(TAG, "AsyncImageLoader.loadImageFromUrl() close");
        }
	    return drawable;
   }
	
	//通过文件路径获取本地缩略图
	public Drawable loadThumbnailFromPath(String path) {
		Drawable drawable = UThumbnailer.getDrawable(path);
        if (drawable == null) {
            String thumbnailPath = UThumbnailer.getThumailPath(path);
            LogOutput.log(TAG, "path = " + path);
            // The return code is only logged; success is judged by whether the second getDrawable
            // call finds a thumbnail.
            int result = UThumbnailer.genThumbnail(path, thumbnailPath, "Jpeg", mThumbnailRegion.width, mThumbnailRegion.height, 1, false);
            LogOutput.log(TAG, "result = " + result);
            drawable = UThumbnailer.getDrawable(path);
        }
        message = (drawable == null ? FAILED : SUCCESS);
	    return drawable;
   }
	
	
	//自定义画图回调
	public interface ImageCallback {
		public void imageLoaded(Drawable drawable, String path);
	}
	
}
