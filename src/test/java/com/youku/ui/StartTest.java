/*
 * Checks where the app starts and what it prepares at launch. A fresh phone opens the hint screen
 * and sets up its web files and upload folder, while a registered folder sends the launch to Home
 * with that folder's videos. A third test shows that launch removes thumbnails and duration rows
 * whose videos are gone, and keeps the rest.
 */
package com.youku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import com.youku.Phone;
import com.youku.database.DirectoryPathDatabase;
import com.youku.thumbnailer.UThumbnailer;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	@Test
	public void freshPhoneStartsAtHintWithTheWebPageCopied() {
		Activity screen = Screen.launch();
		assertEquals(HintActivity.class, screen.getClass());
		// The launch by itself must have copied the web page and its swf folder into the app's
		// data directory and made the wifiDownload folder.
		assertTrue(new File("/data/data/com.youku.ui/www/index.html").isFile());
		assertTrue(new File("/data/data/com.youku.ui/www/swf/none.txt").isFile());
		assertTrue(new File("/mnt/sdcard/wifiDownload").isDirectory());
		// Back on the hint screen shows the exit question instead of closing at once.
		screen.onBackPressed();
		assertTrue(Screen.read(screen).contains(screen.getString(R.string.AlertDialog_ask_exit)));
	}

	@Test
	public void checkedFolderStartsAtHomeShowingItsVideos() throws Exception {
		Phone.mp4("Movies/holiday.mp4", 5000);
		// Registering Movies is enough for the launch to go to Home instead of the hint screen.
		Phone.addFolder("Movies", 1);

		Activity screen = Screen.launch();
		assertEquals(HomeActivity.class, screen.getClass());
		String text = Screen.read(screen);
		assertTrue(text, text.contains("Movies (1)"));
		assertTrue(text, text.contains("holiday"));
	}

	@Test
	public void staleThumbnailsAndDurationsAreRemovedAtStart() throws Exception {
		File video = Phone.mp4("Movies/kept.mp4", 5000);
		UThumbnailer.creatThumbnailFolder();
		File kept = new File(UThumbnailer.getThumailPath(video.getPath()));
		File gone = new File(UThumbnailer.getThumailPath("/mnt/sdcard/Movies/gone.mp4"));
		// A real thumbnail is made for the video that exists, an empty file is created at the
		// thumbnail path of a video not on the card, and a duration row for that missing video is
		// stored too.
		UThumbnailer.genThumbnail(video.getPath(), kept.getPath(), "Jpeg", 8, 6, 1, false);
		assertTrue(gone.createNewFile());
		ContentValues row = new ContentValues();
		row.put("videoFilePath", "/mnt/sdcard/Movies/gone.mp4");
		row.put("videoTotalTime", 9000);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(DirectoryPathDatabase.DURATION_CONTENT_URI, row);

		// Launch must keep the thumbnail whose video exists and delete the other, and leave the
		// duration table empty, since its only row named a missing video.
		Screen.launch();
		assertTrue(kept.isFile());
		assertFalse(gone.exists());
		assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver()
				.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null, null, null, null).getCount());
	}
}
