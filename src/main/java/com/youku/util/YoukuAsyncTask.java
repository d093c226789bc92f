package com.youku.util;

import android.os.AsyncTask;

/**
 * The app's base for background work: doInBackground runs off the UI thread and onPostExecute
 * back on it.
 */
public abstract class YoukuAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
}
