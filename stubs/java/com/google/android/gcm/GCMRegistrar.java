/*
 * stubs/: plain stand-in of the GCM client's GCMRegistrar (push is not rebuilt): register() does
 * nothing. A registration id arrives as the push service would send it: a REGISTRATION intent
 * handed to the app's GCMIntentService (see GCMBaseIntentService).
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
	}
}
