/*
 * Reports connectivity using the ConnectivityManager and TelephonyManager system services, reached
 * through the application context. isNetworkAvailable accepts a connected Wi-Fi network outright.
 * Otherwise it needs both the telephony check from isMobileDataConnected and an active network in
 * the CONNECTED state.
 */
package com.selmetia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.selmetia.HowfarApplication;

public abstract class NetworkUtils
{
	public static boolean isNetworkAvailable()
	{
		boolean connected = false;
		
		if(isWifiConnected())
		{
			connected = true;
		}
		else
		{
			ConnectivityManager cm = (ConnectivityManager)
					HowfarApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(isMobileDataConnected())
			{
				if(cm!=null)
				{
					NetworkInfo ntInfo = cm.getActiveNetworkInfo();
					if(ntInfo!=null)
					{
						NetworkInfo.State state = ntInfo.getState();
						if(state!=null)
						{
							connected = (state==NetworkInfo.State.CONNECTED);
						}
					}
				}
			}
		}
		return connected;
	}
	
	public static boolean isWifiConnected()
	{
		ConnectivityManager cm = (ConnectivityManager)HowfarApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(netInfo!=null&&netInfo.getState()==NetworkInfo.State.CONNECTED)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * GSM phones count as connected when the SIM operator string has at least five characters, and
	 * CDMA phones when the network type is known. Any other phone type returns false.
	 */
	public static boolean isMobileDataConnected()
	{
		boolean mobileConnected = false;
		TelephonyManager telephonyManager = (TelephonyManager)HowfarApplication.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
		{
			 mobileConnected = (telephonyManager.getSimOperator()!=null&&telephonyManager.getSimOperator().length()>=5);
		}
		else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
		{
			mobileConnected = (telephonyManager.getNetworkType()!=TelephonyManager.NETWORK_TYPE_UNKNOWN);
		}
		return mobileConnected;
	}
}
