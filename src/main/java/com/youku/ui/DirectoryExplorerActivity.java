/*
 * Shows the folder passed in the launch intent as a list: subfolders first, then video files, with
 * hidden names left out, and it plays a tapped video in the media player. Each listing goes
 * through getFileDirectory, which fills the static mFiles and builds a new adapter. It then starts
 * a GetVideoThumbnails worker that reads the same array and posts its bitmaps back through
 * mHandler. In a folder whose path ends in "/wifiDownload", a long press opens a popup whose
 * rename and delete items act on the pressed row's name within currentPath. On resume, a changed
 * local IP address restarts DLNA on a background thread.
 */
package com.youku.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.config.Config;
import com.youku.dlna.UDlna;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.util.DialogShow;
import com.youku.util.DirectoryManager;
import com.youku.util.NetWorkUtil;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.SDCardManager;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class DirectoryExplorerActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	private TextView mFileLocation;
	private Button mForderBack;
	private final static String TAG = "DirectoryExplorerActivity";
	/**
	 * Path of the folder listed now. Rename, delete and back navigation all resolve against it.
	 */
	public String currentPath;
	private String mroot;
	
	public DirectoryExplorerAdapter mAdapter;
	
	/**
	 * Starting guess for the popup height used to choose where the popup goes. It is replaced by
	 * the real popup height once the first popup is built.
	 */
	private int mQuickContactHeight = 86;
	public final static int TRIANGLE_HEIGHT = 19;
	private PopupWindow mPopWindown;
	private String videoName;
	
	/**
	 * Set only when the root path ends in "/wifiDownload"; without it, long presses open no popup.
	 */
	private boolean is_wifidownload_directory = false; 
    public static final int MSG_GET_VIDEO_THUMBNAILES_COMPLETED = 0;	
	private Bitmap[] mVideoThumbnailes;
    /**
     * Static and shared with the thumbnail worker. Row positions from the list index straight into
     * it.
     */
    public static File[] mFiles;  
    private Bitmap bmp;
    private int width;
    private int hight;	
	
    private GetVideoThumbnails mGetVideoThumbnails = null;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogOutput.log(TAG, "onCreate called!");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.directory);
		initUiData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A stopped worker is replaced by a new one, because a Thread object cannot be started
		// twice.
		MobclickAgent.onResume(this);
		// A worker that onPause stopped starts again for the same listing.
		if(mGetVideoThumbnails != null && mGetVideoThumbnails.stopFlag) {
			mGetVideoThumbnails = new GetVideoThumbnails();
			mGetVideoThumbnails.start();
		}
		
		// With no SD card path the activity closes, though the rest of onResume still runs.
		if(SDCardManager.getSDPath() == null) {
			finish();
		}
		
		String ip = NetWorkUtil.getLocalIpAddress(this);
		String save_ip = InformationSave.getIpAddr(this);
		
		LogOutput.log(TAG, "ip = " + ip + ", save_ip = " + save_ip);
		
		// The address is compared with the one saved last time. Only on a change is it saved and
		// DLNA released and re-initialised, off the UI thread.
		if(!ip.equals(save_ip)) {
			InformationSave.saveIpAddr(this, ip);
			ReinitDlnaThread reinitDlna = new ReinitDlnaThread();
			reinitDlna.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Setting the flag makes the worker return before its next array slot is stored, and it
		// then posts nothing.
		if(mGetVideoThumbnails != null) {
			mGetVideoThumbnails.stopSelf();
		}
	}
	
	private void initUiData() {
		LogOutput.log(TAG, "initUiData called!");
		mFileLocation = (TextView)findViewById(R.id.file_path);
		mForderBack = (Button)findViewById(R.id.back_exit_button_in_list);
		mForderBack.setOnClickListener(this);
		
		getListView().setOnItemLongClickListener(this);
		getListView().setOnScrollListener(this);
		
		Intent i = getIntent();
		// The root folder comes from an intent extra whose key is a string resource. Back
		// navigation stops at this root.
		mroot = i.getStringExtra(this.getResources().getString(R.string.input_file));
		
		if(mroot.endsWith("/wifiDownload")) {
			is_wifidownload_directory = true;	
		}

		getFileDirectory(mroot);		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_exit_button_in_list:
				// While the popup is showing, the back button only closes it; otherwise it moves
				// up one folder.
				if(mPopWindown != null && mPopWindown.isShowing()) {
					mPopWindown.dismiss();
					mPopWindown = null;
				} else {
					doBack();
				}				
				break;
			case R.id.rename_item:
				if(mPopWindown != null && mPopWindown.isShowing()) {
					mPopWindown.dismiss();
					mPopWindown = null;
				}
				RenameDirectory();				
				break;
			case R.id.delete_item:
				if(mPopWindown != null && mPopWindown.isShowing()) {
					mPopWindown.dismiss();
					mPopWindown = null;
				}							
				// The path is built from the folder shown and the name on the long-pressed row.
				// File.delete returns false on a non-empty directory without throwing, and the
				// list is reloaded anyway.
				File videoDirectory = new File(currentPath + '/' + videoName);
				if(videoDirectory.exists()) {
					videoDirectory.delete();			
					getFileDirectory(currentPath);
				}
				break;				
		}		
	}
	
	private void RenameDirectory() {
		final EditText text = new EditText(this);
		// Names are capped at 100 characters. The field starts with the current name and the
		// cursor at its end.
		text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		text.setInputType(InputType.TYPE_CLASS_TEXT);
		text.setText(videoName);
		text.setSelection(text.getText().length());
		
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.inputNewName).setView(text)
		.setPositiveButton(R.string.inputOK, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// The new name is joined to currentPath, so the file stays in the same folder. The
				// list is reloaded whatever renameTo returns.
				File VideoName = new File(currentPath + '/' + videoName);
				if(VideoName.exists()) {
					VideoName.renameTo(new File(currentPath + '/' + text.getText().toString()));
					getFileDirectory(currentPath);
				}				
			}
		}).setNegativeButton(R.string.inputCancel, null).show();
	}
	
	/**
	 * Matches when any configured format string occurs in the name after its first character. For
	 * example, ".mp4" is found in "a.mp4" at index 1, but not in ".mp4", where the index is 0.
	 */
	protected static boolean checkExtension(File file) {
		String[] exts = Config.VIDEO_FORMAT;
		for (int i = 0; i < exts.length; i++) {
			if (file.getName().indexOf(exts[i]) > 0) {
				return true;
			}
		}
		return false;
	}
	
	private void sortFilesByDirectory(File[] files) {
		if (files != null) {
			LogOutput.log(TAG, "sortFilesByDirectory called!");
			// Sorts in place by File.length(), smallest first, which for folders is whatever size
			// the file system reports.
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.length()).compareTo(f2.length());
				}
			});
		}
	}
	
	
	private void getFileDirectory(String dirPath) {
    	try {
    		currentPath = dirPath;
    		// Paths longer than 30 characters show only their first 30 followed by "...".
    		mFileLocation.setText(this.getText(R.string.location).toString() + (dirPath.length() > 30 ? dirPath.substring(0, 30) + "..." : dirPath));  
    		// listFiles returns null for a path that is not a readable directory. temp.length then
    		// throws, and the catch below shows the error in a dialog.
    		File[] temp = new File(dirPath).listFiles();
    		int directories_size = 0, mp4movie_size = 0;
    		// The first pass only counts, so that the arrays below can be given exact sizes. Names
    		// starting with "." are skipped in every pass.
    		for (int i = 0; i < temp.length; i++) {
    			if (temp[i].getName().startsWith(".")) {
    				continue;
    			}
    			if (temp[i].isDirectory()) {
    				directories_size++;        				
    			} else if (checkExtension(temp[i])) {
    				mp4movie_size++;
    			}
    		}
    		File[] directories = new File[directories_size];
    		if (directories_size > 0) {
    			int size = 0;
    			for (int i = 0; i < temp.length; i++) {
    				if (temp[i].getName().startsWith(".")) {
    					continue;
    				}
    				if (temp[i].isDirectory()) {
    					directories[size] = temp[i];
    					size++;
    				}
    			}
    		}
    		// Folders and videos are sorted separately, so folders stay ahead of videos in
    		// showFiles.
    		sortFilesByDirectory(directories);
    		
    		File[] mp4movies = new File[mp4movie_size];
    		if (mp4movie_size > 0) {
    			int size = 0;
    			for (int i = 0; i < temp.length; i++) {
    				if (temp[i].getName().startsWith(".")) {
    					continue;
    				}
    				if (!temp[i].isDirectory() && checkExtension(temp[i])) {
    					mp4movies[size] = temp[i];
    					size++;
    				}
    			}
    		}
    		sortFilesByDirectory(mp4movies);
    		
    		// Holds the folders followed by the videos. Other files are not listed.
    		File[] showFiles = new File[mp4movie_size + directories_size];
    		        	  
    		int size = 0;
    		for (int i = 0; i < directories_size; i++) {
    		    showFiles[size] = directories[i];
    		    size++;
    		 }
    		 for (int i = 0; i < mp4movie_size; i++) {
    		     showFiles[size] = mp4movies[i];
    		     size++;
    		 }
    		 File[] files;
    		 // Below the root, the listing is copied into a new array of the same length; at the
    		 // root, showFiles is used as it is.
    		 if (!dirPath.equals(mroot)) {
    			 files = new File[showFiles.length];
    			 System.arraycopy(showFiles, 0, files, 0, size);
    		 } else {
    			 files = showFiles;
    		 }
    		 
    		 // Must be set before the worker is created, because it keeps the listing in mFiles.
    		 mFiles = files;
    		 
       		 // The new adapter starts with no thumbnails, so video rows show the plain icon until
       		 // the worker finishes.
       		 mAdapter = new DirectoryExplorerAdapter(this, mFiles);
       		 setListAdapter(mAdapter);
       		 
             // Stops the worker of the previous listing. Its late message, if any, is ignored by
             // mHandler because it is no longer mGetVideoThumbnails.
             if(mGetVideoThumbnails != null) {
                 	mGetVideoThumbnails.stopSelf();
                 	mGetVideoThumbnails = null;
   	        }    		    	
   	        mGetVideoThumbnails = new GetVideoThumbnails();
   	        mGetVideoThumbnails.start();
    	} catch (Exception e) {
    		DialogShow.showDialog(this, "Error", e.getMessage());
    	}	    	
	}
	
	/**
     * @param kind 缩略图类别：其中Images.Thumbnails.MINI_KIND和Images.Thumbnails.MICRO_KIND是系统预制的
     */
    private Bitmap getVideoThumbnail(String url, int width, int height, int kind){
        // Makes a frame thumbnail from the video, then scales and crops it to width by height. The
        // unscaled bitmap is recycled. A null from the first step is passed through.
        Bitmap bitmap = null;
        bitmap = ThumbnailUtils.createVideoThumbnail(url, kind);
        if(bitmap != null){
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, 
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }	
	
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	File file = mFiles[position];
    	// Stores the tapped position before deciding what to open.
    	InformationSave.saveFileLocation(this, position);
    	if (file.isDirectory()) {
    		if (file.canRead()) {
    			getFileDirectory(file.getAbsolutePath());
    		} else {
                DialogShow.showDialog(this, "Error", "[" + file.getName() + "] folder can't be read!");
    		}
    	} else {
    		// The error dialog lists every configured format, separated by spaces.
    		if(!checkExtension(file)) {
    			StringBuilder strBuilder = new StringBuilder();
    			for(int i = 0; i < Config.VIDEO_FORMAT.length; i++) {
    				strBuilder.append( Config.VIDEO_FORMAT[i] + " ");
    			}
    			DialogShow.showDialog(this, "Error", "File format must is: " + strBuilder.toString());
    			return;
    		}
    		startPlayer(file.getAbsolutePath());
    	}
	}
	
	private void startPlayer(String filePath){
		LogOutput.log(TAG, "startPlayer called!");
		Intent i = new Intent(this, MediaplayerActivity.class);
		i.putExtra(this.getResources().getString(R.string.input_file), filePath);
		startActivity(i);
	}
	
	private void doBack() {
		LogOutput.log(TAG, "doBack called!");
        // At the root, back closes the activity. Otherwise the listing moves to the path that
        // DirectoryManager.getLastdirectory returns.
        if (currentPath.equals(mroot)) {
        	finish();
        } else {
            currentPath = DirectoryManager.getLastdirectory(currentPath);
            getFileDirectory(currentPath);
        }
    }
	
	@Override
	public void onBackPressed() {
		// The same rule as the back button: an open popup is closed first, and only then does back
		// navigate.
		if(mPopWindown != null && mPopWindown.isShowing()) {
			mPopWindown.dismiss();
			mPopWindown = null;
		} else {
			doBack();
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_GET_VIDEO_THUMBNAILES_COMPLETED:
					// Only the worker of the listing shown hands its thumbnails to the adapter.
					if(msg.obj != mGetVideoThumbnails) {
						break;
					}
					// The worker was created after mFiles was set for this listing, so its array
					// lines up with the adapter's rows.
					mVideoThumbnailes = mGetVideoThumbnails.thumbnails;
					mAdapter.setmVideoThumbnailes(mVideoThumbnailes);
					mAdapter.notifyDataSetChanged();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The pressed row's text is taken as the file name that rename and delete will use.
		if(is_wifidownload_directory) {
			TextView mText = (TextView) view.findViewById(R.id.textview_rowtext);
			videoName = mText.getText().toString();
			getQuickContactWindow(view);
		}
		// Returning true consumes the long press, so no item click follows, even outside the
		// wifiDownload folder.
		return true;
	}
	
	private void getQuickContactWindow(View v) {
		boolean isUp = false;
		View popupView;
		int itemViewTop = v.getTop();

		// Rows too near the top of the list get the layout shown below the row; the rest get the
		// "_up" layout, shown above it.
		if (itemViewTop < mQuickContactHeight) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.home_item_popwindown, null);
			isUp = true;
		} else {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.home_item_popwindown_up, null);
		}

		if(mPopWindown != null && mPopWindown.isShowing()) {
			mPopWindown.dismiss();
			mPopWindown = null;
		}

		BitmapFactory.Options bmpopt = new BitmapFactory.Options();
		bmpopt.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.list_item_normal_bg);
		// The popup takes the size of the list-item background drawable, plus 12 pixels of height.
		mPopWindown = new PopupWindow(popupView, bmp.getWidth(), bmp.getHeight() + 12, false);
		// The next long press compares row tops against this real height instead of 86.
		mQuickContactHeight = mPopWindown.getHeight();
		LogOutput.log(TAG, "mQuickContactHeight = " + mQuickContactHeight);
		View rename = popupView.findViewById(R.id.rename_item);
		View delete = popupView.findViewById(R.id.delete_item);
		rename.setOnClickListener(this);
		delete.setOnClickListener(this);
		
		if (isUp) {
			mPopWindown.showAsDropDown(v, 0, -TRIANGLE_HEIGHT);
		} else {
			// The anchor is the row's bottom edge. For example, with a row 80 high and a popup 100
			// high, the offset is -80-100+19 = -161. The popup's bottom then lands 19 pixels below
			// the row's top, so the pointer overlaps the row.
			mPopWindown.showAsDropDown(v, 0, -v.getHeight() - mQuickContactHeight +  TRIANGLE_HEIGHT);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any change of scroll state closes the popup, which stays where it was drawn while its
		// row moves.
		if(mPopWindown != null && mPopWindown.isShowing()) {
			mPopWindown.dismiss();
			mPopWindown = null;
		}
	}	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
    /**
     * Builds one thumbnail slot per listed file, null where there is no picture. When it finishes,
     * it posts itself to mHandler so the handler can check that it still belongs to the listing
     * shown.
     */
    private class GetVideoThumbnails extends Thread { 

        Boolean stopFlag = false;
        // The listing this worker was started for, kept even when a new listing replaces mFiles.
        File[] files = mFiles;
        Bitmap[] thumbnails;

        public void stopSelf(){
    		stopFlag = true;

	    }        

        public void run() {
        	LogOutput.log(TAG, "GetVideoThumbnails start!");
            
            // The target thumbnail size comes from the selected video icon: 10 pixels narrower and
            // 42 pixels shorter.
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.video_icon_selected);
    		width = bmp.getWidth() - 10;
    		hight = bmp.getHeight() - 42;
    		
    		thumbnails = new Bitmap[files.length];
    		for(int i = 0; i < thumbnails.length; i++) {
    			String path = files[i].getAbsolutePath();
    			// Only names ending in ".mp4" or ".3gp" get a thumbnail. A failed extraction
    			// leaves the slot null.
    			if(path.endsWith(".mp4") || path.endsWith(".3gp")) {
    				Bitmap mp = null;
    				try {
    					mp = getVideoThumbnail(path, width, hight, MediaStore.Images.Thumbnails.MICRO_KIND);
    				} catch(Exception e) {
    					mp = null;
    					LogOutput.out("DirectoryExplorerActivity" + "Can't get Bitmap!!!" + e.getMessage());
    				}
    				// The stop flag is checked after each file. A stopped worker returns at once
    				// and never posts a message.
    				if(!stopFlag) {
    					thumbnails[i] = mp;
    				} else {
    					return;
    				}
    			} else {
    				if(!stopFlag) {
    					thumbnails[i] = null;
    				} else {
    					return;
    				}
    			}
    			
    		}
            // The worker itself is the message object, and mHandler compares it with
            // mGetVideoThumbnails.
            mHandler.obtainMessage(MSG_GET_VIDEO_THUMBNAILES_COMPLETED, this).sendToTarget();
        }
    }
    
    /**
     * Releases DLNA and initialises it again.
     */
    class ReinitDlnaThread extends Thread {
    	public void run() {
    		LogOutput.log(TAG, "ReinitDlnaThread called");
    		UDlna.release();
    		UDlna.init();
    		LogOutput.log(TAG, "ReinitDlnaThread end");
    	}
    }
	
}
