package com.selmetia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Logger {
	
	public static boolean enabled = false;
	
	public static void writeLog(String text, boolean append) {
		if (Logger.enabled) {
			try {
				if (text == null || text.length() == 0) {
					text = "Its null or empty";
				}
				text = currentTimeString() + "=>" + text;
				
				File logFile = new File(StorageUtil.getLogsDir(), "hafa-logs" + ".txt");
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
}
