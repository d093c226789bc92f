package com.youku.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Rows for a File array. The thumbnail array is indexed by the same positions.
 */
class DirectoryExplorerAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private File[] mFiles;
	private static final String TAG = "DirectoryExplorerAdapter";
	private Context mContext;
	private Bitmap[] mVideoThumbnailes;
	
    public DirectoryExplorerAdapter(Context context, File[] files) {
    	mFiles = files;
    	mInflater = LayoutInflater.from(context);
    	mContext = context;
    	BitmapFactory.Options bmopt = new BitmapFactory.Options();
		bmopt.inJustDecodeBounds = true;
		// Every row starts with the generic video icon until the activity hands over the finished
		// thumbnails.
		mVideoThumbnailes = new Bitmap[mFiles.length];
		for(int i = 0; i < mFiles.length; i++) {
			mVideoThumbnailes[i] = null;
		}
    }
    
    /**
     * Replaces the reference, not the contents. setRow indexes it by position, so it needs at
     * least mFiles.length entries.
     */
    public void setmVideoThumbnailes(Bitmap[] mVideoThumbnailes) {
		this.mVideoThumbnailes = mVideoThumbnailes;
	}  
    
	@Override		
 	public int getCount() {
 		return mFiles.length;
 	}
 	
	@Override
 	public Object getItem(int position) {
		return mFiles[position];
 	}

	@Override
 	public long getItemId(int position) {
 		return position;
 	}
	 
	private void setRow(ViewHolder holder, int position) {
		File file = mFiles[position];		
		holder.text.setText(file.getName());
		// Rows are recycled, so the folder branch clears any background and padding a thumbnail
		// row left behind.
		if (file.isDirectory()) {			
    		holder.text.setSingleLine(true);
			holder.directoryIcon.setBackgroundDrawable(null);
			holder.directoryIcon.setPadding(0, 0, 0, 0);
			holder.directoryIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.forder_icon));
			holder.detailsIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.details));
		} else if(AddDirectoryActivity.checkExtension(file)){
			holder.text.setMaxLines(3);
			holder.text.setSingleLine(false);
			holder.detailsIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_play));
			// A thumbnail is drawn centred and padded over the video icon background. Without one,
			// the padding is reset to zero for recycled rows.
			if(mVideoThumbnailes[position] != null) {
				holder.directoryIcon.setBackgroundResource(R.drawable.video_file_icon);
				holder.directoryIcon.setImageBitmap(mVideoThumbnailes[position]);
				holder.directoryIcon.setPadding(8, 8, 8, 10);
				holder.directoryIcon.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				holder.directoryIcon.setPadding(0, 0, 0, 0);
				holder.directoryIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.video_file_icon));
			}
		} 
    }
	    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		 ViewHolder holder;
		
		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
		    convertView = mInflater.inflate(R.layout.directory_explorer_row, null);
		
		    // Creates a ViewHolder and store references to the child views we want to bind data to.
		    holder = new ViewHolder();
		    holder.text = (TextView) convertView.findViewById(R.id.textview_rowtext);
		    holder.directoryIcon = (ImageView) convertView.findViewById(R.id.imageview_rowicon);
		    holder.detailsIcon = (ImageView) convertView.findViewById(R.id.details_icon);
		
		    convertView.setTag(holder);
		} else {
		// Get the ViewHolder back to get fast access to the TextView and the ImageViews.
		    holder = (ViewHolder) convertView.getTag();
		}
		
		// Bind the data efficiently with the holder.
		setRow(holder, position);
		
		return convertView;
	}
	
	private static class ViewHolder {
		 TextView text;
		 ImageView directoryIcon;
		 ImageView detailsIcon;
	}
}
