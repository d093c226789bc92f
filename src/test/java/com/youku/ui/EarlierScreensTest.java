/*
 * Tests the folder-picking, file-browsing and single-file player screens, plus the folder-row
 * adapter, each opened directly with Screen.open and an intent. setUp gives every test a fresh
 * card and a launched app before the screen under test opens. The row helper finds list rows by
 * their visible text, which lets tests click a row, long-click it or just confirm it is there.
 */
package com.youku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.youku.Phone;
import com.youku.database.DirectoryPathDatabase;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.uplayer.UplayerActivity;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EarlierScreensTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		Screen.launch();
	}

	/**
	 * Only children currently laid out in the ListView are searched, so a row scrolled out of view
	 * is not found. The failure message includes the whole screen text to show what was listed
	 * instead.
	 */
	static View row(ListActivity screen, String text) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textview_rowtext);
			if (name.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + Screen.read(screen));
	}

	@Test
	public void addDirectoryAddsTheCheckedFoldersUnderUniqueNames() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.mp4("Other/Movies/b.mp4", 5000);
		Phone.addFolder("Movies", 0);
		ListActivity add = Screen.open(AddDirectoryActivity.class, new Intent());
		// wifiDownload is not offered for adding.
		assertFalse(Screen.read(add).contains("wifiDownload"));
		((CheckBox) row(add, "Movies").findViewById(R.id.checkbox)).performClick();
		add.findViewById(R.id.add_ok).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(add.getString(R.string.addSuccess)));
		Cursor rows = add.getContentResolver().query(DirectoryPathDatabase.CONTENT_URI, null,
				"directoryName = ?", new String[] { "Movies(1)" }, null);
		// Ticking the Movies row and pressing OK adds it. "Movies" is already a saved name, so the
		// new row is stored as "Movies(1)".
		assertEquals(1, rows.getCount());
	}

	@Test
	public void aFolderNamedLikeAVideoIsListedAsAFolder() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		new File("/mnt/sdcard/Movies/clips.mp4").mkdirs();
		ListActivity add = Screen.open(AddDirectoryActivity.class, new Intent());
		View movies = row(add, "Movies");
		add.getListView().performItemClick(movies, add.getListView().getPositionForView(movies), 0);
		Screen.sleep(100);
		// After Movies is opened, a folder whose name ends in .mp4 is listed alongside the real
		// video, and row fails if either is missing.
		row(add, "clips.mp4");
		row(add, "a.mp4");
	}

	@Test
	public void directoryExplorerPlaysAndDeletesInWifiDownload() throws Exception {
		Phone.mp4("wifiDownload/a.mp4", 5000);
		Phone.mp4("wifiDownload/b.mp4", 5000);
		Phone.mp4("wifiDownload/c.mp4", 5000);
		Phone.mp4("wifiDownload/sub/c.mp4", 5000);
		Intent intent = new Intent();
		intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.input_file),
				"/mnt/sdcard/wifiDownload");
		ListActivity explorer = Screen.open(DirectoryExplorerActivity.class, intent);
		ListView list = explorer.getListView();
		View a = row(explorer, "a.mp4");
		list.performItemClick(a, list.getPositionForView(a), 0);
		Intent play = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(MediaplayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("/mnt/sdcard/wifiDownload/a.mp4",
				play.getStringExtra(explorer.getString(R.string.input_file)));
		// The started-activity intent is consumed here so it does not stay queued for later
		// checks.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		View b = row(explorer, "b.mp4");
		list.getOnItemLongClickListener().onItemLongClick(list, b, list.getPositionForView(b), 0);
		View delete = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.delete_item);
		// Long-clicking a file opens a popup whose delete item removes just that file from the
		// card.
		delete.performClick();
		assertFalse(new File("/mnt/sdcard/wifiDownload/b.mp4").exists());
		assertTrue(new File("/mnt/sdcard/wifiDownload/a.mp4").exists());

		Screen.sleep(100);
		View sub = row(explorer, "sub");
		list.performItemClick(sub, list.getPositionForView(sub), 0);
		Screen.sleep(100);
		View c = row(explorer, "c.mp4");
		list.getOnItemLongClickListener().onItemLongClick(list, c, list.getPositionForView(c), 0);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.delete_item).performClick();
		assertFalse(new File("/mnt/sdcard/wifiDownload/sub/c.mp4").exists());
		// Deleting c.mp4 inside sub leaves the top-level c.mp4 of the same name, so deletion
		// follows the browsed folder, not the file name.
		assertTrue(new File("/mnt/sdcard/wifiDownload/c.mp4").exists());
	}

	@Test
	public void uplayerPlaysAFileOnTheEngine() throws Exception {
		Phone.mp4("Movies/a.avi", 7000);
		Intent intent = new Intent();
		intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.input_file),
				"/mnt/sdcard/Movies/a.avi");
		Activity player = Screen.open(UplayerActivity.class, intent);
		Screen.sleep(600);
		// The 7000 ms file reads as "00:07" once the layer view is tapped, after the player has
		// had 600 ms to start.
		player.findViewById(R.id.layer_view).performClick();
		String text = Screen.read(player);
		assertTrue(text, text.contains("00:07"));
	}

	@Test
	public void folderRowsShowTheWifiIconForWifiDownload() throws Exception {
		Phone.addFolder("wifiDownload", 1);
		Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
				.query(DirectoryPathDatabase.CONTENT_URI, null, null, null, null);
		HomeAdapter adapter = new HomeAdapter(RuntimeEnvironment.getApplication(),
				R.layout.home_row_no_checkbox, rows, new String[0], new int[0]);
		View row = adapter.getView(0, null, null);
		assertEquals("wifiDownload", ((TextView) row.findViewById(R.id.directory_name)).getText());
		android.graphics.Bitmap icon = ((android.graphics.drawable.BitmapDrawable) ((ImageView) row
				.findViewById(R.id.directory_icon)).getDrawable()).getBitmap();
		// The wifiDownload icon is checked by comparing the top-left pixel of its bitmap with a
		// fixed ARGB value.
		assertEquals(0xff0097a7, icon.getPixel(0, 0));
	}
}
