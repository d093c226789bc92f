package com.youku.search;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

/**
 * Speech input for the search box, through whatever speech recognizer the phone has.
 */
public class VoiceSearch {
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	private Activity mActivity;

	public VoiceSearch(Activity activity) {
		mActivity = activity;
	}

	public boolean isVoiceSearchPresent() {
		PackageManager pm = mActivity.getPackageManager();
		return !pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
	}

	public void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		mActivity.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
}
