/*
 * Shows a short Toast with the given text centred on screen, with zero offsets.
 */
package com.youku.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 在屏幕中央显示Toast
 *
 */
public class ToastShow {
	public static void showToast(Context context, String toast_content) {
		// 构造提示框内容
		Toast toast = Toast.makeText(context, toast_content, Toast.LENGTH_SHORT);
		// 设置显示位置
		toast.setGravity(Gravity.CENTER, 0, 0);
		
		toast.show();
	}
}
