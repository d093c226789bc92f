/*
 * Plays videos on the player screen under Robolectric and moves the main looper's clock by hand,
 * so play time, subtitles and the end of play can be checked at known moments. Each test has
 * Movies registered by setUp, puts videos in it, and starts playback through Home's folder_items
 * row with play. Before any screen text is read, shown taps the picture when needed so the time
 * labels are visible. Saved positions are read back from the duration table with played, and some
 * tests drive the player's handler, keys or broadcasts directly.
 */
package com.youku.uplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AdapterView;

import com.youku.Phone;
import com.youku.database.DirectoryPathDatabase;
import com.youku.ui.HomeActivity;
import com.youku.ui.R;
import com.youku.util.InformationSave;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		// Kept for played, which reads the duration table through it.
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Phone.addFolder("Movies", 1);
	}

	/** Opens Home and plays the video at this place of the Movies row. */
	public static Activity play(int position) {
		Activity home = Screen.launch();
		AdapterView<?> row = (AdapterView<?>) home.findViewById(R.id.folder_items);
		// The row's child at this position is clicked, so position counts videos as Home shows
		// them, starting at 0.
		row.performItemClick(row.getChildAt(position), position, 0);
		return Screen.follow(home);
	}

	static void run(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due in that time, so play
		// time moves on without real waiting.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static int played(ContentResolver resolver, String path) {
		// Expects a row for the path; the played time is read from the first row the query
		// returns.
		Cursor row = resolver.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null,
				"videoFilePath = ?", new String[] { path }, null);
		row.moveToFirst();
		return row.getInt(row.getColumnIndex("videoPlayedTime"));
	}

	/** The text that shows, once the controls are called up by a tap on the picture. */
	static String shown(Activity player) {
		// Waits for the player to settle, then taps the picture only when the controls are hidden,
		// so controls already showing are not tapped again.
		Screen.sleep(600);
		if (!player.findViewById(R.id.all_control).isShown()) {
			((MediaplayerActivity) player).mPreview.performClick();
		}
		return Screen.read(player);
	}

	static void assertShows(Activity player, String text) {
		String shown = shown(player);
		assertTrue(shown, shown.contains(text));
	}

	@Test
	public void singleModePlaysToTheEndThenHomeShowsItsTimes() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		// Single mode is saved before the player opens, so the player starts in it.
		InformationSave.savePlayMode(RuntimeEnvironment.getApplication(), MediaplayerActivity.PLAY_CURRENT);
		Activity player = play(0);
		assertEquals(MediaplayerActivity.class, player.getClass());
		run(2000);
		String text = shown(player);
		// At 2 s into a 5 s video the screen shows both the total 00:05 and the elapsed 00:02.
		assertTrue(text, text.contains("00:05") && text.contains("00:02"));
		// Another 4 s brings the clock to 6 s, past the 5 s end, so in single mode the player
		// closes and Home returns; the saved position is back to 0 and Home shows
		// 00:00:00/00:00:05.
		run(4000);
		Activity home = Screen.follow(player);
		assertEquals(HomeActivity.class, home.getClass());
		assertEquals(0, played(resolver, "/mnt/sdcard/Movies/a.mp4"));
		text = Screen.read(home);
		assertTrue(text, text.contains("00:00:00/00:00:05"));
	}

	/** The name of the video that plays, as the player shows it. */
	static String playing(Activity player) {
		shown(player);
		// Read only after shown, so the controls holding file_name are up.
		return ((android.widget.TextView) player.findViewById(R.id.file_name)).getText().toString();
	}

	@Test
	public void continuousModeGoesOnToTheNextVideo() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.mp4("Movies/b.mp4", 5000);
		Activity player = play(0);
		String first = playing(player);
		// With no mode saved, 5.5 s passes the 5 s end of the first video, so the player must have
		// moved on to the other one.
		run(5500);
		String second = playing(player);
		assertTrue(first + " then " + second, !first.equals(second));
	}

	@Test
	public void positionIsSavedOnLeavingAndResumedNextTime() throws Exception {
		Phone.mp4("Movies/a.mp4", 9000);
		Activity player = play(0);
		// 3 s of play plus the 600 ms settle gives a saved position between 3000 and 4000 ms,
		// which Home shows as 00:00:03/00:00:09.
		run(3000);
		Screen.sleep(600);
		player.findViewById(R.id.back).performClick();
		Activity home = Screen.follow(player);
		int played = played(resolver, "/mnt/sdcard/Movies/a.mp4");
		assertTrue("played " + played, played >= 3000 && played < 4000);
		assertTrue(Screen.read(home).contains("00:00:03/00:00:09"));

		AdapterView<?> row = (AdapterView<?>) home.findViewById(R.id.folder_items);
		// Playing the same row again must resume at the saved position, shown as 00:03.
		row.performItemClick(row.getChildAt(0), 0, 0);
		player = Screen.follow(home);
		assertShows(player, "00:03");
	}

	@Test
	public void playButtonPausesAndResumes() throws Exception {
		Phone.mp4("Movies/a.mp4", 9000);
		MediaplayerActivity player = (MediaplayerActivity) play(0);
		run(1000);
		Screen.sleep(600);
		// Pause comes 1 s in; 3 s later the time still reads 00:01, and after resuming and 3 s
		// more it reads 00:04.
		player.findViewById(R.id.play_button).performClick();
		run(3000);
		assertShows(player, "00:01");
		player.findViewById(R.id.play_button).performClick();
		run(3000);
		assertShows(player, "00:04");
	}

	@Test
	public void nextAndPrevWrapAroundTheFolder() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.mp4("Movies/b.mp4", 6000);
		Activity player = play(0);
		String first = playing(player);
		// With two videos, next twice returns to the first, and prev from the first wraps back to
		// the second.
		player.findViewById(R.id.next_button).performClick();
		String second = playing(player);
		player.findViewById(R.id.next_button).performClick();
		assertEquals(first, playing(player));
		player.findViewById(R.id.prev_button).performClick();
		assertEquals(second, playing(player));
		assertTrue(!first.equals(second));
	}

	@Test
	public void subtitlesBesideTheVideoShowAtTheirTimes() throws Exception {
		Phone.mp4("Movies/a.mp4", 9000);
		java.io.FileWriter srt = new java.io.FileWriter("/mnt/sdcard/Movies/a.srt");
		// The first cue runs from 1 s to 3 s and the second from 3 s to 6 s, so at 2 s the first
		// must show.
		srt.write("1\n00:00:01,000 --> 00:00:03,000\nHello there\n\n2\n00:00:03,000 --> 00:00:06,000\nSecond line\n\n");
		srt.close();
		MediaplayerActivity player = (MediaplayerActivity) play(0);
		run(2000);
		Screen.sleep(600);
		assertTrue(Screen.read(player), Screen.read(player).contains("Hello there"));
		// From here the refreshes are counted: the first one past the end of a line takes the
		// next, the second shows it.
		player.task.cancel();
		Screen.sleep(50);
		// Once the timer task is stopped, only the two handled messages below refresh the screen;
		// 1.5 s more puts the clock past the 3 s end of the first cue, inside the second.
		run(1500);
		for (int refresh = 0; refresh < 2; refresh++) {
			player.handler.handleMessage(player.handler.obtainMessage(MediaplayerActivity.MSG_UPDATE_ALL_INFORMATION));
		}
		assertTrue(Screen.read(player), Screen.read(player).contains("Second line"));
	}

	@Test
	public void theNextVideoShowsItsOwnSubtitles() throws Exception {
		for (String name : new String[] { "a", "b" }) {
			Phone.mp4("Movies/" + name + ".mp4", 9000);
			java.io.FileWriter srt = new java.io.FileWriter("/mnt/sdcard/Movies/" + name + ".srt");
			srt.write("1\n00:00:01,000 --> 00:00:08,000\nLine of " + name + "\n\n");
			srt.close();
		}
		Activity player = play(0);
		run(2000);
		Screen.sleep(600);
		// Which video plays first is not fixed, so its line is read from the screen before next is
		// pressed.
		String first = Screen.read(player).contains("Line of a") ? "Line of a" : "Line of b";
		player.findViewById(R.id.next_button).performClick();
		Screen.sleep(600);
		run(2000);
		Screen.sleep(600);
		String text = Screen.read(player);
		// After next, the other video's line must show and the first one's must be gone.
		assertTrue(text, !text.contains(first) && text.contains("Line of "));
	}

	@Test
	public void aFileOpenedByItsUriStaysOnNext() throws Exception {
		Phone.mp4("Movies/a.mp4", 9000);
		Screen.launch();
		// Opened from a file URI rather than a folder row, the player has only that video, so next
		// keeps the same name.
		Activity player = Screen.open(MediaplayerActivity.class, new android.content.Intent(
				android.content.Intent.ACTION_VIEW, android.net.Uri.parse("file:///mnt/sdcard/Movies/a.mp4")));
		String name = playing(player);
		player.findViewById(R.id.next_button).performClick();
		assertEquals(name, playing(player));
	}

	@Test
	public void aMissingFolderHoldsNoVideosAndIsNotEmpty() throws Exception {
		// A folder that does not exist gives empty lists from both finders, and isFileEmpty
		// reports false for it.
		assertEquals(0, com.youku.util.FileUtils.findVideoFiles("/mnt/sdcard/gone").size());
		assertEquals(0, com.youku.util.FileUtils.findVideos("/mnt/sdcard/gone").size());
		assertTrue(!new com.youku.util.FileUtils().isFileEmpty("gone"));
	}

	@Test
	public void unreadableVideoShowsThePlayerError() throws Exception {
		java.io.File bad = new java.io.File("/mnt/sdcard/Movies/bad.mp4");
		bad.getParentFile().mkdirs();
		// The zero-byte file is the only video in Movies, so play(0) opens it and within 500 ms
		// the player_error toast shows.
		new java.io.FileOutputStream(bad).close();
		Activity player = play(0);
		run(500);
		assertEquals(player.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void volumeAndLockAct() throws Exception {
		Phone.mp4("Movies/a.mp4", 9000);
		MediaplayerActivity player = (MediaplayerActivity) play(0);
		android.media.AudioManager audio = (android.media.AudioManager) player.getSystemService(
				android.content.Context.AUDIO_SERVICE);
		android.widget.SeekBar volume = (android.widget.SeekBar) player.findViewById(R.id.soundseekbar);
		// Setting the seek bar's progress sets the music stream volume to the same value; the
		// volume-up key, sent with a null event, then raises it by one.
		volume.setProgress(3);
		assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
		player.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, null);
		assertEquals(4, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

		// The lock button toggles between a fixed portrait orientation and no requested
		// orientation.
		player.findViewById(R.id.lock_button).performClick();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				player.getRequestedOrientation());
		player.findViewById(R.id.lock_button).performClick();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
				player.getRequestedOrientation());
	}

	@Test
	public void clockAndBatteryShow() throws Exception {
		Phone.mp4("Movies/a.mp4", 9000);
		MediaplayerActivity player = (MediaplayerActivity) play(0);
		android.content.Intent battery = new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 45);
		// A battery level of 45 must scale the battery image to 45% of the frame picture's width,
		// so a 100-pixel frame gives 45; the clock text is in 12-hour form ending in AM or PM.
		player.sendBroadcast(battery);
		Screen.sleep(600);
		int frame = android.graphics.BitmapFactory.decodeResource(player.getResources(),
				R.drawable.battery_frame).getWidth();
		assertEquals((int) (frame * 0.45f), player.findViewById(R.id.battery_image).getLayoutParams().width);
		String minute = ((android.widget.TextView) player.findViewById(R.id.system_minute)).getText().toString();
		assertTrue(minute, minute.endsWith(" AM") || minute.endsWith(" PM"));
	}
}
