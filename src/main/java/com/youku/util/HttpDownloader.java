/*
 * Fetches data over HTTP after checking connectivity: download reads a whole text response into a
 * String, while downFile streams a response into a file under path through FileUtils. Before
 * writing, downFile uses getInputSize to compare the response length with free storage. Each
 * request opens its own HttpURLConnection with a 4 s connect timeout, a 30 s read timeout and no
 * caching, and every call overwrites the url field. CheckNetworkState gates both entry points and
 * needs a Context that can supply the connectivity service.
 */
package com.youku.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.youku.ui.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {
	private URL url = null;
	private Context mContext;
	private ConnectivityManager manager = null;
	private Handler handler;
	
	public HttpDownloader(Context context){
		this.mContext = context;
	}
	
	public HttpDownloader(Context context,Handler handler){
		this.mContext = context;
		this.handler = handler;
	}
	
	/**
	 * Returns the body with line breaks removed, because readLine strips line terminators and the
	 * lines are appended directly. Returns null when there is no network or when anything fails,
	 * and a refused connection also shows a toast.
	 */
	public String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		boolean hasNet = CheckNetworkState();
		if (hasNet) {
			try {
				url = new URL(urlStr);
				HttpURLConnection urlConn = (HttpURLConnection) url
						.openConnection();	
				urlConn.setConnectTimeout(4000);
				urlConn.setReadTimeout(30000);
				urlConn.setUseCaches(false);
				buffer = new BufferedReader(new InputStreamReader(urlConn
						.getInputStream()));
				while ((line = buffer.readLine()) != null) {
					sb.append(line);
				}
			} catch (ConnectException e) {
				e.printStackTrace();
				Toast.makeText(mContext, R.string.connect_failed,
						Toast.LENGTH_SHORT).show();
				// Setting sb to null is the failure signal tested after the finally block.
				sb = null;
			} catch (Exception e) {
				e.printStackTrace();
				sb = null;
			} finally {
				try {
					buffer.close();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(sb != null)
			{
				return sb.toString();
			}		
		}
		return null;
	}
	
	/**
	 * Result codes: -1 means offline or failed, 1 means the file already exists, 2 means not
	 * enough free space, and 0 means written. The size probe opens a second connection, so the
	 * server is contacted twice for each download.
	 */
	public int downFile(String urlStr,String path,String fileName){
		InputStream inputStream = null;
		boolean hasNet = CheckNetworkState();

			if(!hasNet)
				{
				   return -1;
				}
			try{
		    	FileUtils fileUtils = new FileUtils(mContext,handler);
		    	if(fileUtils.isFileExist(path + fileName)){
		    		return 1;
		    	}
		    	else{
					inputStream = getInputStreamFromUrl(urlStr);
					int size = getInputSize(urlStr);
					// getContentLength gives -1 when the server sends no length, and -1 always
					// passes this check.
					if(size > FileUtils.getAvailaleSize())
					{
					    return 2;//sdcard空间不够
					}
					else
					{
					   File resultFile = fileUtils.write2SDFromInput(path,fileName,inputStream,size);
					   if(resultFile == null){
					   	   return -1;
					   }
					}	
		    	}
			}
			catch(Exception e){
				e.printStackTrace();
				return -1;
			}
		    finally{
		    	try{
		    		inputStream.close();
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}
		    }
		return 0;
	}

	public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException,IOException{      
	    url = new URL(urlStr);  
	    HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();  
	    urlConn.setConnectTimeout(4000);
	    urlConn.setReadTimeout(30000);
	    urlConn.setUseCaches(false);
	    InputStream inputStream=urlConn.getInputStream();   
	    return inputStream;  
	}   
	
	public int getInputSize(String urlStr) throws MalformedURLException,IOException{      
	    url = new URL(urlStr);  
	    HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();  
	    urlConn.setConnectTimeout(4000);
	    urlConn.setReadTimeout(30000);
	    urlConn.setUseCaches(false);
	    int size = urlConn.getContentLength();
	    urlConn.disconnect();
	    return size;  
	} 
	     
	
	/**
	 * Counts the mobile or Wi-Fi network as present when it is connected or still connecting. A
	 * missing NetworkInfo for either type leaves its state null, which matches neither test.
	 */
	public boolean CheckNetworkState() {
		 manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
		 NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 NetworkInfo.State state_wap = mobile == null ? null : mobile.getState();
		 NetworkInfo.State state_wifi = wifi == null ? null : wifi.getState();
		 if((state_wap == NetworkInfo.State.CONNECTED)|| (state_wap == NetworkInfo.State.CONNECTING) 
		 ||(state_wifi == NetworkInfo.State.CONNECTED)|| (state_wifi == NetworkInfo.State.CONNECTING)){
			 return true;
		 }	   
		   return false;	
	}
}
