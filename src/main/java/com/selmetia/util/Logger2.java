package com.selmetia.util;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;

public class Logger2
{
	/**
	 * These flags only gate logcat output. Every level except logMessage is written to the file
	 * log regardless.
	 */
	public static boolean debugLogEnabled = true;
	public static boolean chatLogEnabled = true;
	public static boolean httpLogEnabled = true;
	
	private static String TAG = "howfar::";
	private static String CHAT_TAG = "howfar-Chat::";
	private static String HTTP_TAG = "howfar-Http::";

	public static void logError(String str)
	{
		if(Logger2.debugLogEnabled)
		{
			Log.e(Logger2.TAG,str);
		}
		// The prefix letter marks the level in the file log: e, d, i, h, x and xe.
		Logger.writeLog("e::"+str,true);
	}
	
	public static void logDebug(String str)
	{
		if(Logger2.debugLogEnabled)
		{
			Log.d(Logger2.TAG,str);
		}
		Logger.writeLog("d::"+str,true);
	}
	
	public static void logInfo(String str)
	{
		if(Logger2.debugLogEnabled)
		{
			Log.i(Logger2.TAG,str);
		}
		Logger.writeLog("i::"+str,true);
	}
	
	public static void logHttp(String str)
	{
		if(Logger2.httpLogEnabled)
		{
			Log.i(Logger2.HTTP_TAG,str);
		}
		Logger.writeLog("h::"+str,true);
	}
	
	public static void logChat(String str)
	{
		if(Logger2.chatLogEnabled)
		{
			Log.i(Logger2.CHAT_TAG,str);
		}
		Logger.writeLog("x::"+str,true);
	}
	
	public static void logChatError(String str)
	{
		if(Logger2.chatLogEnabled)
		{
			Log.e(Logger2.CHAT_TAG,new StringBuilder(String.valueOf(str)).toString());
		}
		Logger.writeLog("xe::"+str,true);
	}
	
	/**
	 * Goes to logcat only and is never written to the file log.
	 */
	public static void logMessage(Message message)
	{
		if(Logger2.debugLogEnabled)
		{
			StringBuilder sb = new StringBuilder();
			String from = message.getFrom();
			String body = message.getBody();
			sb.append("From:" + from);
			sb.append("||Body:" + body);
			Log.i(TAG,sb.toString());
		}
	}
}
