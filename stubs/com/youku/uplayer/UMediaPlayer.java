/*
 * Stand-in for the native player engine (com.youku.uplayer.UMediaPlayer, library "uplayer"), written
 * from the app's own calls. Decoding and drawing are a renderer's job: each instance hands its
 * calls on to the host's android.media.MediaPlayer. A "#PLSEXTM3U" segment list is played segment
 * after segment as one video. getFileDuration reads the length from the file's own header.
 */
package com.youku.uplayer;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class UMediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(UMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(UMediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(UMediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(UMediaPlayer mp, int what, int extra);
	}

	/** True once the app has registered the codecs. */
	public static boolean codecsRegistered;

	private final MediaPlayer player = new MediaPlayer();
	private final List<String> segments = new ArrayList<String>();
	private final List<Integer> segmentMillis = new ArrayList<Integer>();
	private int segment;
	/** The engine's own prepares and seeks between segments, which its listener does not hear of. */
	private int ownPrepares, ownSeeks;
	private OnPreparedListener onPrepared;
	private OnCompletionListener onCompletion;
	private OnSeekCompleteListener onSeekComplete;
	private OnErrorListener onError;

	public static void registerAVcodec() {
		codecsRegistered = true;
	}

	/**
	 * The length of an MP4/3GP/MOV file (or of one fetched from an http URL) in ms, from its movie
	 * header (moov/mvhd); 0 when unknown.
	 */
	public static int getFileDuration(String path) {
		if (path.startsWith("http")) {
			try {
				File copy = File.createTempFile("media", ".mp4");
				InputStream in = new URL(path).openStream();
				Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				int duration = getFileDuration(copy.getPath());
				copy.delete();
				return duration;
			} catch (IOException e) {
				return 0;
			}
		}
		try {
			RandomAccessFile f = new RandomAccessFile(path, "r");
			try {
				long moov = findBox(f, 0, f.length(), "moov");
				if (moov < 0) {
					return 0;
				}
				long mvhd = findBox(f, moov + 8, moov + (f.readInt() & 0xffffffffL), "mvhd");
				if (mvhd < 0) {
					return 0;
				}
				f.seek(mvhd + 8);
				int version = f.readUnsignedByte();
				f.skipBytes(3 + (version == 1 ? 16 : 8));
				long timescale = f.readInt() & 0xffffffffL;
				long duration = version == 1 ? f.readLong() : f.readInt() & 0xffffffffL;
				return timescale == 0 ? 0 : (int) (duration * 1000 / timescale);
			} finally {
				f.close();
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** The offset of the first box of this type in [from, to), or -1; leaves f at the box. */
	private static long findBox(RandomAccessFile f, long from, long to, String type)
			throws IOException {
		long at = from;
		while (at + 8 <= to) {
			f.seek(at);
			long size = f.readInt() & 0xffffffffL;
			byte[] name = new byte[4];
			f.readFully(name);
			if (new String(name, "ISO-8859-1").equals(type)) {
				f.seek(at);
				return at;
			}
			if (size == 1) {
				size = f.readLong();
			} else if (size == 0) {
				size = to - at;
			}
			if (size < 8) {
				return -1;
			}
			at += size;
		}
		return -1;
	}

	public UMediaPlayer() {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (ownPrepares > 0) {
					ownPrepares--;
				} else if (onPrepared != null) {
					onPrepared.onPrepared(UMediaPlayer.this);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (segment + 1 < segments.size()) {
					playSegment(segment + 1, 0, true);
				} else if (onCompletion != null) {
					onCompletion.onCompletion(UMediaPlayer.this);
				}
			}
		});
		player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				if (ownSeeks > 0) {
					ownSeeks--;
				} else if (onSeekComplete != null) {
					onSeekComplete.onSeekComplete(UMediaPlayer.this);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return onError != null && onError.onError(UMediaPlayer.this, what, extra);
			}
		});
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletion = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		onSeekComplete = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		onError = l;
	}

	/** A file path or URL, or a "#PLSEXTM3U" list of "#EXTINF:seconds" and URL lines. */
	public void setDataSource(String path) throws IOException {
		segments.clear();
		segmentMillis.clear();
		segment = 0;
		if (path.startsWith("#PLSEXTM3U")) {
			int seconds = 0;
			for (String line : path.split("\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					seconds = (int) Double.parseDouble(line.substring(8));
				} else if (line.length() > 0 && !line.startsWith("#")) {
					segments.add(line);
					segmentMillis.add(seconds * 1000);
				}
			}
		} else {
			segments.add(path);
			segmentMillis.add(0);
		}
		if (segments.isEmpty()) {
			throw new IOException("no media in the list");
		}
		player.setDataSource(segments.get(0));
	}

	/** Moves to another segment and, when it was playing, plays on from ms into it. */
	private void playSegment(int index, int ms, boolean play) {
		try {
			segment = index;
			player.reset();
			player.setDataSource(segments.get(index));
			ownPrepares++;
			player.prepare();
			ownSeeks++;
			player.seekTo(ms);
			if (play) {
				player.start();
			}
		} catch (IOException e) {
			if (onError != null) {
				onError.onError(this, 1, 0);
			}
		}
	}

	/** The ms that the segments before this one take. */
	private int offsetOf(int index) {
		int ms = 0;
		for (int i = 0; i < index; i++) {
			ms += segmentMillis.get(i);
		}
		return ms;
	}

	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void setAudioStreamType(int type) {
		player.setAudioStreamType(type);
	}

	public void prepare() throws IOException {
		player.prepare();
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void release() {
		player.release();
	}

	public void reset() {
		player.reset();
		segments.clear();
		segmentMillis.clear();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void seekTo(int ms) {
		int index = 0;
		while (index + 1 < segments.size() && ms >= offsetOf(index + 1)) {
			index++;
		}
		if (index == segment) {
			player.seekTo(ms - offsetOf(index));
		} else {
			playSegment(index, ms - offsetOf(index), player.isPlaying());
			if (onSeekComplete != null) {
				onSeekComplete.onSeekComplete(this);
			}
		}
	}

	public int getCurrentPosition() {
		return offsetOf(segment) + player.getCurrentPosition();
	}

	/** The whole list's length when the list gives one, else the media's own. */
	public int getDuration() {
		int listed = offsetOf(segments.size());
		return listed > 0 ? listed : player.getDuration();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}
}
