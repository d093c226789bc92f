/*
 * Serves as the app's start screen. It routes taps to a local import screen or a Wi-Fi transfer
 * screen, and offers menu actions for local search, updates and an About dialog. onCreate loads
 * the player support flag and CPU architecture into Config, registers codecs, creates the
 * UpdateManager and starts the HTTP server, which onDestroy stops again. The UpdateManager's
 * isDownLoading flag is the shared state that decides whether a new update check may start and
 * what the back key does.
 */
package com.youku.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.youku.config.Config;
import com.youku.search.LocalSearchActivity;
import com.youku.uplayer.UMediaPlayer;
import com.youku.util.F;
import com.youku.util.FileUtils;
import com.youku.util.InformationSave;
import com.youku.util.NotificationMgr;
import com.youku.util.PixAndDipUtil;
import com.youku.util.UpdateManager;
import com.youku.wifi.UHttpServer;
import com.youku.wifi.WifiActivity;

public class HintActivity extends Activity implements View.OnClickListener {

	private Button mLocalImportBtn;
	private Button mWifiTransBtn;
	private ImageButton mLocalImportIcon;
	private ImageButton mWifiTransIcon;
	/**
	 * Created once in onCreate and read by the menu, the update dialogs and onBackPressed, so
	 * those paths assume onCreate has already run.
	 */
	private UpdateManager mUpdateManager;

	/**
	 * Item ids given to menu.add and matched in onOptionsItemSelected; the three values must stay
	 * distinct.
	 */
	public final static int LOCAL_SEARCH = 0;
	public final static int UPDATE = 1;
	public final static int ABOUT = 2;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores the application context rather than this activity in a static field, so the
		// static reference does not keep the activity alive.
		PixAndDipUtil.mContext = getApplicationContext();

		setContentView(R.layout.hint);

		mLocalImportBtn = (Button) findViewById(R.id.local_import_btn);
		mWifiTransBtn = (Button) findViewById(R.id.wifi_trans_btn);
		mLocalImportIcon = (ImageButton) findViewById(R.id.local_import_icon);
		mWifiTransIcon = (ImageButton) findViewById(R.id.wifi_trans_icon);
		mLocalImportBtn.setOnClickListener(this);
		mWifiTransBtn.setOnClickListener(this);
		mLocalImportIcon.setOnClickListener(this);
		mWifiTransIcon.setOnClickListener(this);

		// Read later in the UPDATE menu branch: when false, the user is asked whether to update
		// the APK or the ffmpeg library.
		Config.allSupport = InformationSave.getUplayerSupportFlag(this);
		Config.cpuarch = InformationSave.getCpuArch(this);
		UMediaPlayer.registerAVcodec();
		mUpdateManager = new UpdateManager(HintActivity.this);
		// Paired with stopHttpServer in onDestroy, so the server runs only while this activity
		// exists.
		UHttpServer.startHttpServer();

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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UHttpServer.stopHttpServer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The order of these adds is the order the items appear in the menu.
		menu.add(Menu.NONE, LOCAL_SEARCH, Menu.NONE,
				R.string.local_search);
		menu.add(Menu.NONE, UPDATE, Menu.NONE,
				R.string.check_updated);
		menu.add(Menu.NONE, ABOUT, Menu.NONE,
				getString(R.string.About));
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case LOCAL_SEARCH:
			Intent intent = new Intent(HintActivity.this,
					LocalSearchActivity.class);
			startActivity(intent);
			result = super.onOptionsItemSelected(item);
			break;
		case UPDATE:
			// Without a network connection, a tips dialog is shown and true is returned, so the
			// event is consumed without calling super.
			if (!F.hasInternet(this)) {
				hintNoNetwork();
				return true;
			}
			if (!Config.allSupport) {
				// Two choices are listed: index 0 updates the APK and index 1 checks the ffmpeg
				// library version.
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.dialog)
						.setTitle(getString(R.string.upgrade_mode))
						.setSingleChoiceItems(
								new String[] {
										getString(R.string.upgrade_apk),
										getString(R.string.upgrade_ffmpeg) },
								2, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Stays 0 if the package lookup throws, so checkUpdateInfo
										// then receives version 0.
										int old_version = 0;
										switch (which) {

										case 0:
											// While a download is already running, a toast is
											// shown instead of starting a second check.
											if (!mUpdateManager.isDownLoading) {
												try {
													old_version = getPackageManager()
															.getPackageInfo(
																	"com.youku.ui",
																	0).versionCode;
												} catch (PackageManager.NameNotFoundException e) {
													e.printStackTrace();
												}

												mUpdateManager
														.checkUpdateInfo(old_version);
											} else {
												Toast.makeText(
														HintActivity.this,
														R.string.update_now,
														Toast.LENGTH_SHORT)
														.show();
											}
											break;
										case 1:
											if (!mUpdateManager.isDownLoading) {
												mUpdateManager
														.checkLibffmpegVersion();
											} else {
												Toast.makeText(
														HintActivity.this,
														R.string.update_now,
														Toast.LENGTH_SHORT)
														.show();
											}
											break;
										}
										// Dismisses the dialog after either choice, whether a
										// check started or only the toast appeared.
										dialog.dismiss();
									}
								})
						.setNegativeButton(getString(R.string.cancel), null)
						.show();

			} else {
				// When all formats are supported, only the APK update applies, so the check runs
				// directly without a choice dialog.
				if (!mUpdateManager.isDownLoading) {
					int old_version = 0;
					try {
						old_version = getPackageManager().getPackageInfo(
								"com.youku.ui", 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					mUpdateManager.checkUpdateInfo(old_version);
				} else {
					Toast.makeText(this, R.string.update_now,
							Toast.LENGTH_SHORT).show();
				}
			}
			// The update work happens inside the dialogs, and the value returned here comes from
			// the superclass.
			result = super.onOptionsItemSelected(item);
			break;
		case ABOUT:
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.dialog)
					.setTitle(getString(R.string.AboutDialogTitle))
					.setMessage(getString(R.string.AboutContent))
					.setPositiveButton(R.string.user_feedback,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Feedback needs the network, so the About dialog is closed
									// and the no-network hint is shown in its place.
									if (!F.hasInternet(HintActivity.this)) {
										dialog.dismiss();
										hintNoNetwork();
									} else {
										UMFeedbackService
												.setGoBackButtonVisible();
										// Only reached when hasInternet returns true.
										UMFeedbackService
												.openUmengFeedbackSDK(HintActivity.this);

									}
								}
							})
					.setNeutralButton(R.string.AboutQuitButtonTitle,
							new DialogInterface.OnClickListener() {

								// Left empty; the button only closes the About dialog.
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).show();
			// The About item always consumes the event.
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void hintNoNetwork() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog)
				.setTitle(R.string.AlertDialog_tips)
				.setMessage(getString(R.string.no_network_connect))
				.setPositiveButton(R.string.inputOK,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Asks the user to confirm before exiting; Toast_return just closes the dialog.
	 */
	private void exitApp() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog)
				.setTitle(R.string.AlertDialog_tips)
				.setMessage(getString(R.string.AlertDialog_ask_exit))
				.setPositiveButton(R.string.Exit,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								HintActivity.this.finish();
								// finish only schedules the activity's teardown, while killProcess
								// ends the process at once, so onDestroy and its server stop may
								// not run.
								android.os.Process.killProcess(
										android.os.Process.myPid());

							}
						})
				.setNegativeButton(R.string.Toast_return, null).show();
	}

	@Override
	public void onBackPressed() {
		// The superclass is never called here, so back never closes the activity directly. Either
		// path first shows a confirmation dialog.
		if (mUpdateManager.isDownLoading) {
			exitDownLoading();
		} else {
			exitApp();
		}

	}

	/**
	 * Each button and its icon share one case, so both views open the same screen.
	 */
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.local_import_btn:
		case R.id.local_import_icon:
			Log.i("HintActivity", "local_import_btn");

			MobclickAgent.onEvent(this, "press_import_btn");

			intent = new Intent(this, ImportActivity.class);
			// Passes 0 under the which_activity extra to ImportActivity.
			intent.putExtra("which_activity", 0);
			startActivity(intent);
			// Only the import path finishes this activity; after opening the Wi-Fi screen this one
			// stays on the stack, so back returns here.
			finish();
			break;

		case R.id.wifi_trans_btn:
		case R.id.wifi_trans_icon:
			Log.i("HintActivity", "wifi_trans_btn");
			MobclickAgent.onEvent(this, "press_wifi_btn");
			intent = new Intent(this, WifiActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void exitDownLoading() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog)
				.setTitle(R.string.AlertDialog_tips)
				.setMessage(R.string.download_exit)
				.setPositiveButton(R.string.yes,
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {

								// The flag is checked again because the download may have ended
								// while the dialog was open.
								if (mUpdateManager.isDownLoading) {
									FileUtils.quitDownload();
									// The downloaded APK is deleted only when the download type is
									// Config.UPDATE; other download types keep their file.
									if (UpdateManager.downloadType == Config.UPDATE)
										UpdateManager.deleteApk();
									NotificationMgr nm = new NotificationMgr(
											HintActivity.this);
									// Runs after the download is quit, so it clears the
									// notification the stopped download left behind.
									nm.deleteNotification();

								}

							}
						}).setNegativeButton(R.string.no, null).show();
	}

}
