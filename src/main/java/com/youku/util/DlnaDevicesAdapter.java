/*
 * Shows one row per DLNA device, each with the device name and a check box. Checking a box stores
 * that name in selectedDevice and posts MSG_DLNA_DEVICE_SELECTED to the constructor's handler,
 * with the name under "which_device". Rows are then redrawn so that only the row whose name
 * matches is checked. setDevices swaps the backing list without calling notifyDataSetChanged, so
 * the owner must trigger the redraw.
 */
package com.youku.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;

import java.util.ArrayList;

public class DlnaDevicesAdapter extends BaseAdapter{

	Context context;
	/**
	 * Starts as null, so no row is checked until the user picks one, because equals against null
	 * is false.
	 */
	String selectedDevice;
	Handler handler;
	LayoutInflater inflater = null;
	
	/**
	 * getCount and getView read this list directly, so it must not be null once the adapter is
	 * attached.
	 */
	ArrayList<DlnaDeviceItem> devices;
	
	public ArrayList<Boolean> mChecked;
	
	public DlnaDevicesAdapter(Context context, ArrayList<DlnaDeviceItem> devices, Handler handler){
		this.context = context;
		this.devices = devices;
		this.handler = handler;
		
		inflater = LayoutInflater.from(context);
	}
	
	public void setDevices(ArrayList<DlnaDeviceItem> devices){
		this.devices = devices;
	}
	
	public String getSelectedDevice(){
		return "";
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.dlna_devices_item, null);
			holder = new ViewHolder();
			holder.device_name = (TextView)convertView.findViewById(R.id.dlna_device_name);
			holder.selected = (CheckBox)convertView.findViewById(R.id.dlna_check_box);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Rows are recycled, so the name, check mark and click listener are set again on every
		// bind. The listener captures this row's position, not the recycled view's old one.
		holder.device_name.setText(devices.get(position).deviceName);
		// Matching is by name, so two devices with the same name would both show as checked.
		holder.selected.setChecked(devices.get(position).deviceName.equals(selectedDevice));
		final int pos = position;
		holder.selected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				CheckBox check = (CheckBox) v;
				// Unchecking sends nothing and keeps the old selection, and the other rows are not
				// refreshed here, so a previously checked box stays checked until the list
				// rebinds.
				if(check.isChecked()){
					selectedDevice = devices.get(pos).deviceName;
					Message msg = new Message();
					msg.what = MediaplayerActivity.MSG_DLNA_DEVICE_SELECTED;
					msg.getData().putString("which_device", selectedDevice);
					handler.sendMessage(msg);
				}
				
			}
		});
		
		return convertView;
	}
	
	class ViewHolder{
		TextView device_name;
		CheckBox selected;
	}

}
