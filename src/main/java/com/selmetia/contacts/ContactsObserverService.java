package com.selmetia.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

/**
 * Keeps ContactsSyncObserver registered on the phone's contacts while it runs; started once the
 * contacts are synced. Not bindable.
 */
public class ContactsObserverService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				ContactsSyncObserver.getInstance());
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(ContactsSyncObserver.getInstance());
		super.onDestroy();
	}
}
