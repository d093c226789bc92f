/*
 * Lists the files of one directory as rows: folders get a folder icon and a checkbox, and files
 * accepted by ImportActivity.checkExtension get a thumbnail or a placeholder. Checkbox states live
 * in a Boolean list indexed by row position, and that list is shared with the SelectedDirectory
 * passed in, so selections persist across adapters built on the same object. Thumbnails arrive
 * later through setmVideoThumbnailes and are read by position whenever a row is built.
 */
package com.youku.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.youku.util.LogOutput;
import com.youku.util.SelectedDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

class ImportAdapter extends BaseAdapter
{
	private final static String TAG = "AddDirectoryAdapter";
	private File[] mFiles;
	private LayoutInflater mInflater;
	private Bitmap[] mVideoThumbnailes;
	private Context mContext;
	/**
	 * When this is 2, setRow hides the details icon on every row, whatever the file type.
	 */
	private int mCurrentTag;
    /**
     * One flag per row position, and the same list object that the SelectedDirectory holds.
     */
    public ArrayList<Boolean> mChecked;
	private HashMap<Integer, View> map = new HashMap<Integer, View>();
	
	
	public ImportAdapter(Context context, File[] files, SelectedDirectory sDirectory, int curTag)
	{
		mFiles = files;
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mCurrentTag = curTag;
		
		// The first adapter for a SelectedDirectory creates the list and stores it there, and
		// later adapters reuse it.
		if (sDirectory.getmChecked() == null)
		{
			mChecked = new ArrayList<Boolean>();
			for (int i = 0; i < mFiles.length; i++)
				mChecked.add(false);
			sDirectory.setmChecked(mChecked);
		}
		else mChecked = sDirectory.getmChecked();
		// A reused list gets a false entry for each file it lacks.
		while (mChecked.size() < mFiles.length) mChecked.add(false);
		
		// Thumbnails start as null, so each matching file row shows the placeholder until
		// setmVideoThumbnailes is called.
		mVideoThumbnailes = new Bitmap[mFiles.length];
		for(int i = 0; i < mFiles.length; i++) mVideoThumbnailes[i] = null;
	}
	
	public File[] getmFiles() {
		return mFiles;
	}

	/**
	 * The checked list only grows. Going from 3 to 5 files adds two false entries, while going
	 * from 5 to 3 keeps the old entries at indexes 3 and 4. The thumbnails are reset to null.
	 */
	public void setmFiles(File[] mFiles) {
		this.mFiles = mFiles;
		while (mChecked.size() < mFiles.length) mChecked.add(false);
		mVideoThumbnailes = new Bitmap[mFiles.length];
		for(int i = 0; i < mFiles.length; i++) mVideoThumbnailes[i] = null;
	}

	/**
	 * setRow indexes this array by row position, so it must hold at least getCount() entries.
	 */
	public void setmVideoThumbnailes(Bitmap[] mVideoThumbnailes) {
		this.mVideoThumbnailes = mVideoThumbnailes;
	}

	public int getCount()
	{
		return mFiles.length;
	}

	public Object getItem(int position)
	{
		return mFiles[position];
	}

	/**
	 * Row ids are plain positions.
	 */
	public long getItemId(int position)
	{
		return position;
	}
	
	private static class ViewHolder
	{
		TextView text;
		ImageView directoryIcon;
		CheckBox selected;
		ImageView detailsIcon;
	}
	
	/**
	 * Directories and checkExtension matches get their own setup. Any other file only gets its
	 * name set, and mCurrentTag 2 then hides the details icon for any row.
	 */
	private void setRow(ViewHolder holder, int position)
	{
		File file = mFiles[position];
		holder.text.setText(file.getName());
		if (file.isDirectory())
		{
			holder.text.setSingleLine(true);
			holder.directoryIcon.setBackgroundDrawable(null);
			holder.directoryIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_folder));
			
			// Restores the directory's selection from mChecked.
			holder.selected.setChecked((mChecked.get(position).booleanValue()));

			holder.detailsIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_arrow_normal));
		}
		else if (ImportActivity.checkExtension(file))
		{
			holder.text.setMaxLines(3);
			holder.text.setSingleLine(false);
			holder.selected.setVisibility(View.INVISIBLE);
			holder.detailsIcon.setVisibility(View.INVISIBLE);
			LogOutput.log(TAG, "position = " + position + ", length = " + mVideoThumbnailes.length);
			// A row with a loaded thumbnail shows it centred on the picture background with
			// padding, and otherwise the background drawable itself is shown with no padding.
			if (mVideoThumbnailes[position] != null)
			{
				holder.directoryIcon.setBackgroundResource(R.drawable.home_pickture_background);
				holder.directoryIcon.setImageBitmap(mVideoThumbnailes[position]);
				holder.directoryIcon.setPadding(8, 8, 8, 10);
				holder.directoryIcon.setScaleType(ImageView.ScaleType.CENTER);
			}
			else
			{
				holder.directoryIcon.setPadding(0, 0, 0, 0);
				holder.directoryIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.home_pickture_background));
			}
		}
		if(mCurrentTag == 2) holder.detailsIcon.setVisibility(View.INVISIBLE);
		return;
	}
	
	/**
	 * A fresh row is inflated on every call and convertView is ignored, so no recycled row carries
	 * an old listener.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final View v = mInflater.inflate(R.layout.add_directory_row, null);   // 創建一個ConvertView
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView)v.findViewById(R.id.textview_rowtext);
		holder.directoryIcon = (ImageView)v.findViewById(R.id.imageview_rowicon);
		holder.selected = (CheckBox)v.findViewById(R.id.checkbox);
		holder.detailsIcon = (ImageView)v.findViewById(R.id.details_icon);
		
		final int rowPosition = position;
		
		// The listener is attached before setRow, so the setChecked call in setRow fires it and
		// writes the same value back into mChecked.
		holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogOutput.log(TAG, "checkbox onCheckedChanged");
				// rowPosition is the index captured when the row was built.
				if (isChecked) mChecked.set(rowPosition, true);
				else mChecked.set(rowPosition, false);
			}
		});
		
		setRow(holder, position);
		
		return v;
	}

}
