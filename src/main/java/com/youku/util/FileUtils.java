/*
 * Video and file helpers around external storage. The static finders list video files either by
 * walking a whole tree (with durations cached through a content provider) or from one folder only.
 * Instance methods resolve names against the storage root captured in SDPATH. write2SDFromInput
 * copies a stream into a file while updating a NotificationMgr, and checks the byte count. For
 * decoder downloads it reports start, finish or failure to the handler. The static stopDownload
 * flag lets quitDownload cancel a running copy from elsewhere.
 */
package com.youku.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.youku.config.Config;
import com.youku.database.DirectoryPathDatabase;
import com.youku.ui.ImportActivity;
import com.youku.ui.WelcomeActivity;
import com.youku.uplayer.UMediaPlayer;
import com.youku.vo.VideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class FileUtils {
	public static final String TAG = "FileUtil";
	
	/**
	 * Ends with "/", so names are appended directly: getFilePath("a/b.mp4") gives the storage root
	 * followed by "/a/b.mp4".
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";
	private Context mContext;
	private Handler handler;
	private NotificationMgr notificationMgr;

	public FileUtils() {
	}

	public static String getDirectory(String path) {
		File f = new File(path);
		return f.getParent();
	}

	public static Boolean isExist(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	/**
	 * Duration lookup is cached per path. A hit reads videoTotalTime from the first matching row.
	 * A miss asks UMediaPlayer for the duration and inserts a new row, so only the first call per
	 * file pays for probing it. Either way the value is formatted by SubtitleManager.time2string.
	 */
	public static String getDuration(String path, ContentResolver cr) {
		LogOutput.log(TAG,"getDuration()");
		LogOutput.log(TAG,"path = "+ path);

		Cursor cursor = null;

		int totalTime = 0;
		
		String selection = "videoFilePath = ?";
		cursor = cr.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null,
				selection, new String[] { path }, null);

		LogOutput.log(TAG,"cursor.getCount() = "+ (cursor == null ? null : cursor.getCount()));
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			totalTime = cursor.getInt(cursor.getColumnIndex("videoTotalTime"));
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			totalTime = UMediaPlayer.getFileDuration(path);
			ContentValues mContentValues = new ContentValues();
			mContentValues.put("videoFilePath",path);
			mContentValues.put("videoTotalTime", totalTime);
			cr.insert(DirectoryPathDatabase.DURATION_CONTENT_URI, mContentValues);
		}
		
		return SubtitleManager.time2string(totalTime);
	}
	
	/**
	 * Walks the tree breadth first through the queue, descending into every readable subfolder.
	 * Names starting with "." are skipped, which hides both files and whole folders. A file
	 * matches when its name contains curName (case sensitive; "" matches all) and checkExtension
	 * accepts it. Each match calls getDuration, which may insert a cache row.
	 */
	public static ArrayList<VideoInfo> findVideos(String curDirectory,String curName, ContentResolver cr){
		LogOutput.log(TAG, "findVideos  start");
		ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();
		Queue<File> mQueue = new LinkedList<File>();

		File f = new File(curDirectory);
		mQueue.offer(f);

		while(!mQueue.isEmpty()) {
			File dir = mQueue.poll();
			LogOutput.log(TAG, "dir = "+dir);
			
			File []temp = dir.listFiles();
			// 无法读取的目录直接跳过
			if (temp == null) {
				continue;
			}
			for(int i = 0; i < temp.length; ++i) {
				if(temp[i].getName().startsWith("."))
					continue;
				if(temp[i].isDirectory()) {
					mQueue.offer(temp[i]);
				} else {
					if(temp[i].getName().contains(curName) && ImportActivity.checkExtension(temp[i])) {
						VideoInfo videoInfo = new VideoInfo();

						videoInfo.path = temp[i].getAbsolutePath();
						// If the name cannot be split, name and type keep VideoInfo's defaults
						// while path and duration are still set.
						String[] nameAndType = VideoNameDisplay.getVideoNameWithEXT(temp[i].getName());
						if(nameAndType != null)
						{
						videoInfo.name = nameAndType[0];
						videoInfo.type = nameAndType[1];
						}
						videoInfo.duration = getDuration(videoInfo.path,cr);
						videoList.add(videoInfo);
					}
				}
			}
		}
		return videoList;
	}
	
	/**
	 * Looks at one folder only, with no duration lookup; the name keeps its extension, unlike
	 * findVideoFiles, which strips it with removeSuffix.
	 */
	public static ArrayList<VideoInfo> findVideos(String curDirectory){
		LogOutput.log(TAG, "findVideos  start");
		ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();

		File f = new File(curDirectory);
			
			File []temp = f.listFiles();
			// A missing or unreadable folder holds no videos.
			if (temp == null) {
				return videoList;
			}
			for(int i = 0; i < temp.length; ++i) {
				if(temp[i].getName().startsWith("."))
					continue;
				if(ImportActivity.checkExtension(temp[i])) {
					VideoInfo videoInfo = new VideoInfo();
					videoInfo.duration = "";
					videoInfo.path = temp[i].getAbsolutePath();
					videoInfo.name = temp[i].getName();
					
					videoList.add(videoInfo);
				}
			}
		LogOutput.log(TAG, "findVideos end");
		return videoList;
	}
	
	public static ArrayList<VideoInfo> findVideoFiles(String curDirectory){
		LogOutput.log(TAG, "findVideoFiles  start");
		ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();

		File f = new File(curDirectory);
			
			File []temp = f.listFiles();
			// A missing or unreadable folder holds no videos.
			if (temp == null) {
				return videoList;
			}
			for(int i = 0; i < temp.length; ++i) {
				if(temp[i].getName().startsWith("."))
					continue;
				if(ImportActivity.checkExtension(temp[i])) {
					VideoInfo videoInfo = new VideoInfo();
					videoInfo.duration = "";
					videoInfo.path = temp[i].getAbsolutePath();
					videoInfo.name = VideoNameDisplay.removeSuffix(temp[i].getName());
					
					videoList.add(videoInfo);
				}
			}
		LogOutput.log(TAG,"findVideoFiles end");
		return videoList;
	}
	
	/**
	 * Stops at the first file checkExtension accepts. Unlike the finders, it does not skip names
	 * starting with ".".
	 */
	public static Boolean hasVideoFiles(String curDirectory){
		Boolean hasVideoes = false;
		
		File f = new File(curDirectory);
		
		File []temp = f.listFiles();
		for(int i = 0; i < temp.length; ++i) {
			if(ImportActivity.checkExtension(temp[i])) {
				hasVideoes = true;
				break;
			}
		}
		return hasVideoes;
	}

	// 构造函数
	public FileUtils(Context context, Handler handler) {
		// Only this constructor sets handler, which write2SDFromInput and parseException use for
		// decoder messages.
		mContext = context;
		this.handler = handler;
	}

	public FileUtils(Context context) {
		mContext = context;
	}

	/**
	 * 获取SD卡的完整路径
	 * 
	 * @return
	 */
	public String getSDPATH() {
		return SDPATH;
	}

	/**
	 * 获取文件的的完整路径
	 * 
	 * @param fileName
	 * @return
	 */
	public String getFilePath(String fileName) {
		return SDPATH + fileName;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @param fileName
	 *            文件名
	 * @return 返回创建的文件
	 * @throws IOException
	 */
	public File creatFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// createNewFile neither creates parent folders nor truncates an existing file, so
		// write2SDFromInput calls creatDir first.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 *            目录名
	 * @return 返回创建的目录
	 */
	public File creatDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		// mkdirs also creates missing parent folders; its result is ignored and the File is
		// returned either way.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 *            文件名
	 * @return
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}
	
	/**
	 * 判断文件夹是否为空
	 * 
	 * @param dir
	 *            文件名
	 * @return
	 */
	public boolean isFileEmpty(String dir) {
		File file = new File(SDPATH + dir);
		// A missing or unreadable folder gives no list and is not an empty folder.
		String[] names = file.list();
		return (names != null && names.length == 0);
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 *            文件名
	 */
	public void deleteFile(String fileName) {
		File file = new File(SDPATH + fileName);
		if (file.exists())
			file.delete();
	}

	/**
	 * Static and volatile so that quitDownload, called from another thread, is seen by every
	 * running copy loop. It is reset to false when each write starts, so a quit sent before then
	 * has no effect.
	 */
	private static volatile boolean stopDownload = false;

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDFromInput(String path, String fileName,
			InputStream input, int size) {
		stopDownload = false;
		File file = null;
		OutputStream output = null;
		
		// Initialize notification
		notificationMgr = new NotificationMgr(mContext);
		// The total size lets updateNotification advance the progress by each chunk's byte count.
		notificationMgr.mSize = size;
		notificationMgr.setUpNotification();
		
		// For decoder downloads the handler gets DOWNLOAD_DECODER at the start,
		// FINISH_DOWNLOAD_DECODER on completion and FAILED_DOWNLOAD_DECODER on failure through
		// parseException.
		if(UpdateManager.downloadType == Config.DECODER){
			handler.sendEmptyMessage(WelcomeActivity.DOWNLOAD_DECODER);
		}
		
		try {
			creatDir(path);
			file = creatFile(path + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[1024];
			int readLength = 0;
			// Copies in 1024-byte chunks until read returns 0 or -1.
			while ((readLength = input.read(buffer)) > 0) {
				if(!stopDownload){
					output.write(buffer, 0, readLength);
					notificationMgr.updateNotification(readLength);
				}else{
					// Cancelling leaves a partial file, skips finishNotification and then fails
					// the size check below, so a stopped download also ends in parseException and
					// returns null.
					break;
				}
			}
			output.flush();
			
			if (!stopDownload) {
				notificationMgr.finishNotification();
			}
			
			// An incomplete file counts as a failed download
			if(file.length() == size){
			} else {
				throw new Exception();
			}
			if(file.length() == size){
				if(UpdateManager.downloadType == Config.DECODER){
					handler.sendEmptyMessage(WelcomeActivity.FINISH_DOWNLOAD_DECODER);
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// Both catch paths do the same work: clean up through parseException and return null
			// instead of the file.
			parseException();
			file = null;
		} catch (Exception e) {
			e.printStackTrace();
			parseException();
			file = null;
		} finally {
			try {
				output.close();
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
		
		return file;
	}
	
	/**
	 * Deletes the package through UpdateManager and removes the notification. For decoder
	 * downloads it also reports FAILED_DOWNLOAD_DECODER.
	 */
	private void parseException(){
		// deleteApk and notification removal run on every failure, whatever the download type.
		UpdateManager.deleteApk();
		notificationMgr.deleteNotification();
		if(UpdateManager.downloadType == Config.DECODER){
			handler.sendEmptyMessage(WelcomeActivity.FAILED_DOWNLOAD_DECODER);
		}
	}

	/**
	 * Stop downloading
	 */
	public static void quitDownload() {
		stopDownload = true;
	}

	public static boolean getDownloadStatus() {
		return stopDownload;
	}

	/**
	 * 获得sd卡剩余容量，即可用大小
	 * 
	 * @return
	 */
	public static long getAvailaleSize() {
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		// Both values are widened to long before multiplying, so 4096-byte blocks times 1,000,000
		// free blocks gives 4,096,000,000 without int overflow.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}
}
