/*
 * Drives the DLNA screens end to end. The player hands a video to the renderer named by
 * UDlna.RENDERER, and the TV screen plays, pauses and seeks, then hands back a resume position.
 * Error texts tell a file the phone will not serve apart from a phone server that does not answer.
 * Screen.sleep gives the background work time before each check, and the assertions depend on
 * those waits.
 */
package com.youku.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.youku.Phone;
import com.youku.config.Config;
import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.uplayer.PlayerTest;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DlnaTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	@Test
	public void playerSendsTheVideoToTheTvAndTakesItBack() throws Exception {
		Phone.mp4("Movies/a.mp4", 60000);
		Phone.addFolder("Movies", 1);
		Activity player = PlayerTest.play(0);
		assertTrue(Config.DLNA_INITED);
		player.findViewById(R.id.dlna_button).performClick();
		Dialog devices = ShadowDialog.getLatestDialog();
		ListView list = (ListView) devices.findViewById(R.id.dlna_devices);
		Screen.sleep(100);
		// The renderer name must appear in the device dialog before its first row's check box is
		// ticked, and ticking it is what opens the TV screen.
		assertTrue(Screen.read(player), Screen.read(player).contains(UDlna.RENDERER));
		list.getChildAt(0).findViewById(R.id.dlna_check_box).performClick();

		Activity tv = Screen.follow(player);
		assertEquals(DlnaActivity.class, tv.getClass());
		Screen.sleep(1500);
		assertEquals("PLAYING", UDlna.getCurrentTransportState(UDlna.RENDERER));
		String text = Screen.read(tv);
		// The 60000 ms file shows as "01:00" on the TV screen.
		assertTrue(text, text.contains(UDlna.RENDERER + " is playing") && text.contains("01:00"));

		// The play button toggles: one click pauses and the next resumes, each checked against the
		// renderer's transport state.
		tv.findViewById(R.id.play_button).performClick();
		Screen.sleep(100);
		assertEquals("PAUSED_PLAYBACK", UDlna.getCurrentTransportState(UDlna.RENDERER));
		tv.findViewById(R.id.play_button).performClick();
		Screen.sleep(100);
		assertEquals("PLAYING", UDlna.getCurrentTransportState(UDlna.RENDERER));

		android.widget.SeekBar bar = (android.widget.SeekBar) tv.findViewById(R.id.seekbar);
		android.widget.SeekBar.OnSeekBarChangeListener drag = org.robolectric.Shadows.shadowOf(bar)
				.getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		// Dropping the bar at half its max seeks to half of 60000 ms. The check accepts 30000 up
		// to, but not including, 33000 ms to allow for playback during the 500 ms wait.
		bar.setProgress(bar.getMax() / 2);
		drag.onStopTrackingTouch(bar);
		Screen.sleep(500);
		long at = UDlna.getCurrentPosition();
		assertTrue("at " + at, at >= 30000 && at < 33000);

		// A drag while the TV is busy is undone, and the bar goes on following the TV.
		((DlnaActivity) tv).handler.sendEmptyMessage(DlnaActivity.MSG_DLNA_DISABLE_OPERATION);
		Screen.sleep(50);
		drag.onStartTrackingTouch(bar);
		drag.onStopTrackingTouch(bar);
		((DlnaActivity) tv).handler.sendEmptyMessage(DlnaActivity.MSG_DLNA_ENABLE_OPERATION);
		int progress = bar.getProgress();
		Screen.sleep(2500);
		assertTrue(progress + " then " + bar.getProgress(), bar.getProgress() > progress);

		tv.findViewById(R.id.back).performClick();
		Activity back = Screen.follow(tv);
		assertEquals(MediaplayerActivity.class, back.getClass());
		assertEquals("STOPPED", UDlna.getCurrentTransportState(UDlna.RENDERER));
		int resumeAt = PlayerTest.played(back.getContentResolver(), "/mnt/sdcard/Movies/a.mp4");
		// Leaving the TV stops the renderer and stores the played time for the file. Since the
		// seek left it near 30000 ms, the player must resume between 30000 and 36000 ms.
		assertTrue("resumes at " + resumeAt, resumeAt >= 30000 && resumeAt < 36000);
	}

	@Test
	public void aRecycledDeviceRowShowsItsOwnCheckMark() throws Exception {
		java.util.ArrayList<com.youku.util.DlnaDeviceItem> devices = new java.util.ArrayList<com.youku.util.DlnaDeviceItem>();
		devices.add(new com.youku.util.DlnaDeviceItem("TV one"));
		devices.add(new com.youku.util.DlnaDeviceItem("TV two"));
		com.youku.util.DlnaDevicesAdapter adapter = new com.youku.util.DlnaDevicesAdapter(
				RuntimeEnvironment.getApplication(), devices, new android.os.Handler());
		// Row 0 is built fresh and ticked, then passed back as convertView for row 1, which must
		// not carry row 0's tick.
		android.view.View row = adapter.getView(0, null, null);
		row.findViewById(R.id.dlna_check_box).performClick();
		row = adapter.getView(1, row, null);
		assertFalse(((android.widget.CheckBox) row.findViewById(R.id.dlna_check_box)).isChecked());
	}

	/** DlnaActivity as the player opens it, for a URL on the phone's server. */
	static Activity openTv(String url) {
		Intent intent = new Intent();
		android.content.Context app = RuntimeEnvironment.getApplication();
		intent.putExtra(app.getString(R.string.input_file), url);
		intent.putExtra(app.getString(R.string.dlna_device), UDlna.RENDERER);
		intent.putExtra(app.getString(R.string.current_time), new long[] { 0, 5000 });
		// UDlna is initialised and a search is sent before the screen opens, so the renderer can
		// be known when DlnaActivity starts. The 1500 ms wait lets it answer.
		UDlna.init();
		UDlna.sendSearchPack();
		Activity tv = Screen.open(DlnaActivity.class, intent);
		Screen.sleep(1500);
		return tv;
	}

	@Test
	public void aFileThePhoneDoesNotServeShowsTheTvsAnswer() throws Exception {
		Phone.mp4("Other/x.mp4", 5000);
		Screen.launch();
		com.youku.wifi.UHttpServer.startHttpServer();
		// The served folder is Movies while the URL asks for a file under Other, so the TV screen
		// shows the renderer name followed by the not-found text.
		com.youku.wifi.UHttpServer.setDlnaFilePath("/mnt/sdcard/Movies");
		Activity tv = openTv("http://127.0.0.1:17861/mnt/sdcard/Other/x.mp4");
		String text = Screen.read(tv);
		assertTrue(text, text.contains(UDlna.RENDERER + " " + tv.getString(R.string.dlna_start_http_not_found)));
	}

	@Test
	public void aPhoneServerThatDoesNotAnswerIsAPhoneSideError() throws Exception {
		Screen.launch();
		// With the server stopped nothing answers the URL, and the screen reports this as a
		// phone-side network error, not as an answer from the TV.
		com.youku.wifi.UHttpServer.stopHttpServer();
		Activity tv = openTv("http://127.0.0.1:17861/mnt/sdcard/Movies/a.mp4");
		String text = Screen.read(tv);
		assertTrue(text, text.contains(tv.getString(R.string.dlna_phone_aside_network_error)));
	}
}
