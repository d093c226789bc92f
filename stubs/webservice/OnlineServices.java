/*
 * Stand-in for the vendor's web services, which cannot be had here. One HTTP server on this
 * machine's loopback does their work from its own catalogue (catalogue.txt beside this file); the
 * app reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort), so the URLs in
 * the app stay as they are and this server answers by path:
 * - .../keywords/recommend?pz=N       hot words: the titles of the N most played shows
 * - .../keywords/suggest?keywords=K   titles holding K
 * - .../shows/search/K?pg=N, .../videos/search/K?pg=N   shows or videos whose titles hold K, in
 *   pages of 30, with the total
 * - .../layout/phone2_1/play?id=ID    the video's flvhd segments (at most 30 s each)
 * - .../initial?...                   statistics: a new guid
 * - /media/ID/N.mp4, /thumb/ID.png    a segment's media and a thumbnail, made on the fly
 * - /android/phone/NAME               the update files in android/phone/ beside this file
 */
package webservice;

import com.youku.nativelib.ShadowUHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static com.youku.nativelib.ShadowUHttpServer.readLine;

public class OnlineServices {

	public static final int PORT = 17880;
	public static final int PAGE = 30;
	public static final int SEGMENT_SECONDS = 30;
	private static final File HOME = new File("stubs/webservice");

	/** One line of the catalogue. */
	static class Item {
		String kind, id, title;
		long number; // a show's plays, a video's seconds
		int reputation;
	}

	private static ServerSocket server;
	private final List<Item> items = new ArrayList<Item>();

	/** Starts the server once per JVM; later calls find it running. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		} catch (BindException runningAlready) {
			return;
		}
		ShadowUHttpServer.acceptEach(server, "online-services", new OnlineServices()::serve);
	}

	/**
	 * One request. The target is taken as it comes, without URI rules, since the app's URLs carry
	 * characters such as '|' that a strict parser refuses.
	 */
	void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String[] request = readLine(in).split(" ");
			for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
				// the headers say nothing this server needs
			}
			String target = request[1].replaceFirst("^[a-z]+://[^/]*", "");
			int mark = target.indexOf('?');
			Response response = handle(mark < 0 ? target : target.substring(0, mark),
					query(mark < 0 ? null : target.substring(mark + 1)));
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + response.status + " " + (response.status == 200 ? "OK" : "Error")
					+ "\r\nContent-Type: " + response.type + "\r\nContent-Length: "
					+ response.body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			if (!request[0].equals("HEAD")) {
				out.write(response.body);
			}
			out.flush();
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	static class Response {
		int status;
		String type;
		byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	OnlineServices() throws IOException {
		for (String line : Files.readAllLines(new File(HOME, "catalogue.txt").toPath())) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length < 5) {
				continue;
			}
			Item item = new Item();
			item.kind = f[0];
			item.id = f[1];
			item.title = f[2];
			item.number = Long.parseLong(f[3]);
			item.reputation = Integer.parseInt(f[4]);
			items.add(item);
		}
	}

	Response handle(String path, Map<String, String> query) throws IOException {
		try {
			if (path.endsWith("/keywords/recommend")) {
				return json(200, results(hot(number(query.get("pz"), 8)), "title"));
			} else if (path.endsWith("/keywords/suggest")) {
				List<Item> found = find(null, query.get("keywords"));
				return json(200, results(found.subList(0, Math.min(found.size(),
						number(query.get("pz"), 10))), "keyword"));
			} else if (path.contains("/shows/search/") || path.contains("/videos/search/")) {
				String kind = path.contains("/shows/") ? "show" : "video";
				return search(kind, decode(path.substring(path.lastIndexOf('/') + 1)),
						number(query.get("pg"), 1));
			} else if (path.endsWith("/phone2_1/play")) {
				return play(query.get("id"));
			} else if (path.endsWith("/initial")) {
				return json(200, "{\"status\":\"success\",\"guid\":\""
						+ UUID.randomUUID().toString().replace("-", "") + "\"}");
			} else if (path.startsWith("/media/")) {
				String[] parts = path.split("/");
				Item video = item(parts[2]);
				int segment = Integer.parseInt(parts[3].replace(".mp4", ""));
				return send(200, "video/mp4", mp4(video == null ? 0
						: (int) Math.min(SEGMENT_SECONDS, video.number - segment * SEGMENT_SECONDS) * 1000));
			} else if (path.startsWith("/thumb/")) {
				// Not an image type, so that URL.getContent() hands the app a stream.
				return send(200, "application/octet-stream", png(96, 72,
						path.hashCode() & 0xffffff));
			} else if (path.startsWith("/android/phone/")) {
				File file = new File(HOME, "android/phone/" + new File(path).getName());
				if (file.isFile()) {
					return send(200, path.endsWith(".xml") ? "text/xml; charset=utf-8"
							: "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
				} else {
					return send(404, "text/plain", "not found".getBytes("UTF-8"));
				}
			} else {
				return json(404, "{\"status\":\"failed\",\"code\":-404}");
			}
		} catch (RuntimeException e) {
			return json(400, "{\"status\":\"failed\",\"code\":-400}");
		}
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
				}
			}
		}
		return query;
	}

	private static String decode(String s) throws IOException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private Item item(String id) {
		for (Item item : items) {
			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	/** Items of this kind (any kind for null) whose titles hold the keyword, ignoring case. */
	private List<Item> find(String kind, String keyword) {
		List<Item> found = new ArrayList<Item>();
		String k = keyword == null ? "" : keyword.trim().toLowerCase();
		for (Item item : items) {
			if ((kind == null || item.kind.equals(kind)) && k.length() > 0
					&& item.title.toLowerCase().contains(k)) {
				found.add(item);
			}
		}
		return found;
	}

	private List<Item> hot(int count) {
		List<Item> shows = new ArrayList<Item>();
		for (Item item : items) {
			if (item.kind.equals("show")) {
				shows.add(item);
			}
		}
		Collections.sort(shows, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return Long.compare(b.number, a.number);
			}
		});
		return shows.subList(0, Math.min(count, shows.size()));
	}

	private static String results(List<Item> list, String field) {
		StringBuilder json = new StringBuilder("{\"status\":\"success\",\"results\":[");
		for (int i = 0; i < list.size(); i++) {
			json.append(i > 0 ? "," : "").append("{\"").append(field).append("\":")
					.append(quote(list.get(i).title)).append('}');
		}
		return json.append("]}").toString();
	}

	private Response search(String kind, String keyword, int page) throws IOException {
		List<Item> found = find(kind, keyword);
		StringBuilder json = new StringBuilder("{\"status\":\"success\",\"total\":\"" + found.size()
				+ "\",\"pg\":" + page + ",\"results\":[");
		int from = Math.max(0, (page - 1) * PAGE);
		for (int i = from; i < Math.min(found.size(), from + PAGE); i++) {
			Item item = found.get(i);
			json.append(i > from ? "," : "");
			if (kind.equals("show")) {
				json.append("{\"showid\":\"").append(item.id).append("\",\"showname\":")
						.append(quote(item.title)).append(",\"reputation\":").append(item.reputation)
						.append(",\"show_thumburl\":\"http://img.invalid/thumb/").append(item.id)
						.append(".png\",\"showtotal_vv\":\"").append(item.number).append("\"}");
			} else {
				json.append("{\"videoid\":\"").append(item.id).append("\",\"title\":")
						.append(quote(item.title)).append(",\"reputation\":").append(item.reputation)
						.append(",\"img\":\"http://img.invalid/thumb/").append(item.id)
						.append(".png\",\"duration\":\"").append(String.format("%02d:%02d",
								item.number / 60, item.number % 60)).append("\"}");
			}
		}
		return json(200, json.append("]}").toString());
	}

	/** A show plays its first video. */
	private Response play(String id) throws IOException {
		Item video = item(id);
		if (video != null && video.kind.equals("show")) {
			List<Item> episodes = find("video", video.title);
			video = episodes.isEmpty() ? null : episodes.get(0);
		}
		if (video == null) {
			return json(200, "{\"status\":\"failed\",\"code\":-100}");
		}
		StringBuilder segments = new StringBuilder();
		for (int n = 0; n * SEGMENT_SECONDS < video.number; n++) {
			segments.append(n > 0 ? "," : "").append("{\"id\":\"").append(n)
					.append("\",\"seconds\":\"")
					.append(Math.min(SEGMENT_SECONDS, video.number - n * SEGMENT_SECONDS))
					.append("\",\"url\":\"http://media.invalid/media/").append(video.id).append('/')
					.append(n).append(".mp4\"}");
		}
		return json(200, "{\"status\":\"success\",\"code\":0,\"videoid\":\"" + video.id
				+ "\",\"title\":" + quote(video.title) + ",\"totalseconds\":" + video.number
				+ ",\"results\":{\"flvhd\":[" + segments + "]}}");
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Response json(int status, String json) throws IOException {
		return send(status, "application/json; charset=utf-8", json.getBytes("UTF-8"));
	}

	private static Response send(int status, String type, byte[] body) {
		return new Response(status, type, body);
	}

	/** An MP4 file whose movie header gives it this length in ms. */
	public static byte[] mp4(int millis) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(16);
		out.writeBytes("ftypisom");
		out.writeInt(0);
		out.writeInt(8 + 8 + 100);
		out.writeBytes("moov");
		out.writeInt(8 + 100);
		out.writeBytes("mvhd");
		out.writeInt(0); // version 0, no flags
		out.writeInt(0); // created
		out.writeInt(0); // modified
		out.writeInt(1000); // time scale: ms
		out.writeInt(millis);
		out.write(new byte[100 - 20]);
		return bytes.toByteArray();
	}

	/** A PNG image of one colour. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			deflate.write(0);
			for (int x = 0; x < width; x++) {
				deflate.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		deflate.close();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		out.writeInt(data.length);
		byte[] name = type.getBytes("ISO-8859-1");
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
