package com.selmetia.util;

import com.facebook.Session;

public class SessionUtil {

	/**
	 * Drops the active Facebook session, so the next connect starts a new one.
	 */
	public static void clearSession() {
		Session.setActiveSession(null);
	}
}
