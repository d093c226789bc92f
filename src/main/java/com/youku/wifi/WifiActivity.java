/*
 * Shows the phone's address and port for a native HTTP upload server, and lists files arriving
 * over Wi-Fi with their progress. Uploads are switched on in onCreate and off in onDestroy. A
 * DownloadThread started in init polls UploadFileStatus, adds a DownloadInfo for each new file
 * index to downloadInfos, and posts UPDATE_PROGRESS to mHandler, which refreshes DownloadAdapter.
 * While the thread sets isLoading, exit shows a dialog instead of leaving. When started with
 * which_activity 1, exit returns DOWNLOAD_SUCCESS and, if a file completed, records the upload
 * directory in the DirectoryPathDatabase provider.
 */
package com.youku.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.database.DirectoryPathDatabase;
import com.youku.ui.R;
import com.youku.util.LogOutput;
import com.youku.util.NetWorkUtil;
import com.youku.util.SDCardManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public class WifiActivity extends Activity implements OnClickListener {

	/**
	 * Result extra key that tells the calling activity whether any file finished uploading.
	 */
	public static final String DOWNLOAD_SUCCESS = "download_success";
	private static final String TAG = "WifiActivity";
	private String mHostip;
	private String mHostmac;
	private String mPort = "17861";
	private TextView mIpAddr;
	private Button mExit;
	private Activity mActivity;
	private ContentResolver resolver;
	/**
	 * In mHandler, UPDATE_PROGRESS and DOWNLOAD_ERROR both refresh the list the same way.
	 */
	public static final int UPDATE_PROGRESS = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_ERROR = 3;
	private ListView progressListView;
	private DownloadAdapter mAdapter;
	private DownloadThread dThread = new DownloadThread();
	/**
	 * Last ok code read from the native status; init sets it to 1 before the thread starts.
	 */
	private int downloadStatus;
	/**
	 * Index of the last file the thread has listed; a status index above it means a new file has
	 * started.
	 */
	private int cur_file_sn = 0;
	/**
	 * Set from the which_activity extra; exit returns a result only when it is 1.
	 */
	private int mFromActivity = 0;
	/**
	 * True while the thread follows a file's progress and false while it idles; exit reads it.
	 */
	private Boolean isLoading = false;
	/**
	 * Set by DownloadAdapter.getView when it draws a row at 100 percent, so it reflects what the
	 * list has shown.
	 */
	private Boolean downloadSuccess = false;
	/**
	 * Lets the use_wifi_success analytics event fire only once per activity instance.
	 */
	private Boolean is_use_umeng=true;
	public static final int ENABLE_UPLOAD_FLAG = 1;
	public static final int DISABLE_UPLOAD_FLAG = 0;

	public static final String WifiDirectoryName = "wifiDownload";
	private String rootPath;
	private String WifiDirectoryPath;
	/**
	 * A single status object reused by every native query; the thread reads its fields right after
	 * each call.
	 */
	UploadFileStatus mUploadFileStatus = new UploadFileStatus();

	/**
	 * Built while the activity is constructed on the main thread, so refresh messages sent from
	 * DownloadThread are handled on the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				// The list is hidden while the adapter is pointed at downloadInfos, which it
				// already references, and notified, then it is shown again.
				progressListView.setVisibility(View.GONE);
				mAdapter.setData(downloadInfos);
				mAdapter.notifyDataSetChanged();
				progressListView.setVisibility(View.VISIBLE);
				break;
			case DOWNLOAD_ERROR:
				progressListView.setVisibility(View.GONE);
				mAdapter.setData(downloadInfos);
				mAdapter.notifyDataSetChanged();
				progressListView.setVisibility(View.VISIBLE);
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Rows shown newest first; the thread adds entries through runOnUiThread but updates their
	 * progress and errorStatus from its own thread.
	 */
	LinkedList<DownloadInfo> downloadInfos = new LinkedList<DownloadInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the screen is kept on for the
		// length of the transfer.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.wifi_trans);
		mActivity = this;
		init();
		// Opens uploads on the native server while this screen exists; onDestroy closes them
		// again.
		UHttpServer.setEnableUpload(ENABLE_UPLOAD_FLAG);
	}

	public void init() {
		mIpAddr = (TextView) findViewById(R.id.ipaddr);
		mExit = (Button) findViewById(R.id.exit_app);
		mExit.setOnClickListener(this);

		resolver = getContentResolver();
		rootPath = SDCardManager.getSDPath();
		
		// Upload folder under the SD path; it is used to delete failed files and is written to the
		// directory table.
		WifiDirectoryPath = rootPath + "/" + WifiDirectoryName;
		mFromActivity = getIntent().getIntExtra("which_activity", 0);

		mAdapter = new DownloadAdapter(downloadInfos);
		progressListView = (ListView) findViewById(R.id.progressbarList);
		progressListView.setDivider(null);
		progressListView.setAdapter(mAdapter);
		downloadStatus = 1;
		// The thread starts only after the list and adapter exist, because its messages refresh
		// them.
		dThread.start();
	}

	/**
	 * Compares canonical paths, so a file name with ../ segments or symlinks is judged by where it
	 * really points. For example, /sd/wifiDownload/../x resolves to /sd/x, which lacks the
	 * /sd/wifiDownload/ prefix. The trailing separator stops a sibling such as /sd/wifiDownload2
	 * from matching. Any IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	// 返回键走退出流程
	public void onBackPressed() {
		exit();
	}

	/**
	 * Shows a notice whose only button closes the dialog, so the activity stays open while a file
	 * is being received.
	 */
	public void leave() {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.dialog)
				.setTitle(R.string.AlertDialog_tips)
				.setMessage(getString(R.string.back_hint))
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Makes sure the directory table holds a checked wifiDownload entry. It inserts a row with the
	 * path and flag 1 when none matches by name; otherwise it sets the flag on the rows matching
	 * the path.
	 */
	public void updateDB() {
		ContentValues values = new ContentValues();

		// 修改或添加默认路径表
		String selection = "directoryName = '"
				+ WifiDirectoryName + "'";
		Cursor cursor = resolver.query(DirectoryPathDatabase.CONTENT_URI, null,
				selection, null, null);
		if (0 >= cursor.getCount()) {
			values.put("directoryName", WifiDirectoryName);
			values.put("directoryPath", WifiDirectoryPath);

			values.put("directoryCheckedFlag", Integer.valueOf(1));
			resolver.insert(DirectoryPathDatabase.CONTENT_URI, values);
		} else {
			ContentValues updateValue = new ContentValues();
			updateValue.put("directoryCheckedFlag", Integer.valueOf(1));

			// The update selects rows by path rather than by name, and binds the path as an
			// argument.
			selection = "directoryPath = ?";
			resolver.update(DirectoryPathDatabase.CONTENT_URI, updateValue,
					selection, new String[] { WifiDirectoryPath });
		}
		cursor.close();
	}

	/**
	 * While a file is being received, leaving is refused with a dialog. Otherwise, for callers
	 * that passed which_activity 1, the directory is recorded if something finished, and
	 * DOWNLOAD_SUCCESS is returned with RESULT_OK before the activity finishes.
	 */
	public void exit() {
		if (isLoading) {
			leave();
		} else {
			if (mFromActivity == 1) {
				if (downloadSuccess) {
					updateDB();
				}
				Intent intent = new Intent();
				intent.putExtra(DOWNLOAD_SUCCESS, downloadSuccess);
				setResult(Activity.RESULT_OK, intent);
			}
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exit_app:
			exit();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		mHostip = NetWorkUtil.getLocalIpAddress(this.getApplicationContext());
		if (mHostip.equals("0.0.0.0")) {
			// 无wifi时提示文字为红色
			mIpAddr.setTextColor(Color.parseColor("#f91818"));
			mIpAddr.setText(this.getResources().getString(R.string.no_wifi));
		} else {
			mIpAddr.setTextColor(Color.parseColor("#2c2c2c"));
			mIpAddr.setText("http://" + mHostip + ":" + mPort);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the thread's stop flag without joining it, so the thread may finish its current
		// poll after this point.
		dThread.stopSelf();
		// Turns uploads off, matching the enable in onCreate.
		UHttpServer.setEnableUpload(DISABLE_UPLOAD_FLAG);
	}

	/**
	 * Adapter over the shared downloadInfos list. getItem returns null and getItemId returns 0, so
	 * rows are drawn by position only.
	 */
	class DownloadAdapter extends BaseAdapter {
		LinkedList<DownloadInfo> dataInfos;

		public DownloadAdapter(LinkedList<DownloadInfo> infos) {
			dataInfos = infos;
		}

		public void setData(LinkedList<DownloadInfo> infos) {
			dataInfos = infos;
		}

		LayoutInflater inflater = null;

		@Override
		public int getCount() {

			return dataInfos.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		/**
		 * Reuses convertView through a ViewHolder tag. errorStatus 1 shows the error text in red;
		 * progress under 100 shows a value such as 42%; anything else shows success and sets
		 * downloadSuccess.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// The inflater is fetched for the first new row and kept for later ones.
				if (inflater == null) {
					inflater = (LayoutInflater) mActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				convertView = inflater.inflate(R.layout.download_item, null);
				viewHolder = new ViewHolder();
				viewHolder.fileName = (TextView) convertView
						.findViewById(R.id.fileNameText);
				viewHolder.progress = (TextView) convertView
						.findViewById(R.id.downloadProgress);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.fileName.setText(dataInfos.get(position).fileName);
			if (dataInfos.get(position).errorStatus == 1) {
				viewHolder.progress.setTextColor(Color.parseColor("#f91818"));
				viewHolder.progress.setText(WifiActivity.this.getResources()
						.getString(R.string.download_error));
			} else if (dataInfos.get(position).progress < 100) {
				viewHolder.progress.setTextColor(Color.parseColor("#ffffff"));
				viewHolder.progress.setText(dataInfos.get(position).progress
						+ "%");
			} else {
				viewHolder.progress.setTextColor(Color.parseColor("#ffffff"));
				viewHolder.progress.setText(WifiActivity.this.getResources()
						.getString(R.string.download_success));
				downloadSuccess = true;
			}
			return convertView;
		}

	}

	static class ViewHolder {
		TextView fileName;
		TextView progress;
	}

	/**
	 * One listed upload: its name, a percent from 0 to 100, and errorStatus, where 1 marks a
	 * failed transfer.
	 */
	class DownloadInfo {
		String fileName;
		int progress;
		int errorStatus;

		DownloadInfo(String name) {
			fileName = name;
			progress = 0;
			errorStatus = 0;
		}
	}

	/**
	 * Polls the native status every 300 ms while idle and every 100 ms while following a file,
	 * until stopSelf is called.
	 */
	class DownloadThread extends Thread {
		int preProgress;
		DownloadInfo dInfo, dLast;
		/**
		 * Written from the main thread and checked by both polling loops on every pass.
		 */
		Boolean stopFlag = false;

		public void stopSelf() {
			stopFlag = true;
		}

		@Override
		public void run() {
			String mfile_name;
			while (!stopFlag) {

				UHttpServer.getUploadFileStatus(mUploadFileStatus);
				downloadStatus = mUploadFileStatus.ok;
				// 没有正在传输的文件时轮询等待
				if (downloadStatus == -1 || downloadStatus == 0) {
					// With no transfer in progress, the activity may be left again; status -1 and
					// 0 both count as idle here.
					isLoading = false;
					try {
						Thread.sleep(300);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}

				// Only an index higher than the last one seen starts a new row, so each file is
				// listed once. For example, index 3 after cur_file_sn 2 adds one row and sets
				// cur_file_sn to 3.
				if (mUploadFileStatus.index > cur_file_sn) {
					if(is_use_umeng)
					{
						is_use_umeng = false;
						MobclickAgent.onEvent(mActivity, "use_wifi_success");
                	}
					mfile_name = mUploadFileStatus.file_name;
					dInfo = new DownloadInfo(mfile_name);
					dInfo.progress = mUploadFileStatus.percent;
					// The newest transfer goes to the front of the list, on the UI thread that
					// the list's adapter reads it from.
					final DownloadInfo added = dInfo;
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							downloadInfos.addFirst(added);
						}
					});
					// Progress tracking restarts for each new file.
					preProgress = 0;
					cur_file_sn = mUploadFileStatus.index;
					// Follows this file until it reaches 100, fails, drops in percent, or the
					// thread is stopped.
					while (dInfo.progress < 100 && !stopFlag) {
						isLoading = true;
						UHttpServer.getUploadFileStatus(mUploadFileStatus);
						downloadStatus = mUploadFileStatus.ok;
						dInfo.progress = mUploadFileStatus.percent;

						// ok 0 means the transfer failed. The partial file is deleted only if it
						// exists and resolves inside the upload folder, then the row is marked as
						// an error.
						if (downloadStatus == 0) {
							File dir = new File(WifiDirectoryPath);
							File f = new File(WifiDirectoryPath + "/" + dInfo.fileName);
							if (f.exists() && isInsideDirectory(dir, f)) {
								f.delete();
							}
							LogOutput.log(TAG, mfile_name + "upload error");
							dInfo.errorStatus = 1;
							mHandler.sendEmptyMessage(UPDATE_PROGRESS);
							break;
						} 
						// 进度回落说明已开始传下一个文件,当前文件视为完成
						else if(preProgress > dInfo.progress){
							// For example, a reading of 10 after 85 means the next file has begun,
							// so this row shows 100 and the outer loop picks up the new index.
							dInfo.progress = 100;
							mHandler.sendEmptyMessage(UPDATE_PROGRESS);
							break;
						}
						else {
							mHandler.sendEmptyMessage(UPDATE_PROGRESS);
						}
						// Keeping the last percent lets the next pass detect a drop.
						preProgress = dInfo.progress;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}
		}
	}
}
