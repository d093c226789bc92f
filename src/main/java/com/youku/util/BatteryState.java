/*
 * Receives battery-changed broadcasts and redraws a battery icon. In mode 0 it updates
 * MediaplayerActivity's static icon, and in mode 2 DlnaActivity's; other modes change nothing.
 * While charging the icon keeps its full size and shows the charge image. Otherwise the full image
 * is scaled in width to the charge level.
 */
package com.youku.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.youku.dlna.DlnaActivity;
import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;

public class BatteryState extends BroadcastReceiver {
	public ImageView battery_bt;
	public int m_player_mode;
	private int battery_width;// 电池的宽和高
	private int battery_height;
	private ViewGroup.LayoutParams para;

	public BatteryState(ImageView battery_bt, int player_mode,
			int battery_width, int battery_height) {
		this.battery_bt = battery_bt;
		this.m_player_mode = player_mode;
		this.battery_width = battery_width;
		this.battery_height = battery_height;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);// 充电状态
			// A missing level extra counts as 0, which gives the icon zero width when not
			// charging.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);// 电池电量
			if (m_player_mode == 0) {
				para = MediaplayerActivity.battery_bt.getLayoutParams();
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					para.height = battery_height;
					para.width = battery_width;
					MediaplayerActivity.battery_bt
							.setImageResource(R.drawable.battery_charge);// 用于充电
				} else {
					para.height = battery_height;
					// The level is treated as a percentage, e.g. level 40 with a 50-pixel full
					// width gives 20 pixels.
					float width = level / 100.0F * battery_width;
					para.width = (int) width;
					MediaplayerActivity.battery_bt
							.setImageResource(R.drawable.battery_full);// 用于满电
				}
				MediaplayerActivity.battery_bt.setLayoutParams(para);
			} else if (m_player_mode == 2) {
				para = DlnaActivity.battery_bt.getLayoutParams();
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					para.height = battery_height;
					para.width = battery_width;
					DlnaActivity.battery_bt
							.setImageResource(R.drawable.battery_charge);// 用于充电
				} else {
					para.height = battery_height;
					float width = level / 100.0F * battery_width;
					para.width = (int) width;
					DlnaActivity.battery_bt
							.setImageResource(R.drawable.battery_full);// 用于满电
				}
				DlnaActivity.battery_bt.setLayoutParams(para);
			}
		}
	}
}
