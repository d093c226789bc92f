/*
 * Shows alert dialogs with one neutral button; the finishing variant sends the given message to
 * the handler and then kills the app's own process.
 */
package com.youku.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.youku.ui.R;

public class DialogShow {
	public static void showDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.dialog)
		.setTitle(title)
		.setMessage(msg)
		.setNeutralButton(R.string.AboutQuitButtonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.show();
	}
	
	public static void showFinishAppDialog(Context context, String title, String msg, final Handler handler, final int what) {
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.dialog)
		.setTitle(title)
		.setMessage(msg)
		.setNeutralButton(R.string.AboutQuitButtonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(what);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		})
		.show();
	}

}
