/*
 * stubs/: plain stand-in of the GCM client's GCMRegistrar (push is not rebuilt). register() reaches
 * no network: it only keeps the sender ids in the "com.google.android.gcm" preferences. A
 * registration id arrives as the push service would send it: a REGISTRATION intent handed to the
 * app's GCMIntentService (see GCMBaseIntentService).
 */
package com.google.android.gcm;

import android.content.Context;
import android.text.TextUtils;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
				.putString("senderIds", TextUtils.join(",", senderIds)).apply();
	}
}
