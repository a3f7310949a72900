/*
 * A single content observer for the process. Whenever it is notified, it reconciles phone numbers
 * and then names through ContactSync. If numbers changed and the user is logged in, it requests an
 * expedited manual sync for the first account of the app's account type. That request is marked so
 * that ContactsSyncAdapter skips the reconciliation this observer has just done.
 */
package com.selmetia.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.selmetia.HowfarApplication;
import com.selmetia.util.Prefs;

public class ContactsSyncObserver extends ContentObserver {
	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static ContactsSyncObserver instance = null;

	private ContactsSyncObserver(Handler handler) {
		super(handler);
	}

	public static ContactsSyncObserver getInstance() {
		if (instance == null) {
			synchronized (ContactsSyncObserver.class) {
				// A second check inside the lock, so two threads that both pass the outer check
				// still create only one observer.
				if (instance == null)
					instance = new ContactsSyncObserver(null);
			}
		}
		return instance;
	}

	@Override
	public boolean deliverSelfNotifications() {
		// Changes this app makes itself are reconciled too.
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		// Routes the older single-argument callback into the two-argument one, so both share one
		// body.
		onChange(selfChange, null);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// Uses the same class monitor as getInstance, so overlapping notifications reconcile one
		// after another.
		synchronized (ContactsSyncObserver.class) {
			boolean phoneNumSynced = ContactSync.reconcileNumbers();
			if (phoneNumSynced && Prefs.getBoolean("user-logged-in", false))
				requestAccountSync();
			boolean contactNamesSynced = ContactSync.reconcileNames();
			if (contactNamesSynced || phoneNumSynced)
				resetState();
		}
	}

	private void resetState() {
	}

	private void requestAccountSync() {
		Account[] accounts = AccountManager.get(HowfarApplication.appContext)
				.getAccountsByType("com.selmetia.android.account");
		// With no account of this type, no sync is requested.
		if (accounts.length > 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			// Tells ContactsSyncAdapter.onPerformSync to skip both reconcile calls, because they
			// have just run here.
			bundle.putBoolean("key-sync-prepare-db", true);
			bundle.putLong("key-sync-initiate-time",
					System.currentTimeMillis());
			ContentResolver.requestSync(accounts[0], "com.selmetia.providers.AppContactsDataContentProvider",
					bundle);
		}
	}
}
