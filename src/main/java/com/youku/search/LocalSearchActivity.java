/*
 * Lets the user search the device's storage for video files by keyword and play a chosen result.
 * Pressing search starts a background thread that walks the storage directory tree breadth-first,
 * collecting files whose suffix-less name contains the keyword and whose extension is accepted.
 * The thread sorts its matches and stores them in mVideoList, then signals mHandler on the UI
 * thread to show the count and rebuild the list adapter. A stop flag ends the walk early; stopping
 * causes a STOP_SEARCH message instead of publishing results. Tapping a row stops any running
 * search and opens the media player on that file's path.
 */
package com.youku.search;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.adapter.SearchListViewAdapter;
import com.youku.config.Config;
import com.youku.ui.ImportActivity;
import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.util.FileUtils;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.SDCardManager;
import com.youku.util.ToastShow;
import com.youku.util.VideoNameDisplay;
import com.youku.vo.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 本地搜索界面
 */
public class LocalSearchActivity extends Activity implements OnClickListener, OnItemClickListener {
    public static final String TAG = "LocalSearchActivity";
    private ImageButton mSearchButton;
    private ImageButton mBackButton;
    private SearchListViewAdapter mSearchAdapter;
    private EditText mSearchEditText;
    private ListView mResultListView;
    private TextView mResultTitle;
    /**
     * Replaced with a new list, never cleared in place, by doSearch and by the search thread, so
     * the adapter must be given the new reference after each replacement.
     */
    private ArrayList<VideoInfo> mVideoList = new ArrayList<VideoInfo>();// 视频列表
    private String mKeyWord;// 要搜索的关键字
    /**
     * Together with mSearchVideosThread this decides whether doSearch starts a new scan or ignores
     * a repeated keyword.
     */
    private String mLastKeyWord;// 最后搜索的关键字
    private SearchVideosThread mSearchVideosThread;
    private ProgressBar mLoadingBar;// 加载条
    /**
     * Message codes for mHandler; the search thread sends SEARCH_BEGIN at the start of run and
     * SEARCH_END or STOP_SEARCH at its end.
     */
    public static final int SEARCH_BEGIN = 1;
    public static final int REFRESH_SEARCH_RESULT = 2;
    public static final int SEARCH_END = 3;
    public static final int STOP_SEARCH = 4;
    private ContentResolver mResolver;
    private String mRootPath;
    private Boolean is_search_finish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_search);

        // Copies the stored player support flag and CPU architecture into Config before the screen
        // is built.
        Config.allSupport = InformationSave.getUplayerSupportFlag(this);
        Config.cpuarch = InformationSave.getCpuArch(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化
     */
    private void init() {
        // 获取布局里面的控件
        mBackButton = (ImageButton) findViewById(R.id.back_button);
        mSearchButton = (ImageButton) findViewById(R.id.search_button);
        mSearchEditText = (EditText) findViewById(R.id.edit_search);
        mResultListView = (ListView) findViewById(R.id.search_result);
        mResultTitle = (TextView) findViewById(R.id.search_result_title);
        mLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);

        mResolver = getContentResolver();

        mResultListView.setOnItemClickListener(this);
        mBackButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);
        mSearchEditText.setFocusable(true);
        mSearchEditText.setFocusableInTouchMode(true);

        // The timer runs on its own thread and, one second after setup, toggles the soft keyboard
        // so it appears once the screen is up; cancelling it inside the task ends the timer
        // thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mSearchEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 1000);
        // 为列表设置数据适配器
        mSearchAdapter = new SearchListViewAdapter(this, mResultListView, mVideoList);
        mResultListView.setAdapter(mSearchAdapter);
        // Root directory the search thread starts its breadth-first walk from.
        mRootPath = SDCardManager.getSDPath();
    }

    public void doSearch() {
        hideKeyboard();
        mKeyWord = mSearchEditText.getText().toString().trim();

        if (TextUtils.isEmpty(mKeyWord)) {
            ToastShow.showToast(this, getString(R.string.please_input_video_name));
            return;
        } else if (!mKeyWord.equals(mLastKeyWord) || mKeyWord.equals(mLastKeyWord) && mSearchVideosThread == null) {
            mLastKeyWord = mKeyWord;
            // Showing an empty list at once clears old results before the new scan begins.
            mVideoList = null;
            mVideoList = new ArrayList<VideoInfo>();
            mSearchAdapter.setmVideoList(mVideoList);
            mSearchAdapter.notifyDataSetChanged();
            // stopSelf only clears the thread's flag, so the old thread keeps running until its
            // loop next checks the flag, then posts STOP_SEARCH.
            if (mSearchVideosThread != null) {
                if (mSearchVideosThread.isAlive()) {
                    mSearchVideosThread.stopSelf();
                    mSearchVideosThread = null;
                }
            }
            mSearchVideosThread = new SearchVideosThread(mRootPath, mKeyWord);
            mSearchVideosThread.start();
        } else {
            return;
        }
    }

    @Override
    public void onClick(View v) {
        LogOutput.log(TAG, "onClick()");
        switch (v.getId()) {
        case R.id.back_button:
            exit();
            break;
        case R.id.search_button:
            doSearch();
            break;
        default:
            break;
        }
    }

    private void exit() {
        if (mSearchVideosThread != null) {
            mSearchVideosThread.stopSelf();
        }
        finish();
    }

    /**
     * 播放搜索结果中第position个影片
     * 
     * @param position
     *            影片在结果列表中的位置
     */
    public void startPlayer(int position) {
        // position indexes mVideoList, which the handler gave to the current adapter, so rows and
        // entries line up.
        VideoInfo vInfo = mVideoList.get(position);
        String path = vInfo.path;
        // The file may have been removed since the scan found it, so its existence is checked
        // before the player opens.
        if (!FileUtils.isExist(path)) {
            ToastShow.showToast(this, getString(R.string.video_deleted));
        } else {
            String folderPath = FileUtils.getDirectory(path);
            LogOutput.log(TAG, "folderPath = " + folderPath);
            Intent i = new Intent(this, MediaplayerActivity.class);
            i.putExtra(getResources().getString(R.string.input_file), path);
            startActivity(i);
        }
    }

    /**
     * Breadth-first walk: mQueue holds directories still to list, starting with curDirectory, and
     * each listed subdirectory is appended to the queue's tail.
     */
    class SearchVideosThread extends Thread {
        String curDirectory;
        String videoName;
        /**
         * Checked once per directory, so a stop request takes effect only after the current
         * directory's entries are handled.
         */
        Boolean flag = true;
        Queue<File> mQueue = new LinkedList<File>();

        public SearchVideosThread(String curDirectory, String videoName) {
            this.curDirectory = curDirectory;
            this.videoName = videoName;
        }

        public void stopSelf() {
            flag = false;
        }

        public void run() {
            mHandler.sendEmptyMessage(SEARCH_BEGIN);

            ArrayList<VideoInfo> videoList = new ArrayList<VideoInfo>();
            File f = new File(curDirectory);
            mQueue.offer(f);

            while (flag && !mQueue.isEmpty()) {
                File dir = mQueue.poll();
                LogOutput.log(TAG, "dir = " + dir);
                File[] temp = dir.listFiles();
                // 无法读取的目录直接跳过
                if (temp == null) {
                    continue;
                }
                for (int i = 0; i < temp.length; i++) {
                    // Entries whose names start with a dot are skipped, so hidden directories are
                    // never descended into.
                    if (!temp[i].getName().startsWith(".")) {
                        if (temp[i].isDirectory()) {
                            mQueue.offer(temp[i]);
                        } else {
                            // The match is a case-sensitive substring test on the name with its
                            // suffix removed, so keyword "bc" matches "abc.mp4" if checkExtension
                            // accepts the file.
                            if (VideoNameDisplay.removeSuffix(temp[i].getName()).contains(videoName) && ImportActivity.checkExtension(temp[i])) {
                                VideoInfo videoInfo = new VideoInfo();
                                videoInfo.path = temp[i].getAbsolutePath();
                                String[] name = VideoNameDisplay.getVideoNameWithEXT(temp[i].getName());
                                // When the name cannot be split, name and type keep the values
                                // VideoInfo was created with.
                                if (name != null) {
                                    videoInfo.name = name[0];
                                    videoInfo.type = name[1];
                                }
                                LogOutput.log(TAG, "name = " + videoInfo.name + ", duration = " + videoInfo.duration);
                                videoList.add(videoInfo);
                            }
                        }
                    }
                }
            }

            // Results are published only when the walk was not stopped; a stopped scan's matches
            // are dropped.
            if (flag) {
                Collections.sort(videoList, mComparator);
                mVideoList = videoList;
                for (int i = 0; i < mVideoList.size(); i++) {
                    LogOutput.log(TAG, "name = " + mVideoList.get(i).name);
                }
                mHandler.sendEmptyMessage(SEARCH_END);
            } else {
                mHandler.sendEmptyMessage(STOP_SEARCH);
            }
        }
    }

    /* 对搜索结果进行排序 */
    private Comparator<VideoInfo> mComparator = new Comparator<VideoInfo>() {
        @Override
        public int compare(VideoInfo vInfo1, VideoInfo vInfo2) {
            // Items whose name equals the keyword sort first; the rest sort by where the keyword
            // occurs in the name, so for "ab" the order is "ab", "abc" (index 0), "xab" (index 1).
            return (vInfo1.name.equals(mKeyWord)) ? (vInfo2.name.equals(mKeyWord) ? 0 : -1) : (vInfo2.name.equals(mKeyWord)) ? 1 : (vInfo1.name.indexOf(mKeyWord) - vInfo2.name.indexOf(mKeyWord));
        }
    };
    /**
     * Created during construction on the main thread, so its messages are handled on the UI thread
     * where views may be touched.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case SEARCH_BEGIN:
                mLoadingBar.setVisibility(View.VISIBLE);
                break;
            case REFRESH_SEARCH_RESULT:
                mSearchAdapter.setmVideoList(mVideoList);
                mSearchAdapter.notifyDataSetChanged();
                break;
            case SEARCH_END:
                // Title has the box's current text in quotes followed by the count, e.g. keyword
                // abc with 3 hits gives "abc" 3 plus the result string.
                mResultTitle.setText('"' + mSearchEditText.getText().toString() + '"' + " " + mVideoList.size() + getString(R.string.search_result));
                mLoadingBar.setVisibility(View.GONE);
                if (mSearchAdapter != null) {
                    mSearchAdapter = null;
                }
                // A fresh adapter over the thread's new list replaces the old one, since the old
                // adapter still holds the earlier list.
                mSearchAdapter = new SearchListViewAdapter(LocalSearchActivity.this, mResultListView, mVideoList);
                mResultListView.setAdapter(mSearchAdapter);
                break;
            case STOP_SEARCH:
                mLoadingBar.setVisibility(View.GONE);
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stopping and clearing the thread before playing lets a later search with the same
        // keyword run again.
        if (mSearchVideosThread != null) {
            mSearchVideosThread.stopSelf();
            mSearchVideosThread = null;
        }
        startPlayer(position);
    }

    @Override
    public void onBackPressed() {
        // While the loading bar shows, back only stops the scan; the next back press, with the bar
        // hidden, closes the screen.
        if (mLoadingBar.isShown()) {
            if (mSearchVideosThread != null) {
                mSearchVideosThread.stopSelf();
                mSearchVideosThread = null;
            }
        } else {
            finish();
        }
    }

    private void hideKeyboard() {
        if (mSearchEditText.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
