/*
 * Tests the local search screen reached from the hint screen's menu. A keyword is matched against
 * video file names on the card, the results list an exact name first, and choosing one starts the
 * player with the file's full path.
 */
package com.youku.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.youku.Phone;
import com.youku.ui.HintActivity;
import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.vo.VideoInfo;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	/**
	 * Launches the app, picks the local-search menu item on the launched screen and returns the
	 * screen that opens from it.
	 */
	static Activity open() {
		Activity hint = Screen.launch();
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.LOCAL_SEARCH);
		return Screen.follow(hint);
	}

	@Test
	public void findsVideosNamedWithTheKeywordExactMatchFirstAndPlaysOne() throws Exception {
		Phone.mp4("a/b/my cat video.mp4", 5000);
		Phone.mp4("cat.avi", 5000);
		Phone.mp4("Movies/dog.mp4", 5000);
		new java.io.File("/mnt/sdcard/cat.txt").createNewFile();
		Activity search = open();
		assertEquals(LocalSearchActivity.class, search.getClass());
		((EditText) search.findViewById(R.id.edit_search)).setText("cat");
		search.findViewById(R.id.search_button).performClick();
		Screen.sleep(1000);

		ListView results = (ListView) search.findViewById(R.id.search_result);
		// "cat" matches cat.avi and "my cat video.mp4" but not dog.mp4, nor cat.txt, which is not
		// a video. cat.avi, whose name is exactly the keyword, sorts first and is listed without
		// its extension.
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("cat", ((VideoInfo) results.getAdapter().getItem(0)).name);
		assertTrue(Screen.read(search).contains("\"cat\" 2"));

		// Position 1 is therefore the nested file, and its full path is passed to the player.
		results.performItemClick(results.getChildAt(1), 1, 0);
		Intent play = Shadows.shadowOf(search).peekNextStartedActivity();
		assertEquals(MediaplayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("/mnt/sdcard/a/b/my cat video.mp4",
				play.getStringExtra(search.getString(R.string.input_file)));
	}

	@Test
	public void emptyKeywordAsksForAName() throws Exception {
		Activity search = open();
		((EditText) search.findViewById(R.id.edit_search)).setText("  ");
		search.findViewById(R.id.search_button).performClick();
		assertEquals(search.getString(R.string.please_input_video_name), ShadowToast.getTextOfLatestToast());
	}
}
