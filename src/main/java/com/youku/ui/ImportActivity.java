/*
 * Lets the user pick video folders on the SD card and record them through the
 * DirectoryPathDatabase content provider, or edit folders already recorded. Three tabs drive one
 * list: manual browsing walks the card folder by folder through getFileDirectory, auto import
 * scans the whole card on a background thread and lists every folder that directly holds a video,
 * and edit loads the stored rows once through getDataFromDB. Check state lives in
 * SelectedDirectory objects kept in two maps or in mEditChecked, and confirm hands the current
 * tab's state to insertToDB or updateToDB. Background threads report through mHandler on the main
 * thread, and only the most recently started thumbnail thread is accepted. The back key and back
 * button share doBack, which climbs one level or leaves through exit to the screen chosen by the
 * which_activity extra.
 */
package com.youku.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.config.Config;
import com.youku.database.DirectoryPathDatabase;
import com.youku.thumbnailer.UThumbnailer;
import com.youku.util.DialogShow;
import com.youku.util.DirectoryManager;
import com.youku.util.FileUtils;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.SDCardManager;
import com.youku.util.SelectedDirectory;
import com.youku.util.ToastShow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ImportActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    
	public static final String TAG = "ImportActivity";
    public static final String WIFI_LOCATION_NAME = "wifiDownload";
    public static final String WHICH_TAG = "which_tag";
    public static final String AUTO_SELECTED_DIRECTORY = "auto_selected_directory";
    /**
     * Tab identifiers kept in mCurrentTag and passed to ImportAdapter; the literal 1 used in
     * mHandler and onItemClick stands for AUTO_IMPORT_TAG.
     */
    public static final int MANUAL_IMPORT_TAG = 0;
    public static final int AUTO_IMPORT_TAG = 1;
    public static final int EDIT_TAG = 2;
    private Button mBackBtn;
    private Button mManualImportBtn;                 // 手动导入按钮
    private Button mAutoImportBtn;                   // 自动扫描导入按钮
    private Button mEditBtn;                         // 编辑按钮
    private Button mConfirmBtn;                      // 导入按钮
    private Button mCancelBtn;                       // 取消按钮
    private ListView mList;                          // 数据列表
    private ImportAdapter mAdapter;
    /**
     * Scratch list reused by insertToDB: cleared for each map entry, then filled with the row
     * indices whose box is checked.
     */
    private List<Integer> listItemID = new ArrayList<Integer>();
    /**
     * Video files of one folder opened from the auto-scan list; mAutoFiles points at this array
     * while that folder is shown.
     */
    private File[] mVideoFiles;
    private File[] mFiles;                           // 需要显示的视频文件及其目录的数组
    /**
     * Holds either mAutoScanedFiles or mVideoFiles; doBack compares references, not contents, to
     * tell which auto level is on screen.
     */
    private File[] mAutoFiles;
    /**
     * Folders read from the provider by getDataFromDB, index-aligned with the checked list inside
     * mEditChecked.
     */
    private File[] mEditFiles;
    /**
     * Result of the last full-card scan, set on the scan thread before its completion message is
     * posted.
     */
    private File[] mAutoScanedFiles;
    private int mCurrentTag;                         // 标志当前点击的界面
    private SelectedDirectory mEditChecked;
    public String currentPath;                       // 用于开始时的路径，也作为返回键的标志
    private String mroot;                            // 当前显示根目录
    private ContentResolver resolver;
    /**
     * The which_activity extra: 0 opens the manual tab and leaves to HintActivity, 1 opens the
     * edit tab and leaves to HomeActivity; any other value opens no tab.
     */
    private int mFromActivity;
    private Intent mHomeIntent;
    private Intent mHintIntent;
    /**
     * Counts edit-tab visits so the provider is read only on the first; later visits keep the
     * user's unsaved edit checks.
     */
    private int mCountEditClicked = 0;
    private Bitmap mThumbBitmap;
    /**
     * Size of the decoded list background image, reused as the width and height of generated
     * thumbnails.
     */
    private int mThumbWidth;
    private int mThumbHight;
    
    /**
     * Manual check state per folder, keyed by absolute path, so re-entering a folder restores its
     * boxes and confirm imports checks from every folder visited.
     */
    private HashMap<String, SelectedDirectory> mManualSelectedDirectories = new HashMap<String, SelectedDirectory>();
    /**
     * Auto-import check state; the only key used is AUTO_SELECTED_DIRECTORY, holding the state for
     * the scanned folder list.
     */
    private HashMap<String, SelectedDirectory> mAutoSelectedDirectories = new HashMap<String, SelectedDirectory>();
    
    private Bitmap[] mVideoThumbnailes;
    
    /**
     * Only this instance's posts are accepted by mHandler; showThumbnails and onPause stop it and
     * drop the reference.
     */
    private GetVideoThumbnails mGetVideoThumbnails = null;
    
    public static final int MSG_GET_VIDEO_THUMBNAILES_COMPLETED = 0;
    public static final int MSG_FIND_VIDEO_DIRECTORY_COMPLETED = 1;
    public static final int MSG_IMPORT_COMPLETED = 2;
    public static final int MSG_NO_CHECKED_ANY_DIRECTORY = 3;
    public static final int MSG_IMPORT_STRAT = 4;
    public static final int MSG_IMPORT_END = 5;
    public static final int MSG_FINISH_ACTIVITY = 6;
    
    public final int NOSCAN = 0;
    public final int SCANNING = 1;
    public final int SCANNED = 2;
    /**
     * Set to SCANNING by the scan thread and to SCANNED by mHandler; while SCANNING, setCurrentTab
     * ignores tab changes and doBack exits.
     */
    private int mScannerState = NOSCAN;
    
    private LinearLayout mLoading;
    private TextView mLoadingText;
    
    /**
     * Plain case-sensitive suffix test of the file name against each entry of Config.VIDEO_FORMAT,
     * returning true on the first match and false when none match.
     */
    public static boolean checkExtension(File file) {
        String extName;
        String filename = file.getName();
        for (int i = 0; i < Config.VIDEO_FORMAT.length; i++) {
            extName = Config.VIDEO_FORMAT[i];
            if (filename.endsWith(extName)) {
                return true;
            }
        }
        return false;
    }
    // 查找出所有的视频文件夹
    class FindVideoDirectoryThread extends Thread {
        /**
         * Marks the scan as running, walks the whole card from mroot, then posts completion so the
         * list is rebuilt on the main thread.
         */
        public void run() {
            mScannerState = SCANNING;
            findVideoDirectory(mroot);
            mHandler.sendEmptyMessage(MSG_FIND_VIDEO_DIRECTORY_COMPLETED);
        }   
    }
    
    /**
     * Sorts in place by File.length() ascending; the same comparator is applied to both the folder
     * array and the video array.
     */
    private void sortFilesByDirectory(File[] files) 
    {
    	LogOutput.log(TAG, "sortFilesByDirectory called!");
    	Arrays.sort(files, new Comparator<File>() 
        {
        	@Override
            public int compare(File object1, File object2) 
            {
        		return Long.valueOf(object1.length()).compareTo(
                		Long.valueOf(object2.length()));    
            }
        });
    }
    
    // 用广度优先算法查找所有的视频文件夹
    private void findVideoDirectory(String currentDirectory) {
        LogOutput.log(TAG, "findVideoDirectory  start");
        ArrayList<File> videoDirectory = new ArrayList<File>();
        File[] temp;
        File f;
        File dir;
        int videoDirectoryCount;
        int i;
        // Breadth-first queue: the root is visited first, then each level of subfolders in listing
        // order, so result order follows depth.
        Queue<File> mQueue = new LinkedList<File>();
        f = new File(currentDirectory);
        mQueue.offer(f);
        while (!mQueue.isEmpty()) {
            dir = mQueue.poll();
            LogOutput.log(TAG, "dir = " + dir);
            temp = dir.listFiles();
            // 无法读取的目录直接跳过
            if (temp == null) {
                continue;
            }
            // Keeps a folder from being added once per video: with three matching files in one
            // folder, only the first adds it.
            Boolean haveVideoFiles = false;
            for (i = 0; i < temp.length; i++) {
                // Names starting with a dot are skipped, so hidden folders are neither listed nor
                // descended into.
                if (!temp[i].getName().startsWith(".")) {
                    if (temp[i].isDirectory()) {
                        mQueue.offer(temp[i]);
                    } else if (!haveVideoFiles && checkExtension(temp[i])) {
                        haveVideoFiles = true;
                        videoDirectory.add(dir);
                    }       
                } 
            }
        }
        
        videoDirectoryCount = videoDirectory.size();
        // A new array is built so mAutoFiles can later be told apart from mVideoFiles by reference
        // in doBack.
        mAutoScanedFiles = new File[videoDirectoryCount];
        LogOutput.log(TAG, "videoDirectoryCount = " + videoDirectoryCount);
        for (i = 0; i < videoDirectoryCount; i++) {
            mAutoScanedFiles[i] = videoDirectory.get(i);
        }
        mAutoFiles = mAutoScanedFiles;
    }
    
    
    private void showThumbnails(File[] shownFiles) {
        // Only one thumbnail thread works at a time; the previous one is told to stop and dropped,
        // so its later posts fail the identity test in mHandler.
        if (mGetVideoThumbnails != null) {
            mGetVideoThumbnails.stopSelf();
            mGetVideoThumbnails = null;
        }
        mGetVideoThumbnails = new GetVideoThumbnails();
        mGetVideoThumbnails.setmFiles(shownFiles);
        mGetVideoThumbnails.start();
    }
    
    // 对于自动导入，当进入后显示视频文件
    private void showVideoFiles(String dir) 
    {
    	LogOutput.log(TAG, "showVideoFiles  dir = " + dir);
        File[] files;
        File f = new File(dir);
        // Only direct children are listed and only matching video files kept; subfolders of the
        // chosen folder are not shown.
        files = f.listFiles();
        ArrayList<File> videoFiles = new ArrayList<File>();
        int videoCount;
        for (int i = 0; i < files.length; i++) {
            if (!files[i].getName().startsWith(".")) {
                if (checkExtension(files[i])) {
                    videoFiles.add(files[i]);
                }
            }
        }
        videoCount = videoFiles.size();
        mVideoFiles = new File[videoCount];
        LogOutput.log(TAG, "videoCount = " + videoCount);
        for (int i = 0; i < videoCount; i++) {
            mVideoFiles[i] = videoFiles.get(i);
        }
        // Switching mAutoFiles to mVideoFiles is what doBack detects to return to the scanned
        // folder list instead of exiting.
        mAutoFiles = mVideoFiles;
        // The existing adapter is reused with the new files, so its check state object is left as
        // it was.
        mAdapter.setmFiles(mAutoFiles);
        mAdapter.notifyDataSetChanged();
        showThumbnails(mAutoFiles);
    }
    
    // 手动导入时取当前目录下所有的文件夹
    private void getFileDirectory(String dirPath) 
    {	      
    	try {
			// Set before listing, so doBack climbs from this path even if the listing below
			// throws.
			currentPath = dirPath;
			File[] temp;
			File f = new File(dirPath);
			temp = f.listFiles();
			int showFileCount = 0;
			int directoryCount = 0;
			int videoCount = 0;
			// First pass only counts visible folders and videos to size the arrays; if listFiles
			// returns null here, the exception from temp.length goes to the catch dialog.
			for (int i = 0; i < temp.length; i++) {
				if (!temp[i].getName().startsWith(".")) {
					if (temp[i].isDirectory()) {
						directoryCount++;
						showFileCount++;
					} else if (checkExtension(temp[i])) {
						videoCount++;
						showFileCount++;
					}
				}
			}
			
			File[] directoryFiles = new File[directoryCount];
			if (directoryCount > 0) 
			{
				int n = 0;
				for (int i = 0; i < temp.length; i++) 
				{
					if (!temp[i].getName().startsWith(".")) 
					{
						if (temp[i].isDirectory()) 
						{
							directoryFiles[n] = temp[i];
							n++;
						}
					}
				}
			}
			
			// 按文件大小排序
			sortFilesByDirectory(directoryFiles);
			
			File[] videoFiles = new File[videoCount];
			if (videoCount > 0) 
			{
				int n = 0;
				for (int i = 0; i < temp.length; i++) 
				{
					if (!temp[i].getName().startsWith(".")) {
						if (checkExtension(temp[i])) 
						{
							videoFiles[n] = temp[i];
							n++;
						}
					}
				}
			}
			
			sortFilesByDirectory(videoFiles);
			
			// Folders come first, then videos, each group sorted by length. Example: two folders
			// and three videos give five rows, folders at 0 and 1, videos at 2 to 4.
			File[] showFiles = new File[showFileCount];
			int t = 0;
			for (int i = 0; i < directoryCount; i++) 
			{
				showFiles[t] = directoryFiles[i];
				t++;
			}

			for (int i = 0; i < videoCount; i++) 
			{
				showFiles[t] = videoFiles[i];
				t++;
			}

			File[] files = null;
			// Both branches leave the same entries in files; away from the root they are copied
			// into a new array of equal length.
			if (!dirPath.equals(mroot)) {
				files = new File[showFiles.length];
				System.arraycopy(showFiles, 0, files, 0, t);
			} else {
				files = showFiles;
			}
			
			mFiles = files;
			
			SelectedDirectory sDirectory;
			// A cached state for this path is reused so earlier checks reappear; otherwise a fresh
			// state over the new listing is made. Either way it is stored back under the path.
			if (mManualSelectedDirectories.size() > 0  
					&& mManualSelectedDirectories.containsKey(currentPath)) 
			{
				sDirectory = mManualSelectedDirectories.get(currentPath);
				mAdapter = new ImportAdapter(this, files, sDirectory, MANUAL_IMPORT_TAG);
			} 
			else 
			{
				sDirectory = new SelectedDirectory(mFiles, null);
				mAdapter = new ImportAdapter(this, files, sDirectory,
						MANUAL_IMPORT_TAG);
			}
			mManualSelectedDirectories.put(currentPath, sDirectory);
			mList.setAdapter(mAdapter);
			
			// Thumbnail generation restarts for the new listing; folder rows get no thumbnail.
			showThumbnails(mFiles);
		} catch (Exception e) {

			DialogShow.showDialog(this, "Error",
					e.getMessage());

		}
    }
    
    /**
     * Called from onCreate only when the card is available; wires the buttons, reads the root path
     * and thumbnail size, then opens the tab chosen by the which_activity extra.
     */
    public void init() 
    {
        mBackBtn = (Button)findViewById(R.id.back_btn);
        mManualImportBtn = (Button)findViewById(R.id.manual_import);
        mAutoImportBtn = (Button)findViewById(R.id.auto_import);
        mEditBtn = (Button)findViewById(R.id.edit);
        mConfirmBtn = (Button)findViewById(R.id.confirm);
        mCancelBtn = (Button)findViewById(R.id.cancel);
        mList = (ListView)findViewById(R.id.list);
        mLoading = (LinearLayout)findViewById(R.id.loading);
        mLoadingText = (TextView)findViewById(R.id.loading_text);
        mBackBtn.setOnClickListener(this);
        mManualImportBtn.setOnClickListener(this);
        mAutoImportBtn.setOnClickListener(this);
        mEditBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mroot = SDCardManager.getSDPath();
        resolver = getContentResolver();
        mHomeIntent = new Intent(ImportActivity.this, HomeActivity.class);
        mHintIntent = new Intent(ImportActivity.this, HintActivity.class);
        mAutoFiles = new File[0];
        mThumbBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.home_pickture_background);
        mThumbWidth = mThumbBitmap.getWidth();
        mThumbHight = mThumbBitmap.getHeight();
        Intent intent = getIntent();
        mFromActivity = intent.getIntExtra("which_activity", 0);
        switch (mFromActivity) {
            case 0:
                setCurrentTab(MANUAL_IMPORT_TAG);
                break;
            case 1:
                setCurrentTab(EDIT_TAG);
                break;
        }
    }
    
    /**
     * Resets all three tab buttons to normal, highlights the chosen one and loads its list; a
     * change during a scan is ignored so the scan result cannot be replaced mid-way.
     */
    public void setCurrentTab(int tag) 
    {
    	// 当扫描状态在扫描时，不要切换
    	if(mScannerState == SCANNING) 
    	{
    	    return;
    	}
    	
        mCurrentTag = tag;
        mAutoImportBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_auto_import_normal));
        mManualImportBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_editor_normal));
        mEditBtn.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.btn_editor_normal));
        // 根据点击tag显示不同的结果
        switch (mCurrentTag) 
        {
        	case MANUAL_IMPORT_TAG:
	            mManualImportBtn.setBackgroundDrawable(getResources().getDrawable(
	                    R.drawable.btn_editor_hover));
	
	            mList.setOnItemClickListener(this);
	            getFileDirectory(mroot);
	            break;
	        case AUTO_IMPORT_TAG:
	            mAutoImportBtn.setBackgroundDrawable(getResources().getDrawable(
	                    R.drawable.btn_auto_import_hover));
	            mList.setOnItemClickListener(this);
	            mLoading.setVisibility(View.VISIBLE);
	            // The list is emptied while the scan runs, and the loading view stays visible
	            // until mHandler receives the completion message.
	            File[] files = new File[0];
	            if (mAdapter != null) 
	            {
	                mAdapter.setmFiles(files);
	                mAdapter.notifyDataSetChanged();
	            }
	            // Each visit to this tab starts a new full-card scan.
	            FindVideoDirectoryThread findVideoDirectoryThread = new FindVideoDirectoryThread();
	            findVideoDirectoryThread.start();

	            break;
	        case EDIT_TAG:
	            mEditBtn.setBackgroundDrawable(getResources().getDrawable(
	                    R.drawable.btn_editor_hover));
	            // Item clicks are removed, so onItemClick never runs in the edit tab.
	            mList.setOnItemClickListener(null);
	            
	            // Post-increment makes this true only on the first visit, so the provider is read
	            // once per activity.
	            if(mCountEditClicked++ == 0) 
	            {
                    getDataFromDB();
                }
	            mAdapter = new ImportAdapter(this, mEditFiles, mEditChecked,
	                    ImportActivity.EDIT_TAG);
	            mList.setAdapter(mAdapter);

	            break;
        }
    }
    
    /**
     * Chooses the next screen by mFromActivity and calls finish in every case, including when the
     * value matches neither branch.
     */
    private void exit() 
    {
        switch (mFromActivity) 
        {
            case 0:
                startActivity(mHintIntent);
                break;
                
            case 1:
                startActivity(mHomeIntent);
                break;
        }
        finish();
    }

    /**
     * Dispatches by tab: the import tabs write every checked entry from their map, the edit tab
     * deletes unchecked rows and returns home.
     */
    public void clickConfirm() {
        switch (mCurrentTag) 
        {
            case MANUAL_IMPORT_TAG:
                insertToDB(mManualSelectedDirectories);
                break;
                
            case AUTO_IMPORT_TAG:
                insertToDB(mAutoSelectedDirectories);
                break;
                
            case EDIT_TAG:
                MobclickAgent.onEvent(this, "edit_folder");
                updateToDB();
                break;          
        }
    }
    
    @Override
    public void onClick(View v) 
    {
        switch (v.getId()) 
        {
        	case R.id.back_btn:
	            LogOutput.log(TAG, "back_btn");
	            doBack();
	            break;
	        case R.id.manual_import:
	            LogOutput.log(TAG, "manual_import");
	            setCurrentTab(MANUAL_IMPORT_TAG);
	            break;
	        case R.id.auto_import:
	            LogOutput.log(TAG, "auto_import");
	            setCurrentTab(AUTO_IMPORT_TAG);
	            break;
	        case R.id.edit:
	            LogOutput.log(TAG, "edit");
	            setCurrentTab(EDIT_TAG);
	            break;
	        case R.id.confirm:
	            LogOutput.log(TAG, "confirm");
	            clickConfirm();
	            break;
	        case R.id.cancel:
	            LogOutput.log(TAG, "cancel");
	            exit();
	            break;
        }
    }
	
    /**
     * Manual: exits at the root, otherwise opens the parent folder computed by DirectoryManager.
     * Edit: always exits. Auto: exits while scanning or on the scanned list, and from a folder's
     * video list returns to the scanned list.
     */
    private void doBack() 
    {
    	LogOutput.log(TAG, "doBack called!");
        LogOutput.log(TAG, "currentPath : " + currentPath);
        switch (mCurrentTag) 
        {
        	case MANUAL_IMPORT_TAG:
        		if (currentPath == null || currentPath.equals(mroot)) 
        		{
        			exit();
        		} 
        		else 
        		{
        			currentPath = DirectoryManager.getLastdirectory(currentPath);
        			getFileDirectory(currentPath);
        		}
        		break;
        		
        	case EDIT_TAG:
        		exit();
        		break;
        		
        	case AUTO_IMPORT_TAG:        
        		// Reference comparison: mAutoFiles equals mAutoScanedFiles only while the scanned
        		// folder list is on screen.
        		if (mScannerState == SCANNING || mAutoFiles == mAutoScanedFiles) 
        		{
        			exit();
        		} 
        		else 
        		{
        			if (mAutoFiles == mVideoFiles) 
        			{
        				mAutoFiles = mAutoScanedFiles;
        				// The stored scan state is reused so folder checks made before opening a
        				// folder are kept.
        				SelectedDirectory sDirectory = mAutoSelectedDirectories
        						.get(AUTO_SELECTED_DIRECTORY);
        				mAdapter = new ImportAdapter(ImportActivity.this,
        						mAutoFiles, sDirectory,
        						ImportActivity.AUTO_IMPORT_TAG);
        				mList.setAdapter(mAdapter);
        			}
        		}

        		break;
        }
    }
    
    @Override
    public void onBackPressed() 
    {
        doBack();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_page);
        // Without a card init is skipped; the dialog is given mHandler and MSG_FINISH_ACTIVITY,
        // whose handler case finishes the activity.
        if (!SDCardManager.isAvailableSDcard()) 
        {
        	DialogShow.showFinishAppDialog(ImportActivity.this, 
                    getText(R.string.warning).toString(), getText(
                            R.string.noSdcard).toString(), mHandler, MSG_FINISH_ACTIVITY);       
        } 
        else 
        {
        	Config.allSupport = InformationSave
        			.getUplayerSupportFlag(ImportActivity.this);
        	Config.cpuarch = InformationSave
        			.getCpuArch(ImportActivity.this);
            init();
        }
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        LogOutput.log(TAG, "onDestroy called!");
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        LogOutput.log(TAG, "onPause called!");
        MobclickAgent.onPause(this);
        // Stopping here means thumbnails are not resumed on return; a new thread starts only with
        // the next listing.
        if (mGetVideoThumbnails != null) 
        {
            mGetVideoThumbnails.stopSelf();
            mGetVideoThumbnails = null;
        }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        LogOutput.log(TAG, "onResume called!");
        MobclickAgent.onResume(this);
        // The card is checked again on each resume in case it was removed while paused.
        if (!SDCardManager.isAvailableSDcard()) 
        {
        	DialogShow.showFinishAppDialog(ImportActivity.this, 
                    getText(R.string.warning).toString(), getText(
                            R.string.noSdcard).toString(), mHandler, MSG_FINISH_ACTIVITY);     
        }
    }
    
    // 更新数据库 
    private void updateToDB() 
    {
    	LogOutput.log(TAG, "updateToDB called !");   
        // Index i of the checked list matches mEditFiles[i], since getDataFromDB builds both in
        // the same order and skips missing folders for both.
        ArrayList<Boolean> checked = mEditChecked.getmChecked();
        for(int i = 0; i < checked.size(); i++) 
        {
        	LogOutput.log(TAG, i + "=" + checked.get(i));  
        	ContentValues values = new ContentValues();
        	// Only unchecked rows are deleted; checked rows are left untouched, so their stored
        	// flag is not rewritten.
        	if(!checked.get(i)) 
        	{        
        		resolver.delete(DirectoryPathDatabase.CONTENT_URI, "directoryPath = ?",
        				new String[] { mEditFiles[i].getAbsolutePath() });
        	}
        }
        finish();
        startActivity(mHomeIntent);
    }
    
    /**
     * Walks every cached selection, so manual import writes checks from every folder browsed.
     * insertAll counts checked entries, including ones later skipped for having no videos, so the
     * toast shows only when nothing is checked at all.
     */
    private void insertToDB(HashMap<String, SelectedDirectory> selectedDirectory) 
    {
    	LogOutput.log(TAG, "insterToDB called !");
    	int insertAll = 0;
    	LogOutput.log(TAG, "selectedDirectory.size() = " + selectedDirectory.size());
    	 Iterator<Map.Entry<String, SelectedDirectory>> entries = selectedDirectory.entrySet().iterator();
    	while(entries.hasNext()) 
    	{
    		Map.Entry<String, SelectedDirectory> item = entries.next();
    		LogOutput.log(TAG, "item.getKey() = " + item.getKey());
    		// The shared scratch list must be cleared per entry, or indices from one folder would
    		// be applied to another folder's file array.
    		listItemID.clear();
        	SelectedDirectory sDirectory = item.getValue();
        	ArrayList<Boolean> checked = sDirectory.getmChecked();
        	// The file array and checked list of one state are index-aligned, so a checked index
        	// picks its file.
        	File[] files = sDirectory.getmFiles();
	        for(int i = 0; i < checked.size(); i++) 
	        {
	        	if(checked.get(i)) 
	        	{
	        		listItemID.add(i);
	        	}
	        }
	        int insertNum = listItemID.size();
	        insertAll += insertNum;
	        LogOutput.log(TAG, "insertNum = " + insertNum);
	        for(int i = 0; i < insertNum; i++) 
	        {
	            ContentValues values = new ContentValues();
	            String dirName = files[listItemID.get(i)].getName()
	                    .toString();
	            String dirPath = files[listItemID.get(i)].getAbsolutePath()
	                    .toString();
	            LogOutput.log(TAG, "dirName = " + dirName);
	            // Checked entries for which FileUtils reports no videos get no row.
	            if (!FileUtils.hasVideoFiles(dirPath)) 
	            {
	                continue;
	            }
	
	            Cursor cursor = resolver.query(DirectoryPathDatabase.CONTENT_URI,
	                    null, "directoryPath = ?", new String[] { dirPath }, null);
	            // With no row of this directoryPath a new row is inserted with the flag set to 1.
	            // Otherwise the flag is set to 1 on rows matching this directoryPath.
	            if (cursor.getCount() <= 0) 
	            {
	                values.put("directoryName", dirName);
	                values.put("directoryPath", dirPath);
	                values.put("directoryCheckedFlag", 1);
	                resolver.insert(DirectoryPathDatabase.CONTENT_URI, values);
	            } 
	            else 
	            {
	                ContentValues updateValue = new ContentValues();
	                updateValue.put("directoryCheckedFlag", 1);
	                resolver.update(DirectoryPathDatabase.CONTENT_URI,
	                        updateValue, "directoryPath = ?", new String[] { dirPath });
	            }
	            cursor.close();
	        }
	        
    	}
    	
        if( insertAll > 0) 
        {
        	MobclickAgent.onEvent(ImportActivity.this, "use_import_success");
        	if (mCurrentTag == MANUAL_IMPORT_TAG) 
        	{
                MobclickAgent.onEvent(ImportActivity.this, "manual_import");
            } 
        	else 
            {
            	MobclickAgent.onEvent(ImportActivity.this, "auto_import");
            }
        	// The saved flag records that an import took place; the activity then hands off to
        	// HomeActivity.
        	InformationSave.saveImportedFlag(ImportActivity.this, true);
        	finish();
    		startActivity(mHomeIntent);
        } 
        else 
        {
            ToastShow.showToast(getApplicationContext(), getText(
                    R.string.please_select).toString());
        }
    }
    
    /**
     * Fills thumbnails index for index with mFiles, so each slot lines up with a list row.
     * On a miss it generates a JPEG thumbnail and reads it back. Any exception leaves that slot
     * null.
     */
    private class GetVideoThumbnails extends Thread 
    {
        /**
         * Set once before start and read only by run.
         */
        File[] mFiles;
        /**
         * Set by stopSelf from the main thread; run checks it only after each file's thumbnail
         * work.
         */
        Boolean stopFlag = false;
        // Filled for mFiles only; the handler shows it only while this thread feeds the list.
        Bitmap[] thumbnails;

        public void setmFiles(File[] mFiles) 
        {
            this.mFiles = mFiles;
        }

        public void stopSelf() {
            stopFlag = true;
        }

        public void run() 
        {
            LogOutput.log(TAG, "GetVideoThumbnails start!");
            // One slot per listed entry; folder slots stay null because only non-directories are
            // processed.
            thumbnails = new Bitmap[mFiles.length];
            LogOutput.log(TAG, "thumbnails.length = " + thumbnails.length);
            UThumbnailer.creatThumbnailFolder();
            for (int i = 0; i < thumbnails.length; i++) 
            {
                if (!mFiles[i].isDirectory())
                {
                	String path = mFiles[i].getAbsolutePath();
                	Bitmap mp = null;
                    try 
                    {
                    	// Cached thumbnails are tried first; on a miss a JPEG is generated at the
                    	// list image size and read once more, and a second miss leaves the slot
                    	// null.
                    	mp = UThumbnailer.getThumbnail(path);
                        LogOutput.log(TAG, "mp = " + mp);
                        if (mp == null) 
                        {
                        	String tumbnailPath = UThumbnailer.getThumailPath(path);
                            LogOutput.log(TAG, "tumbnailPath = " + tumbnailPath);
                            UThumbnailer.genThumbnail(path, tumbnailPath, "Jpeg", mThumbWidth, mThumbHight, 1, false);
                            mp = UThumbnailer.getThumbnail(path);
                            LogOutput.log(TAG, "mp = " + mp);
                        }
                    } 
                    catch (Exception e) 
                    {
                    	mp = null;
                    	LogOutput.log(TAG, "Can't get Bitmap!!!" + e.getMessage());
                    }
                    // The stop flag is checked after the slow thumbnail work and before the
                    // array is written. A thread stopped by showThumbnails or onPause therefore
                    // stores nothing further and sends no completion message.
                    if (stopFlag) 
                    {
                        return;
                    }
                    thumbnails[i] = mp;
	                // Progress post at every fifth index, excluding the first and last. Example:
	                // ten entries post at i = 5 only, then the final post after the loop; indices
	                // 0 and 9 never post here.
	                if (i > 0 && i < thumbnails.length - 1 && i % 5 == 0) 
	                {
	                    LogOutput.log(TAG, "i = " + i);
	                    mHandler.obtainMessage(MSG_GET_VIDEO_THUMBNAILES_COMPLETED, this).sendToTarget();
	                }
                }
            }
            // Final post; mHandler ignores it if this thread has since been replaced or dropped.
            mHandler.obtainMessage(MSG_GET_VIDEO_THUMBNAILES_COMPLETED, this).sendToTarget();
        }
    }
    
    // 从数据库中取出选择的文件夹
    private void getDataFromDB() 
    {
        LogOutput.log(TAG, "getDataFromDB called!"); 
        ArrayList<Boolean> mChecked = new ArrayList<Boolean>();
        Cursor cursor = resolver.query(DirectoryPathDatabase.CONTENT_URI, null,
                null, null, null);

        if (cursor != null && cursor.getCount() > 0) 
        {
        	String currentPath;
        	File currentDirectory;
            int count = cursor.getCount();
            LogOutput.log(TAG, "count = " + count);
            int checked;
            int i = 0;
            File[] files = new File[count];
            // Rows are read in cursor order; index i advances only for folders that still exist.
            while (cursor.moveToNext()) 
            {
                currentPath = cursor.getString(cursor
                        .getColumnIndex("directoryPath"));
                checked = cursor.getInt(cursor
                        .getColumnIndex("directoryCheckedFlag"));
                LogOutput.log(TAG, "currentPath = " + currentPath + " checked = "
                                + checked);
                currentDirectory = new File(currentPath);
                
                // Rows whose folder no longer exists are deleted from the provider and left out of
                // the list.
                if (!currentDirectory.exists()) 
                {
                	resolver.delete(DirectoryPathDatabase.CONTENT_URI, "directoryPath = ?",
                			new String[] { currentPath });
                	continue;
                }
                LogOutput.log(TAG, "currentDirectory = " + currentDirectory);
                files[i++] = currentDirectory;
                
                // Only flag value 1 counts as checked; any other value is shown unchecked.
                if (checked == 1) 
                {
                    mChecked.add(true);
                } 
                else 
                {
                    mChecked.add(false);
                }
            }
            
            LogOutput.log(TAG, "i = " + i + " ,count = " + count
                    + ", mChecked.size() = " + mChecked.size());
            // Trims to the kept rows. Example: 4 rows with 1 missing folder give i = 3 and a
            // 3-entry array, matching the 3 flags in mChecked.
            if(i == count) 
            {
            	mEditFiles = files;
            } 
            else 
            {
            	mEditFiles = new File[i];
            	for(int j = 0; j < i; j++) 
            	{
            		mEditFiles[j] = files[j];
            	}
            }
            mEditChecked = new SelectedDirectory(mEditFiles, mChecked);
            cursor.close();
        } 
        else 
        {
        	LogOutput.log(TAG, "cursor == null || cursor.getCount() <= 0");
        	if (cursor != null) {
        		cursor.close();
        	}
            // With no rows, or no cursor, the edit list is empty and the state is built with no
            // checked list.
            mEditFiles = new File[0];
            mEditChecked = new SelectedDirectory(mEditFiles, null);
        }
    }
    
    /**
     * Runs on the main thread that created the activity, so list and adapter changes requested by
     * background threads are applied here.
     */
    private Handler mHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
            	case MSG_FIND_VIDEO_DIRECTORY_COMPLETED:
            	    // A fresh state per scan, so earlier auto checks are dropped; it is also saved
            	    // for confirm and for doBack's return path.
            	    SelectedDirectory sDirectory = new SelectedDirectory(
            				mAutoFiles, null);
            		mAdapter = new ImportAdapter(ImportActivity.this,
            				mAutoFiles, sDirectory, 1);
            		mList.setAdapter(mAdapter);
            		mAutoSelectedDirectories.put(AUTO_SELECTED_DIRECTORY, sDirectory);
            		// Clearing SCANNING here re-enables tab switching.
            		mScannerState = SCANNED;
            		mLoading.setVisibility(View.GONE);
            		break;
            		
            	// Hands the adapter the array the current thumbnail thread is filling; posts from a
            	// replaced thread are dropped. On progress posts it is only partly filled.
            	case MSG_GET_VIDEO_THUMBNAILES_COMPLETED:
            		if (msg.obj != mGetVideoThumbnails) {
            			break;
            		}
            		mVideoThumbnailes = mGetVideoThumbnails.thumbnails;
            		mAdapter.setmVideoThumbnailes(mVideoThumbnailes);
            		mAdapter.notifyDataSetChanged();
            		break;
            		
            	case MSG_IMPORT_STRAT:
            		break;
            		
            	case MSG_IMPORT_END:
            		break;
            		
            	case MSG_FINISH_ACTIVITY:
            		finish();
            		break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Runs only in the manual and auto tabs, and picks the file from the array the current tab
     * shows at that position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) 
    {
    	LogOutput.log(TAG, "onListItemClick called!");
        File file = null;
        if (mCurrentTag == MANUAL_IMPORT_TAG) 
        {
            file = mFiles[position];
        } 
        else 
        {
            file = mAutoFiles[position];
        }

        // Readable folders are opened, in auto mode as a flat video list and in manual mode as a
        // browsable listing; unreadable folders show an error dialog.
        if (file.isDirectory()) 
        {
        	if (file.canRead()) 
        	{
        		LogOutput.log(TAG, "Directory = " + file.getAbsolutePath());
                if(1 == mCurrentTag) 
                {
                	showVideoFiles(file.getAbsolutePath());
                } 
                else 
                {
                	getFileDirectory(file.getAbsolutePath());
                }
            } 
        	else 
        	{
                DialogShow.showDialog(ImportActivity.this, 
                        "Error", "["
                                + file.getName()
                                + "] folder can't be read!");           
            }
        	
        } 
        else 
        {
            // Video files do nothing on tap; any other file gets an error listing every supported
            // extension.
            if (!checkExtension(file)) 
            {
                StringBuilder strBuilder = new StringBuilder();
                for (int i = 0; i < Config.VIDEO_FORMAT.length; i++) 
                {
                        strBuilder.append(Config.VIDEO_FORMAT[i] + " ");
                }
                DialogShow.showDialog(this, "Error",
                        "File format must is: " + strBuilder.toString());

                return;
            }
        }
    }
    
}
