/*
 * Exercises the app's update paths from the hint screen's menu and from the welcome screen. These
 * cover the version check, the offer dialog, the download and the hand-off to the package
 * installer, both for the app and for the decoder package. Tests steer the network through the
 * http.proxyPort system property, Robolectric's connectivity and package shadows, a rewritten
 * /proc/cpuinfo and a local socket serving a broken version file. Some tests change the proxy
 * port, so serviceBack sets it again after each test, while dialog and installer wait for the
 * background steps before a result is read.
 */
package com.youku.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.youku.Phone;
import com.youku.config.Config;
import com.youku.nativelib.ShadowUHttpServer;
import com.youku.ui.HintActivity;
import com.youku.ui.R;
import com.youku.ui.WelcomeActivity;

import device.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	@After
	public void serviceBack() {
		// System properties outlive a single test, so a port set by one test would otherwise reach
		// the next.
		System.setProperty("http.proxyPort", "17880");
	}

	static AlertDialog dialog() {
		// The dialog appears after background work, so a short wait comes before the latest one is
		// taken.
		Screen.sleep(200);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the installer to be handed a file. */
	static Intent installer(Activity screen) {
		// Follows the screen up to ten times until Screen.others holds an entry, then returns the
		// first; if none has arrived by then, get(0) fails the test.
		for (int i = 0; i < 10 && Screen.others.isEmpty(); i++) {
			Screen.follow(screen);
		}
		return Screen.others.get(0);
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		Activity hint = Screen.launch();
		// Asking for an update while the installed version is older brings an offer showing the
		// new_version text, version 2.0 and its description.
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		AlertDialog offer = dialog();
		String text = Screen.read(hint);
		assertTrue(text, text.contains(hint.getString(R.string.new_version))
				&& text.contains("2.0") && text.contains("Sends videos to the TV faster"));
		// Accepting downloads the package into .UPlayer on the card, hands it to the installer as
		// an APK view intent and leaves one notification; the file must match the served package
		// in length.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent install = installer(hint);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("/mnt/sdcard/.UPlayer/UpdateRelease.apk", apk.getPath());
		assertEquals(new File("stubs/webservice/android/phone/UPlayer_2.apk").length(), apk.length());
		NotificationManager nm = (NotificationManager) hint.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void sameVersionIsTheNewest() throws Exception {
		Activity hint = Screen.launch();
		// Setting the installed version code to 2, the same as the served version, gives the
		// newest_version toast instead of an offer.
		Shadows.shadowOf(hint.getPackageManager()).getInternalMutablePackageInfo("com.youku.ui").versionCode = 2;
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		assertEquals(hint.getString(R.string.newest_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutNetworkTheUserIsTold() throws Exception {
		Activity hint = Screen.launch();
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) hint.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both wifi and mobile report disconnected, so the check stops with the no_network_connect
		// message.
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, down);
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		assertTrue(Screen.read(hint).contains(hint.getString(R.string.no_network_connect)));
	}

	@Test
	public void aTabletWithoutMobileRadioIsOfferedTheUpdate() throws Exception {
		Activity hint = Screen.launch();
		Map<Integer, NetworkInfo> byType = ReflectionHelpers.getStaticField(
				ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
		// Removing the mobile entry leaves no network info for that type at all; the offer must
		// still appear.
		byType.remove(ConnectivityManager.TYPE_MOBILE);
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		dialog();
		assertTrue(Screen.read(hint).contains("Sends videos to the TV faster"));
	}

	@Test
	public void aDownloadThatCannotConnectIsReportedAsFailed() throws Exception {
		Activity hint = Screen.launch();
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		AlertDialog offer = dialog();
		// The port changes only after the offer is shown, so the version check succeeds and only
		// the download fails to connect, ending in the download_failed toast.
		System.setProperty("http.proxyPort", "9");
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.sleep(1000);
		assertEquals(hint.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void malformedVersionFilesAreReportedForTheAppAndTheDecoder() throws Exception {
		// Port 0 lets the system pick a free port; each connection has its request headers read up
		// to the blank line and then gets a reply whose XML stops partway through an element.
		final ServerSocket broken = new ServerSocket(0);
		ShadowUHttpServer.acceptEach(broken, "broken-version-file", connection -> {
			try (Socket s = connection) {
				while (!ShadowUHttpServer.readLine(s.getInputStream()).isEmpty()) {
				}
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<Apk id=\"99\"><Version>2".getBytes());
			} catch (IOException closed) {
				// the app has what it asked for
			}
		});
		Activity hint = Screen.launch();
		// With allSupport false the update menu offers a list, where item 0 checks the app and
		// item 1 the decoder; both must report parse_fail for the truncated file.
		Config.allSupport = false;
		System.setProperty("http.proxyPort", String.valueOf(broken.getLocalPort()));
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		dialog().getListView().performItemClick(null, 0, 0);
		assertEquals(hint.getString(R.string.parse_fail), ShadowToast.getTextOfLatestToast());
		// Clearing the toasts makes the next assertion see the toast from the second check rather
		// than the first.
		ShadowToast.reset();
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		dialog().getListView().performItemClick(null, 1, 1);
		assertEquals(hint.getString(R.string.parse_fail), ShadowToast.getTextOfLatestToast());
		broken.close();
	}

	@Test
	public void textSplitAroundAnEntityIsReadWhole() throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		UpdateXMLContentHandler version = new UpdateXMLContentHandler();
		reader.setContentHandler(version);
		// The &amp; entity splits the Url text across several character callbacks, so each handler
		// must join them to return the whole decoded URL.
		reader.parse(new InputSource(new StringReader(
				"<Apks><Apk id=\"99\"><Version>2</Version><Url>http://h/get?a=1&amp;f=new.apk</Url></Apk></Apks>")));
		assertEquals("http://h/get?a=1&f=new.apk", version.getUrl());
		CPUXMLContentHandler cpu = new CPUXMLContentHandler();
		reader.setContentHandler(cpu);
		reader.parse(new InputSource(new StringReader(
				"<Apks><Apk><CPU>armv7_vfp</CPU><Url>http://h/get?a=1&amp;f=lib.apk</Url></Apk></Apks>")));
		assertEquals("http://h/get?a=1&f=lib.apk", cpu.getUrl("armv7_vfp"));
	}

	@Test
	public void decoderUpdateFromTheMenuFetchesThePackageForThisCpu() throws Exception {
		Activity hint = Screen.launch();
		Config.allSupport = false;
		Shadows.shadowOf(hint).clickMenuItem(HintActivity.UPDATE);
		// Item 1 leads to the decoder offer with the upgrade_ffmpeg_version text; accepting
		// fetches the package for this CPU, whose size must match the armv7_vfp package.
		dialog().getListView().performItemClick(null, 1, 1);
		AlertDialog offer = dialog();
		assertTrue(Screen.read(hint).contains(hint.getString(R.string.upgrade_ffmpeg_version)));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File apk = new File(installer(hint).getData().getPath());
		assertEquals(new File("stubs/webservice/android/phone/FFmpeg_armv7_vfp.apk").length(), apk.length());
	}

	/** A CPU without full support: WelcomeActivity asks for the decoder first. */
	static Activity startOnAnOlderCpu() {
		// Both statics are set before the launch, so the welcome screen sees a CPU without full
		// support and asks to download the decoder.
		ReflectionHelpers.setStaticField(WelcomeActivity.class, "allSupport", false);
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
		Activity welcome = Screen.launch();
		assertTrue(Screen.read(welcome), Screen.read(welcome).contains(welcome.getString(R.string.download_so)));
		return welcome;
	}

	@Test
	public void decoderIsDownloadedAtStartOnACpuWithoutFullSupport() throws Exception {
		Activity welcome = startOnAnOlderCpu();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File apk = new File(installer(welcome).getData().getPath());
		// The decoder is saved under a folder named for the architecture, here armv7_vfp.
		assertEquals("/mnt/sdcard/.UPlayer/armv7_vfp/DecodeLib.apk", apk.getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void aCpuListedPerCoreGetsTheDecoderForItsArchitecture() throws Exception {
		Path cpuinfo = Paths.get("/proc/cpuinfo");
		byte[] phone = Files.readAllBytes(cpuinfo);
		String core = "Features\t: swp half thumb fastmult vfp edsp vfpv3\n";
		// The rewritten cpuinfo lists each core with its own lower-case processor line and a
		// Features line carrying vfp and vfpv3; the chosen architecture must still be armv7_vfp.
		Files.write(cpuinfo, ("Processor\t: ARMv7 Processor rev 2 (v7l)\nprocessor\t: 0\n" + core
				+ "processor\t: 1\n" + core).getBytes());
		try {
			Activity welcome = startOnAnOlderCpu();
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("/mnt/sdcard/.UPlayer/armv7_vfp/DecodeLib.apk", installer(welcome).getData().getPath());
		} finally {
			// The original bytes are written back in finally, so later tests read the earlier
			// cpuinfo even when an assertion fails.
			Files.write(cpuinfo, phone);
		}
	}

	@Test
	public void failedDecoderDownloadAsksToStartAgain() throws Exception {
		Activity welcome = startOnAnOlderCpu();
		// The port is changed before accepting, so the decoder download cannot connect and the
		// welcome screen offers restar_download_so.
		System.setProperty("http.proxyPort", "9");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.sleep(500);
		assertTrue(Screen.read(welcome), Screen.read(welcome).contains(welcome.getString(R.string.restar_download_so)));
	}

	@Test
	public void statisticsGetAGuidOnceTheNetworkIsThere() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		// With no active network, the launch leaves the GUID empty.
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Screen.launch();
		assertEquals("", InformationSave.getGuid(app));

		Shadows.shadowOf(cm).setActiveNetworkInfo(up);
		// Once the network is back and connectivity changes are broadcast, a 32-character GUID
		// must be stored within a second.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.sleep(1000);
		assertEquals(32, InformationSave.getGuid(app).length());
		assertFalse(InformationSave.getGuid(app).equals(""));
	}
}
