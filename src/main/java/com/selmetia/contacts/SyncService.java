/*
 * Keeps one ContactsSyncAdapter shared by all service instances: onCreate builds it lazily under a
 * double-checked lock on LOCK, and onBind hands its binder to the sync framework.
 */
package com.selmetia.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
	private static final Object LOCK = new Object();
	private static ContactsSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		if(syncAdapter == null){
			/*
			 * Create the sync adapter as a singleton.
			 */
			synchronized (LOCK){
				if(null == syncAdapter){
					syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
