/*
 * Runs the splash screen. When external storage is present it checks the CPU, sets up analytics
 * and feedback, and starts two worker threads; otherwise it shows a dialog whose button finishes
 * the activity. CreatWebSource copies the bundled web assets into the app's private directory.
 * CheckAndDeleteThumbnials removes stale thumbnails and is started from onResume only once a
 * decoder library is present or the CPU is fully supported. Each thread posts a completion message
 * to handler, and when both flags are set handler opens HomeActivity if any directory is checked,
 * otherwise HintActivity, then finishes. Decoder download messages from UpdateManager show and
 * dismiss a progress dialog.
 */
package com.youku.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.youku.config.Config;
import com.youku.database.DirectoryPathDatabase;
import com.youku.statistics.StatisticService;
import com.youku.statistics.UrlContainer;
import com.youku.thumbnailer.UThumbnailer;
import com.youku.util.DialogShow;
import com.youku.util.FileUtils;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;
import com.youku.util.NetWorkUtil;
import com.youku.util.SDCardManager;
import com.youku.util.UpdateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeActivity extends Activity {

	private static final String TAG = "WelcomeActivity";

	/**
	 * Asset paths are built under this prefix; each copied file keeps its subfolder under
	 * RESOURCE_DIR.
	 */
	public static final String ASSETS_ROOT = "www/";

	public static final String RESOURCE_DIR = "/data/data/com.youku.ui/www/";

	public static final String DATABASE_DIR = "/data/data/com.youku.ui/databases/DirectoryDB.db";

	public final static int MSG_WEB_RESOURCE_CREATED = 1;

	public final static int MSG_THUMBNAILS_CHECK_COMPLETED = 2;

	public final static int HINT_ACTIVITY = 0;

	public final static int HOME_ACTIVITY = 1;

	public final static String WHICH_ACTIVITY = "which_activity";

	public final static int MSG_FINISH_ACTIVITY = 3;

	/**
	 * Set by isAvailableSDcard and null when no card is mounted; the wifiDownload folder is
	 * created beneath it.
	 */
	public static String rootPath;

	ProgressDialog mReadProcessDia;
	public static final int DOWNLOAD_DECODER = 802;
	public static final int FINISH_DOWNLOAD_DECODER = 803;
	public static final int FAILED_DOWNLOAD_DECODER = 804;
	/**
	 * Filled by hardwareCheck from the Processor line of /proc/cpuinfo, plus "_vfp" when vfp is
	 * listed. It also forms the decoder package path
	 * "/data/data/com.youku.ui.<cpuarch>/lib/libffmpeg.so".
	 */
	public static String cpuarch = null;
	/**
	 * True only when the ABI is armeabi-v7a and the last Features line read lists neon; onResume
	 * then skips the decoder check.
	 */
	public static boolean allSupport = false;

	UpdateManager mUpdateManager;

	/**
	 * Entries under www/; an entry whose asset listing is empty, such as index.html, is copied as
	 * a single file at the root of RESOURCE_DIR.
	 */
	String[] webDirectory = { "css", "images", "js", "scripts", "swf",
			"index.html" };

	/**
	 * Only changed on the main thread by handler; navigation waits until this and
	 * is_thumbnails_check_completed are both true.
	 */
	private Boolean is_web_resource_created = false;

	private Boolean is_thumbnails_check_completed = false;

	private Boolean is_need_download_decoder = false;

	private AlertDialog mCpuDownloadDialog = null;

	private CheckAndDeleteThumbnials mCheckAndDeleteThumbnials;

	private CreatWebSource mCreatWebSource;

	public boolean downloadDecodeFailed = false;

	private static final String WifiDirectoryName = "wifiDownload";
	private ContentResolver resolver;

	/**
	 * Copies one asset in 1024-byte chunks, overwriting any existing copy. With JSROOT "css" and
	 * file "a.css" it reads www/css/a.css and writes /data/data/com.youku.ui/www/css/a.css; with
	 * JSROOT null it reads www/a.css into RESOURCE_DIR itself.
	 */
	private void readAssetsResource(AssetManager am, String JSROOT, String file)
			throws IOException {
		InputStream is = null;
		byte b[] = new byte[1024];
		int readCount = 0;
		File dir = null;
		OutputStream out = null;
		if (JSROOT == null) {
			is = am.open(ASSETS_ROOT + file);
			dir = new File(RESOURCE_DIR);
		} else {
			is = am.open(ASSETS_ROOT + JSROOT + "/" + file);
			dir = new File(RESOURCE_DIR + JSROOT + "/");
		}

		// mkdir creates a single level, so this relies on CreatWebSource having made RESOURCE_DIR
		// first.
		if (!dir.exists()) {
			dir.mkdir();
		}

		File f = new File(dir, file);

		try {
			out = new FileOutputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		while ((readCount = is.read(b, 0, b.length)) > 0) {

			try {
				out.write(b, 0, readCount);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		is.close();
	}

	/**
	 * The button finishes the activity and then kills the whole process, so choosing it exits the
	 * app rather than returning to an earlier screen.
	 */
	private void showFinishAppDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setIcon(R.drawable.dialog)
				.setTitle(title).setMessage(msg).setNeutralButton(
						R.string.AboutQuitButtonTitle, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialoginterface,
									int i) {
								finish();
								android.os.Process
										.killProcess(android.os.Process.myPid());
							}
						}).show();
	}

	private boolean hasSDcard = true;

	/**
	 * Called from both onCreate and onResume, and refreshes rootPath each time so a card mounted
	 * later is picked up.
	 */
	private Boolean isAvailableSDcard() {
		LogOutput.log("WelcomeActivity", "isAvailableSDcard called!");
		rootPath = SDCardManager.getSDPath();
		if (rootPath == null) {
			// onCreate and onResume both ask; only the first finding shows the dialog.
			if (hasSDcard)
				DialogShow.showFinishAppDialog(this, getText(R.string.warning)
						.toString(), getText(R.string.noSdcard).toString(), handler,
						MSG_FINISH_ACTIVITY);
			hasSDcard = false;
		} else {
			hasSDcard = true;
		}
		return hasSDcard;
	}

	/**
	 * Builds the uppercased ABI followed by markers for each FEATURES line, e.g. "ARMEABI-V7A NEON
	 * VFPV3 VFP". A line containing "VFPV3" also adds " VFP", and the markers repeat once per
	 * Features line. On a read error the partly built string is returned.
	 */
	public String getCpuInfo() {
		String cpuInfo = "";
		try {
			String armVersion = android.os.Build.CPU_ABI;
			armVersion = armVersion.toUpperCase();
			cpuInfo += armVersion;
			BufferedReader cpuinfoReader = new BufferedReader(new FileReader(
					"/proc/cpuinfo"));
			String strLine = "";
			while ((strLine = cpuinfoReader.readLine()) != null) {
				strLine = strLine.toUpperCase();
				if (strLine.startsWith("FEATURES")) {
					if (strLine.contains("NEON")) {
						cpuInfo += " NEON";
					}
					if (strLine.contains("VFPV3")) {
						cpuInfo += " VFPV3";
					}
					if (strLine.contains("VFP")) {
						cpuInfo += " VFP";
					}
				}
			}
			cpuinfoReader.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return cpuInfo;
	}

	/**
	 * A new dialog is built only when none exists or the previous one has been closed, so repeated
	 * onResume calls don't stack dialogs. Start defers to UpdateManager.checkCPUInfo; quit kills
	 * the process.
	 */
	private void CPUDownload(final String cpuarch) {
		if (mCpuDownloadDialog == null
				|| (mCpuDownloadDialog != null && !mCpuDownloadDialog
						.isShowing())) {
			mCpuDownloadDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dialog)
					.setTitle(getText(R.string.AlertDialog_tips).toString())
					.setMessage(getText(R.string.download_so).toString())
					.setPositiveButton(R.string.start_download,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mUpdateManager.checkCPUInfo();
								}
							})
					.setNegativeButton(
							getText(R.string.quit).toString(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}).show();
		}
	}

	/**
	 * Reads the maximum frequency in kHz. Adding 999 before dividing by 1000 rounds up to MHz:
	 * 799001 becomes 800 and passes, while 799000 becomes 799 and fails. An unreadable file leaves
	 * freq at 0, giving 0 MHz and the exit dialog.
	 */
	public void hardwareCheck() {
		boolean hasNeon = false;
		boolean CPUSupport = false;
		String strLine = "";

		/*
		 * 检查cpu是否为armeabi-v7a
		 */
		CPUSupport = android.os.Build.CPU_ABI.toLowerCase().equals(
				"armeabi-v7a");
		/*
		 * 检查cpu是否为800M以上
		 */
		int freq = 0;
		String freqStr = "";
		try {
			BufferedReader cpuinfoReader = new BufferedReader(new FileReader(
					"/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			freqStr = cpuinfoReader.readLine();
			if (freqStr != null)
				freq = Integer.parseInt(freqStr.trim());
			cpuinfoReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		freq += 999;
		if (freq / 1000 < 800) {

			showFinishAppDialog(this, getText(R.string.AlertDialog_tips)
					.toString(), getText(R.string.cpu_low).toString());
		} else {
			/* 检查cpu架构 */
			try {
				BufferedReader cpuinfoReader = new BufferedReader(
						new FileReader("/proc/cpuinfo"));
				/* 检查是否支持neon */
				int idx = 0;
				// A Features line per core would otherwise add the suffix once per core.
				boolean hasVfp = false;
				while ((strLine = cpuinfoReader.readLine()) != null) {
					if (strLine.startsWith("Processor")) {
						idx = strLine.indexOf(':');
						if (idx != -1) {
							// Takes the five characters after ": ", e.g. "Processor : ARMv7
							// Processor rev 2" gives "armv7".
							cpuarch = strLine.substring(idx + 2, idx + 7)
									.toLowerCase();
						}
					}
					if (strLine.startsWith("Features")) {
						idx = strLine.indexOf(':');
						if (idx != -1) {
							strLine = strLine.substring(idx + 1);
							// Each Features line overwrites hasNeon, so only the last such line
							// decides it.
							if (strLine.indexOf("neon") != -1) {
								hasNeon = true;
							} else {
								hasNeon = false;
							}
							if (strLine.indexOf("vfp") != -1) {
								hasVfp = true;
							}
						}
					}
				}
				cpuinfoReader.close();
				if (hasVfp) {
					cpuarch += "_vfp";
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (CPUSupport && hasNeon) {
				allSupport = true;
			}
			// Publishes the results through Config for other screens and persists them, so they
			// are kept beyond this activity.
			Config.allSupport = allSupport;
			Config.cpuarch = cpuarch;
			InformationSave.saveCpuArch(this, cpuarch);
			InformationSave.saveUplayerSupportFlag(this, allSupport);
		}
	}

	/**
	 * Applies the same path test that onResume performs inline.
	 */
	public Boolean hasDecoder() {
		File libFile = new File("/data/data/com.youku.ui." + cpuarch
				+ "/lib/libffmpeg.so");
		boolean hasDecoder = false;
		if (libFile.exists()) {
			hasDecoder = true;
		}
		return hasDecoder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogOutput.log("WelcomeActivity", "onCreate()");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome);

		if (this.isAvailableSDcard()) {

			/*
			 * 初始化内容解析器
			 */
			resolver = getContentResolver();
			mCreatWebSource = new CreatWebSource();

			mUpdateManager = new UpdateManager(this, handler);
			// Must run before onResume, which reads the cpuarch and allSupport values set here;
			// the low-CPU dialog does not stop the setup that follows.
			hardwareCheck();
			if(Config.ISDEBUG == false){
				/**
				 * 开启友盟错误提示是否上传功能
				 */
				MobclickAgent.onError(this);
			}
			
			MobclickAgent.updateOnlineConfig( this );
			
			// 注册反馈通知服务
			UMFeedbackService.enableNewReplyNotification(
					this,
					NotificationType.NotificationBar);

			UrlContainer mUrlContainer = new UrlContainer( this );
			mUrlContainer.getProfile();
			
			
			//wifi Download
			File wifiDirectory = new File(rootPath + "/" + WifiDirectoryName);
			if (!wifiDirectory.exists()) {
				wifiDirectory.mkdirs();
			}
			//save phone ip address
			InformationSave.saveIpAddr(this, NetWorkUtil.getLocalIpAddress(this));
			
			
			//分析cpu的信息
			if (InformationSave.getActiveTime(this).equals("")) {

				LogOutput.log(TAG, "save active time");
				
				InformationSave.saveActiveTime(this,
						String.valueOf(System.currentTimeMillis()));
				//添加CPU信息统计
				String cpuInfo = getCpuInfo();
				LogOutput.log(TAG, "cpuInfo = " + cpuInfo);
				MobclickAgent.onEvent(this, "cpu_info", cpuInfo);
			}

			Intent servIntent = new Intent(
					WelcomeActivity.this,
					StatisticService.class);
			startService(servIntent);
			
			// Started last, after the statistics service; its completion message is one of the two
			// that gate navigation.
			mCreatWebSource.start();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogOutput.log("WelcomeActivity", "onResume()");
		MobclickAgent.onResume(this);
		
		if (this.isAvailableSDcard()) {
			// Set by the FAILED_DOWNLOAD_DECODER message; cleared so the exit prompt shows once
			// per failure.
			if (downloadDecodeFailed) {
				/* 下载解码so库失败，之后手动下载 */
				showFinishAppDialog(this, getText(R.string.AlertDialog_tips)
						.toString(), getText(R.string.restar_download_so)
						.toString());
				downloadDecodeFailed = false;
			}

			// 检查解码库
			if (allSupport == false && hasSDcard) {
				FileUtils file = new FileUtils();
				File libFile = new File("/data/data/com.youku.ui." + cpuarch
						+ "/lib/libffmpeg.so");
				boolean hasDecoder = false;
				if (libFile.exists())
					hasDecoder = true;
				if (hasDecoder == false) {
					// A previously downloaded DecodeLib.apk under .UPlayer/<cpuarch> is installed
					// instead of being downloaded again.
					boolean hasCurDecoder = file.isFileExist(".UPlayer/"
							+ cpuarch + "/DecodeLib.apk"); // 判断当前解码库是否存在
					if (hasCurDecoder == false) {
						CPUDownload(cpuarch);
					} else {
						UpdateManager.installApk(Config.DECODER);
					}

				} else {
					if (mCheckAndDeleteThumbnials == null
							|| (mCheckAndDeleteThumbnials != null && !mCheckAndDeleteThumbnials
									.isAlive())) {
						mCheckAndDeleteThumbnials = new CheckAndDeleteThumbnials();
						mCheckAndDeleteThumbnials.start();
					}
				}

			} else if (allSupport == true) {

				if (mCheckAndDeleteThumbnials == null
						|| (mCheckAndDeleteThumbnials != null && !mCheckAndDeleteThumbnials
								.isAlive())) {

					mCheckAndDeleteThumbnials = new CheckAndDeleteThumbnials();
					mCheckAndDeleteThumbnials.start();
				}

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause( this );
	}

	@Override
	public void onBackPressed() {
		return; // 不处理返回键
	}

	/**
	 * Runs on the main thread, so the flags need no locking. The check after the switch runs for
	 * every message, so navigation happens when the second completion message arrives, whichever
	 * it is.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WEB_RESOURCE_CREATED:
				LogOutput.log("WelcomeActivity", "MSG_WEB_RESOURCE_CREATED");
				is_web_resource_created = true;
				break;
			case MSG_FINISH_ACTIVITY:
				finish(); // 非正常退出
				break;
			case MSG_THUMBNAILS_CHECK_COMPLETED:
				LogOutput
						.log("WelcomeActivity", "MSG_THUMBNAILS_CHECK_COMPLETED");
				is_thumbnails_check_completed = true;
				break;
			case DOWNLOAD_DECODER:
				mReadProcessDia = ProgressDialog.show(WelcomeActivity.this,
						getText(R.string.AlertDialog_tips).toString(),
						getText(R.string.download_wait).toString(), true);
				break;
			case FINISH_DOWNLOAD_DECODER:
				mReadProcessDia.dismiss();
				break;
			case FAILED_DOWNLOAD_DECODER:
				downloadDecodeFailed = true;
				if (mReadProcessDia != null) {
					mReadProcessDia.dismiss();
				}
				showFinishAppDialog(WelcomeActivity.this, getText(
						R.string.AlertDialog_tips).toString(), getText(
						R.string.restar_download_so).toString());
				break;
			}

			if (is_thumbnails_check_completed && is_web_resource_created) {
				Intent intent = new Intent(WelcomeActivity.this, HintActivity.class);
				/* 查询目录表中是否有被选择有效的数据 */

				Cursor cursor = resolver.query(
						DirectoryPathDatabase.CONTENT_URI, null,
						"directoryCheckedFlag = 1",
						null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.close();
					intent = new Intent(WelcomeActivity.this,
							HomeActivity.class);
				} else {
					if (cursor != null)
						cursor.close();
					intent = new Intent(WelcomeActivity.this,
							HintActivity.class);
				}

				WelcomeActivity.this.startActivity(intent);

				WelcomeActivity.this.finish();
			}
		}

	};

	/**
	 * Maps each thumbnail's file name to its video path through UThumbnailer.getVideoPath. A
	 * thumbnail is deleted, together with its duration row, when the video is gone or the
	 * thumbnail file is empty.
	 */
	class CheckAndDeleteThumbnials extends Thread {

		@Override
		public void run() {
			LogOutput.log("WelcomeActivity", "CheckAndDeleteThumbnials");
			File dir = new File("/mnt/sdcard/Android/data/com.youku.ui/files/Thumbnails");
			
			if(dir.exists())
			{
				File file[] = dir.listFiles();
				LogOutput.log("WelcomeActivity", "CheckAndDeleteThumbnials file length = " + file.length);
			
				for (int i = 0; i < file.length; i++) {
					LogOutput.log("WelcomeActivity", "CheckAndDeleteThumbnials " + i);
					String filePath = UThumbnailer.getVideoPath(file[i].getName());
					File f = new File(filePath);
					if (f.exists() == false || file[i].length() == 0) {
						// 不存在或者大小为0时,该缩略图无效
						file[i].delete();
	
						resolver.delete(DirectoryPathDatabase.DURATION_CONTENT_URI,
								"videoFilePath = ?", new String[] { filePath });
					}
				}
						
				// After the per-file pass, any duration rows recorded with zero total time are
				// also removed.
				resolver.delete(DirectoryPathDatabase.DURATION_CONTENT_URI, "videoTotalTime = 0", null);
				
				WelcomeActivity.this.handler.sendEmptyMessage(
						MSG_THUMBNAILS_CHECK_COMPLETED);
			}
			else
			{
				LogOutput.log("WelcomeActivity", dir + " is not exists!"); 
				// A missing folder is created and completion is still reported, so navigation
				// isn't held up.
				UThumbnailer.creatThumbnailFolder();
				WelcomeActivity.this.handler.sendEmptyMessage(
						MSG_THUMBNAILS_CHECK_COMPLETED);
			}
		}

	}

	public class CreatWebSource extends Thread {

		@Override
		public void run() {
			// 生成web显示的资源文件

			AssetManager am = getResources().getAssets();
			String[] file;

			File resDIR = new File(RESOURCE_DIR);
			if (!resDIR.exists()) {
				resDIR.mkdir();
			}

			try {
				for (int i = 0; i < webDirectory.length; i++) {
					file = am.list(ASSETS_ROOT + webDirectory[i]);

					// An empty listing means the entry is a plain file, so it is copied directly
					// rather than iterated.
					if (file.length == 0) {
						readAssetsResource(am, null, webDirectory[i]);
					}

					for (int j = 0; j < file.length; j++) {
						readAssetsResource(am, webDirectory[i], file[j]);
					}
				}
			} catch (IOException ex) {

				Log.e(TAG, "I/O Exception", ex);

			} finally {
				// Sent from finally, so an IOException still lets navigation proceed, possibly
				// with only part of the resources copied.
				handler.sendEmptyMessage(MSG_WEB_RESOURCE_CREATED);
			}
		}
	}

}
