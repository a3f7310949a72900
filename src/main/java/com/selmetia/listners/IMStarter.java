/*
 * Broadcast receiver that disables the shared CacheManager on every intent it gets, ignoring the
 * intent's contents.
 */
package com.selmetia.listners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selmetia.xmpp.CacheManager;

public class IMStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        CacheManager.getInstance().setEnabled(false);
	}

}
