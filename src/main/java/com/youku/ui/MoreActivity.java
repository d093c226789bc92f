/*
 * Shows the video files of the folder named by the "folder_path" intent extra in a grid, and plays
 * a tapped one in MediaplayerActivity. When the player returns, the played and total times stored
 * for that video are read from the duration content provider. They go into the adapter's duration
 * cache so the grid can show "played/total". The click and result handlers rely on the adapter,
 * folder path and resolver that init sets, and onCreate runs init.
 */
package com.youku.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;
import com.youku.adapter.MoreAdapter;
import com.youku.database.DirectoryPathDatabase;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.util.FileUtils;
import com.youku.util.LogOutput;
import com.youku.util.SubtitleManager;
import com.youku.util.ToastShow;
import com.youku.vo.VideoInfo;
import com.youku.wifi.UHttpServer;

import java.util.ArrayList;

public class MoreActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = "MoreActivity";

	private Button mBackBtn = null;
	private GridView mGridView = null;
	private MoreAdapter mAdapter = null;
	private ArrayList<VideoInfo> mVideoList = new ArrayList<VideoInfo>();

	private String mFolderPath = null;
	private ContentResolver resolver = null;

	/**
	 * Matched in onActivityResult to recognise the player's return.
	 */
	public static final int MEDIAPLAYER_ACTIVITY_REQUEST_CODE = 1;

	public void init() {
		LogOutput.log(TAG, "init() called!");
		mBackBtn = (Button) findViewById(R.id.more_back_btn);
		mGridView = (GridView) findViewById(R.id.more_grid_view);

		mFolderPath = getIntent().getStringExtra("folder_path");
		mVideoList = FileUtils.findVideoFiles(mFolderPath);

		mAdapter = new MoreAdapter(this, mGridView, mVideoList);
		mBackBtn.setOnClickListener(this);
		mGridView.setOnItemClickListener(this);
		mGridView.setAdapter(mAdapter);

		resolver = getContentResolver();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogOutput.log(TAG, "onCreate() called!");
		setContentView(R.layout.more_page);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics resume call here is paired with the pause call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Passes a two-element array, video path first and folder path second, under the key read from
	 * the input_file string. If either path is missing, only a toast is shown and no player
	 * starts.
	 */
	public void startPlayer(VideoInfo vInfo) {
		String[] filePath = new String[2];
		filePath[0] = vInfo.path;
		filePath[1] = mFolderPath;
		if (FileUtils.isExist(mFolderPath) && FileUtils.isExist(vInfo.path)) {
			// The folder becomes the DLNA server's file path before the player launches.
			UHttpServer.setDlnaFilePath(mFolderPath);
			Intent i = new Intent(this, MediaplayerActivity.class);
			i.putExtra(this.getResources().getString(R.string.input_file),
					filePath);
			startActivityForResult(i, MEDIAPLAYER_ACTIVITY_REQUEST_CODE);
		} else {
			ToastShow.showToast(this, getString(R.string.video_deleted));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_back_btn:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case MEDIAPLAYER_ACTIVITY_REQUEST_CODE: {
			// resultCode is not checked, so any returned data with a "video_path" extra triggers
			// the lookup.
			if (data != null) {
				String videoPath = data.getStringExtra("video_path");
				LogOutput.log(TAG, "videoPath = " + videoPath);
				Cursor cursor = resolver.query(
						DirectoryPathDatabase.DURATION_CONTENT_URI, null,
						"videoFilePath = ?",
						new String[] { String.valueOf(videoPath) }, null);
				// Only the first matching row is used.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int playedTime = cursor.getInt(cursor
							.getColumnIndex("videoPlayedTime"));
					int totalTime = cursor.getInt(cursor
							.getColumnIndex("videoTotalTime"));

					// Builds the played time and the total time, each passed through time2string,
					// joined by a slash.
					String duration = new StringBuilder()
							.append(SubtitleManager.time2string(playedTime))
							.append("/")
							.append(SubtitleManager.time2string(totalTime))
							.toString();
					mAdapter.setDurationCache(videoPath, duration);
					// The refresh redraws the grid so the cached duration appears.
					mAdapter.notifyDataSetChanged();

					cursor.close();
				} else if (cursor != null) {
					// The cursor is closed whether or not it had rows.
					cursor.close();
				}
			}
		}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The grid's adapter items are VideoInfo objects.
		VideoInfo vInfo = (VideoInfo) parent.getItemAtPosition(position);
		startPlayer(vInfo);
	}

}
