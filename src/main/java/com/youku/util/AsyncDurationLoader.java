/*
 * Resolves a video file's duration as display text. It first checks a caller-supplied cache of
 * soft references; on a miss it runs a background task that reads a content-provider table and, if
 * the path is not stored there, measures the file through UMediaPlayer and inserts the result.
 * loadDuration returns a cached string at once. Otherwise it returns null and later delivers the
 * result through DurationCallback on a Handler. getDuration records success or failure in the
 * shared message field, and the task reads that field under the same lock so each lookup keeps its
 * own code.
 */
package com.youku.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.youku.database.DirectoryPathDatabase;
import com.youku.uplayer.UMediaPlayer;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncDurationLoader {

	public static final String TAG = "AsyncDurationLoader";
	
	// 成功
	private static final int SUCCESS = 1;
	// 失败
	private static final int FAILED = 0;
	
	//消息
	private int message;
	
	private ContentResolver resolver;
	
	//上下文
	public Context mContext;
	
	public AsyncDurationLoader(Context context) {
		this.mContext = context;
		resolver = context.getContentResolver();
	}
	
	//最外调动加载方法
	public String loadDuration(final String videoPath, final HashMap<String, SoftReference<String>> durationCache, 
			final DurationCallback durationCallback) {
		LogOutput.log(TAG, "loadDuration");
		//把加载完毕的数据返回到主线程中
		final Handler handler = new Handler() {
		
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
					case FAILED:
						// The second argument is the path with "duration" appended, e.g.
						// "/sdcard/a.mp4duration", not the bare path.
						durationCallback.durationLoaded(null, videoPath + "duration");
						break;
					case SUCCESS:
						durationCallback.durationLoaded((String)(message.obj), videoPath + "duration");
						break;
					default:
						break;
				}
			}
			
		};
		
		//先从内存集合中获取……
		if (durationCache.containsKey(videoPath)) {
			SoftReference<String> softReference = durationCache.get(videoPath);
			// The soft reference may have been cleared by the garbage collector; a null falls
			// through to a fresh lookup.
			String duration = softReference.get();
			if (duration != null) {
				return duration;
			}
		}
		
		//再从数据库中获取琐……
		new YoukuAsyncTask<Void, Void, String>() {
			// This lookup's own result code, read with its duration.
			int what;

			@Override
			protected String doInBackground(Void... params) {
				// getDuration is synchronized on this loader too, so holding the lock across the
				// call and the read of message keeps another task from overwriting the code in
				// between.
				synchronized (AsyncDurationLoader.this) {
					String duration = getDuration(videoPath);
					what = AsyncDurationLoader.this.message;
					return duration;
				}
			}
			
			@Override
			protected void onPostExecute(String duration) {
				//把新获取的时长放回集合中……
				durationCache.put(videoPath, new SoftReference<String>(duration));
				//把新获取的时长发送到主线程中……
				Message message = handler.obtainMessage(what, duration);
				handler.sendMessage(message);
			}
		}.execute();
		return null;
	}
	
	public synchronized String getDuration(String path) {
		LogOutput.log(TAG, "getDuration()");
		int totalTime = 0;
        LogOutput.log(TAG, "path = " + path);
	    Cursor cursor = resolver.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null, "videoFilePath = ?", new String[] { path }, null);
        LogOutput.log(TAG, "cursor.getCount() = " + (cursor == null ? null : cursor.getCount()));
        //数据库中已经存在视频时长
        if (cursor != null && cursor.getCount() > 0) {
        	// Only the first matching row is read.
        	cursor.moveToNext();
        	totalTime = cursor.getInt(cursor.getColumnIndex("videoTotalTime"));
        	cursor.close();
        }
        //数据库中还没有的话则通过uplayer去取并缓存到数据库中
        else {
            if (cursor != null) {
                cursor.close();
            }
            // A zero duration is inserted as well, so later lookups of that path read 0 from the
            // table and report FAILED again.
            totalTime = UMediaPlayer.getFileDuration(path);
            ContentValues values = new ContentValues();
            values.put("videoFilePath", path);
            values.put("videoTotalTime", totalTime);
            resolver.insert(DirectoryPathDatabase.DURATION_CONTENT_URI, values);
        }
        String time = SubtitleManager.time2string(totalTime);
        //成功还是失败……
        message = (totalTime == 0 ? FAILED : SUCCESS);
		return time;
	}
		
	//时长加载回调
	public interface DurationCallback {
		public void durationLoaded(String duration, String videoPath);
	}
	
}
