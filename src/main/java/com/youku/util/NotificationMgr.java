/*
 * Shows one ongoing download notification under a fixed id and updates its progress bar as bytes
 * arrive. Calls must come in this order: set mSize to the total byte count, call setUpNotification
 * to build the notification, pass each chunk read to updateNotification, then call
 * finishNotification. finishNotification turns the entry into one that opens the downloaded
 * package when tapped. deleteNotification removes the entry instead.
 */
package com.youku.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.youku.config.Config;
import com.youku.ui.R;
import com.youku.ui.WelcomeActivity;

public class NotificationMgr {
	/**
	 * Total number of bytes expected. It must be nonzero before the first update, because getRate
	 * divides by it.
	 */
	public int mSize;
	private int mDownloadSize;
	private int mOldRate;
	/**
	 * A new percentage must exceed this value before it is shown, and the value rises by 7 each
	 * time one is shown.
	 */
	private int mUpatethreshold = 0;
	private Notification notification;
	  /** Members */
    //  The context.
    private Context mContext;
    private NotificationManager mNotificationManager;
    // A unique Id for this notification. Used for cancelling it.
    private static final int ONGOING_ID = 18;
    public NotificationMgr(Context context) {
        // Set members
        mContext = context;
        // Get notification manager.
        mNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    public void updateNotification(int readSize)
    {
		  int rate = getRate(readSize);
		  // Redraws only when the percentage changes, which limits the number of notify calls.
		  if (rate != mOldRate){		  
		      mOldRate = rate;
		      RemoteViews contentView = notification.contentView;
		      contentView.setTextViewText(R.id.rate, new StringBuilder(String.valueOf(rate)).append("%").toString());
		      contentView.setProgressBar(R.id.progress, 100, rate, false);    	
		      mNotificationManager.notify(ONGOING_ID, notification);
		  }
    }
    
	/**
	 * Example with mSize 1000: a total of 80 bytes gives 8, which is above 0, so the threshold
	 * becomes 7 and 8 is returned. A total of 120 gives 12 and the threshold becomes 14. A total
	 * of 130 gives 13, which is not above 14, so the previous 12 is returned. The long multiply
	 * keeps mDownloadSize*100 from overflowing an int.
	 */
	private int getRate(int readSize) {
		mDownloadSize += readSize;
		int rate = (int) (mDownloadSize * 100L / mSize);
		if(rate > mUpatethreshold)
		{
			mUpatethreshold += 7;
		}
		else
		{
			rate = mOldRate;
		}
		return rate;
	}
	
	public void finishNotification(){
		// Plain assignment replaces FLAG_ONGOING_EVENT, so the user can dismiss the entry. Setting
		// contentView to null drops the progress layout in favour of the standard view set by
		// setLatestEventInfo below.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.contentView = null;
		FileUtils fileUtils = new FileUtils();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// If downloadType matches neither value, the intent carries no data.
		if(UpdateManager.downloadType == Config.UPDATE)
		{
			intent.setDataAndType(Uri.parse("file://" + fileUtils.getFilePath(".UPlayer/UpdateRelease.apk")), 
			     "application/vnd.android.package-archive");
		}
		else if(UpdateManager.downloadType == Config.DECODER)
		{
			intent.setDataAndType(Uri.parse("file://" + fileUtils.getFilePath(".UPlayer/" + WelcomeActivity.cpuarch + "/DecodeLib.apk")), 
				     "application/vnd.android.package-archive");
		}
	    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, 
	    		intent, 0);
        notification.setLatestEventInfo(mContext, mContext.getText(R.string.download_finish).toString(), mContext.getText(R.string.download_file_finish).toString(),
                    contentIntent);
        mNotificationManager.notify(ONGOING_ID, notification);
	}
	
	public void setUpNotification(){
		int icon = R.drawable.uplayer_notification;
		long when = System.currentTimeMillis();
	    notification = new Notification(icon, mContext.getText(R.string.start_download).toString(), when);
	    notification.flags |= Notification.FLAG_ONGOING_EVENT;
	    // Set view.
	    RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notification_layout);
	    contentView.setTextViewText(R.id.fileName, "UPlayer");
	    notification.contentView = contentView;
	    // Takes the major version from the release string; for example, "2.3.7" gives 2.
	    if (Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]) < 4) {
	        // Releases below 4 get an empty content intent.
	        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, null, 0);
	        notification.contentIntent = contentIntent;
	    }
	    mNotificationManager.notify(ONGOING_ID,notification); 
	}
	
	public void deleteNotification(){
		  mNotificationManager.cancel(ONGOING_ID);
	}
}
