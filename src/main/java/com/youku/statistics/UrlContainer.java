/*
 * Gathers device, SIM, screen and network details into Profile and builds the request URLs and
 * user agent from them. The constructor picks the API domain from Config.ISDEBUG. getProfile then
 * fills Profile, the version, User_Agent and the shared statistic query string, which getInitURL
 * and the static URL builders append. Because the domain and statistic are static, the builders
 * depend on a constructor call and a getProfile call having happened earlier in the process.
 * Before that, string building appends the text null in their place.
 */
package com.youku.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.youku.config.Config;
import com.youku.util.F;
import com.youku.util.InformationSave;
import com.youku.util.LogOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UrlContainer {
	public static final String TAG = "UrlContainer";
	
	/*
	來获得优酷API接口的前缀字符串
	*/
	public static final String OFFICIAL_YOUKU_WIRELESS_DOMAIN = "http://api.3g.youku.com/openapi-wireless/";
	public static final String TEST_YOUKU_WIRELESS_DOMAIN = "http://test.api.3g.youku.com/openapi-wireless/";
	/**
	 * Set by every constructor call, so it is null until the first UrlContainer is created.
	 */
	public static String YOUKU_WIRELESS_DOMAIN;
	
	
	public static String YOUKU_WIRELESS_LAYOUT_DOMAIN = "http://api.3g.youku.com/layout/";
	
	public static final String FORMAT_3GP = "2";
	/**
	 * The search URL builders in this class send only FORMAT_FLV.
	 */
	public static final String FORMAT_FLV = "5";
	public static final String FORMAT_3GPHD = "4";
	public static final String FORMAT_M3U8 = "6";
	// 连接超时时间
	public final static int TIMEOUT = 30000;
	// UA
	public static String User_Agent;
	/**
	 * Common query string of pid, guid, ver, operator and network, rebuilt by
	 * getStatisticsParameter; null before the first getProfile.
	 */
	public static String statistic;
	//==============消息通知===========
	/**
	 * 请求成功
	 */
	public static final int SEARCH_SUCCESS = 1106;
	/**
	 * 请求失败
	 */
	public static final int SEARCH_FAIL = 1107;
	/**
	 * 热词请求成功
	 */
	public static final int HOTWORDS_SUCCESS = 1108;
	/**
	 * 热词请求失败
	 */
	public static final int HOTWORDS_FAIL = 1109;
	/**
	 * 热词suggest请求成功
	 */
	public static final int SEARCH_SUGGEST_SUCCESS = 1110;
	/**
	 * 热词suggest请求失败
	 */
	public static final int SEARCH_SUGGEST_FAIL = 1111;
	
	
	public static final int SEARCH_SUCCESS2 = 1112;
	public static final int SEARCH_FAIL2 = 1113;
	//=============================================
	private Context mContext;
	
	/**
	 * Sent as the audiolang parameter by both getVideoUrl overloads.
	 */
	public static final int audiolang = 1;

	public String versionName;
	private TelephonyManager tMgr;
	
	
	public UrlContainer(Context context)
	{
		this.mContext = context;
		
		this.tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(Config.ISDEBUG)
			YOUKU_WIRELESS_DOMAIN = TEST_YOUKU_WIRELESS_DOMAIN;
		else
			YOUKU_WIRELESS_DOMAIN = OFFICIAL_YOUKU_WIRELESS_DOMAIN;
	}
	
	private void getWidthNHeight()
	{
		DisplayMetrics dm = new DisplayMetrics();
		dm = mContext.getResources().getDisplayMetrics();
		// Width and height in pixels for the current orientation, as reported by the resources'
		// display metrics.
		Profile.WT = dm.widthPixels;
		Profile.HT = dm.heightPixels;
		
	}
	
	/**
	 * 获取SharedPreference数据
	 */
	public String getPreference(String key) 
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, "");
	}

	
	/**
	 * Reads the whole stream line by line in the platform default charset and adds a newline after
	 * each line, so the lines "a" and "b" come back as "a\nb\n". A read error is swallowed and the
	 * text read so far is returned; the stream is closed here in every case.
	 */
	public static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try 
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e) 
		{
			
		} 
		finally 
		{
			try 
			{
			    is.close();
			} 
			catch (IOException e) 
			{
			}
		}
	   return sb.toString();
	}
	

	/**
	 * http拼接url避免出现中文和乱码
	 * @param url
	 * @return
	 */
	public static String URLEncoder(String url)
	{
		// Null or empty input gives an empty string; anything else is UTF-8 form-encoded, so "a
		// b/c" becomes "a+b%2Fc".
		if(url != null && !"".equals(url) )
			try 
			{
				url = java.net.URLEncoder.encode(url, "UTF-8");
			} 
			catch (NullPointerException e)
			{
			}
			catch (UnsupportedEncodingException e){}
		else
			url="";
			return url;
	}
	
	public static boolean isStringValid(String src)
	{
		// Whitespace-only text counts as empty, so "  " is invalid.
		if(src == null || src.trim().length() == 0)
			return false;
		else
			return true;
	}

	private String getMyUUID()
	{
		String uuid = null;
		try{
			final String tmDevice, tmSerial, androidId;
			tmDevice = tMgr.getDeviceId();
			tmSerial = tMgr.getSimSerialNumber();
			androidId = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			// The high 64 bits are the ANDROID_ID hash; the low 64 bits are the device id hash
			// shifted up 32 with the SIM serial hash ORed in. String.valueOf turns a null id into
			// "null", so only a null ANDROID_ID throws here, and any exception falls back to a
			// random UUID that differs on each call.
			UUID deviceUuid = new UUID(androidId.hashCode(),  ((long)String.valueOf(tmDevice).hashCode() << 32) | String.valueOf(tmSerial).hashCode());
			uuid = deviceUuid.toString();
		}catch(Exception err){
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}
	
	/**
	 * Only pid is always present; each other key is added only when its Profile value is
	 * non-blank. For example, with guid, ver and operator empty and a Wi-Fi network, the result is
	 * pid=<pid>&network=WIFI.
	 */
	public void getStatisticsParameter()
	{
		StringBuilder sb= new StringBuilder();
		sb.append("pid=").append(Profile.Wireless_pid);
		if(isStringValid(Profile.GUID))
			sb.append("&guid=").append(Profile.GUID);
		if(isStringValid(Profile.VER))
			sb.append("&ver="+ Profile.VER);
		if(isStringValid(Profile.OPERATOR))
			sb.append("&operator=" + Profile.OPERATOR);
		if(isStringValid(Profile.NETWORKTYPE))
			sb.append("&network=" + Profile.NETWORKTYPE);
		statistic = sb.toString();
	}
	
	private void getVersionName()
	{
		try
		{
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
			Profile.VER = versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Fallback version used when the app's own package info cannot be found.
			versionName = "2.3.1";
			Profile.VER = versionName;
		}
	}
	
	/**
	 * Appends statistic right after initial?, so getProfile must have run first. The device fields
	 * are taken from Profile as getProfile left them, while os is fixed to Android and os_ver is
	 * read directly from Build.
	 */
	public String getInitURL() {
		
		String url = null;
		StringBuilder sb = new StringBuilder();
		sb.append(YOUKU_WIRELESS_DOMAIN).append("initial?")
		.append(statistic)
		.append("&brand=").append(Profile.BRAND)
		.append("&btype=").append(Profile.BTYPE)
		.append("&os=Android")
		.append("&os_ver=").append(Build.VERSION.RELEASE)
		.append("&wt=").append(Profile.WT)
		.append("&ht=").append(Profile.HT)
		.append("&imei=").append(Profile.IMEI)
		.append("&imsi=").append(Profile.IMSI)
		.append("&mobile=").append(Profile.MOBILE)
		.append("&mac=").append(Profile.MAC)
		.append("&uuid=").append(Profile.UUID)
		.append("&time=").append(Profile.ACTIVE_TIME);
		url = sb.toString();
		return url;
	
	}
	
	public static String getPhonePid(){
		return Profile.Wireless_pid;
	}
	
	/***
	 * @param vid
	 * @param format
	 * @param language
	 * @return
	 */
	public static String getVideoUrl(String vid, String format, String language) {
		String en_language = F.URLEncoder(language);
		StringBuilder sb = new StringBuilder();
		// vid and format are appended unencoded, and statistic comes last with no trailing
		// separator.
		sb.append(YOUKU_WIRELESS_LAYOUT_DOMAIN).append("phone2_1/play?point=1&")
		.append("id=").append(vid).append("&")
		.append("pid=").append(Profile.Wireless_pid).append("&")
		.append("format=").append(format).append("&")
		.append("language=").append(en_language).append("&")
		.append("audiolang=").append(audiolang).append("&")
		.append("guid=").append(Profile.GUID).append("&")
		.append(statistic);

		return sb.toString();
	}
	
	/**
	 * Same URL as the three-argument form, plus a videostage parameter placed before language.
	 */
	public static String getVideoUrl(String video_id, String format, String language, int videostage){
		String en_language = F.URLEncoder(language);
		String url=YOUKU_WIRELESS_LAYOUT_DOMAIN +
						"phone2_1/play?point=1&"+
						"id=" + video_id + "&"+
						"pid=" + Profile.Wireless_pid + "&"+
						"format=" + format + "&"+
						"videostage=" + videostage + "&"+
						"language=" + en_language + "&" +
						"audiolang=" + audiolang + "&" +
						"guid=" + Profile.GUID + "&" +
						statistic;
		return url;
	}
	
	private void printProfile() {
		LogOutput.log(TAG, "Profile.Wireless_pid = " + Profile.Wireless_pid);
		LogOutput.log(TAG, "Profile.VER = " + Profile.VER);
		LogOutput.log(TAG, "Profile.ACTIVE_TIME = " + Profile.ACTIVE_TIME);
		LogOutput.log(TAG, "Profile.BRAND = " + Profile.BRAND);
		LogOutput.log(TAG, "Profile.BTYPE = " + Profile.BTYPE);
		LogOutput.log(TAG, "Profile.DEVICEID = " + Profile.DEVICEID);
		LogOutput.log(TAG, "Profile.HT = " + Profile.HT);
		LogOutput.log(TAG, "Profile.WT =" + Profile.WT);
		LogOutput.log(TAG, "Profile.IMEI = " + Profile.IMEI);
		LogOutput.log(TAG, "Profile.IMSI = " + Profile.IMSI);
		LogOutput.log(TAG, "Profile.MAC = " + Profile.MAC);
		LogOutput.log(TAG, "Profile.MOBILE = " + Profile.MOBILE);
		LogOutput.log(TAG, "Profile.NETWORKINFO = " + Profile.NETWORKINFO);
		LogOutput.log(TAG, "Profile.NETWORKTYPE = " + Profile.NETWORKTYPE);
		LogOutput.log(TAG, "Profile.OPERATOR = " + Profile.OPERATOR);		
		LogOutput.log(TAG, "Profile.OS = " + Profile.OS);		
		LogOutput.log(TAG, "User_Agent = " + User_Agent);
		LogOutput.log(TAG, "Profile.UUID = " + Profile.UUID);
	}
	
	/**
	 * Always returns true. The order of steps matters: the version is read before
	 * getPhoneUserAgent, which uses Profile.VER. GUID, VER, OPERATOR and NETWORKTYPE are all set
	 * before getStatisticsParameter, which copies them.
	 */
	public boolean getProfile() {
		boolean result = true;
		getWidthNHeight();
		Profile.DEVICEID = Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		Profile.ACTIVE_TIME = InformationSave.getActiveTime(mContext);
		
		// Each value is URL-encoded, so a null from TelephonyManager becomes an empty string; IMSI
		// is filled with the SIM serial number.
		Profile.MOBILE = UrlContainer.URLEncoder(tMgr.getLine1Number());
		Profile.IMEI = UrlContainer.URLEncoder(tMgr.getDeviceId());
		Profile.IMSI = UrlContainer.URLEncoder(tMgr.getSimSerialNumber());
		
		// Produces name_code; for example, the name Carrier and the code 12345 give Carrier_12345.
		// If only one part is valid, a null other part appears as the text null.
		if (isStringValid(tMgr.getSimOperatorName()) || isStringValid(tMgr.getSimOperator()))
		    Profile.OPERATOR = UrlContainer.URLEncoder(tMgr.getSimOperatorName() + "_" + tMgr.getSimOperator());
		else
		    Profile.OPERATOR = "";
		
		// OS starts as "Android", which has 7 characters, so the release is appended only once:
		// with release 4.4 it becomes Android4.4. Later calls see the longer value and leave it
		// alone.
		if(Profile.OS.length() == 7)
			Profile.OS = UrlContainer.URLEncoder(Profile.OS +Build.VERSION.RELEASE);
		Profile.BRAND = UrlContainer.URLEncoder(Build.BRAND);
		Profile.BTYPE = UrlContainer.URLEncoder(Build.MODEL);

		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// MAC keeps its previous value when the Wi-Fi connection info reports none.
		if(wifi.getConnectionInfo().getMacAddress()!= null)
		    Profile.MAC = wifi.getConnectionInfo().getMacAddress();
		
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		Profile.NETWORKTYPE = networkInfo == null ? "":networkInfo.getTypeName();
		Profile.NETWORKINFO = networkInfo == null ? "":networkInfo.toString();
		
		// A UUID is generated only when both IMEI and MAC are blank; otherwise Profile.UUID keeps
		// its previous value, which is empty by default.
		if(Profile.IMEI.trim().equals(""))
		{
			if(Profile.MAC.trim().equals(""))
			{
				Profile.UUID = getMyUUID();
			}
		}
		// Empty until StatisticService has saved a guid from the server.
		Profile.GUID = InformationSave.getGuid(mContext);
		
		
		getVersionName();
		User_Agent = getPhoneUserAgent();
		getStatisticsParameter();
		printProfile();
		
		return result;
	}
	
	public static String getPhoneUserAgent(){
		// For example, version 2.3.1 on Android 4.4 with model X gives
		// UPlayer;2.3.1;Android;4.4;X.
		return "UPlayer;"+Profile.VER+";Android;"+Build.VERSION.RELEASE+";"+Build.MODEL;
	}
	
	public static String getSearchVideosForPhoneURL(String key)
	{
		StringBuilder sb = new StringBuilder();
		// Ends with pg= so the caller appends the page number; the fields list keeps its |
		// separators unencoded.
		sb.append(YOUKU_WIRELESS_DOMAIN).append("videos/search/")
		.append(UrlContainer.URLEncoder(key)).append("?")
		.append("format=").append(FORMAT_FLV).append("&")
		.append(statistic).append("&")
		.append("fields=vid|repu|dura|titl|img").append("&")
		.append("pg=");
		return sb.toString();
	}
	
	
	public static String getSearchShowsForPhoneURL(String key)
	{
		StringBuilder sb = new StringBuilder();
		// Built like the video search URL, with a show field list and the same trailing pg= for
		// the caller's page number.
		sb.append(YOUKU_WIRELESS_DOMAIN).append("shows/search/")
		.append(UrlContainer.URLEncoder(key)).append("?")
		.append("format=").append(FORMAT_FLV).append("&")
		.append(statistic).append("&")
		.append("fields=sid|snam|desh|sturl|lvid|fvid|etot|elas|repu|stvv").append("&")
		.append("pg=");
		return sb.toString();
	}
	
	public static String getHotWordsURL(){
		StringBuilder sb = new StringBuilder();
		sb.append(YOUKU_WIRELESS_DOMAIN).append("keywords/recommend?")
		.append("pz=").append(8).append("&")
		.append("type=").append("phone").append("&")
		.append(statistic);		
		return sb.toString();
	}
	
	public static String getSearchKeywordSuggestUrl(String key, int suggestCount){
		StringBuilder sb = new StringBuilder();
		// Here statistic comes before keywords, and pz takes suggestCount as given, without any
		// range check.
		sb.append(YOUKU_WIRELESS_DOMAIN).append("keywords/suggest?").append(statistic).append("&").append("keywords=")
				.append(UrlContainer.URLEncoder(key)).append("&").append("pz=").append(suggestCount);
		return sb.toString();
	}
}
