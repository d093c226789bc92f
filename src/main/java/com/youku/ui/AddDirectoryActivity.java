/*
 * Lets the user browse the SD card from its root, tick folders and add them as rows in the
 * directory-path content provider. getFileDirectory lists one folder at a time, subfolders first
 * and then recognised video files, and gives them to an AddDirectoryAdapter. Each visited folder's
 * SelectedDirectory is kept in mSelectedDirectories under its path, so ticks survive moving
 * between folders. Row clicks, the back button and the back key all move by calling
 * getFileDirectory again. On confirm, insertToDB walks every visited folder's tick list and
 * inserts each ticked entry under a name the provider does not already hold.
 */
package com.youku.ui;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.youku.config.Config;
import com.youku.database.DirectoryPathDatabase;
import com.youku.util.DialogShow;
import com.youku.util.DirectoryManager;
import com.youku.util.LogOutput;
import com.youku.util.SDCardManager;
import com.youku.util.SelectedDirectory;
import com.youku.util.ToastShow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDirectoryActivity extends ListActivity implements
		View.OnClickListener {
	private static final String TAG = "AddDirectoryActivity";
	private Button mForderBack, addOK, addCancel;
	private TextView mFileLocation;
	private String mroot;
	private ContentResolver resolver;
	/**
	 * Scratch list of ticked positions for one folder at a time; insertToDB clears and refills it
	 * for each folder.
	 */
	private List<Integer> listItemID = new ArrayList<Integer>();
	public AddDirectoryAdapter mAdapter;
	/**
	 * The rows currently shown, in list order, so onListItemClick can map a position to its File.
	 */
	public static File[] mFiles;
	public String currentPath;
	/**
	 * Entries with exactly this name are left out of the directory pass of the listing and skipped
	 * on insert.
	 */
	public static final String WIFI_LOCATION_NAME = "wifiDownload";
	/*** 保存所有的选中的文件 */
	public HashMap<String, SelectedDirectory> mSelectedDirectories = new HashMap<String, SelectedDirectory>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogOutput.log(TAG, "onCreate called!");
		// --去掉标题--
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_directory);
		initUiData();
	}

	private void initUiData() {
		LogOutput.log(TAG, "initUiData called!");
		mFileLocation = (TextView) findViewById(R.id.file_path);
		mForderBack = (Button) findViewById(R.id.back_exit_button_in_list);
		mForderBack.setOnClickListener(this);
		addOK = (Button) findViewById(R.id.add_ok);
		addOK.setOnClickListener(this);
		addCancel = (Button) findViewById(R.id.add_cancel);
		addCancel.setOnClickListener(this);
		mroot = SDCardManager.getSDPath();
		// resolver is only used by insertToDB, so it can be set after the first listing.
		getFileDirectory(mroot);
		resolver = getContentResolver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_exit_button_in_list:
			doBack();
			break;
		case R.id.add_ok:
			insertToDB();
			break;
		case R.id.add_cancel:
			finish();
			break;
		default:
			break;
		}

	}

	/* 检测文件的类型 */
	protected static boolean checkExtension(File file) {
		String[] extension = Config.VIDEO_FORMAT;
		for (int i = 0; i < extension.length; i++) {
			// Matches when a configured format occurs after the first character of the name. If a
			// format were ".mp4", "clip.mp4" would match at index 4, while a name starting with
			// ".mp4" gives 0 and does not match.
			if (file.getName().indexOf(extension[i]) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 排序文件
	 * 
	 * @param files
	 */
	private void sortFilesByDirectory(File[] files) {
		LogOutput.log(TAG, "sortFilesByDirectory called!");
		// Sorts in place, ascending by File.length().
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.valueOf(f1.length()).compareTo(
						Long.valueOf(f2.length()));
			}
		});
	}

	/** 遍历文件 */
	private void getFileDirectory(String filepath) {
		try {
			currentPath = filepath;
			String path = getText(R.string.location).toString();
			// Paths longer than 30 characters show as their first 30 characters followed by "...".
			mFileLocation
					.setText(path
							+ (filepath.length() > 30 ? filepath.substring(0,
									30) + "..." : filepath));
			File[] temp = (new File(filepath)).listFiles();
			// j counts directories, k counts videos and l counts both; h is the fill index for
			// directoryFiles.
			int j = 0, k = 0, h = 0, l = 0;
			File[] directoryFiles;
			File[] videoFiles;
			// The first pass only counts, so each array below can be sized exactly before it is
			// filled.
			for (int i = 0; i < temp.length; i++) {
				if (temp[i].getName().startsWith(".")) {
					continue;
				}
				if (temp[i].getName().equals(WIFI_LOCATION_NAME)) {
					continue;
				}
				if (temp[i].isDirectory()) {
					j++;
					l++;
				} else {
					if (checkExtension(temp[i])) {
						k++;
						l++;
					}
				}
			}
			directoryFiles = new File[j];
			if (j > 0) {
				// The second pass applies the same skip rules and fills the directory array.
				for (int i = 0; i < temp.length; i++) {
					if (temp[i].getName().startsWith(".")) {
						continue;
					}
					if (temp[i].getName().equals(WIFI_LOCATION_NAME)) {
						continue;
					}
					if (temp[i].isDirectory()) {
						directoryFiles[h] = temp[i];
						h++;
					}
				}
			}
			sortFilesByDirectory(directoryFiles);
			videoFiles = new File[k];
			if (k > 0) {
				int n = 0;
				// The third pass fills the video array; each group is sorted on its own before
				// they are joined.
				for (int i = 0; i < temp.length; i++) {
					if (temp[i].getName().startsWith(".")) {
						continue;
					}
					if (!temp[i].isDirectory() && checkExtension(temp[i])) {
						videoFiles[n] = temp[i];
						n++;
					}
				}
			}
			sortFilesByDirectory(videoFiles);
			File[] files = new File[l];
			int h1 = 0;
			// Directories come first and then videos, so a position below j is always a folder.
			for (int i = 0; i < j; i++) {
				files[h1] = directoryFiles[i];
				h1++;
			}
			for (int i = 0; i < k; i++) {
				files[h1] = videoFiles[i];
				h1++;
			}
			if (!filepath.equals(mroot)) {
				File[] temp1 = new File[files.length];
				System.arraycopy(files, 0, temp1, 0, h1);
				files = temp1;
			}
			mFiles = files;
			SelectedDirectory sDirectory;
			// Reuses the stored selection so earlier ticks in this folder reappear. Otherwise a
			// new SelectedDirectory starts with no tick list, and the adapter creates one.
			if (mSelectedDirectories.size() > 0
					&& mSelectedDirectories.containsKey(currentPath)) {
				sDirectory = mSelectedDirectories.get(currentPath);
				mAdapter = new AddDirectoryAdapter(this, files, sDirectory);
			} else {
				sDirectory = new SelectedDirectory(mFiles, null);
				mAdapter = new AddDirectoryAdapter(this, files, sDirectory);
			}

			// Every visited folder is recorded, even with nothing ticked, and insertToDB later
			// walks all of them.
			mSelectedDirectories.put(currentPath, sDirectory);
			setListAdapter(mAdapter);
		} catch (Exception e) {
			DialogShow.showDialog(AddDirectoryActivity.this, "Error",
					e.getMessage());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		LogOutput.log(TAG, "onListItemClick called!");
		File file = mFiles[position];

		// A readable folder is relisted in place. A recognised video file falls through both
		// checks and does nothing.
		if (file.isDirectory()) {
			if (file.canRead()) {
				LogOutput.log(TAG, "Directory = " + file.getAbsolutePath());
				getFileDirectory(file.getAbsolutePath());
			} else {
				DialogShow.showDialog(AddDirectoryActivity.this, "Error", "["
						+ file.getName() + "] folder can't be read!");
			}

			return;
		}
		if (!checkExtension(file)) {
			String t = "";
			for (int i = 0; i < Config.VIDEO_FORMAT.length; i++) {
				t += Config.VIDEO_FORMAT[i] + " ";
			}
			DialogShow.showDialog(AddDirectoryActivity.this, "Error",
					"File format must is: " + t);

			return;
		}
	}

	private void doBack() {
		LogOutput.log(TAG, "doBack called!");
		// At the root, back closes the screen. Otherwise it relists the path
		// DirectoryManager.getLastdirectory returns.
		if (currentPath.equals(mroot)) {
			finish();
		} else {
			currentPath = DirectoryManager.getLastdirectory(currentPath);
			getFileDirectory(currentPath);
		}
	}

	/** 添加选中的文件夹到数据库 */
	private void insertToDB() {
		LogOutput.log(TAG, "insterToDB called !");
		int result = 0;
		LogOutput.log(TAG, "mSelectedDirectories.size() = "
				+ mSelectedDirectories.size());
		for (Map.Entry<String, SelectedDirectory> item : mSelectedDirectories
				.entrySet()) {
			LogOutput.log(TAG, "item.getKey() = " + item.getKey());
			listItemID.clear();
			SelectedDirectory sDirectory = item.getValue();
			// mChecked and mfile are parallel by index, so each true position picks its File.
			ArrayList<Boolean> mChecked = sDirectory.getmChecked();
			File[] mfile = sDirectory.getmFiles();
			for (int i = 0; i < mChecked.size(); i++) {
				if (mChecked.get(i)) {
					listItemID.add(i);
				}
			}
			int added = listItemID.size();
			// result sums the ticked counts across all folders and decides the outcome toast.
			result += added;
			for (int i = 0; i < added; i++) {
				int k = 0;
				ContentValues mContentValues = new ContentValues();
				String name = mfile[listItemID.get(i)].getName().toString();
				if (name.equals(WIFI_LOCATION_NAME)) {
					continue;
				}
				Cursor cursor;
				// This loop appends "(k)" until the name is unused. If "Movies" and "Movies(1)"
				// both exist, the queries run with k becoming 1, 2, then 3, and the loop stops at
				// "Movies(2)".
				while (true) {
					cursor = resolver.query(DirectoryPathDatabase.CONTENT_URI,
							null, "directoryName = ?", new String[] { name },
							null);
					k++;
					if (cursor.getCount() <= 0)
						break;
					cursor.close();
					name = mfile[listItemID.get(i)].getName().toString();
					name += "(" + k + ")";
				}
				mContentValues.put("directoryName", name);
				mContentValues
						.put("directoryPath",
								mfile[listItemID.get(i)].getAbsolutePath()
										.toString());
				resolver.insert(DirectoryPathDatabase.CONTENT_URI,
						mContentValues);
				// Closes the cursor from the last query, the one that found no match.
				cursor.close();
			}
		}

		// The screen only closes when something was added; otherwise it stays open with a prompt
		// toast.
		if (result > 0) {
			MobclickAgent.onEvent(this, "use_import_success");
			ToastShow.showToast(
					getApplicationContext(),
					getText(R.string.addSuccess).toString() + "共添加了"
							+ result + "个文件夹");
			finish();
		} else {
			ToastShow.showToast(getApplicationContext(),
					getText(R.string.please_select).toString());
		}

	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
