/*
 * Stand-in for the native thumbnailer (com.youku.thumbnailer.UThumbnailer), written from the app's
 * own calls. The path rules are real: each video has one thumbnail file in the thumbnail folder,
 * named by its URL-encoded path, so getVideoPath inverts getThumailPath. Grabbing a frame is a
 * renderer's job: genThumbnail writes a plain grey JPEG of the asked size.
 */
package com.youku.thumbnailer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UThumbnailer {

	private static final String SUFFIX = ".jpg";

	/** The part of the screen a thumbnail is cut to. */
	public static class ThumbnailRegion {
		public int width;
		public int height;
	}

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.youku.ui/files/Thumbnails");
	}

	public static void creatThumbnailFolder() {
		folder().mkdirs();
	}

	public static String getThumailPath(String videoPath) {
		try {
			return new File(folder(), URLEncoder.encode(videoPath, "UTF-8") + SUFFIX).getPath();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The video that a thumbnail file's name stands for. */
	public static String getVideoPath(String thumbnailName) {
		String name = thumbnailName.endsWith(SUFFIX)
				? thumbnailName.substring(0, thumbnailName.length() - SUFFIX.length())
				: thumbnailName;
		try {
			return URLDecoder.decode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A third of the screen's width, at 4:3. */
	public static ThumbnailRegion getThumbnailRegion(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ThumbnailRegion region = new ThumbnailRegion();
		region.width = Math.max(1, Math.min(dm.widthPixels, dm.heightPixels) / 3);
		region.height = region.width * 3 / 4;
		return region;
	}

	/** 0 when the thumbnail was written, -1 when the video or the folder is missing. */
	public static int genThumbnail(String videoPath, String thumbnailPath, String format,
			int width, int height, int position, boolean keepRatio) {
		if (!new File(videoPath).isFile()) {
			return -1;
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.DKGRAY);
		try {
			FileOutputStream out = new FileOutputStream(thumbnailPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public static Bitmap getThumbnail(String videoPath) {
		File thumbnail = new File(getThumailPath(videoPath));
		return thumbnail.length() > 0 ? BitmapFactory.decodeFile(thumbnail.getPath()) : null;
	}

	public static Drawable getDrawable(String videoPath) {
		Bitmap bitmap = getThumbnail(videoPath);
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}
}
