/*
 * Stand-in for the native HTTP server behind com.youku.wifi.UHttpServer (library "uhttpserver"),
 * written from the app's own calls. Robolectric puts these methods in place of UHttpServer's native
 * ones (robolectric.properties lists it under shadows=), and __staticInitializer__ in place of its
 * loadLibrary call. It does the real work on port 17861 of this machine's loopback:
 * - GET/HEAD of the web page copied to /data/data/com.youku.ui/www/;
 * - GET/HEAD, with byte ranges, of files under the folder given to setDlnaFilePath, by their
 *   absolute path (percent-encoded), for the TV;
 * - POST /upload of multipart files into <SD card>/wifiDownload/ while upload is enabled, each file
 *   reported through getUploadFileStatus.
 */
package com.youku.nativelib;

import android.os.Environment;

import com.youku.wifi.UploadFileStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

@Implements(className = "com.youku.wifi.UHttpServer", isInAndroidSdk = false)
public class ShadowUHttpServer {

	public static final int PORT = 17861;
	public static final String WEB_ROOT = "/data/data/com.youku.ui/www/";

	private static final int MOVING = 1;
	private static final int DONE = -1;
	private static final int FAILED = 0;

	/** One uploaded file as the status calls report it. */
	private static class Upload {
		int index;
		String name;
		volatile int percent;
		volatile int state = MOVING;
		boolean startSeen;
	}

	private static ServerSocket server;
	private static volatile String dlnaFolder;
	private static volatile boolean uploadEnabled;
	private static int lastIndex;
	private static final LinkedList<Upload> uploads = new LinkedList<Upload>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	public static synchronized void startHttpServer() {
		if (server != null) {
			return;
		}
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
			server.setReuseAddress(true);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on " + PORT, e);
		}
		acceptEach(server, "uhttpserver", ShadowUHttpServer::serve);
	}

	/** Hands each connection to serve on a daemon thread of its own, until listening closes. */
	public static void acceptEach(final ServerSocket listening, final String name,
			final Consumer<Socket> serve) {
		Thread accept = new Thread(name) {
			public void run() {
				while (!listening.isClosed()) {
					try {
						final Socket socket = listening.accept();
						Thread worker = new Thread(name + "-connection") {
							public void run() {
								serve.accept(socket);
							}
						};
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	@Implementation
	public static synchronized void stopHttpServer() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
				// closing anyway
			}
			server = null;
		}
	}

	@Implementation
	public static void setDlnaFilePath(String path) {
		dlnaFolder = path;
	}

	@Implementation
	public static void setEnableUpload(int enable) {
		uploadEnabled = enable != 0;
		if (!uploadEnabled) {
			synchronized (uploads) {
				uploads.clear();
			}
		}
	}

	/**
	 * Each file is seen first as moving (ok 1, a new index), then until it ends as moving with its
	 * percent, then once as done (ok -1, percent 100) or failed (ok 0). With nothing to tell: ok -1.
	 */
	@Implementation
	public static void getUploadFileStatus(UploadFileStatus u) {
		synchronized (uploads) {
			Upload up = uploads.peek();
			if (up == null) {
				u.ok = DONE;
				return;
			}
			u.index = up.index;
			u.file_name = up.name;
			if (!up.startSeen || up.state == MOVING) {
				up.startSeen = true;
				u.ok = MOVING;
				u.percent = Math.min(up.percent, 99);
			} else {
				u.ok = up.state;
				u.percent = up.state == DONE ? 100 : up.percent;
				uploads.poll();
			}
		}
	}

	private static void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
							line.substring(colon + 1).trim());
				}
			}
			if (request.length < 2) {
				answer(out, 400, "Bad Request", "bad request");
			} else if (request[0].equals("POST") && request[1].startsWith("/upload")) {
				upload(in, out, headers);
			} else if (request[0].equals("GET") || request[0].equals("HEAD")) {
				sendFile(out, request[1], headers.get("range"), request[0].equals("HEAD"));
			} else {
				answer(out, 405, "Method Not Allowed", "method not allowed");
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c < 0 && line.size() == 0) {
			throw new IOException("connection closed");
		}
		return line.toString("UTF-8");
	}

	private static void answer(OutputStream out, int status, String reason, String text)
			throws IOException {
		byte[] body = ("<html><body>" + text + "</body></html>").getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/html; charset=utf-8"
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
				.getBytes("ISO-8859-1"));
		out.write(body);
	}

	/** The file a request path names: under the DLNA folder by absolute path, else in the page. */
	static File resolve(String rawPath) throws IOException {
		String path = URLDecoder.decode(rawPath.split("\\?")[0].replace("+", "%2B"), "UTF-8");
		String folder = dlnaFolder;
		if (folder != null) {
			File file = new File(path);
			if (inside(new File(folder), file)) {
				return file;
			}
		}
		File root = new File(WEB_ROOT);
		File file = new File(root, path.equals("/") ? "index.html" : path);
		return inside(root, file) ? file : null;
	}

	private static boolean inside(File dir, File file) throws IOException {
		return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
	}

	private static void sendFile(OutputStream out, String rawPath, String range, boolean head)
			throws IOException {
		File file = resolve(rawPath);
		if (file == null || !file.isFile()) {
			answer(out, 404, "Not Found", "not found");
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int status = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] span = range.substring(6).split("-", -1);
			if (span[0].length() == 0) {
				from = Math.max(0, length - Long.parseLong(span[1].trim()));
			} else {
				from = Long.parseLong(span[0].trim());
				if (span[1].trim().length() > 0) {
					to = Math.min(to, Long.parseLong(span[1].trim()));
				}
			}
			if (from > to) {
				out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				return;
			}
			status = 206;
		}
		String name = file.getName().toLowerCase(Locale.US);
		String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
				: name.endsWith(".js") ? "application/javascript" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		out.write(("HTTP/1.1 " + (status == 200 ? "200 OK" : "206 Partial Content")
				+ "\r\nContent-Type: " + type + "\r\nAccept-Ranges: bytes\r\nContent-Length: "
				+ (to - from + 1) + (status == 206 ? "\r\nContent-Range: bytes " + from + "-" + to
						+ "/" + length : "") + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		if (head) {
			return;
		}
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			f.seek(from);
			byte[] buffer = new byte[8192];
			long left = to - from + 1;
			while (left > 0) {
				int n = f.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
			}
		} finally {
			f.close();
		}
	}

	private static void upload(InputStream in, OutputStream out, Map<String, String> headers)
			throws IOException {
		String type = headers.get("content-type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (!uploadEnabled) {
			answer(out, 403, "Forbidden", "Upload is off: open Wi-Fi transfer on the phone.");
			return;
		}
		if (at < 0) {
			answer(out, 400, "Bad Request", "not a multipart upload");
			return;
		}
		String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
		long total = headers.containsKey("content-length")
				? Long.parseLong(headers.get("content-length")) : -1;
		Body body = new Body(in, total);
		File folder = new File(Environment.getExternalStorageDirectory(), "wifiDownload");
		folder.mkdirs();
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		// The preamble ends at the first boundary line.
		body.copyUntil(("--" + boundary).getBytes("ISO-8859-1"), null);
		int received = 0;
		StringBuilder names = new StringBuilder();
		while (true) {
			String after = readLine(body);
			if (after.startsWith("--")) {
				break;
			}
			String fileName = null;
			for (String line = readLine(body); line.length() > 0; line = readLine(body)) {
				int name = line.indexOf("filename=\"");
				if (line.toLowerCase(Locale.US).startsWith("content-disposition") && name >= 0) {
					fileName = line.substring(name + 10, line.indexOf('"', name + 10));
					fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
					fileName = fileName.substring(fileName.lastIndexOf('\\') + 1);
				}
			}
			if (fileName == null || fileName.length() == 0 || fileName.equals("..")) {
				if (!body.copyUntil(delimiter, null)) {
					break;
				}
				continue;
			}
			Upload up = new Upload();
			up.name = fileName;
			synchronized (uploads) {
				up.index = ++lastIndex;
				uploads.add(up);
			}
			body.upload = up;
			File file = new File(folder, fileName);
			OutputStream save = new FileOutputStream(file);
			boolean complete;
			try {
				complete = body.copyUntil(delimiter, save);
			} finally {
				save.close();
			}
			if (!complete) {
				up.state = FAILED;
				throw new IOException("upload of " + fileName + " broke off");
			}
			up.percent = 100;
			up.state = DONE;
			received++;
			names.append(fileName).append(' ');
		}
		answer(out, 200, "OK", "Received " + received + " file(s): " + names);
	}

	/** The request body, counting what has been read into the current upload's percent. */
	private static class Body extends InputStream {
		private final InputStream in;
		private final long total;
		private long read;
		Upload upload;

		Body(InputStream in, long total) {
			this.in = in;
			this.total = total;
		}

		@Override
		public int read() throws IOException {
			if (total >= 0 && read >= total) {
				return -1;
			}
			int c = in.read();
			if (c >= 0) {
				read++;
				if (upload != null && total > 0) {
					upload.percent = (int) (read * 100 / total);
				}
			}
			return c;
		}

		/**
		 * Copies bytes to out (or drops them) until the delimiter, which is read and not copied.
		 * False when the body ends first.
		 */
		boolean copyUntil(byte[] delimiter, OutputStream out) throws IOException {
			int[] fail = new int[delimiter.length];
			for (int i = 1, k = 0; i < delimiter.length; i++) {
				while (k > 0 && delimiter[i] != delimiter[k]) k = fail[k - 1];
				if (delimiter[i] == delimiter[k]) k++;
				fail[i] = k;
			}
			int matched = 0;
			int c;
			while ((c = read()) >= 0) {
				while (matched > 0 && (byte) c != delimiter[matched]) {
					int keep = fail[matched - 1];
					if (out != null) out.write(delimiter, 0, matched - keep);
					matched = keep;
				}
				if ((byte) c == delimiter[matched]) {
					if (++matched == delimiter.length) {
						return true;
					}
				} else if (out != null) {
					out.write(c);
				}
			}
			return false;
		}
	}
}
