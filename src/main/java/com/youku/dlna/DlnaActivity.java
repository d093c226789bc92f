/*
 * Remote-control screen that plays one media file on a chosen DLNA renderer and mirrors its
 * progress on the phone. onCreate reads the file path, device name and start/total times from the
 * Intent and builds a metadata snippet. It then starts StartDlnaThread, which calls UDlna.start,
 * seeks to the saved time and checks the transport state, while a watchdog thread reports a
 * connect failure if that thread is still running after 60 seconds. Worker threads talk to the UI
 * only by posting MSG_* codes to the single Handler, which drops every message once is_exit or
 * is_error_occur is set. After a successful start, GetPositionThread polls the position every 500
 * ms into mCurPosition and ReFreshThread posts a refresh every second, which moves the seek bar
 * and detects the end of playback.
 */
package com.youku.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.config.Config;
import com.youku.ui.R;
import com.youku.util.BatteryState;
import com.youku.util.DlnaDeviceItem;
import com.youku.util.DlnaDevicesAdapter;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.NetWorkUtil;
import com.youku.util.TimeDisplay;
import com.youku.util.VideoNameDisplay;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DlnaActivity extends Activity implements View.OnClickListener
{
	/* UI Control */
	private Button play_bt;
	private Button back_bt;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private SeekBar mSeekBar;
	private SeekBar mSoundSeekBar;
	private TextView video_name;
	/**
	 * Static and public so it can be reached without an instance; initDlnaBattery hands it to the
	 * BatteryState receiver that draws the battery level.
	 */
	public static ImageView battery_bt;
	private TextView mSysCurrentHour;
	private TextView mSysCurrentMinute;
	private TextView mDlnaDeviceHint;
	/**
	 * Its visibility doubles as a busy flag: the volume keys and both seek bar listeners test
	 * isShown() and refuse input while a device call is pending.
	 */
	private ProgressBar mloading;
	private Button mLockButton;

	/**
	 * Display form of the file path, with %20 turned into spaces; uri_path keeps the encoded form
	 * that is sent to the device.
	 */
	private String path;
	/**
	 * Playback position in the same units as mPlayTimeMax; it comes from the Intent, is
	 * overwritten by polling and by seek-bar drops, and is saved in onPause.
	 */
	private long current_time = 0;
	private long mPlayTimeMax = 0;
	/**
	 * Copied from the seek bar's max by StartDlnaThread; it stays 0 until then, and it is the
	 * scale for every mapping between progress and time.
	 */
	private long mSeekbarMax = 0;
	/**
	 * Last progress accepted from a drag; a drag released while busy snaps the bar back to this
	 * value.
	 */
	private long mSeekbarCurrent = 0;
	/**
	 * Local address seen on the last resume; null until the first resume with a non-zero address.
	 */
	private String mPreHostip = null;
	
	private int current_volume;
	private int soundMax;
	private Timer timer;
	private AudioManager mAudioManager;
	private GetPositionThread mGetPositionThread;
	private ReFreshThread mFefreshThread;
	/**
	 * Written by GetPositionThread and read by the refresh message; negative values are the DLNA_*
	 * error codes returned by the poll.
	 */
	private long mCurPosition;
	private StartDlnaThread mStartDlnaThread;
	private SeekPositionThread mSeekPositionThread;
	private SetVolumeThread mSetVolumeThread;
	/**
	 * True from the start of a seek drag until SeekPositionThread finishes, so that refreshes do
	 * not overwrite the bar while the user is seeking.
	 */
	private boolean seekbar_change_flag = false;
	/**
	 * Last accepted volume-bar value, restored when a drag ends while busy; it is 0 until the
	 * first accepted drag.
	 */
	private int mSoundSeekbarCur;
	private String uri_path;
	/**
	 * Return value of the first UDlna.start; 0 counts as success, and any other value is turned
	 * into a message by MSG_DLNA_START_ERROR.
	 */
	private int mDlnaStartResult;
	private String mDlnaStatus;
	private String dlna_device;
	private String mHostip;
	private int mPlayStatus = PLAY; // 初始化为PLAY状态
	private String TAG = "DlnaActivity";
	/**
	 * Makes the first refresh after a start or restart set the total time and pause icon and
	 * re-enable the controls; while it is set, a drag does not raise seekbar_change_flag.
	 */
	private boolean is_first_play = true;
	private boolean is_exit = false;
	/**
	 * Set by every error message; from then on the handler ignores all messages, so the error
	 * dialog's exit button is the only way on.
	 */
	private boolean is_error_occur = false;
	/**
	 * Set only when the first start succeeds; onPause saves the position and volume only after
	 * that.
	 */
	private boolean is_start_success = false;
	ArrayList<DlnaDeviceItem> mDevices = new ArrayList<DlnaDeviceItem>();
	DlnaDevicesAdapter mDlnaDevicesAdapter;
	ListView mDlnaDevicesList;
	public BatteryState batteryLevelReceiver ;
	private Boolean mCurrentLock = false;
	String metadata;
	
	//播放状态
	public static final int PAUSE = 0;
	public static final int PLAY = 1;
	public static final int STOP = 2;
	
	//dlna error
	public static final int DLNA_ERROR = -1;
	public static final int DLNA_PHONE_ASIDE_NETWORK_ERROR = -2;
	public static final int DLNA_DESTINATION_UNREACHABLE = -3;
	public static final int DLNA_ACTION_NOT_FOUND = -4;
	
	//dlna start返回的错误码
	public static final int DLNA_START_FILE_NO_CONTENT = 702;
	public static final int DLNA_START_FILE_DOSE_NOT_READ = 703;
	public static final int DLNA_START_DOSE_NOT_SUPPORT_FORM = 704;
	public static final int DLNA_START_DOSE_NOT_SUPPORT_NAME_EXTENSION = 714;
	public static final int DLNA_START_HTTP_NOT_FOUND = 404;
	public static final int DLNA_START_FILE_NOT_FOUND = 716;
	
	//发送给播放界面的状态量的key
     public static final String DLNA_PLAY_STATUS = "dlna_play_status";
	
	//更新播放时间
	public static final int MSG_UPDATE_ALL_INFORMATION = 0;
	//连接dlna设备
	public static final int MSG_DLNA_DEVICE_SELECTED = 1;
	//dlna连接成功
	public static final int MSG_DLNA_INIT_COMPLETED = 2;
	//dlna播放结束
	public static final int MSG_DLNA_PLAY_COMPLETED = 3;
	//打开dlna操作
	public static final int MSG_DLNA_ENABLE_OPERATION = 4;
	//禁用dlna操作
	public static final int MSG_DLNA_DISABLE_OPERATION = 5;
	//dlna start错误
	public static final int MSG_DLNA_START_ERROR = 6;
	//dlna连接错误
	public static final int MSG_DLNA_CONNECT_FAILURE = 7;
	//电视端错误
	public static final int MSG_DLNA_TV_ASIDE_ERROR = 8;
	//目标不可达
	public static final int MSG_DESTINATION_UNREACHABLE = 9;
	//手机端网络异常
	public static final int MSG_PHONE_ASIDE_NETWORK_ERROR = 10;
	

	// 用于URI的空格编码
	public static final String URI_SPACE_CODE = "%20";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LogOutput.log(TAG, "onCreate called!");
		
		//系统音量控制
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);			//设定播放模式:Normal
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);			//设定播放模式:Normal
		
		//初始化dlna界面
		setContentView(R.layout.dlna);
		
		// Views must be looked up first: getExtraValuebyIntent writes into video_name and
		// mDlnaDeviceHint, and disableOperation uses mloading and play_bt.
		initDlnaUI();
		
		getExtraValuebyIntent();
		
		initDlnaBattery(); 

		// The controls stay blocked until the first refresh after a successful start calls
		// enableOperation.
		disableOperation();
		
		mStartDlnaThread = new StartDlnaThread();
		
		mStartDlnaThread.start();
		
		// mStartDlnaThread has to be assigned before this watchdog starts, because the watchdog
		// reads it after its sleep.
		checkDlnaStartTimeoutThread checkStartTimeoutThread = new checkDlnaStartTimeoutThread(); 
		
		checkStartTimeoutThread.start();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LogOutput.log(TAG, "onPause called!");
		
		// Saving only after a successful start keeps a failed connection from overwriting the
		// stored breakpoint and volume.
		if(is_start_success){
			
			InformationSave.save(this, current_time); //记忆断点
			
			InformationSave.saveVolume(this, current_volume); //记忆系统音量
		}
		
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		LogOutput.log(TAG, "onDestroy called!");

		if (timer != null) {
			
			timer.cancel();
			
			timer = null;
		}

		if (mAudioManager != null) 
		{
			mAudioManager = null;
		}
		
		// Pairs with the registerReceiver call in initDlnaBattery.
		unregisterReceiver(batteryLevelReceiver); 
	}
	
	/**
	 * Shows the loading bar and detaches the play listener; posted by worker threads before each
	 * blocking device call.
	 */
	private void disableOperation(){
		
		mloading.setVisibility(View.VISIBLE);
		play_bt.setOnClickListener(null);

	}

	/**
	 * Undoes disableOperation; workers post it once their device call returns, and the first
	 * refresh after a start calls it directly.
	 */
	private void enableOperation(){
		
		mloading.setVisibility(View.GONE);
		// A locked screen keeps its play button without a listener until unlocked.
		if (!mCurrentLock) {
			play_bt.setOnClickListener(this);
		}
	}
	
	private void initDlnaUI()
	{
		LogOutput.log(TAG, "initDlnaUI called!");
		// Set PlayButton
		play_bt = (Button) findViewById(R.id.play_button);
		play_bt.setOnClickListener(this);	
		
		// Set BackButton  
		back_bt = (Button)findViewById(R.id.back);	
		back_bt.setOnClickListener(this);
		
		battery_bt = (ImageView) findViewById(R.id.battery_image);

		// Set SeekBar
		mSeekBar = null;
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		mSeekBar.setProgress(0);
		mSeekBar.setOnSeekBarChangeListener(new ProgressSeekBarChangeEvent());
		
		mSoundSeekBar = (SeekBar)findViewById(R.id.soundseekbar);
		mSoundSeekBar.setOnSeekBarChangeListener(new SoundSeekBarChangeEvent());
		
		mCurrentTime = (TextView)findViewById(R.id.current_times);
		mTotalTime = (TextView)findViewById(R.id.total_times);
		mCurrentTime.setText(R.string.current_time_null);
		mTotalTime.setText(R.string.total_time_null);
		
		video_name = (TextView)findViewById(R.id.file_name);
		
		mSysCurrentHour = (TextView)findViewById(R.id.system_hour);	
		mSysCurrentMinute = (TextView)findViewById(R.id.system_minute);

		mDlnaDeviceHint = (TextView)findViewById(R.id.dlna_device_hint);	
		
		mloading = (ProgressBar)findViewById(R.id.dlna_loading);
		
		mLockButton = (Button) findViewById(R.id.lock_button);
		mLockButton.setOnClickListener(this);
	}

	void getExtraValuebyIntent() {
		
		Intent intent = this.getIntent();
		
		// The path extra must be present: replace on a null path throws NullPointerException.
		path = intent.getStringExtra(getResources().getString(R.string.input_file));

		uri_path = path; // 用于替换URI关键字

		path = path.replace(URI_SPACE_CODE, " "); // 替换URI关键字
		
		LogOutput.log(TAG, "uri_path = " + uri_path);
		
		VideoNameDisplay.displayFileName(path, video_name);
		
        dlna_device = intent.getStringExtra(getString(R.string.dlna_device));
        
        mDlnaDeviceHint.setText(getString(R.string.video_at) + dlna_device + getString(R.string.is_playing));
        
        // The array must hold at least two values: index 0 is the start position and index 1 is
        // the total duration.
        long time[] = intent.getLongArrayExtra(getString(R.string.current_time));
        
        current_time = time[0];
        
        mPlayTimeMax = time[1];
       
        String title = video_name.getText().toString();
        
        // The title is HTML-escaped so characters such as & or < cannot break the markup; for
        // example, A&B becomes A&amp;B. The bitrate is fixed and the duration is mPlayTimeMax.
        metadata = "<title>"+ TextUtils.htmlEncode(title) +"</title>"
		 		 + "<bitrate>192000</bitrate>"
        		 + "<duration>" + mPlayTimeMax + "</duration>";
	}
	
	/**
	 * Runs on StartDlnaThread after a successful start and before the init message. It sizes the
	 * volume bar to the phone's music stream maximum, restores the saved volume and sends that
	 * volume to the device.
	 */
	private void initDlnaVolume()
	{
		LogOutput.log(TAG, "initMediaPlayerVolume called!!!");
		
		if(!is_exit && !is_error_occur){
			
			soundMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mSoundSeekBar.setMax(soundMax);
			current_volume = InformationSave.getVolume(this);
			mSoundSeekBar.setProgress(current_volume);
			UDlna.setVolume(current_volume);
		}	
	}
	
	/**
	 * Decodes the battery frame only to get its width and height, which go to BatteryState
	 * together with mode 2, itself written to the shared Config.PLAYER_MODE. The receiver listens
	 * for battery-changed broadcasts.
	 */
	private void initDlnaBattery(){
		
		LogOutput.log(TAG, "initUplayerBattery called!!!");

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		Bitmap bmp =BitmapFactory.decodeResource(getResources(), R.drawable.battery_frame);

		Config.PLAYER_MODE = 2;

		batteryLevelReceiver = new BatteryState(battery_bt,Config.PLAYER_MODE,bmp.getWidth(),bmp.getHeight());
		
		registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
		
	}

	/**
	 * The dialog cannot be cancelled and its only button calls exitDlna, so every error and
	 * network warning ends the session.
	 */
	private void showDialog(String message){
		new AlertDialog.Builder(this)
    	.setIcon(R.drawable.dialog)  //图标
        .setTitle(R.string.AlertDialog_tips)//消息标题
        .setMessage(message)//消息提示
        .setCancelable(false)//点击返回键不能取消
        .setPositiveButton(R.string.Exit, new DialogInterface.OnClickListener()
        {//设置确定按钮
            public void onClick(DialogInterface dialog, int which)
            {
            	exitDlna();
            }
        }).show();
	}
	
	private void exitDlna(){
		
		LogOutput.log(TAG, "exitDlna");
		
		// Set first so that the poll loop and the handler stop reacting at once.
		is_exit = true;
		
		// ReFreshThread checks only its own stop flag, not is_exit, so it has to be stopped here
		// explicitly.
		if(mFefreshThread != null && mFefreshThread.isAlive())
		{
			mFefreshThread.stopSelf();
			mFefreshThread = null;
		}
		
		if(mGetPositionThread != null && mGetPositionThread.isAlive())
		{
			mGetPositionThread.stopSelf();
			mGetPositionThread = null;
		}
		
		// UDlna.getBack runs on its own thread because the activity finishes right after this.
		DlnaGetBackThread dlnaGetBackThread = new DlnaGetBackThread();
		
		dlnaGetBackThread.start();
		
		Intent intent = new Intent();
		
		intent.putExtra(DLNA_PLAY_STATUS, mPlayStatus);
		
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		mHostip = NetWorkUtil.getLocalIpAddress(getApplicationContext());
		if(mHostip.equals("0.0.0.0")){
			  showDialog(getString(R.string.dlna_network_disconnect));
		}
		else{
			
			// The first resume only records the address; a later resume with a different address
			// shows the connection-change dialog.
			if(mPreHostip != null && !mPreHostip.equals(mHostip))
			{
				showDialog(getString(R.string.dlna_network_connect_change));
			}
			mPreHostip = mHostip;
		}
		
	}
	
	/**
	 * Detaches the back and play listeners and disables both bars; the lock button stays active.
	 * Hardware keys are not covered, because onKeyDown does not check mCurrentLock.
	 */
	private void lockScreen(){
		
		mCurrentLock = true;
		
		mLockButton.setBackgroundResource(R.drawable.play_icon_lock_normal);
		back_bt.setBackgroundResource(R.drawable.btn_back_normal);

		back_bt.setOnClickListener(null);
		play_bt.setOnClickListener(null);	
		
		mSoundSeekBar.setEnabled(false);
		mSeekBar.setEnabled(false);
		
	}
	
	/**
	 * Restores what lockScreen removed and switches the back button to its pressed-state selector.
	 */
	private void unlockScreen(){
		
		mCurrentLock = false;

		mLockButton.setBackgroundResource(R.drawable.play_icon_unlock_normal);

		back_bt.setBackgroundResource(R.drawable.back_btn_press_selector);
		
		back_bt.setOnClickListener(this);
		play_bt.setOnClickListener(this);		
		
		mSoundSeekBar.setEnabled(true);
		mSeekBar.setEnabled(true);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		
		case R.id.back:
			exitDlna();
			break;
			
		case R.id.lock_button:
			if (mCurrentLock) {
				
				unlockScreen();
			} else {
				
				lockScreen();
			}
			break;
			
		case R.id.play_button:
			PlayPauseVideo();
			break;

		default:
			break;
		}
	}
	
	/**
	 * The volume keys step current_volume by one, kept within 0..soundMax, send it on a
	 * SetVolumeThread and mirror it on the bar; they do nothing while loading is shown. For
	 * example, at a maximum of 15 a press of up at 15 keeps 15 but still sends it. Back exits,
	 * menu is consumed, and every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		LogOutput.log(TAG, "onKeyDown called!");
		switch (keyCode) {
			
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				
				if(!mloading.isShown()){
					
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
						if(current_volume < soundMax){
							
							current_volume += 1;
						}
						
					} else {
						
						if(current_volume > 0 ){
							
							current_volume -= 1;
						}
					}
					LogOutput.log(TAG, "current_volume = " + current_volume);
					mSetVolumeThread = new SetVolumeThread();
					mSetVolumeThread.setVolume(current_volume);
					mSetVolumeThread.start();
					
					mSoundSeekBar.setProgress(current_volume);
				}
				
				break;
			
			case KeyEvent.KEYCODE_BACK:
				
				exitDlna();
				break;
				
			case KeyEvent.KEYCODE_MENU:
				break;
				
			default:
				result =  super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	/**
	 * Toggles between PLAY and PAUSE; a tap in STOP restarts playback from the beginning.
	 */
	private void PlayPauseVideo()
	{
		LogOutput.log(TAG, "PlayPauseVideo mPlayStatus = " + mPlayStatus);
		switch (mPlayStatus) {
			
			case PAUSE:
				
				mPlayStatus = PLAY;
				play_bt.setBackgroundResource(R.drawable.play_icon_pause_normal);
				// Resuming passes 1 as the last argument, where the first start and a restart pass
				// 0. The call waits on the TV, so it runs off the UI thread behind the loading bar.
				disableOperation();
				new Thread() {
					public void run() {
						UDlna.start(uri_path, metadata, dlna_device, 1);
						handler.sendEmptyMessage(MSG_DLNA_ENABLE_OPERATION);
					}
				}.start();
				break;
				
			case PLAY:
				
				// The status changes before the pause call, so GetPositionThread, which polls only
				// in PLAY, stops reading positions straight away.
				mPlayStatus = PAUSE;
				play_bt.setBackgroundResource(R.drawable.play_icon_play_normal);
				disableOperation();
				new Thread() {
					public void run() {
						UDlna.pause();
						handler.sendEmptyMessage(MSG_DLNA_ENABLE_OPERATION);
					}
				}.start();
				break;
				
			case STOP:
				
				LogOutput.log(TAG, "PlayPauseVideo STOP mSoundSeekbarCur = " + mSoundSeekbarCur);
				play_bt.setBackgroundResource(R.drawable.play_icon_pause_normal);
				// 播放结束后重新开始播放
				StartDlnaAgainThread startdlnaAgainThread = new StartDlnaAgainThread();
				startdlnaAgainThread.start();
				break;
				
			default:
				break;
		}
	}
	
		/**
		 * Polls every 500 ms until it is stopped or the activity exits, reading the position only
		 * while playing.
		 */
		class GetPositionThread extends Thread
		{
			boolean stopFlag = false;
				
			public void stopSelf()
			{
				stopFlag = true;
			}
				
			@Override
			public void run() {
				while(!stopFlag && !is_exit)
				{
					try {
						if(mPlayStatus == PLAY)
						{
							mCurPosition =  UDlna.getCurrentPosition();
							switch ((int) mCurPosition) {
								
								case DLNA_PHONE_ASIDE_NETWORK_ERROR:
									handler.sendEmptyMessage(MSG_PHONE_ASIDE_NETWORK_ERROR);
									break;
									
								case DLNA_DESTINATION_UNREACHABLE:
									handler.sendEmptyMessage(MSG_DESTINATION_UNREACHABLE);
									break;
									
								// A result of -1 or 0 is ambiguous, so the transport state
								// decides: STOPPED is reported as a TV-side error, and anything
								// else is ignored.
								case DLNA_ERROR:
								case (int)0:	
									
									String state = UDlna.getCurrentTransportState(dlna_device);
									
									LogOutput.log(TAG, "GetPositionThread state = " + state);
									
									if(state != null && state.equals("STOPPED"))
									{
										handler.sendEmptyMessage(MSG_DLNA_TV_ASIDE_ERROR);
									}
									
									break;
									
								default:
									break;
							}
						}
						
						LogOutput.log(TAG, "GetPositionThread mCurPosition = " + mCurPosition);
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	
		/**
		 * Posts a refresh every second until stopSelf; it does not check is_exit.
		 */
		class ReFreshThread extends Thread
		{
			boolean stopFlag = false;
				
			public void stopSelf()
			{
				stopFlag = true;
			}
				
			@Override
			public void run() {
				while(!stopFlag )
				{
					try {
						LogOutput.log(TAG, "ReFreshThread called");
						handler.sendEmptyMessage(MSG_UPDATE_ALL_INFORMATION);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

	/**
	 * Runs the whole first connection off the UI thread. It fails when start returns non-zero,
	 * when the state is null, or when the state is STOPPED. The seek result is only logged.
	 */
	class StartDlnaThread extends Thread {

		@Override
		public void run()
		{
			LogOutput.log(TAG, "StartDlnaThread called");
			mDlnaStartResult = UDlna.start(uri_path, metadata, dlna_device, 0);
			
			LogOutput.log(TAG, "result = " + mDlnaStartResult);
			
			// mSeekbarMax is read here, so progress mapping works only after this thread has run.
			mSeekbarMax = mSeekBar.getMax();
			
			int seek = UDlna.seek((int)current_time);
			
			LogOutput.log(TAG, "seek = " + seek);
			
			mDlnaStatus = UDlna.getCurrentTransportState(dlna_device);
			
			LogOutput.log(TAG, "status = " + mDlnaStatus);
			
			if(mDlnaStartResult != 0  || mDlnaStatus == null || (mDlnaStatus != null && mDlnaStatus.equals("STOPPED")))
			{
				handler.sendEmptyMessage(MSG_DLNA_START_ERROR); 
			}
			else
			{
				initDlnaVolume();
				handler.sendEmptyMessage(MSG_DLNA_INIT_COMPLETED);
			}

		}

	}
	
	/**
	 * Restart after completion. It starts from the beginning with no seek, because completion
	 * reset current_time to 0, and it sets PLAY and is_first_play before creating new pollers in
	 * place of the ones stopped at completion.
	 */
	class StartDlnaAgainThread extends Thread {

		@Override
		public void run()
		{
			LogOutput.log(TAG, "StartDlnaAgainThread");
			
			is_first_play = true;
			mPlayStatus = PLAY;
			
			handler.sendEmptyMessage(MSG_DLNA_DISABLE_OPERATION);
			
			UDlna.start(uri_path, metadata, dlna_device, 0);
			
			handler.sendEmptyMessage(MSG_DLNA_ENABLE_OPERATION);
			
			mGetPositionThread = new GetPositionThread();
			mGetPositionThread.start();
			
			mFefreshThread = new ReFreshThread();
			mFefreshThread.start();
		}

	}
	
	class StopDlnaThread extends Thread {

		@Override
		public void run()
		{
			handler.sendEmptyMessage(MSG_DLNA_DISABLE_OPERATION);

			UDlna.stop();
			
			handler.sendEmptyMessage(MSG_DLNA_ENABLE_OPERATION);
		}

	}
	
	/**
	 * Watchdog for the first start. An interrupt is only logged, and the check still runs
	 * afterwards.
	 */
	class checkDlnaStartTimeoutThread extends Thread {

		@Override
		public void run()
		{

			try {
					Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			
			// Start is still blocked after 60 s: the failure message sets is_error_occur, so a
			// late init or start-error message is then dropped by the handler.
			if(mStartDlnaThread.isAlive())
			{
				LogOutput.log(TAG, "mStartDlnaThread is alive");
				handler.sendEmptyMessage(MSG_DLNA_CONNECT_FAILURE);
			}
		}

	}
	
	/**
	 * setVolume must be called before start; otherwise volume 0 is sent.
	 */
	class SetVolumeThread extends Thread{
		
		int volume;
		
		public void setVolume(int vol){
			
			volume = vol;
		}
		@Override
		public void run() {
			
			handler.sendEmptyMessage(MSG_DLNA_DISABLE_OPERATION);
			
			UDlna.setVolume(volume);
			
			handler.sendEmptyMessage(MSG_DLNA_ENABLE_OPERATION);
		}
		
	}
	
	/* 滑动条相关 */
	class ProgressSeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener
	{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		        
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				LogOutput.log(TAG, "onStartTrackingTouch called!");
				
				if(!is_first_play){
				
					LogOutput.log(TAG, "set seekbar_change_flag = true");
				
					seekbar_change_flag = true;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				LogOutput.log(TAG, "onStopTrackingTouch called!");
				
				try
				{
					if (mloading.isShown()) {
						
						LogOutput.log(TAG, "mloading isShown  mSeekbarCurrent = " + mSeekbarCurrent);
						
						mSeekBar.setProgress((int)mSeekbarCurrent);
						seekbar_change_flag = false;

					}
					else{
						if(mSeekBar != null){
							
							mSeekbarCurrent = mSeekBar.getProgress();
							
							current_time = mPlayTimeMax * mSeekbarCurrent / mSeekbarMax;
							
							TimeDisplay.setVideoCurrentTime(current_time, mCurrentTime);
							
							mSeekPositionThread = new SeekPositionThread();
							mSeekPositionThread.setSeekTime((int)current_time);
							mSeekPositionThread.start();
						}
					}
					
                }
				catch (Exception e)
				{
					// Reached, for example, when mSeekbarMax is still 0 and the division throws
					// ArithmeticException; the drop is then dropped.
					LogOutput.out(TAG + "divide by zero!!!!!!" + e.getMessage());		   
				}

			}
	   }
	
	class SeekPositionThread extends Thread {
		
		int seekTo;
		
		public void setSeekTime(int time) {

			seekTo = time;
		}

		@Override
		public void run() {
			LogOutput.log(TAG, "SeekPositionThread start");
			handler.sendEmptyMessage(MSG_DLNA_DISABLE_OPERATION);
			
			UDlna.seek(seekTo);
			
			handler.sendEmptyMessage(MSG_DLNA_ENABLE_OPERATION);
			LogOutput.log(TAG, "SeekPositionThread end");
			// Clearing the flag after the seek lets refreshes move the bar again.
			seekbar_change_flag = false;
		}
	}

	class SoundSeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		/**
		 * When busy, the bar returns to mSoundSeekbarCur; otherwise the dropped value is sent to
		 * the device and also becomes current_volume, which the volume keys step from.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 设置当前设置的音量
			
			if (mloading.isShown()) {
				
				LogOutput.log(TAG, "mloading is Shown");
				
				mSoundSeekBar.setProgress(mSoundSeekbarCur);
			}
			else{
				if (mSoundSeekBar != null) {
					
					mSoundSeekbarCur = mSoundSeekBar.getProgress();	
					
					mSetVolumeThread = new SetVolumeThread();
					mSetVolumeThread.setVolume(mSoundSeekbarCur);
					mSetVolumeThread.start();
					current_volume = mSoundSeekbarCur;
				
				}
				
				LogOutput.log(TAG, "SoundSeekBarChangeEvent progress = " + seekBar.getProgress());
				LogOutput.log(TAG, "SoundSeekBarChangeEvent mSoundSeekbarCur = " + mSoundSeekbarCur);
			}

		}
	}

	TimerTask task = new TimerTask() {

		@Override
		public void run() {

			handler.sendEmptyMessage(MSG_UPDATE_ALL_INFORMATION);
		}
	};

	/**
	 * Created during construction on the main thread, so every message is handled there.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(!is_exit && !is_error_occur){
				switch (msg.what)
				{
					case MSG_UPDATE_ALL_INFORMATION:
						
						LogOutput.log(TAG, "MSG_UPDATE_ALL_INFORMATION" + " mPlayStatus = " + mPlayStatus + "seekbar_change_flag = " + seekbar_change_flag);
						
						// Position is shown only while playing and not dragging.
						if (mPlayStatus == PLAY && !seekbar_change_flag) {
							
							current_time = mCurPosition;
							
							if (is_first_play) {
								
								is_first_play = false;

								// Maps time to progress: for example, 1000 × 30000 / 600000 gives
								// 50.
								mSeekBar.setProgress((int)(mSeekbarMax * current_time / mPlayTimeMax));
								
								TimeDisplay.setVideoCurrentTime(current_time, mCurrentTime);
								TimeDisplay.setVideoTotalTime(mPlayTimeMax, mTotalTime);
								play_bt.setBackgroundResource(R.drawable.play_icon_pause_normal);
								
								enableOperation();
							}
							if(current_time > 0)
							{
								// A position within 1000 units of the end counts as finished: the
								// pollers stop and a completion message is posted.
								if((mPlayTimeMax - current_time) < 1000)
								{
									mFefreshThread.stopSelf();
									mGetPositionThread.stopSelf();
									current_time = mPlayTimeMax;
									LogOutput.log(TAG, "stop reFreshThread");
									handler.sendEmptyMessage(MSG_DLNA_PLAY_COMPLETED);
								}
								// Keeps a position past the total from moving the bar beyond its
								// max.
								if(mPlayTimeMax >= current_time)
								{
									mSeekBar.setProgress((int)(mSeekbarMax * current_time / mPlayTimeMax));
									TimeDisplay.setVideoCurrentTime(current_time, mCurrentTime);
								}
							}
						}
						
						// The phone clock is updated on every refresh, whatever the play state.
						TimeDisplay.getSystemTime(mSysCurrentHour, mSysCurrentMinute);
						
						break;
							
					case MSG_DLNA_INIT_COMPLETED:
						
						LogOutput.log(TAG, "MSG_DLNA_INIT_COMPLETED");
						
						//友盟统计数据
						MobclickAgent.onEvent(DlnaActivity.this, "use_dlna_success");
						
						// Pollers start only here and in StartDlnaAgainThread, so none run before
						// a successful start.
						mGetPositionThread = new GetPositionThread();
						mGetPositionThread.start();
						
						mFefreshThread = new ReFreshThread();
						mFefreshThread.start();
						
						is_start_success = true;
						break;
						
					case MSG_DLNA_PLAY_COMPLETED:
						LogOutput.log(TAG, "MSG_DLNA_PLAY_COMPLETED");
						
						// Completion resets the position to 0 and stops the device; the STOP
						// status makes the next play tap restart.
						mPlayStatus = STOP;
						current_time = 0;
						mCurPosition = 0;
						mSeekbarCurrent = 0;
						mSeekBar.setProgress(0);
						TimeDisplay.setVideoCurrentTime(0, mCurrentTime);
						StopDlnaThread stopDlnaThread = new StopDlnaThread();
						stopDlnaThread.start();
						play_bt.setBackgroundResource(R.drawable.play_icon_play_normal);
		               
		                //dlna播放完成
		                break;
		                
					case MSG_DLNA_ENABLE_OPERATION:
						enableOperation();
						break;
						
					case MSG_DLNA_DISABLE_OPERATION:
						disableOperation();
						break;
					
					case MSG_DLNA_START_ERROR:
						
						is_error_occur = true;
						String message;
						
						// A STOPPED state takes precedence over the start code. Otherwise the code
						// picks the text: for example, 716 gives the device name followed by
						// file-not-found. A result of 0 with a null state falls to the generic
						// message.
						if (mDlnaStatus != null && mDlnaStatus.equals("STOPPED") ) {
							
							message = dlna_device + " " + getString(R.string.dlna_play_error);
							
						} else {
							
							switch (mDlnaStartResult) {				
									
									case DLNA_START_FILE_NO_CONTENT:
										
										message = getString(R.string.dlna_file_no_content);
										break;
										
									case DLNA_START_FILE_NOT_FOUND:
										
										message = dlna_device + " " + getString(R.string.dlna_file_no_found);
										break;
										
									case DLNA_START_FILE_DOSE_NOT_READ:
										
										message = getString(R.string.dlna_file_does_not_read);
										break;
										
									case DLNA_START_DOSE_NOT_SUPPORT_FORM:
									case DLNA_START_DOSE_NOT_SUPPORT_NAME_EXTENSION:
										
										message = dlna_device + " " + getString(R.string.dlna_device_does_not_surport);
										break;

									case DLNA_START_HTTP_NOT_FOUND:
										
										message = dlna_device + " " + getString(R.string.dlna_start_http_not_found);
										break;
										
									case DLNA_PHONE_ASIDE_NETWORK_ERROR:
										
										message = getString(R.string.dlna_phone_aside_network_error);
										break;
										
									case DLNA_DESTINATION_UNREACHABLE:
										
										message = getString(R.string.dlna_destination_unreachable);
										break;
										
									case DLNA_ACTION_NOT_FOUND:
										
										message = getString(R.string.dlna_action_not_found);
										break;
										
									default:
										
										message = getString(R.string.dlna_start_error);
										break;
								}
						}
						showDialog(message);
						
						break;
						
                   case MSG_DLNA_CONNECT_FAILURE:
                	   
                	   	// Each of these errors sets is_error_occur before showing its dialog, so
                	   	// all later messages are ignored.
                	   	is_error_occur = true;
						showDialog(getString(R.string.dlna_connect_failure));
                	   
                	   break;
                	   
                   case MSG_DLNA_TV_ASIDE_ERROR:	  
                	   
                	   is_error_occur = true;
                	   showDialog(dlna_device + getString(R.string.dlna_tv_aside_error));
                	   
                	   break;
                	   
                   case MSG_PHONE_ASIDE_NETWORK_ERROR:
                	   
                	   is_error_occur = true;
                	   showDialog(getString(R.string.dlna_phone_aside_network_error));
                	   
                	   break;
                	   
                   case MSG_DESTINATION_UNREACHABLE:
                	   
                	   is_error_occur = true;
                	   showDialog(getString(R.string.dlna_destination_unreachable));
                	   break;
                	   
					default:
						break;
	            }
			}
         
		}
	};
	
	/**
	 * Calls UDlna.getBack(0) off the UI thread while the activity finishes.
	 */
	class DlnaGetBackThread extends Thread {
		
		@Override
		public void run() {
			
			UDlna.getBack(0);
		}
	}

}
