/*
 * Converts timestamp strings in the pattern dd-MM-yyyy HH:mm:ss:SSS, which currentTimestamp
 * produces, into times of day, custom formats and relative phrases. Each parser returns its input
 * unchanged when parsing fails. shortRelativeTime instead takes epoch seconds and abbreviates the
 * English phrase from DateUtils.
 */
package com.selmetia.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class TimeFormatter {
	
	public static String toTimeOfDay(String timestamp) {
		String time = timestamp;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
			Date date = sdf.parse(timestamp);
			
			sdf = new SimpleDateFormat("HH:mm");
			// Keeps only hours and minutes, so a parsed time of 14:07:09 gives 14:07.
			time = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
	public static String formatDate(String timestamp, String format) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
			Date date = sdf.parse(timestamp);
			
			// An invalid pattern throws here and is caught, so the original timestamp is returned.
			sdf = new SimpleDateFormat(format);
			timestamp = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}
	
	public static String relativeTime(String timeString) {
		String relativeTime = timeString;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
			Date date = sdf.parse(timeString);
			
			Calendar calendar = Calendar.getInstance();
		    calendar.setTime(date);
			// DateUtils phrases the time against the current time, in the device locale.
			relativeTime = DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis()).toString();
		} catch (Exception e) {
		}
		return relativeTime;
	}
	
	public static String shortRelativeTime(long time) {
		String relativeTime = "";

		// The input is seconds since the epoch, while DateUtils expects milliseconds.
		long timeInMillis = time * 1000;
		try {
			relativeTime = DateUtils.getRelativeTimeSpanString(timeInMillis).toString();
			// Every test reads the current string, and an abbreviation such as 5m contains none of
			// the later words, so at most one rewrite applies. The words are English, so phrases
			// in other locales pass through unchanged.
			if (relativeTime.contains("minute")) {
				StringTokenizer tokenizer = new StringTokenizer(relativeTime, " ");
				if (relativeTime.startsWith("in ")) {
					// Any future time within minutes collapses to 0m, while 5 minutes ago becomes
					// 5m from its leading number.
					relativeTime = "0m";
				} else {
					String token = tokenizer.nextToken();
					relativeTime = token + "m";
				}
			}
			if (relativeTime.contains("hour")) {
				StringTokenizer tokenizer = new StringTokenizer(relativeTime, " ");
				String token = tokenizer.nextToken();
				
				relativeTime = token + "h";
			}
			// Only the plural matches, so a singular day phrase is left as it is.
			if (relativeTime.contains("days")) {
				StringTokenizer tokenizer = new StringTokenizer(relativeTime, " ");
				String token = tokenizer.nextToken();
				
				relativeTime = token + "d";
			}
			if (relativeTime.contains("week")) {
				StringTokenizer tokenizer = new StringTokenizer(relativeTime, " ");
				String token = tokenizer.nextToken();
				
				relativeTime = token + "wk";
			}
			if (relativeTime.contains("month")) {
				StringTokenizer tokenizer = new StringTokenizer(relativeTime, " ");
				String token = tokenizer.nextToken();
				
				relativeTime = token + "mth";
			}
			if (relativeTime.contains("year")) {
				StringTokenizer tokenizer = new StringTokenizer(relativeTime, " ");
				String token = tokenizer.nextToken();
				
				relativeTime = token + "yr";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return relativeTime;
	}
	
	public static String currentTimestamp() {
		Date now = Calendar.getInstance().getTime();
		
		String timestamp = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
			// Uses the default time zone, the same one the parsers above assume.
			timestamp = sdf.format(now);
		} catch (Exception e) {
		}
		return timestamp;
	}
}
