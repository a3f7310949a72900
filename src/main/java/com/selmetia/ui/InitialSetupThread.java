/*
 * Finishes first-time setup on a background thread. It syncs contacts to the server and marks the
 * user as logged in. If the sync succeeds, it starts the contacts observer service and subscribes
 * to each app-user number. In every case it then spins the progress wheel, opens the profile setup
 * screen and finishes the current screen.
 */
package com.selmetia.ui;

import android.content.Intent;

import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsObserverService;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.xmpp.CacheManager;

class InitialSetupThread extends Thread {

	// the screen now shown; a recreated screen replaces the one that started the thread
	volatile InitialSetupScreen screen;

	InitialSetupThread(InitialSetupScreen screen) {
		super();
		this.screen = screen;
	}

	@Override
	public void run() {

		boolean contactsSynced = ContactSync.syncContactsToServer(false);
		CacheManager.getInstance(screen).setLoggedIn(true);
		if (contactsSynced) {
			screen.startService(new Intent(screen.getApplicationContext(),
					ContactsObserverService.class));
			String phones = HowfarDatabaseHelper.getInstance()
					.getContactNumbers(",",
							"data_contact_app_user",
							"1");
			// Empty entries are skipped. An empty result splits into one empty string, so nothing
			// is subscribed.
			String[] contacts = phones.split(",");
			for (String contact : contacts) {
				if (contact.length() != 0) {
					CacheManager.getInstance().subscribe(contact);
				}
			}
		}
		screen.progressWheel.setSpinning(true);
		screen.startActivity(new Intent(screen.getApplicationContext(),
				ProfileSetupScreen.class));
		screen.finish();		
	}

}
