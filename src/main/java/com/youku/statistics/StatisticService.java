/*
 * A one-shot background service that asks the server for a device guid and stores it. onCreate
 * starts InitStaticsThread when a network is up and no guid is saved yet. When there is no network
 * it registers NetworkStateReceiver to wait for one; otherwise it stops at once. The thread fills
 * Profile through UrlContainer, posts the init URL and hands the outcome to handler as a Message.
 * The handler saves the guid on success, then flushes MobclickAgent and stops the service whatever
 * the outcome.
 */
package com.youku.statistics;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.umeng.analytics.MobclickAgent;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 初始化统计信息（获取guid）的服务
 */
public class StatisticService extends Service
{
	private static final String TAG = "StatisticService";	
	/**
	 * Retry budget for Connection; it is static and only ever decremented there, so every run in
	 * the same process shares what is left.
	 */
	public static int connectTimes = 3;
	public static final String REQ_GET = "GET";
	public static final String REQ_POST = "POST";
	/**
	 * Connection maps a 404 to 1204 and a 500 to 1300; handleMessage treats both like any unknown
	 * code.
	 */
	public static final int ADDRESS_NOT_FOUNT = 404;
	public static final int SERVER_ERR = 500;
	/**
	 * Set only when onCreate finds no network; onDestroy checks it to decide whether there is a
	 * receiver to unregister.
	 */
	private NetworkStateReceiver mNetworkStateReceiver = null;
	/**
	 * 请求失败
	 */
	public static final int INIT_FAIL = 800;
	/**
	 * 请求成功
	 */
	public static final int INIT_SUCCESS = 801;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Started, not bound: returning null refuses binding.
		return null;
	}

	@Override
	public void onCreate()
	{
		LogOutput.log(TAG, "onCreate called!");
		super.onCreate();

		// Created up front so the receiver can start it later; a Thread can be started only once,
		// hence the NEW state check in onReceive.
		mInitStaticsThread = new InitStaticsThread();
		// An empty stored guid means no earlier run has saved one.
		if(is_available_network() && InformationSave.getGuid(StatisticService.this).equals(""))
		{
			LogOutput.log(TAG, "init statics");
			mInitStaticsThread.start();
		}
		else if(!is_available_network()) // 如果没有网络，那么注册接收者等待有网络后再初始化
		{
			LogOutput.log(TAG, "register receiver...");
			mNetworkStateReceiver = new NetworkStateReceiver();
			// 注册广播接收者，当有网络时，开始初始化设备信息
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			this.registerReceiver(mNetworkStateReceiver, filter);
		}
		else // 关闭服务
		{
			LogOutput.log(TAG, "stop service...");
			// The network is up and a guid is already stored, so there is nothing left to do.
			stopSelf();
		}
	}

	class NetworkStateReceiver extends BroadcastReceiver 
	{
		@Override 
		public void onReceive(Context context, Intent intent) 
		{
			LogOutput.log(TAG, "网络状态改变");
			// Broadcasts also arrive when the network drops; those are ignored and the receiver
			// keeps waiting.
			if(is_available_network())// 如果有网络 并且 guid是为空才初始化，否则就关闭服务
			{
				if(InformationSave.getGuid(context).equals(""))
				{
					// Connectivity broadcasts can repeat, and starting the same Thread twice
					// throws IllegalThreadStateException, so only a never-started thread is
					// launched.
					if (mInitStaticsThread.getState() == Thread.State.NEW)
						mInitStaticsThread.start();
				}
				else 
				{
					MobclickAgent.flush(context);
					stopSelf();
				}
			} 
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		LogOutput.log(TAG, "onStart called!");
		super.onStart(intent, startId);
		
	}

	@Override
	public void onDestroy()
	{
		LogOutput.log(TAG, "onDestroy called!");
		super.onDestroy();
		// Unregistering a receiver that was never registered throws IllegalArgumentException, so
		// this runs only when onCreate took the no-network branch.
		if(mNetworkStateReceiver != null)
			this.unregisterReceiver(mNetworkStateReceiver);
	}

	/**
	 * Response body read by Connection on the worker thread and handed on as msg.obj; empty when
	 * the status gave no readable body.
	 */
	private String resultJson;
	
	class InitStaticsThread extends Thread
	{
		@Override
		public void run() 
		{
			UrlContainer mUrlContainer = new UrlContainer(StatisticService.this);
			// Must run before getInitURL, because it fills Profile and the static statistic string
			// that the init URL starts with.
			mUrlContainer.getProfile();
			String requrl = mUrlContainer.getInitURL();
			LogOutput.log(TAG, "requrl = " + requrl);
			Connection(requrl , REQ_POST);
		}
		
	}
	
	public InitStaticsThread mInitStaticsThread;
	/**
	 * Created while the service is constructed on the main thread, so it is bound to that looper
	 * and handleMessage runs there rather than on InitStaticsThread.
	 */
	public Handler handler = new Handler()
	{

	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what)
	        {
	            case INIT_FAIL:
	            	{
	            		LogOutput.log(TAG, "INIT_FAIL");
	            	}
            		break;
	            case INIT_SUCCESS:
	            	{
	            		LogOutput.log(TAG, "INIT_SUCCESS");
	            		try
						{
	            			// A body without a "guid" key throws JSONException and nothing is
	            			// saved, but the service still stops below.
	            			JSONObject result = new JSONObject((String)msg.obj);
	            			InformationSave.saveGuid(StatisticService.this,result.getString("guid"));
	            			LogOutput.log(TAG,"guid = " + InformationSave.getGuid(StatisticService.this));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
	            	}
            		break;
	            default:
	            	break;
	        }
	        // Reached for every code, including INIT_FAIL, 1204 and 1300, so one request attempt
	        // always ends the service.
	        MobclickAgent.flush(StatisticService.this);
	        stopSelf();
	    }
	};
	
	private void Connection(String requrl, String requestType) {
		// Stays INIT_FAIL unless a branch below changes it; for example, a 403 status or an
		// IOException leaves it unchanged.
		int message = INIT_FAIL;
		InputStream is = null;
		URLConnection conn = null;
		// 获取服务器数据
		int response = -1;

		HttpURLConnection httpURLConnection = null;
		// 访问
		try {
			// 访问网络
			URL url = null;
			try{
				url = new URL(requrl);
			} catch (MalformedURLException e1) {
				LogOutput.err(TAG, "MalformedURLException");
				// This return still runs the outer finally, so the handler receives INIT_FAIL and
				// the service stops.
				return;
			}
			try{
				conn = url.openConnection();
			}catch (ProtocolException e) {
				LogOutput.err(TAG, "ProtocolException");
				return;
			} catch (IOException e) { 
				LogOutput.err(TAG, "HttpRequestTask.connection()  IOException");
				return;
			}

			conn.setConnectTimeout(UrlContainer.TIMEOUT);
			conn.setReadTimeout(UrlContainer.TIMEOUT);
			httpURLConnection = (HttpURLConnection) conn;
			httpURLConnection.setAllowUserInteraction(false);
			httpURLConnection.setInstanceFollowRedirects(true);
			httpURLConnection.setRequestMethod(requestType);
			httpURLConnection.setRequestProperty("User-Agent", UrlContainer.User_Agent);
			httpURLConnection.connect();

			// Calls connect again while the status is not 200 and the shared budget is positive;
			// with the initial 3, that is at most three extra calls.
			while (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK && connectTimes > 0) {
				LogOutput.log(TAG, "response = " + response + ", connectTimes = " + connectTimes);
				httpURLConnection.connect();
				connectTimes--;
			}

			response = httpURLConnection.getResponseCode();

			LogOutput.log(TAG, "response = " + response);
			// Reset before the status checks, so a 404 or 500 sends an empty body rather than an
			// earlier one.
			resultJson = "";
			if (response == HttpURLConnection.HTTP_OK) {
				is = httpURLConnection.getInputStream();
				resultJson = UrlContainer.convertStreamToString(is);
				message = INIT_SUCCESS;
			} else if (response == HttpURLConnection.HTTP_BAD_REQUEST){
				is = httpURLConnection.getErrorStream();
				// 错误响应可能没有内容
				if (is != null) {
					resultJson = UrlContainer.convertStreamToString(is);
					message = INIT_FAIL;
				}
			} else if (response == ADDRESS_NOT_FOUNT) {
				// No case in handleMessage matches 1204 or 1300, so they only lead to the flush
				// and stop.
				message = 1204;
			} else if (response == SERVER_ERR) {
				message = 1300;
			}
		} catch (MalformedURLException e) {
			LogOutput.err(TAG, "MalformedURLException");
		} catch (ProtocolException e) {
			LogOutput.err(TAG, "ProtocolException");
		} catch (IOException e) {
			LogOutput.err(TAG, "HttpRequestTask.connection()  IOException");
		} finally {
			// Runs on every path, including the early returns above, so each call queues exactly
			// one message; the connection is closed after the message is queued.
			Message msg = Message.obtain();
			msg.what = message;
			msg.obj = resultJson;
			handler.sendMessage(msg);
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogOutput.err(TAG, "HttpRequestTask.connection() is.close");
				}
			}
		}
	}
	
	/**
	 * 判断当前是否有可用网络
	 * @return
	 */
	public Boolean is_available_network()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		LogOutput.log(TAG, "networkInfo = " + networkInfo);
		// True whenever any active network is reported, without checking whether it is connected
		// yet; null means there is none.
		return ((networkInfo != null ) ?true: false);
	}
}
