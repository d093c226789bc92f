/*
 * Plays one media file full-screen in landscape through UMediaPlayer, with an overlay holding
 * play/pause, progress and volume bars, a clock, a battery icon and the file name. onCreate builds
 * the views, reads the file path from the launching intent and starts a Timer that posts
 * MSG_UPDATE_ALL_INFORMATION every 500 ms to a main-thread Handler. That handler refreshes
 * progress and clock and auto-hides the overlay. Creating the surface triggers initUplayer, and
 * onPrepared then reads the duration and starts playback. current_time is shared by the tick,
 * seeking and the pause/resume persistence through InformationSave. Picking a DLNA device launches
 * DlnaActivity for a result, and the is_start_dlna and is_back_from_dlna flags carry the position
 * across that round trip.
 */
package com.youku.uplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.config.Config;
import com.youku.dlna.DlnaActivity;
import com.youku.ui.R;
import com.youku.util.BatteryState;
import com.youku.util.DlnaDeviceItem;
import com.youku.util.DlnaDevicesAdapter;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.TimeDisplay;
import com.youku.util.VideoNameDisplay;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for clicks, surface lifecycle and player callbacks, so all of
 * them read and write the same fields below.
 */
public class UplayerActivity extends Activity implements
		android.view.View.OnClickListener, SurfaceHolder.Callback,
		UMediaPlayer.OnPreparedListener, UMediaPlayer.OnCompletionListener,
		UMediaPlayer.OnSeekCompleteListener, UMediaPlayer.OnErrorListener {
	private Button back_bt, play_bt;
	public static ImageView battery_bt;
	private SeekBar mSeekBar, mSoundSeekBar;
	private SurfaceView mPreview;
	private UMediaPlayer mUMediaPlayer = null;

	/**
	 * True from the start of a progress-bar drag until onSeekComplete, so the timer tick does not
	 * overwrite the thumb while the user moves it.
	 */
	private boolean seekbar_change_flag = false;
	/**
	 * Last known playback position: written by the tick, by dragging and by onResume, saved in
	 * onPause and reset to 0 in onDestroy.
	 */
	private long current_time = 0;
	/**
	 * Duration from onPrepared; while it is 0 the tick's "mPlayTimeMax > current_time" test fails,
	 * so progress is not touched before preparation.
	 */
	private long mPlayTimeMax = 0;
	/**
	 * Copied from mSeekBar.getMax() in onPrepared and used to scale positions; e.g. max 1000,
	 * duration 200000, position 50000 gives progress 250.
	 */
	private long mSeekbarMax = 0;// SeekBar最大时间
	private long mSeekbarCurrent = 0;// SeekBar当前时间

	private String path;
	private String TAG = "UplayerActivity";
	private AudioManager mAudioManager;
	private int current_volume;
	private int soundMax;
	/**
	 * Stays true only until the first onPause, so only the first preparation auto-starts playback.
	 */
	private boolean is_first_play = true;

	private RelativeLayout layerControl;
	private Timer timer;
	/**
	 * Milliseconds since the overlay was shown: each handler message adds 500, showing resets it
	 * to 0, and reaching 6000 hides the overlay.
	 */
	private int mLaycontrolTime;
	private TextView mCurrentTime, mTotalTime, video_name, mSysCurrentHour,
			mSysCurrentMinute;
	private SurfaceHolder sHolder;

	public BatteryState batteryLevelReceiver;
	private String media_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogOutput.log(TAG, "onCreate called!");

		// 全屏
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		// 横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获取Audio服务对象
		mAudioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		// Must come before initUplayerUI, whose findViewById calls need the inflated layout.
		setContentView(R.layout.player);
		// The player gets its data source and display only later, in initUplayer, once the surface
		// exists.
		mUMediaPlayer = new UMediaPlayer();

		// 初始化各控件
		initUplayerUI();
		// 初始化音量
		initUplayerVolume();
		// 初始化电池
		initUplayerBattery();

		mDlnaIntent = new Intent(this, DlnaActivity.class);

		timer = new Timer();
		// First tick after 100 ms, then every 500 ms; the TimerTask runs off the main thread, so
		// it only posts a message and the handler touches the views.
		timer.schedule(task, 100, 500);
	}

	@Override
	protected void onResume() {
		LogOutput.log(TAG, "onResume called!");
		super.onResume();
		MobclickAgent.onResume(this);
		// 获取退出时保存的播放时间
		current_time = InformationSave.getTime(UplayerActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onEventEnd(this, "video_play", media_type);
		LogOutput.log(TAG, "onPause called!");
		// 保存时间
		InformationSave.save(UplayerActivity.this, current_time);
		// 保存音量
		InformationSave.saveVolume(UplayerActivity.this, current_volume);
		// Re-preparations after this point, such as after returning from DLNA, no longer
		// auto-start through the first-play branch.
		is_first_play = false;
		layerControl.setVisibility(View.GONE);
		if ((null != mUMediaPlayer) && mUMediaPlayer.isPlaying()) {
			mUMediaPlayer.pause();
			play_bt.setBackgroundResource(R.drawable.play);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogOutput.log(TAG, "onDestroy called!");
		MobclickAgent.onEventEnd(this, "video_play", media_type);
		// 清空保存的时间
		InformationSave.save(UplayerActivity.this, 0);

		// 停止Timer
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// 释放MediaPlayer对象
		if (null != mUMediaPlayer) {
			mUMediaPlayer.release();
			mUMediaPlayer = null;
		}
		//Audio服务对象置空
		if (null != mAudioManager) {
			mAudioManager = null;
		}
		// 注销电池信息接收器
		unregisterReceiver(batteryLevelReceiver);
	}

	private void initUplayerUI() {
		LogOutput.log(TAG, "initUplayerUI called!");
		// 初始化各控件
		layerControl = null;
		layerControl = (RelativeLayout) findViewById(R.id.all_control);
		layerControl.setVisibility(View.GONE);

		mPreview = null;
		mPreview = (SurfaceView) findViewById(R.id.layer_view);
		// Taps on the video are ignored until onPrepared installs this activity as the listener.
		mPreview.setOnClickListener(null);

		play_bt = (Button) findViewById(R.id.play_button);
		play_bt.setOnClickListener(this);

		back_bt = (Button) findViewById(R.id.back);
		back_bt.setOnClickListener(this);

		battery_bt = (ImageView) findViewById(R.id.battery_image);

		mSeekBar = null;
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mSeekBar.setProgress(0);
		mSeekBar.setOnSeekBarChangeListener(new ProgressSeekBarChangeEvent());

		mSoundSeekBar = (SeekBar) findViewById(R.id.soundseekbar);
		mSoundSeekBar.setOnSeekBarChangeListener(new SoundSeekBarChangeEvent());

		mCurrentTime = (TextView) findViewById(R.id.current_times);
		mTotalTime = (TextView) findViewById(R.id.total_times);
		mCurrentTime.setText(R.string.current_time_null);
		mTotalTime.setText(R.string.total_time_null);

		mDlnaButton = (Button) findViewById(R.id.dlna_button);
		video_name = (TextView) findViewById(R.id.file_name);
		mSysCurrentHour = (TextView) findViewById(R.id.system_hour);
		mSysCurrentMinute = (TextView) findViewById(R.id.system_minute);

		sHolder = null;
		sHolder = mPreview.getHolder();
		// The surfaceCreated callback this registers is what sets up the player.
		sHolder.addCallback(this);

		Intent intent = getIntent();
		// The extra's key is itself a string resource; media_type is the text after the last '.',
		// e.g. "movie.mp4" gives "mp4", and with no dot lastIndexOf is -1 so the whole path is
		// used.
		path = intent
				.getStringExtra(getResources().getString(R.string.input_file));
		media_type = path.substring(path.lastIndexOf('.') + 1);
		// This analytics event is ended in both onPause and onDestroy.
		MobclickAgent.onEventBegin(this, "video_play", media_type);
	}

	private void initUplayerVolume() {
		LogOutput.log(TAG, "initUplayerVolume called!!!");

		// SeekBar
		soundMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mSoundSeekBar.setMax(soundMax);
		// Applies the saved volume to the stream with flags 0, so no system volume panel appears.
		current_volume = InformationSave.getVolume(UplayerActivity.this);
		mSoundSeekBar.setProgress(current_volume);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume,
				0);
	}

	private void initUplayerBattery() {
		LogOutput.log(TAG, "initUplayerBattery called!!!");
		// 电池信息接收器
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Only the battery frame's width and height are used, passed to BatteryState as sizing for
		// the battery icon.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.battery_frame);
		// Config.PLAYER_MODE is static. It is set before being passed to BatteryState, and
		// anything else reading it sees 1 from here on.
		Config.PLAYER_MODE = 1;
		batteryLevelReceiver = new BatteryState(battery_bt,
				Config.PLAYER_MODE, bmp.getWidth(), bmp.getHeight());
		registerReceiver(batteryLevelReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.play_button:
			PlayPauseVideo();
			break;
		case R.id.dlna_button:
			// The device list is rebuilt on each open, cleared first so entries don't pile up,
			// then filled with two fixed items; the adapter gets the handler, whose
			// MSG_DLNA_DEVICE_SELECTED case reads "which_device".
			mDevices.clear();
			mDlnaDevicesdDialog = new Dialog(UplayerActivity.this,
					R.style.myDialogTheme);
			mDlnaDevicesdDialog.setContentView(R.layout.dlna_devices);
			mDlnaDevicesList = (ListView) mDlnaDevicesdDialog
					.findViewById(R.id.dlna_devices);
			
			DlnaDeviceItem dItem1 = new DlnaDeviceItem("sony tv");
			DlnaDeviceItem dItem2 = new DlnaDeviceItem("samsung tv");
			mDevices.add(dItem1);
			mDevices.add(dItem2);
			mDlnaDevicesAdapter = new DlnaDevicesAdapter(UplayerActivity.this,
					mDevices, handler);
			mDlnaDevicesList.setDivider(null);
			mDlnaDevicesList.setAdapter(mDlnaDevicesAdapter);
			mDlnaDevicesdDialog.show();
			break;
		case R.id.layer_view:
			// Tapping the video toggles the overlay; showing it resets the auto-hide counter so it
			// stays up for another 6000 ms.
			switch (layerControl.getVisibility()) {
			case View.GONE:
				mLaycontrolTime = 0;
				layerControl.setVisibility(View.VISIBLE);
				break;
			case View.VISIBLE:
				layerControl.setVisibility(View.GONE);
				break;
			}
			;
			break;

		}
	}

	/**
	 * Request code 1 matches the launch in the handler; the result code is ignored, and the flags
	 * make the next onPrepared seek to current_time and let a later surface loss finish the
	 * activity again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			LogOutput.log(TAG, "onActivityResult called!");
			is_back_from_dlna = true;
			is_start_dlna = false;
			break;
		}
	}

	/**
	 * Volume keys move one step, clamped to 0..soundMax (at 15 of 15, UP stays 15); MENU is
	 * swallowed, BACK finishes, and only other keys reach the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogOutput.log(TAG, "onKeyDown called!");
		boolean is_handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (current_volume < soundMax) {
					current_volume++;
				}
			} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (current_volume > 0) {
					current_volume--;
				}
			}
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume,
					0);
			// Setting progress in code also runs SoundSeekBarChangeEvent.onProgressChanged when
			// the value changes, which reapplies the same volume.
			mSoundSeekBar.setProgress(current_volume);
			break;
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			is_handled = super.onKeyDown(keyCode, event);
		}
		return is_handled;
	}

	/**
	 * Chooses start or pause from isPlaying and swaps the button image to show the opposite
	 * action.
	 */
	private void PlayPauseVideo() {
		LogOutput.log(TAG, "playVideo called!");
		if (null != mUMediaPlayer) {
			if (!mUMediaPlayer.isPlaying()) {
				LogOutput.log(TAG, "mUMediaPlayer.start() called!");
				mUMediaPlayer.start();
				play_bt.setBackgroundResource(R.drawable.pause);
			} else {
				LogOutput.log(TAG, "mUMediaPlayer.pause() called!");
				mUMediaPlayer.pause();
				play_bt.setBackgroundResource(R.drawable.play);
			}
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message, not only the timer tick, advances the auto-hide counter by 500.
			mLaycontrolTime += 500;
			switch (msg.what) {
			case MSG_UPDATE_ALL_INFORMATION:
				if (null != mUMediaPlayer && mUMediaPlayer.isPlaying()) {
					current_time = mUMediaPlayer.getCurrentPosition();
					if ((mPlayTimeMax > current_time)
							&& (false == seekbar_change_flag)) {
						// Progress is scaled by duration, e.g. bar max 1000, duration 200000,
						// position 150000 gives 750; the multiplication is done in long before the
						// int cast.
						mSeekBar.setProgress((int) (mSeekbarMax * current_time / (mPlayTimeMax)));
						TimeDisplay.setVideoCurrentTime(current_time,
								mCurrentTime);
					}
				}
				// Twelve ticks after showing, the overlay hides; the counter keeps growing while
				// hidden, so the hide simply repeats.
				if (mLaycontrolTime >= 6000) {
					layerControl.setVisibility(View.GONE);
				}
				TimeDisplay.getSystemTime(mSysCurrentHour, mSysCurrentMinute);
				break;
			case MSG_DLNA_DEVICE_SELECTED:
				mSelectedDevice = msg.getData().getString("which_device");
				mDlnaDevicesdDialog.dismiss();
				mDlnaDevicesdDialog = null;
				mDlnaDevicesAdapter = null;
				// Set before launching so the surfaceDestroyed that follows leaving this screen
				// does not finish the activity.
				is_start_dlna = true;
				startActivityForResult(mDlnaIntent, 1);
				break;
			}
			super.handleMessage(msg);
		};
	};

	TimerTask task = new TimerTask() {
		public void run() {
			// A fresh Message for each tick, delivered to the handler on the main thread.
			Message message = new Message();
			message.what = MSG_UPDATE_ALL_INFORMATION;
			handler.sendMessage(message);
		}
	};
	public static final int MSG_UPDATE_ALL_INFORMATION = 0;
	public static final int MSG_DLNA_DEVICE_SELECTED = 1;


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		LogOutput.log(TAG, "surfaceChanged called!");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogOutput.log(TAG, "surfaceCreated called!");
		// When the activity returns from DLNA the surface is recreated, so this runs again and
		// rebuilds the player from the saved path.
		sHolder = holder;
		initUplayer();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogOutput.log(TAG, "surfaceDestroyed called!");
		sHolder = null;
		// Losing the surface for any reason other than the DLNA launch closes the player.
		if (!is_start_dlna) {
			finish();
		}
	}

	private void initUplayer() {
		LogOutput.log(TAG, "initUplayer called!");
		try {
			// reset lets the same player object be set up again each time the surface is
			// recreated; any exception here is only logged.
			mUMediaPlayer.reset();
			mUMediaPlayer.setDataSource(path);
			mUMediaPlayer.setDisplay(sHolder);
			mUMediaPlayer.prepareAsync();
			mUMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mUMediaPlayer.setOnCompletionListener(this);
			mUMediaPlayer.setOnPreparedListener(this);
			mUMediaPlayer.setOnSeekCompleteListener(this);
			mUMediaPlayer.setOnErrorListener(this);
		} catch (Exception e) {
			LogOutput.log(TAG, "Uplayer created Error!!!!!!" + e.getMessage());
		}
	}

	@Override
	public boolean onError(UMediaPlayer mp, int what, int extra) {
		LogOutput.log(TAG, "onError!!!");
		// Errors are only logged here.
		return false;
	}

	@Override
	public void onSeekComplete(UMediaPlayer mp) {
		LogOutput.log(TAG, "onSeekComplete!!!");
		// Ends the drag state so ticks resume moving the progress bar.
		seekbar_change_flag = false;
	}

	@Override
	public void onCompletion(UMediaPlayer mp) {
		LogOutput.log(TAG, "onCompletion!!!");
		// Reaching the end of the media closes the activity.
		finish();
	}

	@Override
	public void onPrepared(UMediaPlayer mp) {
		LogOutput.log(TAG, "onPrepared!!!");
		try {
			// Duration and bar max are first captured here; before this both are 0.
			mPlayTimeMax = mUMediaPlayer.getDuration();
			mSeekbarMax = mSeekBar.getMax();
			TimeDisplay.setVideoCurrentTime(current_time, mCurrentTime);
			VideoNameDisplay.displayFileName(path, video_name);
			TimeDisplay.setVideoTotalTime(mPlayTimeMax, mTotalTime);
			if (is_first_play) {
				PlayPauseVideo();
			}
			// On return from DLNA the restored position is sought and playback toggled, since
			// is_first_play is already false by then.
			if (is_back_from_dlna) {
				is_back_from_dlna = false;
				mUMediaPlayer.seekTo((int) current_time);
				PlayPauseVideo();
			}
			// Taps on the video now toggle the overlay.
			mPreview.setOnClickListener(this);
		} catch (Exception e) {
			LogOutput.log(TAG, "onPrepared Error!!!!!!" + e.getMessage());
		}
	}

	class ProgressSeekBarChangeEvent implements OnSeekBarChangeListener {

		public void onStartTrackingTouch(SeekBar bar) {
			LogOutput.log(TAG, "onStartTrackingTouch called!");
			seekbar_change_flag = true;
		}

		/**
		 * Only user drags seek: current_time = duration * progress / max, e.g. 200000 * 500 / 1000
		 * = 100000; progress at max equals duration and finishes the activity; before onPrepared
		 * max is 0 and the long division throws, which the catch logs.
		 */
		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			try {
				if (fromuser && null != mSeekBar) {
					mSeekbarCurrent = mSeekBar.getProgress();
					current_time = mPlayTimeMax * mSeekbarCurrent / mSeekbarMax;
					if (current_time == mPlayTimeMax) {
						finish();
					}
					mUMediaPlayer.seekTo((int) current_time);
					TimeDisplay.setVideoCurrentTime(current_time,
							mCurrentTime);
				}
			} catch (Exception e) {
				LogOutput.out(TAG+"divide by zero!!!!!!" + e.getMessage());
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			LogOutput.log(TAG, "onStopTrackingTouch called!");
		}
	}

	class SoundSeekBarChangeEvent implements OnSeekBarChangeListener {

		/**
		 * Runs for both user drags and programmatic setProgress, keeping current_volume in step
		 * with the stream so onPause saves the right value.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			LogOutput.log(TAG, "onProgressChanged progress = " + progress);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					progress, 0);
			current_volume = progress;
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private Button mDlnaDevicesButton = null;
	private Dialog mDlnaDevicesdDialog = null;
	ListView mDlnaDevicesList;
	DlnaDevicesAdapter mDlnaDevicesAdapter;
	private Button mDlnaButton;
	/**
	 * Set when DlnaActivity is launched and cleared in onActivityResult; while true
	 * surfaceDestroyed does not finish.
	 */
	private boolean is_start_dlna = false;
	/**
	 * Set on return from DlnaActivity and consumed by the next onPrepared.
	 */
	private boolean is_back_from_dlna = false;
	private Intent mDlnaIntent;
	public String mSelectedDevice;
	/**
	 * Backing list for the device dialog's adapter, cleared and refilled on each open.
	 */
	ArrayList<DlnaDeviceItem> mDevices = new ArrayList<DlnaDeviceItem>();
}
