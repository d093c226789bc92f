/*
 * Tests the phone's upload server and the wifi transfer screen by talking to the server over real
 * HTTP from the test. upload posts a multipart form the way the upload page does, and
 * uploadWhileRunning runs that on another thread while the main thread keeps sleeping through
 * Screen. get fetches a path with an optional Range header. The checks cover where uploaded files
 * land, what the screen lists, refusal once the screen is closed, byte ranges limited to the
 * played folder, and the order of status reports.
 */
package com.youku.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.youku.Phone;
import com.youku.ui.HomeActivity;
import com.youku.ui.R;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	/**
	 * Base address for every request; the transfer screen must show the same text.
	 */
	static final String SERVER = "http://127.0.0.1:17861";

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
	}

	/** Posts files as the upload page's form does; the HTTP status. */
	static int upload(String... namesAndContents) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/upload").openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Arguments must come in name, content pairs; each pair is written as one file part under
		// the XyZ boundary.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ namesAndContents[i] + "\"\r\nContent-Type: video/mp4\r\n\r\n"
					+ namesAndContents[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		body.write("--XyZ--\r\n".getBytes("UTF-8"));
		// The body is built in full first, so its exact length can be sent in fixed-length
		// streaming mode.
		conn.setFixedLengthStreamingMode(body.size());
		OutputStream out = conn.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		return conn.getResponseCode();
	}

	/** Uploads on another thread, as a browser would, while the phone runs. */
	static int uploadWhileRunning(final String... namesAndContents) throws Exception {
		// The thread's result comes back through this holder, and -1 marks any exception, such as
		// a failed connection.
		final AtomicInteger status = new AtomicInteger();
		Thread browser = new Thread() {
			public void run() {
				try {
					status.set(upload(namesAndContents));
				} catch (Exception e) {
					status.set(-1);
				}
			}
		};
		browser.start();
		// The main thread keeps sleeping through Screen while the upload runs, so the phone side
		// can handle the request; the extra second afterwards lets the screen show the outcome.
		while (browser.isAlive()) {
			Screen.sleep(50);
		}
		Screen.sleep(1000);
		return status.get();
	}

	static String get(String path, String range) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		// For error codes only the status is returned, as a string such as "404", with no body
		// read.
		if (conn.getResponseCode() >= 400) {
			return String.valueOf(conn.getResponseCode());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Reads byte by byte to the end and decodes as UTF-8, so a range reply comes back as, for
		// example, "206 ftypisom".
		for (int c; (c = in.read()) >= 0;) {
			body.write(c);
		}
		return conn.getResponseCode() + " " + body.toString("UTF-8");
	}

	@Test
	public void filesSentFromTheHintScreenLandInWifiDownload() throws Exception {
		Activity hint = Screen.launch();
		hint.findViewById(R.id.wifi_trans_btn).performClick();
		Activity wifi = Screen.follow(hint);
		assertEquals(WifiActivity.class, wifi.getClass());
		assertTrue(Screen.read(wifi).contains("http://127.0.0.1:17861"));
		assertTrue(get("/", null).contains("<form"));

		// Both files must be saved under wifiDownload with the contents sent, and the screen lists
		// two.avi above one.mp4, so the later file comes first.
		assertEquals(200, uploadWhileRunning("one.mp4", "first video", "two.avi", "second"));
		assertEquals("first video", read(new File("/mnt/sdcard/wifiDownload/one.mp4")));
		assertEquals("second", read(new File("/mnt/sdcard/wifiDownload/two.avi")));
		String text = Screen.read(wifi);
		assertTrue(text, text.indexOf("two.avi") < text.indexOf("one.mp4"));
		assertTrue(text, text.contains(wifi.getString(R.string.download_success)));
	}

	@Test
	public void aBrokenUploadShowsAnErrorAndLeavesNoFile() throws Exception {
		Activity hint = Screen.launch();
		hint.findViewById(R.id.wifi_trans_btn).performClick();
		Activity wifi = Screen.follow(hint);
		Thread browser = new Thread() {
			public void run() {
				try {
					java.net.Socket socket = new java.net.Socket("127.0.0.1", 17861);
					OutputStream out = socket.getOutputStream();
					// The request claims 100000 bytes but sends only a short part, and the socket
					// closes 700 ms later; the screen must report the error for cut.mp4 and no
					// partial file may remain.
					out.write(("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
							+ "Content-Length: 100000\r\n\r\n--XyZ\r\nContent-Disposition: form-data; "
							+ "name=\"file\"; filename=\"cut.mp4\"\r\n\r\npart of a video").getBytes("UTF-8"));
					out.flush();
					Thread.sleep(700);
					socket.close();
				} catch (Exception e) {
					// the test looks at the phone
				}
			}
		};
		browser.start();
		while (browser.isAlive()) {
			Screen.sleep(50);
		}
		Screen.sleep(1000);
		String text = Screen.read(wifi);
		assertTrue(text, text.contains("cut.mp4") && text.contains(wifi.getString(R.string.download_error)));
		assertFalse(new File("/mnt/sdcard/wifiDownload/cut.mp4").exists());
	}

	@Test
	public void uploadFromHomeRegistersTheFolder() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.addFolder("Movies", 1);
		Activity home = Screen.launch();
		home.findViewById(R.id.wifi_trans_btn).performClick();
		Activity wifi = Screen.follow(home);
		uploadWhileRunning("sent.mp4", "video");
		wifi.findViewById(R.id.exit_app).performClick();
		home = Screen.follow(wifi);
		assertEquals(HomeActivity.class, home.getClass());
		// After leaving the transfer screen, Home lists the wifiDownload folder holding the sent
		// file, with a count of one.
		assertTrue(Screen.read(home), Screen.read(home).contains("wifiDownload (1)"));
	}

	@Test
	public void uploadIsRefusedOnceTheTransferScreenIsClosed() throws Exception {
		Activity hint = Screen.launch();
		hint.findViewById(R.id.wifi_trans_btn).performClick();
		Activity wifi = Screen.follow(hint);
		wifi.findViewById(R.id.exit_app).performClick();
		// Closing the transfer screen returns to the hint screen; after that, uploads get 403 and
		// no file is written.
		assertEquals(hint, Screen.follow(wifi));
		assertEquals(403, upload("x.mp4", "x"));
		assertFalse(new File("/mnt/sdcard/wifiDownload/x.mp4").exists());
	}

	@Test
	public void theTvGetsThePlayedFolderWithRangesAndNothingOutsideIt() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		java.io.FileWriter secret = new java.io.FileWriter("/mnt/sdcard/secret.txt");
		secret.write("secret");
		secret.close();
		Screen.launch();
		UHttpServer.setDlnaFilePath("/mnt/sdcard/Movies");
		// Bytes 4 to 11 inclusive are eight bytes, returned with status 206; files outside the set
		// folder, including paths that use .., get 404.
		assertTrue(get("/mnt/sdcard/Movies/a.mp4", "bytes=4-11").equals("206 ftypisom"));
		assertEquals("404", get("/mnt/sdcard/secret.txt", null));
		assertEquals("404", get("/mnt/sdcard/Movies/../secret.txt", null));
		assertEquals("404", get("/../../mnt/sdcard/secret.txt", null));
	}

	@Test
	public void statusTellsEachFileStartThenHoldsItsEndUntilPolled() throws Exception {
		Screen.launch();
		// Upload is switched off and on again before posting; the status reads that follow start
		// with this upload's first file.
		UHttpServer.setEnableUpload(0);
		UHttpServer.setEnableUpload(1);
		upload("a.mp4", "aaa", "b.mp4", "bbb");
		UploadFileStatus status = new UploadFileStatus();
		// Each poll fills status: a file's start gives ok 1 with its index and name, and the next
		// poll gives ok -1 and 100 percent for its end. Once the end of b.mp4 is reported, further
		// polls keep giving ok -1 with the same index.
		UHttpServer.getUploadFileStatus(status);
		assertEquals(1, status.ok);
		int first = status.index;
		assertEquals("a.mp4", status.file_name);
		UHttpServer.getUploadFileStatus(status);
		assertEquals(-1, status.ok);
		assertEquals(100, status.percent);
		UHttpServer.getUploadFileStatus(status);
		assertEquals(1, status.ok);
		assertEquals(first + 1, status.index);
		assertEquals("b.mp4", status.file_name);
		UHttpServer.getUploadFileStatus(status);
		UHttpServer.getUploadFileStatus(status);
		assertEquals(-1, status.ok);
		assertEquals(first + 1, status.index);
		UHttpServer.setEnableUpload(0);
	}

	static String read(File file) throws Exception {
		// Reads the whole file and decodes it as UTF-8.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
