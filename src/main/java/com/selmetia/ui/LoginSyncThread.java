/*
 * Syncs contacts after login on a background thread and resets the cache manager. It then
 * subscribes to each app-user number, dismisses the progress dialog and asks the login screen to
 * start the app. The observer service is started, and in test mode the database exported, only
 * when the sync succeeds.
 */
package com.selmetia.ui;

import android.app.ProgressDialog;
import android.content.Intent;

import com.selmetia.HowfarApplication;
import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsObserverService;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.xmpp.CacheManager;

class LoginSyncThread extends Thread {
	final LoginScreen screen;

	LoginSyncThread(LoginScreen screen, ProgressDialog dialog) {
		super();
		this.screen = screen;
		this.dialog = dialog;
	}

	private final ProgressDialog dialog;

	@Override
	public void run() {
		// The thread is built with no Runnable, so super.run() does nothing.
		super.run();
		boolean contactsSynced = ContactSync.syncContactsToServer(false);
		if (contactsSynced) {
			screen.startService(new Intent(screen.getApplicationContext(),
					ContactsObserverService.class));
			if (HowfarApplication.inTestMode)
				HowfarDatabaseHelper.getInstance().exportDatabase();
		}

		// The reset runs before the subscriptions below, so those subscriptions are made after it.
		// Subscribing happens even when the sync failed.
		CacheManager.getInstance().reset();

		String phones = HowfarDatabaseHelper.getInstance().getContactNumbers(
				",",
				"data_contact_app_user",
				"1");
		String contacts[] = phones.split(",");
		for (String contact : contacts) {
			if (contact.length() != 0) {
				CacheManager.getInstance().subscribe(contact);
			}
		}

		// The dialog may be null. It is dismissed before startApp runs.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}		
		screen.startApp();

	}
}
