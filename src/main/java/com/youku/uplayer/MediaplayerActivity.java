/*
 * Plays one local or http video on a SurfaceView, with a control layer, a volume bar, subtitles
 * and a handoff to a DLNA device. onCreate builds the UI and resolves mPath from the intent. When
 * the surface is created, initMediaPlayer sets the data source and prepares, and onPrepared then
 * seeks to the saved position and starts playback. A 500 ms timer posts MSG_UPDATE_ALL_INFORMATION
 * to handler, which moves the seek bar, clock and subtitles on the main thread. A reader thread
 * fills mSubtitles from a subtitle file, which a seek thread searches after a drag; the played
 * position is stored per file through a content provider on pause and read back on resume.
 */
package com.youku.uplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.youku.config.Config;
import com.youku.database.DirectoryPathDatabase;
import com.youku.dlna.DlnaActivity;
import com.youku.dlna.UDlna;
import com.youku.ui.R;
import com.youku.util.BatteryState;
import com.youku.util.DlnaDeviceItem;
import com.youku.util.DlnaDevicesAdapter;
import com.youku.util.FileUtils;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.NetWorkUtil;
import com.youku.util.SDCardManager;
import com.youku.util.Subtitle;
import com.youku.util.SubtitleManager;
import com.youku.util.TimeDisplay;
import com.youku.util.ToastShow;
import com.youku.util.VideoNameDisplay;
import com.youku.vo.VideoInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Name: MediaplayerActivity
 * Function: Video player activity
 */
public class MediaplayerActivity extends Activity 
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, View.OnClickListener, SurfaceHolder.Callback{
	
	private static String TAG = "MediaplayerActivity";

	/**
	 * Volume in AudioManager stream steps; onKeyDown keeps it in 0..soundMax, where soundMax is
	 * the music stream's maximum.
	 */
	private int current_volume, soundMax;//current volume and max volume
	
	private final static int DLNA_ACTIVITY = 1;//DlnaActivity
	public SurfaceView mPreview;//SurfaceView
	private SurfaceHolder sHolder = null;//SurfaceHolder
	private MediaPlayerProxy mMediaPlayer = null;//MediaPlayerProxy instance
	private Timer timer;//update UI timer
	private boolean seekbar_change_flag = false;//when true, do not update current time textview and set seekbar progress
	private long current_time = 0;//current play time
	/**
	 * Position seen on the previous timer tick for http media; starting at Long.MIN_VALUE makes
	 * the first tick count as progress, which hides the loading indicator.
	 */
	private long prev_time = Long.MIN_VALUE;
	/**
	 * Duration in milliseconds from the player, set in onPrepared; it is 0 until then.
	 */
	private long mPlayTimeMax = 0;//total video time
	public static ImageView battery_bt = null;//battery icon
	/**
	 * Seek bar scale, read in onPrepared; progress maps to time as progress * mPlayTimeMax /
	 * mSeekbarMax.
	 */
	private long mSeekbarMax = 0;//seekbar max
	private long mSeekbarCurrent = 0;//current seekbar progress
	public BatteryState batteryLevelReceiver;//battery level receiver
	private boolean is_first_play = true;//is first play?
	private LinearLayout mLoadingDialog;//loading indicator
	private ContentResolver resolver;//content resolver
	private TextView mCurrentTime;//current time textview
	private TextView mTotalTime;//total time textview
	private TextView video_name;//video name textview
	private TextView mSysCurrentHour;//system time textview
	private TextView mSysCurrentMinute;//system time textview
	private Button mPlayButton;//play/pause button
	private Button mBackButton;//back to mainactivity button
	private Button mDlnaButton;//dlna button
	private Button mRatioButton;//ratio button
	private Button mPrevButton;//previous video button
	private Button mNextButton;//next video button
	private Button mLockButton;//lock screen button
	private SeekBar mSeekBar;//seek bar
	private SeekBar mSoundSeekBar;//sound seek bar
	private RelativeLayout mSurface;//relativelayout
	private AudioManager mAudioManager; //AudioManager
	private int mScreenWidth = 0;//screen width
	private int mScreenHeight = 0;//screen height
	private int mVideoWidth = 0;//video width
	private int mVideoHeight = 0;//video height
	private Intent mDlnaIntent;//DlnaActivity intent
	/**
	 * PLAY_CONTINUOUS or PLAY_CURRENT, read from saved settings and forced to PLAY_CURRENT for a
	 * single-path intent; onCompletion uses it to choose between exiting and playing the next
	 * file.
	 */
	private int mPlayMode;//play mode
	private int mCurrentOrientation;//orientation
	/**
	 * VIDEO_FULL_MODE or VIDEO_RATIO_MODE; it starts at 0, is set by setVideoDisplay and is
	 * toggled by the ratio button.
	 */
	private int mCurrentRatioMode;//ratio mode
	private boolean is_wifi_available;
	
	ListView mDlnaDevicesList;
	DlnaDevicesAdapter mDlnaDevicesAdapter;
	
	private Dialog mDlnaDevicesdDialog = null;
	
	private boolean is_start_dlna = false;
	private boolean is_back_from_dlna = false;
	private RelativeLayout layerControl;//all layout
	public String mSelectedDevice;//selected dlna device name
	private String mPath;//video path
	private String mHostip;
	private String media_type;

	private String mFolder, mInputFile[];//mInputFile[0] stores video_path, mInputFile[1] stores video folder
	private ArrayList<VideoInfo> mVideolist;//video list
	/**
	 * mVideoNum is the number of files in mFolder's video list, or 0 when there is no list;
	 * mCurVideoIndex stays 0 if mPath is not found in that list.
	 */
	private int mCurVideoIndex, mVideoNum;//mCurVideoIndex == which video(the video index the in folder)
	/**
	 * Port placed into the http URL handed to the DLNA activity.
	 */
	private String mPort = "17861";
	
	public static final int PLAY_CONTINUOUS = 1;//play mode flag
	public static final int PLAY_CURRENT = 0;//play mode flag
	
	public static final int MSG_UPDATE_ALL_INFORMATION = 0;//update all information(system time, current time, seekbar progress)
	public static final int MSG_DLNA_DEVICE_SELECTED = 1;//selected dlna device and start DlnaActivity
	public static final int MSG_MEDIAPLAYER_PREPARED = 2;//onPrepared for http video
	public static final int MSG_HIDE_CONTROLER_BAR = 3;//hide layout which contains all control
	
	/**
	 * isPlaybackPrepared turns true once an http source is prepared, and it gates the stall check
	 * in handler.
	 */
	public Boolean isPlaybackCompleted = false, isPlaybackPrepared = false;//flag determines playback is completed?
	
	public static final int HTTP_TYPE = 1;//is http, add video
	/**
	 * 0 for local files; HTTP_TYPE once setHttpOption runs.
	 */
	private int mVideoType = 0;//is local?
	
	public static final String VIDEO_PATH = "video_path";

	/**
	 * Percent escapes applied by uriEncode.
	 */
	public static final String URI_SPACE_CODE = "%20";
	public static final String URI_QUESTION_MARK_CODE = "%3F";
	public static final String URI_PERCENT_CODE = "%25";
	public static final String URI_SHARP_CODE = "%23";
	public static final String URI_AND_CODE = "%26";
	
	public static final int VIDEO_FULL_MODE = 0;//full screen mode
	public static final int VIDEO_RATIO_MODE = 1;//fixed screen ratio mode
	
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;
	
	private TextView mSubtitleView = null;//subtitle textview
	private BufferedReader mSubtitleReader = null;	
	private Subtitle mSubtitle = new Subtitle();//subtitle root object
	private Subtitle mCurSubtitle = null;//current subtitle root object
	/**
	 * isHaveSubtitle turns true once the first entry is parsed; isHaveSeek records that a seek was
	 * requested while the file was still being read.
	 */
	private Boolean isHaveSubtitle = false, isHaveSeek = false;//flag
	private SeekSubtitleThread mSeekSubtitleThread = null;
	private ArrayList<Subtitle> mSubtitles = new ArrayList<Subtitle>();//subtitle list
	private int mSubtitleCount = 0;//index of the next subtitle to show
	private String mSubtitleFilePath = null;	
	private ReadSrtFileThread mReadSubtitleFileThread = null;
	/**
	 * mCurrentLock mirrors the lock button and is saved in onDestroy; is_from_iku makes onPrepared
	 * show PlayData's title instead of the file name.
	 */
	private Boolean mCurrentLock = false, is_from_iku = false;
	/**
	 * Set by exit, and by onResume when storage is missing, so that a late surfaceCreated does not
	 * start a new player.
	 */
	private Boolean is_finished = false;//flag determines is activity finished?
	
	public static final long HIDE_CONTROLER_BAR_AFTER_TIME = 6000L;//after 6 seconds , layout will be hidden
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	LogOutput.log(TAG, "onCreate called!");
    	getWindow().setFlags(0x400, 0x400);  
		// requestWindowFeature is only accepted before setContentView, which comes below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The music stream volume set below is driven by this manager.
		this.mAudioManager = (AudioManager) getSystemService("audio");  
        mAudioManager.setMode(AudioManager.MODE_NORMAL); 
        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON , WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView(R.layout.player);
		// Settings read here go into the shared Config before any player is created.
		Config.allSupport = InformationSave.getUplayerSupportFlag(MediaplayerActivity.this);
		Config.cpuarch = InformationSave.getCpuArch(MediaplayerActivity.this);
		mPlayMode = InformationSave.getPlayMode(MediaplayerActivity.this);
		mMediaPlayer = new MediaPlayerProxy();
		resolver = this.getContentResolver();
		// initMediaPlayerUI must run first: setFilePath uses sHolder and the prev/next buttons,
		// and the volume setup uses mSoundSeekBar.
		initMediaPlayerUI();//create UI
		setFilePath();//get video_path(if has intent, get intent extra,else get uri, 
		              //detect protocol, if local, get path from cursor, and go ahead)
		initMediaPlayerVolume();//initialize current sound and max sound
		initMediaPlayerBattery();//create a broadcast receiver for changing battery icon and battery percent
		timer = new Timer();
		// The first tick comes after 100 ms, then one every 500 ms; the task runs on the timer
		// thread and only posts a message, so all view updates happen in handler on the main
		// thread.
		timer.schedule(task, 100, 500);//update system time, current time 
		mDlnaIntent = new Intent(this, DlnaActivity.class);
    }
    
    
    /**
     * Once this listener is set, tapping the video toggles the control layer; setHttpOption
     * removes it until the http source is prepared.
     */
    void enableSurfaceViewOnclick() {
    	mPreview.setOnClickListener(surfaceClickListener);
    }
    
    void disableSurfaceViewOnclick() {
    	mPreview.setOnClickListener(null);
    }   
    
    /**
     * The percent sign is escaped first so that the escapes added afterwards are not escaped
     * again: "a b%c" becomes "a%20b%25c".
     */
    public String uriEncode(String uri ) {
    	return uri.replace("%", URI_PERCENT_CODE).replace(" ", URI_SPACE_CODE).replace("?", URI_QUESTION_MARK_CODE).replace("#", URI_SHARP_CODE).replace("&", URI_AND_CODE);
    }
	
    /**
     * Returns mPath to the caller under VIDEO_PATH; is_finished stops surfaceCreated from starting
     * a player while the activity finishes.
     */
    public void exit() {
    	Intent result = new Intent();
    	result.putExtra(VIDEO_PATH, mPath);
    	this.setResult(RESULT_OK, result);
    	is_finished = true;
    	this.finish();
    }
    
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
	    super.onActivityResult( requestCode, resultCode, data );
	    switch( requestCode ) {
	    case DLNA_ACTIVITY :
	    	LogOutput.log(TAG, "onActivityResult called!");
	    	current_time = InformationSave.getTime(MediaplayerActivity.this);
	    	// Stored per file too, so that onResume, which runs next, reads the same position.
	    	savePlayedTime(current_time);
	    	// Without result data the status defaults to 1, which does not trigger the exit below;
	    	// with data but no extra, it is 0.
	    	int dlna_status = 1;
	    	if (data != null) {
	    		dlna_status = data.getIntExtra("dlna_play_status", 0);
	    		LogOutput.log(TAG, "dlna_status = " + dlna_status);
	    	}
	    	// Leaves the player when DLNA playback reached the end of the video or reported status
	    	// 2.
	    	if (current_time == mPlayTimeMax || dlna_status == 2) {
	    		this.exit();
	    	}
	    	// Volume changed during DLNA playback is read back and applied to both the stream and
	    	// the bar.
	    	current_volume = InformationSave.getVolume(MediaplayerActivity.this);
			this.mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  
					current_volume, 0 );
        	this.mSoundSeekBar.setProgress(current_volume);
	    	is_back_from_dlna = true;
	    	is_start_dlna = false;
	    	break;
	    }
	}
	
	
    private void initMediaPlayerUI() {
    	LogOutput.log(TAG, "initMediaPlayerUI called!");
    	layerControl = null ;
    	layerControl = ((RelativeLayout)findViewById(R.id.all_control));
    	// Controls start hidden; taps on the video, the volume keys and the seek bars show them
    	// and hide them again.
    	layerControl.setVisibility(RelativeLayout.GONE);
    	mSurface = (RelativeLayout) findViewById(R.id.surface);
    	// The SurfaceView is added in code so that prepareSwitchVideo can add a new one to
    	// mSurface.
    	mPreview = new SurfaceView(this);
    	mSurface.addView(mPreview);
    	// Taps are not handled until playback is prepared; onPrepared installs
    	// surfaceClickListener.
    	mPreview.setOnClickListener(null);
    	mPlayButton = ((Button)findViewById(R.id.play_button));
    	mPlayButton.setOnClickListener(this);
    	mBackButton = ((Button)findViewById(R.id.back));
    	mBackButton.setOnClickListener(this);
    	battery_bt = ((ImageView)findViewById(R.id.battery_image));
    	mSeekBar = null ;
    	mSeekBar = ((SeekBar)findViewById(R.id.seekbar));
    	mSeekBar.setProgress(0);
    	mSeekBar.setOnSeekBarChangeListener(new ProgressSeekBarChangeEvent());
    	mSoundSeekBar = ((SeekBar)findViewById(R.id.soundseekbar));
    	mSoundSeekBar.setOnSeekBarChangeListener(new SoundSeekBarChangeEvent());
    	mCurrentTime = ((TextView)findViewById(R.id.current_times));
    	mTotalTime = ((TextView)findViewById(R.id.total_times));
    	mCurrentTime.setText(R.string.current_time_null);
    	mTotalTime.setText(R.string.total_time_null);
    	video_name = ((TextView)findViewById(R.id.file_name));
    	mSysCurrentHour = ((TextView)findViewById(R.id.system_hour));
    	mSysCurrentMinute = ((TextView)findViewById(R.id.system_minute));
    	sHolder = null ;
    	sHolder = mPreview.getHolder();
    	// Surface callbacks drive playback: surfaceCreated calls initMediaPlayer.
    	sHolder.addCallback(this);
    	mDlnaButton = ((Button)findViewById(R.id.dlna_button));
    	mLoadingDialog = ((LinearLayout)findViewById(R.id.loading));
    	mSubtitleView = ((TextView)findViewById(R.id.subtitle));
    	mRatioButton = ((Button)findViewById(R.id.ratio));
    	mRatioButton.setOnClickListener(this);
    	mPrevButton = ((Button)findViewById(R.id.prev_button));
    	mPrevButton.setOnClickListener(this);
    	mNextButton = ((Button)findViewById(R.id.next_button));
    	mNextButton.setOnClickListener(this);
    	mLockButton = ((Button)findViewById(R.id.lock_button));
    	mLockButton.setOnClickListener(this);
    	// A saved lock re-applies the saved orientation, so a locked player reopens in the same
    	// orientation.
    	this.mCurrentLock = InformationSave.getLockFlag(MediaplayerActivity.this);
    	this.mCurrentOrientation = InformationSave.getOrientation(MediaplayerActivity.this);
    	if (this.mCurrentLock) {
    		mLockButton.setBackgroundResource(R.drawable.play_icon_lock_normal);
    		 switch(this.mCurrentOrientation) {
    		    	case SCREEN_ORIENTATION_LANDSCAPE :
    		    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置为横屏
    		    		break;
    		    	case SCREEN_ORIENTATION_PORTRAIT :
   		    			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置为竖屏
   		    			break;
    		 }	
    	}
	}

		
    /**
	 * when add a video, format address for playing the video normally
	 * @param path mPath
	 * @return formated path
	 */
	private String formatHttpPath(String path) {
		// Wraps the URL as playlist text with one entry, zero durations and an end-list line; this
		// text, not a URL, becomes mPath and the player's data source.
		return "#PLSEXTM3U\n#EXT-X-TARGETDURATION:0.00\n#EXT-X-DISCONTINUITY\n#EXTINF:0\n" 
			   + path + "\n#EXT-X-ENDLIST\n";
	}
	
	/**
	 * previous video local index
	 */
	private int getPrevVideoIndex() {
		// Wraps around and needs mVideoNum above 0: with 5 files and index 0, (0+5-1)%5 = 4.
		return (mCurVideoIndex + mVideoNum - 1) % mVideoNum ;
	}
	
	/**
	 * next video local index
	 */
	private int getNextVideoIndex() {
		// With 5 files and index 4, (4+5+1)%5 = 0, which is back to the first file.
		return (mCurVideoIndex + mVideoNum + 1) % mVideoNum;
	}
	
	/**
	 * set http file options
	 */
	private void setHttpOption() {
		// The loading indicator stays until MSG_MEDIAPLAYER_PREPARED; prev/next look disabled and
		// stop responding, and taps on the video are off until then.
		this.mLoadingDialog.setVisibility(View.VISIBLE);
		this.mVideoType = HTTP_TYPE;
		this.mPrevButton.setBackgroundResource(R.drawable.play_icon_prev_disable);
		this.mNextButton.setBackgroundResource(R.drawable.play_icon_next_disable);
		this.mPrevButton.setOnClickListener(null);
		this.mNextButton.setOnClickListener(null);
		this.disableSurfaceViewOnclick();
	}
	
	/**
	 * get intent extra
	 */
	private void getIntentExtra(Intent intent) {
		LogOutput.log(TAG, "getIntentExtra = " + this.mVideoNum);
		// A two-element array means a file from a folder, with [0] the path and [1] the folder;
		// otherwise the same key holds a single path or playlist text.
		this.mInputFile = intent.getStringArrayExtra(getResources().getString(R.string.input_file));
		if (this.mInputFile == null) {
			this.mPath = intent.getStringExtra(getResources().getString(R.string.input_file));
			// A segment list comes from the online service, which stored its title in PlayData.
			this.is_from_iku = this.mPath.startsWith("#PLSEXTM3U");
			// A single path has no list to advance through, so completion exits.
			this.mPlayMode = PLAY_CURRENT;
			this.mPrevButton.setBackgroundResource(R.drawable.play_icon_prev_disable);
			this.mNextButton.setBackgroundResource(R.drawable.play_icon_next_disable);
			this.mPrevButton.setOnClickListener(null);
			this.mNextButton.setOnClickListener(null);
		} else {
			this.mPath = mInputFile[0];
			this.mFolder = mInputFile[1];
			// The folder's video list supplies mVideoNum and the index of mPath, which prev/next
			// and onCompletion use.
			this.mVideolist = FileUtils.findVideoFiles(this.mFolder);
			if (this.mVideolist != null) {
				this.mVideoNum = this.mVideolist.size();
				for (int i = 0; i < this.mVideoNum; i++) {
					LogOutput.log(TAG, "mVideoNum = " + this.mVideoNum);
					LogOutput.log(TAG, "videoName[" + i + "] = " + this.mVideolist.get(i).path);
					// Exact string match; the first match wins.
					if (this.mPath.equals(this.mVideolist.get(i).path)) {
						this.mCurVideoIndex = i;
						LogOutput.log(TAG, "mCurVideoIndex = " + mCurVideoIndex);
						break;
					}
				}
			}
		}
	}

	/**
	 * set media path
	 */
	private void setFilePath() {	
		LogOutput.log(TAG, "setVideoPath");
		Intent i = getIntent();
		// Intent data (a URI from another app) takes precedence over the extras.
		Uri uri = i.getData();
		LogOutput.log(TAG, "uri = " + uri);
		if (uri != null) {
			String uriStr = uri.toString();
			// Only http URIs count as network media; any other URI goes through the content
			// resolver.
			if (uriStr.startsWith("http:")) {
				if ((uriStr.toUpperCase().endsWith("MP4") || uriStr.toUpperCase().endsWith("3GP"))) {
					//http mp4 or 3gp is played directly, other http media is wrapped in a playlist
					this.mPath = uriStr;
					sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				} else {
					this.mPath = formatHttpPath(uriStr);
				}
				// http media skips the subtitle search below.
				this.setHttpOption();
				return;
			} else {
				// The _data column holds a file path for media URIs; a null cursor or an empty
				// result falls back to the URI's own path.
				String proj[] = {"_data"};
				Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
				LogOutput.log(TAG, "cursor = " + cursor);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					this.mPath = cursor.getString(cursor.getColumnIndex(proj[0]));
					cursor.close();
				} else {
					this.mPath = uri.getPath();
				}
				// A file opened by URI has no folder list to step through.
				this.disableSwitchVideo();
			}
		} else {
			this.getIntentExtra(i);
			if (this.mVideoType == HTTP_TYPE) {
				return;
			}
		}
		// Push-buffer surfaces are requested for mp4 and 3gp files on every path that reaches
		// here.
		if (mPath.toUpperCase().endsWith(".MP4") || mPath.toUpperCase().endsWith(".3GP")) {
			sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
		}
		LogOutput.log(TAG, "path = " + mPath);
		// Subtitles are looked up for the local file in the background; playback may start before
		// any entry has been read.
		mReadSubtitleFileThread = new ReadSrtFileThread();
		mReadSubtitleFileThread.start();
	}
	
	/**
	 * get current volume and max volume
	 */
	private void initMediaPlayerVolume() {
		LogOutput.log(TAG, "initMediaPlayerVolume called!!!");
		// The bar's range matches the stream's step count, and the saved volume is applied to both
		// the bar and the stream.
		soundMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundSeekBar.setMax(soundMax);
		current_volume = InformationSave.getVolume(MediaplayerActivity.this);
        mSoundSeekBar.setProgress(current_volume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  
				current_volume, 0 );
        
    }
	
	private void initMediaPlayerBattery() {
		LogOutput.log(TAG, "initMediaPlayerBattery called!!!");
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inJustDecodeBounds = true;
        // Only the frame's width and height are used; they are handed to BatteryState along with
        // battery_bt.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.battery_frame);
        Config.PLAYER_MODE = 0;
        batteryLevelReceiver = new BatteryState(battery_bt, Config.PLAYER_MODE, bmp.getWidth(), bmp.getHeight());
	    // Unregistered in onDestroy.
	    registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));	
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogOutput.log(TAG, "onConfigurationChanged ...");
		// Rotation swaps the screen size, so the current ratio mode is recomputed; the recorded
		// orientation is saved in onDestroy and restored by initMediaPlayerUI when the screen is
		// locked.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
			//current is landscape
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setVideoDisplay(this.mCurrentRatioMode);
			this.mCurrentOrientation = SCREEN_ORIENTATION_LANDSCAPE;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {  
			//current is portrait
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setVideoDisplay(this.mCurrentRatioMode);
			this.mCurrentOrientation = SCREEN_ORIENTATION_PORTRAIT;
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		    case KeyEvent.KEYCODE_VOLUME_UP :
		    	// Showing the controls cancels any pending hide and schedules a new one 6 s later;
		    	// the volume rises by one step, capped at soundMax.
		    	handler.removeMessages(MSG_HIDE_CONTROLER_BAR) ;
		    	layerControl.setVisibility(View.VISIBLE);
		    	if (current_volume < soundMax) {
		    		current_volume++; 
		    	}
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  
								current_volume, 0 );
				mSoundSeekBar.setProgress(current_volume);
				handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLER_BAR, HIDE_CONTROLER_BAR_AFTER_TIME);
				break;
		    
		    case KeyEvent.KEYCODE_VOLUME_DOWN :
		    	handler.removeMessages(MSG_HIDE_CONTROLER_BAR) ;
		    	layerControl.setVisibility(View.VISIBLE);
		    	// The volume never goes below 0.
		    	if (current_volume > 0) {
		    		current_volume--; 
		    	}  
		    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  
						current_volume, 0 );
		    	mSoundSeekBar.setProgress(current_volume);
		    	handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLER_BAR, HIDE_CONTROLER_BAR_AFTER_TIME);
				break;
		    // Menu is consumed without any action; back leaves through exit, so the path is
		    // returned to the caller.
		    case KeyEvent.KEYCODE_MENU :
		    	break;
		    case KeyEvent.KEYCODE_BACK :
            	exit();
            	break;
            default :
       			return super.onKeyDown(keyCode, event);
        }
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// 获取视频上次播放时间
		MobclickAgent.onResume(this);
		// sd卡暂时不可用
		if(!SDCardManager.isAvailableSDcard())
		{
			is_finished = true;
			this.finish();
		}
		// Stored position for this file, in milliseconds; onPrepared seeks to it, and no row means
		// starting from 0.
		Cursor cursor = resolver.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null, "videoFilePath = ?", new String[] {String.valueOf(mPath)}, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			this.current_time = cursor.getInt(cursor.getColumnIndex("videoPlayedTime"));
			LogOutput.log(TAG , "onResume called! current_time = " + current_time);
			cursor.close();
		} else {
			current_time = 0;
		}
		mHostip=NetWorkUtil.getLocalIpAddress(getApplicationContext());
		if(mHostip.equals("0.0.0.0"))
			is_wifi_available = false;
		else
			is_wifi_available = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onEventEnd(this, "video_play", media_type);
		// A finished video is stored with position 0 so that it restarts from the beginning next
		// time.
		if (isPlaybackCompleted) {
			current_time = 0;
		}
		LogOutput.log(TAG, "onPause called! mPath = " + mPath + ", current_time = " + current_time);
		// The position is stored per file, and also globally through InformationSave together with
		// the volume.
		savePlayedTime(current_time);
		InformationSave.save(MediaplayerActivity.this, current_time);
		InformationSave.saveVolume(MediaplayerActivity.this, current_volume);
		is_first_play = false;
		layerControl.setVisibility(View.GONE);
		// Only a player that is playing and not finished is paused; the play button then shows the
		// play icon.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !isPlaybackCompleted) {
			try {
				LogOutput.log(TAG, "pause() called!");
				mMediaPlayer.pause() ;
			} catch( IllegalStateException e ){
				e.printStackTrace();
			}
			mPlayButton.setBackgroundResource(R.drawable.play_icon_play_normal);	
		}
	}
	
	/**
	 * Updates videoPlayedTime on rows whose videoFilePath equals mPath; it never inserts, so a
	 * path without a row keeps no position.
	 */
	private void savePlayedTime(long time) {
		ContentValues values = new ContentValues();
		values.put("videoPlayedTime", Long.valueOf(time));
		resolver.update(DirectoryPathDatabase.DURATION_CONTENT_URI, values,
				"videoFilePath = ?",
				new String[] {String.valueOf(mPath)});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogOutput.log(TAG, "onDestroy called!");
		// The global position is reset to 0; the lock state and orientation are saved for
		// initMediaPlayerUI on the next launch.
		InformationSave.save(MediaplayerActivity.this, 0L);
		InformationSave.saveLockFlag(MediaplayerActivity.this, this.mCurrentLock);
		InformationSave.saveOrientation(MediaplayerActivity.this, this.mCurrentOrientation);
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		// The subtitle threads are asked to stop before the player is released; each checks its
		// flag between lines or search steps.
		stopSubtitleThreads();
		if (mMediaPlayer != null) {
			mMediaPlayer.release() ;
			mMediaPlayer = null;
		}
		if (mAudioManager != null) {
			mAudioManager = null;
		}
		// A fresh list, so a reader thread that is still running adds to the list it captured, not
		// to this one.
		mSubtitles = new ArrayList<Subtitle>();
		unregisterReceiver(batteryLevelReceiver);
	}
	
	/**
	 * Stopping is cooperative: each thread checks its flag, and the reference is dropped so that a
	 * new thread can be created.
	 */
	private void stopSubtitleThreads() {
		if (mSeekSubtitleThread != null) {
			mSeekSubtitleThread.stopSelf();
			mSeekSubtitleThread = null;
		}
		if (this.mReadSubtitleFileThread != null) {
			this.mReadSubtitleFileThread.stopSelf();
			this.mReadSubtitleFileThread = null;
		}
	}

    public void readOneSubtitle() {
		// Does nothing once every parsed entry has been used, so mCurSubtitle stays on the last
		// one.
		// The reading thread adds to the list while this runs.
		synchronized (mSubtitles) {
			// With 3 entries and mSubtitleCount 1, entry 1 becomes current and the count moves to
			// 2.
			if (mSubtitles.size() > mSubtitleCount) {
				this.mCurSubtitle = this.mSubtitles.get(mSubtitleCount);
				this.mSubtitleCount++;
				LogOutput.log(TAG, "start = " + this.mSubtitle.start + ", end = " + this.mSubtitle.end + ", subtitle = " + this.mSubtitle.subtitles);
			}
		}
	}
    
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// The message goes to handler, which processes it on the main thread.
			Message message = new Message();
			message.what = MSG_UPDATE_ALL_INFORMATION;
			handler.sendMessage(message);
		}
	};
	
	/**
	 * switch video (release the player and recreate the surface; the surface callback initializes the new player)
	 */
	private void prepareSwitchVideo() {
		LogOutput.log(TAG, "prepareSurfaceView");
		// The old player is stopped if it is playing, then released before the new one is created.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Prev/next stay off until onPrepared re-enables them, so taps during the switch cannot
		// start another switch.
		this.disableSwitchVideo();
		// The new file starts at 0, because onPrepared seeks to current_time.
		current_time = 0;
		// The new file shows its own subtitles, read afresh.
		stopSubtitleThreads();
		isHaveSubtitle = false;
		mCurSubtitle = null;
		mSubtitleCount = 0;
		mSubtitles = new ArrayList<Subtitle>();
		mSubtitleView.setText("");
		mReadSubtitleFileThread = new ReadSrtFileThread();
		mReadSubtitleFileThread.start();
		// The old SurfaceView is hidden, not removed, and a new one is added; its surfaceCreated
		// callback calls initMediaPlayer with the new player.
		mPreview.setVisibility(View.GONE);
		LogOutput.log(TAG, "prepareSurfaceView surfaceview gone");
		mPreview = null;
		mPreview = new SurfaceView(this);
		mSurface.addView(mPreview);
		LogOutput.log(TAG, "prepareSurfaceView new mMediaPlayer");
		mMediaPlayer = new MediaPlayerProxy();
		mPreview.setVisibility(View.VISIBLE);
		sHolder = mPreview.getHolder();
		sHolder.addCallback(this);
		if (mPath.toUpperCase().endsWith(".MP4") || mPath.toUpperCase().endsWith(".3GP")) {
			sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);	
		}
	}
	
	private void enableSwitchVideo() {
		mNextButton.setOnClickListener(this);
		mPrevButton.setOnClickListener(this);
	}
	
	private void disableSwitchVideo() {
		mNextButton.setOnClickListener(null);
		mPrevButton.setOnClickListener(null);
	}
	
	private void switchNextVideo() {
		 // The index wraps, and mPath changes before prepareSwitchVideo so that the subtitle
		 // reader and the new player both use the new file.
		 this.mCurVideoIndex = this.getNextVideoIndex();
		 mPath = this.mVideolist.get(mCurVideoIndex).path;
		 this.prepareSwitchVideo();
	}
	
	private void switchPrevVideo() {
		this.mCurVideoIndex = this.getPrevVideoIndex();
		mPath = this.mVideolist.get(mCurVideoIndex).path;
		this.prepareSwitchVideo();
	}
	
	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.back :
			this.exit();
			break;
		case R.id.ratio :
			LogOutput.log(TAG, "ratio button onclick!");
		    // Full mode becomes ratio mode and ratio mode becomes full, with the button icon
		    // changed to match; setVideoDisplay then resizes the surface.
		    switch(mCurrentRatioMode) {
		    	case VIDEO_FULL_MODE :
   		    		mRatioButton.setBackgroundResource(R.drawable.enlarge_btn_press_selector);
   		    		mCurrentRatioMode = VIDEO_RATIO_MODE;
   		    		break;
		    	case VIDEO_RATIO_MODE :
   		    		mRatioButton.setBackgroundResource(R.drawable.narrow_btn_press_selector);
   		    		mCurrentRatioMode = VIDEO_FULL_MODE;
		    }	
			setVideoDisplay(mCurrentRatioMode) ;
			break;
		case R.id.lock_button :
			if (this.mCurrentLock) {
				 this.unlockScreen();
			} else {
				this.lockScreen();
			}
			break;
		case R.id.prev_button :
			 this.switchPrevVideo();
			 break;
		case R.id.play_button :
			 this.PlayPauseVideo() ;
			 break;
		case R.id.next_button :
			 this.switchNextVideo();
			 break;
		case R.id.dlna_button :
			MobclickAgent.onEvent(MediaplayerActivity.this, "press_dlna_btn");
			// The device list is rebuilt on each press from the names UDlna returns, separated by
			// ';'; when there are none, only a toast is shown.
			mDevices.clear();
			mDlnaDevicesdDialog = new Dialog(this, R.style.myDialogTheme);
			mDlnaDevicesdDialog.setContentView(R.layout.dlna_devices);
			mDlnaDevicesList = (ListView)mDlnaDevicesdDialog.findViewById(R.id.dlna_devices);
			UDlna.sendSearchPack();
			String url = UDlna.getClientNameList();
			if(url != null) {
				String[] devices = url.split(";");
				for(int i = 0;i < devices.length;i++)
				{
					DlnaDeviceItem dItem = new DlnaDeviceItem(devices[i]);
					mDevices.add(dItem);
				}
				// The adapter receives the handler along with the device list.
				mDlnaDevicesAdapter = new DlnaDevicesAdapter(MediaplayerActivity.this, mDevices, handler);
				mDlnaDevicesList.setDivider(null);
				mDlnaDevicesList.setAdapter(mDlnaDevicesAdapter);
				mDlnaDevicesdDialog.show();
				// The controls are hidden while the device dialog is open.
				layerControl.setVisibility(View.GONE);
			} else {
				ToastShow.showToast(this, getString(R.string.no_dlna_devices));
			}
			break;
		}
		
	}
	
	//play or pause video
	private void PlayPauseVideo() {
		LogOutput.log(TAG, "playVideo called!");
		if (mMediaPlayer != null) {
			// Starts the player when it is not playing and pauses it otherwise; an
			// IllegalStateException is printed, and the icon still changes.
			if (!mMediaPlayer.isPlaying()) {
				LogOutput .log(TAG, "mMediaPlayer.start() called!");
				try {
				    mMediaPlayer.start() ;
				} catch( IllegalStateException e ){
					e.printStackTrace();
				}
				mPlayButton.setBackgroundResource(R.drawable.play_icon_pause_normal);
			} else {
				LogOutput .log(TAG, "mMediaPlayer.pause() called!");
			    // Pausing hides the loading indicator, because the stall check in handler only
			    // runs while playing and would not hide it.
			    if (mLoadingDialog.isShown()) {
			    	mLoadingDialog.setVisibility(View.GONE);
			    }
				try {
				    mMediaPlayer.pause();
				} catch( IllegalStateException e ){
					e.printStackTrace();
				}
				mPlayButton.setBackgroundResource(R.drawable.play_icon_play_normal);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogOutput.log(TAG, "surfaceChanged called!");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogOutput.log(TAG, "surfaceCreated called!");
		// No player is started once the activity is finishing.
		if (!is_finished) {
			sHolder = holder;
			initMediaPlayer();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogOutput.log(TAG, "surfaceDestroyed called!");
		// initMediaPlayer reads sHolder, so it is cleared when the surface goes away.
		sHolder = null;
	}
	
	
	/**
	 * initialize mediaplayer: set up the dlna button, listeners, data source and display, then prepare
	 * (asynchronously for http media)
	 */
	private void initMediaPlayer() {
		LogOutput.log(TAG, "initMediaPlayer called!");
		try {
			// The extension after the last dot, or the whole path if there is no dot; it tags
			// analytics events, including the play event that onPause ends.
			media_type = mPath.substring(mPath.lastIndexOf('.')+1);
			MobclickAgent.onEvent(MediaplayerActivity.this, "play_media_type", media_type);

			// dlna状态初始化正常并且是当前文件是可以被dlna播放的
			if (Config.DLNA_INITED && mPath.toUpperCase().endsWith(".MP4") && is_wifi_available) {
				
				// 设置dlna按钮背景
				this.mDlnaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.dlna_btn_press_selector));
				this.mDlnaButton.setOnClickListener(this);
			} else {
				this.mDlnaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_icon_dlna_disable));
				this.mDlnaButton.setOnClickListener(null);
			}
			LogOutput.log(TAG, "path = " + mPath);
			// Listeners are attached before prepare so that onPrepared receives the result.
			mMediaPlayer.setOnCompletionListener( this ) ;
			mMediaPlayer.setOnPreparedListener(this);
		    mMediaPlayer.setOnSeekCompleteListener( this ) ;
			mMediaPlayer.setOnErrorListener( this ) ;
		    mMediaPlayer.reset();
		    mMediaPlayer.setDataSource(mPath);
			mMediaPlayer.setDisplay(sHolder);
			// Network media prepare asynchronously and report through onPrepared; local files
			// prepare on this thread.
			if (mVideoType == HTTP_TYPE) {
				mMediaPlayer.prepareAsync();
			} else {
				mMediaPlayer.prepare();
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
			MobclickAgent.onEventBegin(MediaplayerActivity.this, "video_play", media_type);
		} catch( Exception e ){
			// Any failure in this setup is logged only.
			LogOutput.err(TAG, "Mediaplayer Error!!!!!!" + e.getMessage());
		}
	}
	
	/**
	 * display a dialog whose button exits the player
	 */
	private void showDialogExitMediaplayerActivity(Context context , String title, String msg )
	{
		// The dialog's single button calls exit, which leaves the player.
		new AlertDialog.Builder( context )
		.setIcon(R.drawable.dialog)
		.setTitle(title)
		.setMessage(msg)
		.setNeutralButton(R.string.AboutQuitButtonTitle,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialoginterface, int i) {
				exit();
			}
		})
		.show();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogOutput.log(TAG, "onError!!!");
		// Code 1009 is only logged; any other code shows a toast. Returning true marks the error
		// as handled for the player.
		if (what == 1009) {
			LogOutput.err(TAG, "Seek Error!!!");
		} else {
			Toast.makeText(MediaplayerActivity.this, getString(R.string.player_error), Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		LogOutput.log(TAG, "onCompletion!!!");
		isPlaybackCompleted = true;
		// Exits in single-file mode, for http media, or with an empty list; otherwise the finished
		// file's stored position is reset and the next file in the folder plays, wrapping to the
		// first after the last.
		if (this.mPlayMode == PLAY_CURRENT || this.mVideoType == HTTP_TYPE || this.mVideoNum == 0) {
			this.exit();
		} else {
			savePlayedTime(0);
			switchNextVideo();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		LogOutput.log(TAG, "onPrepared!!! current_time = " + current_time);
		try {
			isPlaybackCompleted = false;
			// Resumes from current_time, which is the stored position from onResume or 0 after a
			// switch.
			mMediaPlayer.seekTo((int) current_time);
			TimeDisplay.setVideoCurrentTime(current_time , mCurrentTime);
			try {
			    // If reading the duration fails, mPlayTimeMax keeps its previous value.
			    mPlayTimeMax = mMediaPlayer.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
			}
			TimeDisplay.setVideoTotalTime(mPlayTimeMax, mTotalTime);
			mSeekbarMax = mSeekBar.getMax();
			if (is_from_iku) {
				this.video_name.setText(PlayData.getTitle());
			} else {
				VideoNameDisplay.displayFileName(mPath, video_name);
			}
			mVideoWidth = mp.getVideoWidth() ;
			mVideoHeight = mp.getVideoHeight() ;
			// Each newly prepared video starts in ratio mode, whatever mode was chosen before.
			setVideoDisplay(VIDEO_RATIO_MODE);
			// Starts playback, since the freshly prepared player is not playing.
			PlayPauseVideo();
			// Prev/next stay disabled for http media and for a file opened by URI, which has no
			// folder list, and were disabled for local media in prepareSwitchVideo until this
			// point.
			if (this.mVideoType != HTTP_TYPE && this.mVideoNum > 0) {
				 enableSwitchVideo();
			}
			// From here on, taps on the video toggle the controls.
			mPreview.setOnClickListener(surfaceClickListener);
			// For http sources the handler also clears the loading indicator and marks playback as
			// prepared.
			if (this.mVideoType == HTTP_TYPE) {
				 handler.sendEmptyMessage(MSG_MEDIAPLAYER_PREPARED);
			}
		} catch( Exception e ){
			LogOutput.log(TAG, "onPrepared Error!!!!!!" + e.getMessage());
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		LogOutput.log(TAG, "onSeekComplete!!!");
	}
	
	/**
	 * Pins the orientation currently shown, so the screen does not rotate until it is unlocked.
	 */
	private void lockScreen() {
		this.mCurrentLock = true;
		Configuration config = getResources().getConfiguration();  
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {  
		    //current is portrait
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置为竖屏
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {  
        	//current is landscape
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//设置为横屏
        }
		
		this.mLockButton.setBackgroundResource(R.drawable.play_icon_lock_normal);
	}
	
	private void unlockScreen() {
		this.mCurrentLock = false;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		this.mLockButton.setBackgroundResource(R.drawable.play_icon_unlock_normal);
	}
	
	//get screen size of device
	private void getScreenSize() {
		LogOutput.log(TAG, "getScreenSize called!!!");
		Display display = this.getWindowManager().getDefaultDisplay();   
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}
	
	//set video display size
	private void setVideoDisplay(int mode) {
		LogOutput.log(TAG, "setVideoDisplay called!!!");
		LogOutput.log(TAG, "mVideoWidth = " + mVideoWidth + ", mVideoHeight = " + mVideoHeight + ", mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
		// The screen size is read fresh on each call, since rotation swaps it.
		getScreenSize();
		int mWidth = mScreenWidth; 
		int mHeight = mScreenHeight;
		switch (mode) {
			// Full mode stretches the surface over the whole screen.
			case VIDEO_FULL_MODE :
				this.mCurrentRatioMode = VIDEO_FULL_MODE;
				LogOutput.log(TAG, "mWidth = " + mWidth + ", mHeight = " + mHeight);
				setVideoScale(mWidth, mHeight);
				break;
			case VIDEO_RATIO_MODE :
	        	this.mCurrentRatioMode = VIDEO_RATIO_MODE;
	        	// Fits the video inside the screen and keeps its aspect: for 1280x720 on 800x480,
	        	// 1280*480 = 614400 > 720*800 = 576000, so the height becomes 720*800/1280 = 450
	        	// and the surface is 800x450. An unknown video size keeps the full screen.
	        	if (mVideoWidth > 0 && mVideoHeight > 0) {
	        		if (mVideoWidth * mHeight > mVideoHeight * mWidth) {  
	        			mHeight = mVideoHeight * mWidth / mVideoWidth;  
	                } else if (mVideoWidth * mHeight < mVideoHeight * mWidth) {   
	                	mWidth = mVideoWidth * mHeight / mVideoHeight;  
	                }  
	        	}
	        	LogOutput.log(TAG, "mWidth = " + mWidth + ", mHeight = " + mHeight);
				setVideoScale(mWidth, mHeight);
				break;
	        	
		}
	}
	
	private void setVideoScale(int width, int height) {
		// The size is applied through the layout params of the existing SurfaceView.
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();  
        lp.height = height ;  
        lp.width = width ;  
        mPreview.setLayoutParams(lp);  
	}

	//when user drag seekbar,will call these two fuction automatically
	class ProgressSeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
		{
		}
	
		@Override
		public void onStartTrackingTouch( SeekBar bar )
		{
			LogOutput.log(TAG, "onStartTrackingTouch called!");
			// While the user drags, timer ticks leave the bar and the time text alone, and the
			// pending hide is cancelled.
			seekbar_change_flag = true ;
			handler.removeMessages(MSG_HIDE_CONTROLER_BAR);
			// The shown subtitle is cleared and any running search is stopped, since the position
			// is about to change.
			if (isHaveSubtitle) {
				mSubtitleView.setText("");
				if (mSeekSubtitleThread != null && mSeekSubtitleThread.isAlive()) {
					mSeekSubtitleThread.stopSelf();
					mSeekSubtitleThread = null;
				}
			}
		}
	
		@Override
		public void onStopTrackingTouch( SeekBar bar) {
			LogOutput.log(TAG, "onStopTrackingTouch called!");
			handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLER_BAR, HIDE_CONTROLER_BAR_AFTER_TIME);
			try {
				if (mSeekBar != null) {
					mSeekbarCurrent = mSeekBar.getProgress();
					// With 600000 ms total and progress 25 of 100, the new time is 600000*25/100 =
					// 150000 ms. A zero mSeekbarMax throws an ArithmeticException, which the catch
					// below handles by only clearing the drag flag.
					current_time = (mPlayTimeMax * mSeekbarCurrent) / mSeekbarMax;
					try {
						mMediaPlayer.seekTo((int)current_time);
					} catch (Exception e) {
						e.printStackTrace();
					}
					TimeDisplay.setVideoCurrentTime(current_time , mCurrentTime);
					seekbar_change_flag = false ;
				}
				
			} catch(Exception e) {
				LogOutput.out(TAG + "divide by zero!!!!!!" + e.getMessage());
				seekbar_change_flag = false ;
			}
			
			// A new search thread finds the subtitle for the new position; if the file is still
			// being read, it defers to the reader through isHaveSeek.
			if (isHaveSubtitle) {
				mSeekSubtitleThread = new SeekSubtitleThread();
				mSeekSubtitleThread.start();
			}
		}
	}
	
	Handler handler = new Handler()
	 {
		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
			case MSG_UPDATE_ALL_INFORMATION:
				// Position, subtitles and bar advance only while playing and not completed; the
				// clock below updates on every tick.
				if (mMediaPlayer != null && mMediaPlayer.isPlaying() && !isPlaybackCompleted) {
					try {
						current_time = mMediaPlayer.getCurrentPosition() ;
						if (isHaveSubtitle) {
							LogOutput.log(TAG, "current_time = " + current_time + " mCurSubtitle.start = " + mCurSubtitle.start + " mCurSubtitle.end = " + mCurSubtitle.end);
							// The current entry is shown while the position is inside [start,
							// end]; once the position passes end, the text is cleared and the next
							// entry becomes current.
							if (current_time >= mCurSubtitle.start && current_time <= mCurSubtitle.end) {
								Spanned  srtBodyHtml = Html.fromHtml(mCurSubtitle.subtitles);
								mSubtitleView.setText(srtBodyHtml);
							}
							if (current_time >= mCurSubtitle.end) {
								mSubtitleView.setText("");
								readOneSubtitle();
							}
						}
						// for http video, show the loading indicator while the position does not advance
						if (mVideoType == HTTP_TYPE) {
							if (isPlaybackPrepared == true) {
								// After prepare, an unchanged position between ticks counts as
								// buffering and shows the indicator; any advance hides it.
								if (current_time == prev_time) {
									mLoadingDialog.setVisibility(View.VISIBLE);
								} else {
									prev_time = current_time;
									mLoadingDialog.setVisibility(View.GONE);
								}
							}
						}
					} catch( IllegalStateException e ){
						e.printStackTrace();
					}
					// Progress is the position scaled to the bar: 150000 of 600000 ms on a max of
					// 100 gives 25. The update is skipped while dragging, or when the position is
					// not below the duration, so a zero duration is never divided by.
					if (mPlayTimeMax > current_time && seekbar_change_flag == false) {
						mSeekBar.setProgress((int) ((mSeekbarMax * current_time)/mPlayTimeMax));
						TimeDisplay.setVideoCurrentTime(current_time, mCurrentTime);		
					}	
				}
				TimeDisplay.getSystemTime(mSysCurrentHour , mSysCurrentMinute);
				break;
			case MSG_DLNA_DEVICE_SELECTED:
				// The selected device name arrives in the message bundle under which_device.
				mSelectedDevice = msg.getData().getString("which_device");
				if (mDlnaDevicesdDialog != null) {
					mDlnaDevicesdDialog.dismiss();
				}
				mDlnaDevicesdDialog = null;
				mDlnaDevicesAdapter = null;
				is_start_dlna = true;
				String uri_path = "http://" + mHostip +":" +mPort + mPath;
				uri_path = uriEncode(uri_path);
				mDlnaIntent.putExtra(getString(R.string.input_file), uri_path);
				mDlnaIntent.putExtra(getString(R.string.dlna_device), mSelectedDevice);
				long time[] = new long[2];
				time[0] = current_time;
				time[1] = mPlayTimeMax;
				mDlnaIntent.putExtra(getString(R.string.current_time), time);
				startActivityForResult(mDlnaIntent, DLNA_ACTIVITY);
				break;
			case MSG_MEDIAPLAYER_PREPARED:
				LogOutput.log(TAG, "prev_time = " + prev_time);
				// Sent by onPrepared for http media: it hides the loading indicator, re-enables
				// taps on the video and turns on the stall check.
				mLoadingDialog.setVisibility(View.GONE);
				enableSurfaceViewOnclick();
				isPlaybackPrepared = true;
				
				break;
			case MSG_HIDE_CONTROLER_BAR:
				layerControl.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg) ;
		}

	};
	

	private View.OnClickListener surfaceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 // A tap hides visible controls at once; showing them restarts the 6 s hide timer.
			 switch (layerControl.getVisibility()) {
			 case View.VISIBLE :
				layerControl.setVisibility(RelativeLayout.GONE);
				break;
			 case View.GONE :
				layerControl.setVisibility(RelativeLayout.VISIBLE);
				handler.removeMessages(MSG_HIDE_CONTROLER_BAR);
				handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLER_BAR, HIDE_CONTROLER_BAR_AFTER_TIME);
				break;
			 }
		}
	};
	
	/**
	 * Devices shown in the DLNA dialog, rebuilt on each button press.
	 */
	ArrayList<DlnaDeviceItem> mDevices = new ArrayList<DlnaDeviceItem>();
 		
  
    /**
     * read subtitle file thread
     */
	class ReadSrtFileThread extends Thread {
		String line = null;
		Boolean flag = false;
		// The list of the file this thread reads; onDestroy and a switch of video replace
		// mSubtitles.
		ArrayList<Subtitle> subtitles = mSubtitles;
		
		public void stopSelf() {
			flag = true;
		}
		
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			// When no subtitle file is found for mPath, the thread ends and subtitles stay off.
			mSubtitleFilePath = SubtitleManager.findSubtitleFile(mPath);
			if (mSubtitleFilePath == null) {
				return;
			}
			// The detected encoding is used, with utf-8 as the default.
			String encoding = SubtitleManager.detectCharCode(mSubtitleFilePath);
			if (encoding == null) {
				encoding = "utf-8";
			} 
			FileInputStream mFileInputStream = null;
	    	try {
		         mFileInputStream = new FileInputStream(mSubtitleFilePath);
		    } catch (FileNotFoundException e) {
			     e.printStackTrace();
			     return;
		    }
		    try {
				mSubtitleReader = new BufferedReader(new InputStreamReader(mFileInputStream,encoding));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}
		    try {
		    	// Reading stops at end of file or on a stop request; blank lines between entries
		    	// are skipped, and any other line starts an entry that readSubtitle completes from
		    	// the reader.
		    	while(!flag && mSubtitleReader != null && ((line = mSubtitleReader.readLine()) != null)) {
				    if (line.length() == 0) {
					        continue;
				    } else {
				         mSubtitle = SubtitleManager.readSubtitle(line, mSubtitleReader);
						     // Each entry is copied out of mSubtitle, so the list holds values
						     // that do not depend on that shared field.
						     Subtitle copy = new Subtitle();
						     copy.start = mSubtitle.start;
						     copy.end = mSubtitle.end;
						     copy.subtitles = mSubtitle.subtitles;
						     synchronized (subtitles) {
						    	 subtitles.add(copy);
						     }
						     // The first parsed entry becomes the current subtitle and enables
						     // subtitle display in handler; the next one to show is entry 1. The
						     // entry is whole before handler can see it.
						     if (mCurSubtitle == null && !flag) {
						    	mSubtitleCount = 1;
						        Subtitle first = new Subtitle();
						        first.start = mSubtitle.start;
						        first.end = mSubtitle.end;
						        first.subtitles = mSubtitle.subtitles;
						        mCurSubtitle = first;
						    	isHaveSubtitle = true;
						     }
				       }
			   }
		    } catch (IOException e) {
				e.printStackTrace();
			}
		    finally {
			    try {
			    	// The reader is closed on every exit from the loop, including after an
			    	// IOException.
			    	mSubtitleReader.close();
			    } catch (IOException e) {
			         e.printStackTrace();
			    }
		    }
		    // A seek made during reading asked for a search afterwards; that search starts now
		    // unless the thread was stopped.
		    if (!flag && isHaveSeek) {
		    	mSeekSubtitleThread = new SeekSubtitleThread();
				mSeekSubtitleThread.start();
		    }
		    long end = System.currentTimeMillis();
		    LogOutput.log(TAG, "alexw ReadSubtitleFileThread consume : "+ (end - start));
		}
	}
	
	/**
	 * seek subtitle thread
	 */
	class SeekSubtitleThread extends Thread {
		String time;
		String line;
		Boolean flag = false;
		int count = 1;
		
		public void stopSelf() {
			this.flag = true;
		}
		
		
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			long prev_time = Long.MAX_VALUE;
			LogOutput.log(TAG, "SeekSubtitleThread start!");
			// While the reader is running, the search is deferred: isHaveSeek makes the reader
			// start a new search when it finishes.
			if ((mReadSubtitleFileThread != null) && mReadSubtitleFileThread.isAlive()) {
				LogOutput.log(TAG, "alexw subtitle is reading!");
				 isHaveSeek = true;
			} else {
				// Polls until stopped or found. The local prev_time starts at Long.MAX_VALUE, so
				// the first pass searches at once; later passes sleep 500 ms whenever current_time
				// has not moved since the last pass.
				while (!flag) {
					try {
						if (prev_time == current_time) {
							Thread.sleep(500);
						} else {
							prev_time = current_time;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					int i = SubtitleManager.findSubtitle(mSubtitles, current_time);
					if ( i != -1) {
						// The count is set to the found index, so readOneSubtitle makes that entry
						// current and moves past it: a hit at 7 leaves entry 7 current and the
						// count at 8.
						mSubtitleCount = i;
						LogOutput.log(TAG, "findSubtitle success !");
						readOneSubtitle();
						break;
					}
				}
				long end = System.currentTimeMillis();
			    LogOutput.log(TAG, "alexw findSubtitle consume : "+ (end - start));
			}
		}
	}
    
	class SoundSeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Every progress change, whether from the user or from setProgress in the key and DLNA
			// handling, is applied to the stream and stored in current_volume.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  
					progress, 0 );
			current_volume = progress;
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The pending hide is cancelled while dragging and scheduled again 6 s after release.
			handler.removeMessages(MSG_HIDE_CONTROLER_BAR);
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLER_BAR, HIDE_CONTROLER_BAR_AFTER_TIME);
		}
	}
}
