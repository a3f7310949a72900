/*
 * Runs when the platform performs a sync for the account. Unless the requester already prepared
 * the database, it first reconciles phone numbers through ContactSync. It then starts
 * ContactsWorkerService once for the comma-joined numbers with status 2, as an update, and once
 * for those with status 3, as a delete. Finally it reconciles names, under the same skip rule.
 */
package com.selmetia.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.selmetia.util.Logger;

public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Kept so that intents can be built and the worker service started from the sync thread.
	 */
	private final Context context;

	public ContactsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
		Logger.logInfo("Sync Adapter created");
	}

	/**
	 * AbstractThreadedSyncAdapter calls this on its own background thread, so the blocking
	 * ContactSync calls here stay off the UI thread.
	 */
	@Override
	public void onPerformSync(Account account, Bundle syncBundle,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		Logger.logInfo("Sync Adapter triggers");
		// Skipped when the requester already prepared the contacts database
		if (syncBundle == null
				|| !syncBundle.containsKey("key-sync-prepare-db"))
			ContactSync.reconcileNumbers();
		Bundle serviceBundle = new Bundle();
		// check for added numbers
		String addedNumbers = ContactSync.getNumbersByStatus(2, ",");
		Logger.logInfo("Added Numbers are: " + addedNumbers);
		// An empty string means no numbers have this status, and no intent is sent.
		if (addedNumbers.length() > 0) {
			serviceBundle.putString("key-contact-numbers", addedNumbers);
			serviceBundle.putString("key-contact-work",
					"val-contact-update");
			Intent intent = new Intent(context, ContactsWorkerService.class);
			intent.putExtras(serviceBundle);
			context.startService(intent);
		}

		// check for deleted numbers
		String deletedNumbers = ContactSync.getNumbersByStatus(3,
				",");
		Logger.logInfo("Deleted Numbers are: " + deletedNumbers);
		if (deletedNumbers.length() > 0) {
			// serviceBundle is reused, and these puts overwrite both keys, so the delete intent
			// carries only the deleted list. The update intent already copied the earlier values
			// through putExtras.
			serviceBundle.putString("key-contact-numbers", deletedNumbers);
			serviceBundle.putString("key-contact-work",
					"val-contact-delete");
			Intent intent = new Intent(context, ContactsWorkerService.class);
			intent.putExtras(serviceBundle);
			context.startService(intent);
		}
		// Skipped when the requester already prepared the contacts database
		if (syncBundle == null
				|| !syncBundle.containsKey("key-sync-prepare-db"))
			ContactSync.reconcileNames();
	}
}
