/*
 * Reports whether the active network is Wi-Fi and formats the Wi-Fi interface address as dotted
 * text.
 */
package com.youku.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetWorkUtil {
	public static final String NO_WIFI="0.0.0.0";
	public static Boolean hasWiFi(Context context)
	{
		Boolean hasWiFi=false;
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as no Wi-Fi.
		NetworkInfo network = conn.getActiveNetworkInfo();
		if(network==null)
		{
			hasWiFi =false;
		}
		else if (!network.getTypeName().toLowerCase().contains("wifi"))
		{
            hasWiFi =false;
		}
		else
		{
			hasWiFi =true;
		}
		return hasWiFi;
	}
    public static String getLocalIpAddress(Context context) {
    	String ipStr=null;
    	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        if(wifiinfo==null)
        {
	        ipStr=NO_WIFI;
        }
        else
		{
	        // An adapter without an address reports 0, which formats to the same text as NO_WIFI.
	        int ipAddress = wifiinfo.getIpAddress();
			ipStr=intToIp(ipAddress);
		}
        	
        return ipStr;

    }
    /**
     * Reads the int low byte first, so 0x0100A8C0 gives 192.168.0.1.
     */
    public static String intToIp(int i)
    {
    	return (i&0xFF)+"."+
    	((i>>8)&0xFF)+"."+
    	((i>>16)&0xFF)+"."+
    	(i>>24&0xFF);
    }           
}
