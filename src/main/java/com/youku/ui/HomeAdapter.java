/*
 * Binds directory rows from a cursor. Each row shows the value of the "directoryName" column, with
 * a wifi icon when that name ends in "wifiDownload" and a folder icon otherwise. The constructor
 * also creates mChecked, holding one false flag for each cursor row at that time.
 */
package com.youku.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class HomeAdapter extends SimpleCursorAdapter {
	
	private Context mContext;
    public List<Boolean> mChecked;
    private LayoutInflater mInflater;
    
	public HomeAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext  = context;

		mChecked = new ArrayList<Boolean>();
		// mChecked is filled only here, so it keeps the row count the cursor had at construction.
		for (int i = 0; i < c.getCount(); i++) {
		    mChecked.add(false);
		}		
	}
	
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
	    RelativeLayout ll;
	    if(view == null) {
	    	ll = (RelativeLayout) mInflater.inflate(R.layout.home_row_no_checkbox, null);
		} else {
			ll = (RelativeLayout) view;
		}

	    final int nameCol = cursor.getColumnIndex("directoryName");
	    ImageView mIcon = (ImageView)ll.findViewById(R.id.directory_icon);
	    TextView name = (TextView)ll.findViewById(R.id.directory_name);
	    // The icon is chosen by the text of the name. Since it tests "wifiDownload" with no slash,
	    // any name ending that way gets the wifi icon.
	    if(cursor.getString(cursor.getColumnIndex("directoryName")).endsWith("wifiDownload")) {
	    	mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_wifi));
	    } else {
	    	mIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.forder_icon));
	    }
	    name.setText(cursor.getString(nameCol));
	}

}
