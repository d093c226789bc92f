/*
 * Builds the list rows for AddDirectoryActivity from a File array and a tick list it shares with a
 * SelectedDirectory. Because the list is shared, checkbox clicks write straight into the state
 * insertToDB reads later. Each position's row is inflated once and cached in map, and getView
 * refills that cached view through setRow. Folder rows show a folder icon and a checkbox. Video
 * rows hide the checkbox and, for .mp4 and .3gp paths, try a scaled video thumbnail before falling
 * back to the plain video icon.
 */
package com.youku.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.youku.util.LogOutput;
import com.youku.util.SelectedDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

class AddDirectoryAdapter extends BaseAdapter {
	private static final String TAG = "AddDirectoryAdapter";
	private File[] mFiles;
	private Context mContext;
	private LayoutInflater mInflater;
	private int width, hight;
	private Bitmap bmp;
	/**
	 * Holds one view per position and is never cleared, so rows are not recycled across positions.
	 */
	private HashMap<Integer, View> map = new HashMap<Integer, View>();
	/**
	 * Holds one Boolean per file position; it is the same list object stored in the
	 * SelectedDirectory.
	 */
	public ArrayList<Boolean> mChecked;

	public AddDirectoryAdapter(Context context, File[] files,
			SelectedDirectory sDirectory) {
		mFiles = files;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// On a folder's first visit, this builds an all-false list the length of files and stores
		// it back, so later visits reuse the ticks.
		if (sDirectory.getmChecked() == null) {
			mChecked = new ArrayList<Boolean>();
			for (int i = 0; i < mFiles.length; i++) {
				mChecked.add(false);
			}
			sDirectory.setmChecked(mChecked);
		} else {
			mChecked = sDirectory.getmChecked();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		bmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.video_icon_selected);
		// Thumbnail target size: the selected-video icon's size less 10 pixels wide and 42 pixels
		// high.
		width = bmp.getWidth() - 10;
		hight = bmp.getHeight() - 42;
	}

	public int getCount() {
		return mFiles.length;

	}

	public Object getItem(int i) {
		return mFiles[i];

	}

	public long getItemId(int i) {
		return i;
	}

	private static class ViewHolder {
		ImageView directoryIcon;
		TextView text;
		CheckBox selected;
		ImageView detailsIcon;
	}

	private void setRow(ViewHolder holder, int position) {
		File f = mFiles[position];
		holder.text.setText(f.getName());
		if (f.isDirectory()) {
			holder.text.setSingleLine(true);
			holder.directoryIcon.setBackgroundDrawable(null);
			holder.directoryIcon.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.forder_icon));
			// The checkbox is restored from mChecked each time the row is redrawn.
			holder.selected.setChecked(mChecked.get(position));
			holder.detailsIcon.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.details));
		} else if (AddDirectoryActivity.checkExtension(f)) {
			holder.text.setMaxLines(3);
			holder.text.setSingleLine(false);
			// Video rows cannot be ticked; only folders reach mChecked as true.
			holder.selected.setVisibility(View.INVISIBLE);
			holder.detailsIcon.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.icon_play));
			final String path = f.getAbsolutePath();
			if (path.endsWith(".mp4") || path.endsWith(".3gp")) {
				Bitmap mp = null;
				try {
					// Any exception is logged and turned into null, which selects the fallback
					// icon.
					mp = getVideoThumbnail(path, width, hight,
							MediaStore.Images.Thumbnails.MICRO_KIND);
				} catch (Exception e) {
					mp = null;
					LogOutput.out(TAG + "Can't get Bitmap!!!" + e.getMessage());
				}
				if (mp != null) {
					holder.directoryIcon
							.setBackgroundResource(R.drawable.video_file_icon);
					holder.directoryIcon.setImageBitmap(mp);
					// The padding and centring place the thumbnail inside the video-frame
					// background; the fallbacks reset the padding to zero.
					holder.directoryIcon.setPadding(8, 8, 8, 10);
					holder.directoryIcon
							.setScaleType(ImageView.ScaleType.CENTER);
				} else {
					holder.directoryIcon.setPadding(0, 0, 0, 0);
					holder.directoryIcon.setImageDrawable(mContext
							.getResources().getDrawable(
									R.drawable.video_file_icon));
				}
			} else {
				holder.directoryIcon.setPadding(0, 0, 0, 0);
				holder.directoryIcon.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.video_file_icon));
			}
		}
	}

	private Bitmap getVideoThumbnail(String filePath, int width, int height,
			int kind) {
		Bitmap bitmap = null;
		// createVideoThumbnail can return null. extractThumbnail scales and crops the result to
		// width by height and recycles the input bitmap.
		bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
		if (bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// The cache is checked by position rather than by reusing convertView.
		if (map.get(position) == null) {
			convertView = mInflater.inflate(R.layout.add_directory_row, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView
					.findViewById(R.id.textview_rowtext);
			holder.directoryIcon = (ImageView) convertView
					.findViewById(R.id.imageview_rowicon);
			holder.selected = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.detailsIcon = (ImageView) convertView
					.findViewById(R.id.details_icon);

			// The listener captures this row's position and writes its tick state into the shared
			// list.
			final int p = position;
			map.put(position, convertView);
			holder.selected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					mChecked.set(p, cb.isChecked());
				}
			});
			convertView.setTag(holder);
		} else {
			convertView = map.get(position);
			holder = (ViewHolder) convertView.getTag();
		}
		setRow(holder, position);
		return convertView; // 使用定制的view
	}
}
