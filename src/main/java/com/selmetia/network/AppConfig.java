package com.selmetia.network;

public class AppConfig {

	public static String adminEmail="admin@app.example";

	// the API and picture server (https://<host>/api/index.php, /hafa/, /media/, /files/, /app/)
	public static String serverUrl="https://203.0.113.10";
	// the server that contact sync and the contacts worker post to
	public static String syncServerUrl="https://203.0.113.21";

	// the chat (XMPP) server
	public static String xmppHost="203.0.113.10";
	public static int xmppPort=5222;
	public static String xmppServiceName="203.0.113.10";

	public static boolean isNotEmpty(String str) {
		return (str != null && str.length() > 0);
	}
}
