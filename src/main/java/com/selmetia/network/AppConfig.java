package com.selmetia.network;

public class AppConfig {

	public static String adminEmail="admin@app.example";

	public static boolean isNotEmpty(String str) {
		return (str != null && str.length() > 0);
	}
}
