/*
 * stubs/: plain stand-in of aSmack's SmackAndroid: Smack 4.0.7 runs on Android without it, so init
 * does nothing.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	/**
	 * aSmack set up its Android parts here; Smack 4.0.7 needs none.
	 */
	public static void init(Context context) {
	}
}
