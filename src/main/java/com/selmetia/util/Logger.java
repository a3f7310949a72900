/*
 * Static logging helpers send each message to logcat, gated by per-category flags. They also
 * append it, with a time stamp and a level prefix, to one text file in the logs directory, gated
 * by the master enabled flag. Each level method goes through writeLog, which opens, writes and
 * closes the file for every line, so no handle is kept between calls.
 */
package com.selmetia.util;

import android.util.Log;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {
	
	/**
	 * Defaults to false, so nothing reaches the file until it is set; logcat output is unaffected.
	 */
	public static boolean enabled = false;
	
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

	public static void writeLog(String text, boolean append) {
		if (Logger.enabled) {
			try {
				// A null or empty message is replaced by a placeholder, so every file line has
				// text.
				if (text == null || text.length() == 0) {
					text = "Its null or empty";
				}
				// Gives lines such as 14:03:07:512=>d::hello; a failed clock format leaves only
				// the arrow before the text.
				text = currentTimeString() + "=>" + text;
				
				File logFile = new File(StorageUtil.getLogsDir(), "hafa-logs.txt");
				// Passing false for append would truncate the log; every level method here passes
				// true.
				FileOutputStream fos = new FileOutputStream(logFile, append);
		    	
		    	fos.write(text.getBytes());
		    	fos.write("\r\n".getBytes());
		    	fos.flush();
		    	fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	private static String currentTimeString() {
		String timestamp = "";
		try {
			Date now = Calendar.getInstance().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
			timestamp = sdf.format(now);
		} catch (Exception e) {
		}
		return timestamp;
	}

	public static void logError(String str)
	{
		if(Logger.debugLogEnabled)
		{
			Log.e(Logger.TAG,str);
		}
		// The prefix letter marks the level in the file log: e, d, i, h, x and xe.
		Logger.writeLog("e::"+str,true);
	}
	
	public static void logDebug(String str)
	{
		if(Logger.debugLogEnabled)
		{
			Log.d(Logger.TAG,str);
		}
		Logger.writeLog("d::"+str,true);
	}
	
	public static void logInfo(String str)
	{
		if(Logger.debugLogEnabled)
		{
			Log.i(Logger.TAG,str);
		}
		Logger.writeLog("i::"+str,true);
	}
	
	public static void logHttp(String str)
	{
		if(Logger.httpLogEnabled)
		{
			Log.i(Logger.HTTP_TAG,str);
		}
		Logger.writeLog("h::"+str,true);
	}
	
	public static void logChat(String str)
	{
		if(Logger.chatLogEnabled)
		{
			Log.i(Logger.CHAT_TAG,str);
		}
		Logger.writeLog("x::"+str,true);
	}
	
	public static void logChatError(String str)
	{
		if(Logger.chatLogEnabled)
		{
			Log.e(Logger.CHAT_TAG,String.valueOf(str));
		}
		Logger.writeLog("xe::"+str,true);
	}
	
	/**
	 * Goes to logcat only and is never written to the file log.
	 */
	public static void logMessage(Message message)
	{
		if(Logger.debugLogEnabled)
		{
			StringBuilder sb = new StringBuilder();
			String from = message.getFrom();
			String body = message.getBody();
			// Through string concatenation, a null sender or body prints as the text null.
			sb.append("From:" + from);
			sb.append("||Body:" + body);
			Log.i(TAG,sb.toString());
		}
	}
}
