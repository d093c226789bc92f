package com.youku.http;

import android.os.Handler;
import android.os.Message;

import com.youku.statistics.UrlContainer;
import com.youku.util.LogOutput;
import com.youku.util.YoukuAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URL off the UI thread. On HTTP 200 the first handler gets what = success with the
 * body as obj; on any other answer or error it gets what = fail. A cancelled task sends nothing.
 */
public class HttpRequestTask extends YoukuAsyncTask<Handler, Void, String> {
	public static final String TAG = "HttpRequestTask";

	private String url;
	private String method;
	private int success;
	private int fail;
	private Handler handler;

	public HttpRequestTask(String url) {
		this(url, "GET");
	}

	public HttpRequestTask(String url, String method) {
		this.url = url;
		this.method = method;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public void setFail(int fail) {
		this.fail = fail;
	}

	@Override
	protected String doInBackground(Handler... params) {
		handler = params[0];
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(UrlContainer.TIMEOUT);
			conn.setReadTimeout(UrlContainer.TIMEOUT);
			if (UrlContainer.User_Agent != null) {
				conn.setRequestProperty("User-Agent", UrlContainer.User_Agent);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			LogOutput.err(TAG, "request failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String body) {
		if (isCancelled() || handler == null) {
			return;
		}
		Message msg = handler.obtainMessage(body == null ? fail : success, body);
		handler.sendMessage(msg);
	}
}
