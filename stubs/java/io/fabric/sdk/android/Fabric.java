/*
 * stubs/: plain stand-in of the crash-reporting kit's starter (Fabric), which is not available here:
 * it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

	/**
	 * Would start the crash-reporting kits for the app; does nothing.
	 */
	public static void with(Context context, Crashlytics... kits) {
	}
}
