package com.selmetia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selmetia.contacts.ContactSync;

/**
 * Runs the contact sync off the UI thread, then posts the list refresh back to it.
 */
class FriendSyncThread extends Thread {
	final FavouritesFragment frag;
	private final ProgressDialog progressDialog;

	FriendSyncThread(FavouritesFragment favouritesFragment,
			ProgressDialog progressDialog) {
		frag = favouritesFragment;
		this.progressDialog = progressDialog;
	}

	@Override
	public void run() {
		super.run();
		// resetAppUsers runs before syncContactsToServer.
		ContactSync.resetAppUsers();
		ContactSync.syncContactsToServer(false);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Activity activity = frag.getActivity();
		// changeCursor updates views, so the refresh must run on the UI thread; a screen the user
		// has left has none to refresh.
		if (activity != null)
			activity.runOnUiThread(new SyncResultRunnable(this));
	}
}
