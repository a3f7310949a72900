package com.selmetia.util;

import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.util.Base64;
import org.json.JSONArray;

/**
 * Phone number forms. A phone-book number is kept normalised (digits, with a leading "+" if it had
 * one); the server knows a user as "+" and the E.164 digits; Prefs "country-code" holds the dial
 * code without "+".
 */
public class PhoneEncoder {

	/**
	 * Keeps the digits and a leading "+": "+234 (803) 123-4567" gives "+2348031234567". Null gives
	 * "".
	 */
	public static String normalize(String number) {
		if (number == null)
			return "";
		String digits = number.replaceAll("[^0-9]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	/**
	 * E.164 with "+", the stored country code filling in a national number: with code 234,
	 * "08031234567" and "8031234567" give "+2348031234567"; "002348031234567", "2348031234567" and
	 * "+2348031234567" give the same.
	 */
	public static String toE164(String number) {
		number = normalize(number);
		if (number.startsWith("+"))
			return number;
		if (number.startsWith("00"))
			return "+" + number.substring(2);
		String code = Prefs.getString("country-code", "");
		if (number.startsWith("0"))
			return "+" + code + number.substring(1);
		if (code.length() > 0 && number.startsWith(code))
			return "+" + number;
		return "+" + code + number;
	}

	/**
	 * The form the server takes numbers in: Base64 of the text as given, a number or a
	 * comma-separated list of numbers.
	 */
	public static String encode(String numbers) {
		return Base64.encodeBytes(numbers.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Finds the dial code that the own number (Prefs "user-name") starts with, the longest of the
	 * codes in assets/countrylist.json, stores it in Prefs "country-code" and returns it; "" when
	 * none matches, and then nothing is stored.
	 */
	public static String detectCountryCode() {
		String number = Prefs.getString("user-name", "");
		if (number.startsWith("+"))
			number = number.substring(1);
		String found = "";
		try {
			JSONArray countries = new JSONArray(Helpers.readAssetFile("countrylist.json"));
			for (int i = 0; i < countries.length(); i++) {
				String code = countries.getJSONObject(i).optString("code").replace("+", "").trim();
				if (code.length() > found.length() && number.startsWith(code))
					found = code;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (found.length() > 0)
			Prefs.putString("country-code", found);
		Logger.logInfo("Detected country code:" + found);
		return found;
	}
}
