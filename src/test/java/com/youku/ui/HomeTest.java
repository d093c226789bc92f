/*
 * Tests the home screen built from saved folders. It covers listing with counts, durations and
 * thumbnails, the More screen and the return to it from the player, the buttons to Wi-Fi transfer
 * and import, and the play-mode menu. Each test creates files and folders through Phone after
 * setUp has reset them and fetched the resolver used to check the duration table.
 */
package com.youku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.GridView;

import com.youku.Phone;
import com.youku.database.DirectoryPathDatabase;
import com.youku.thumbnailer.UThumbnailer;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.wifi.WifiActivity;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void homeListsVideosWithThumbnailsAndDurations() throws Exception {
		Phone.mp4("Movies/holiday.mp4", 65000);
		Phone.addFolder("Movies", 1);
		Phone.addFolder("Gone", 1);
		Activity home = Screen.launch();
		Screen.sleep(500);
		String text = Screen.read(home);
		// "Gone" is a saved folder with nothing created for it on the card, so it is left out, and
		// Movies shows its count of one video.
		assertTrue(text, text.contains("Movies (1)") && !text.contains("Gone"));
		// 65000 ms is shown as 01:05, and loading the home screen also writes a thumbnail file and
		// stores the total time in the duration table.
		assertTrue(text, text.contains("01:05"));
		assertTrue(new File(UThumbnailer.getThumailPath("/mnt/sdcard/Movies/holiday.mp4")).length() > 0);
		Cursor row = resolver.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null,
				"videoFilePath = ?", new String[] { "/mnt/sdcard/Movies/holiday.mp4" }, null);
		assertTrue(row.moveToFirst());
		assertEquals(65000, row.getInt(row.getColumnIndex("videoTotalTime")));
	}

	@Test
	public void moreShowsTheFolderAndPlaysAVideo() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.mp4("Movies/b.avi", 5000);
		Phone.addFolder("Movies", 1);
		Activity home = Screen.launch();
		home.findViewById(R.id.folder_more).performClick();
		Activity more = Screen.follow(home);
		assertEquals(MoreActivity.class, more.getClass());
		GridView grid = (GridView) more.findViewById(R.id.more_grid_view);
		// Both a.mp4 and b.avi are shown, so the grid is not limited to one extension.
		assertEquals(2, grid.getAdapter().getCount());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity player = Screen.follow(more);
		assertEquals(MediaplayerActivity.class, player.getClass());
		String[] input = player.getIntent().getStringArrayExtra(more.getString(R.string.input_file));
		// The player receives a string array whose index 1 holds the folder path.
		assertEquals("/mnt/sdcard/Movies", input[1]);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		Screen.sleep(600);
		player.findViewById(R.id.back).performClick();
		assertEquals(more, Screen.follow(player));
		// After 2000 ms on the idled looper, going back returns to the same More screen, which now
		// shows played and total time as 00:00:02/00:00:05.
		assertTrue(Screen.read(more), Screen.read(more).contains("00:00:02/00:00:05"));
	}

	@Test
	public void buttonsOpenImportEditAndWifiForAResult() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.addFolder("Movies", 1);
		Activity home = Screen.launch();
		home.findViewById(R.id.wifi_trans_btn).performClick();
		Activity wifi = Screen.follow(home);
		assertEquals(WifiActivity.class, wifi.getClass());
		// The Wi-Fi screen learns it was opened from home through which_activity set to 1, and its
		// exit button returns to home.
		assertEquals(1, wifi.getIntent().getIntExtra("which_activity", 0));
		wifi.findViewById(R.id.exit_app).performClick();
		assertEquals(home, Screen.follow(wifi));

		home.findViewById(R.id.local_import_btn).performClick();
		Activity edit = Screen.follow(home);
		assertEquals(ImportActivity.class, edit.getClass());
		ImportTest.row(edit, "Movies");
	}

	@Test
	public void playModeChoiceIsSavedForThePlayer() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.addFolder("Movies", 1);
		Activity home = Screen.launch();
		Shadows.shadowOf(home).clickMenuItem(HomeActivity.PLAY_MODE);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The dialog position used is the PLAY_CONTINUOUS constant itself, so the list order must
		// match the mode values. The chosen mode is then read back through InformationSave.
		dialog.getListView().performItemClick(null, MediaplayerActivity.PLAY_CONTINUOUS, 0);
		assertEquals(MediaplayerActivity.PLAY_CONTINUOUS,
				com.youku.util.InformationSave.getPlayMode(home));
	}
}
