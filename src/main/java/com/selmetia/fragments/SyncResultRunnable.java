/*
 * Runs on the UI thread after FriendSyncThread finishes, and gives the friend list a fresh cursor
 * from queryContactsWithProfiles.
 */
package com.selmetia.fragments;

import com.selmetia.db.HowfarDatabaseHelper;

class SyncResultRunnable implements Runnable {
	final FriendSyncThread thread;

	SyncResultRunnable(FriendSyncThread friendSyncThread) {
		thread = friendSyncThread;		
	}

	@Override
	public void run() {
		thread.frag.cursor = HowfarDatabaseHelper.getInstance().queryContactsWithProfiles();
		thread.frag.adapter.changeCursor(thread.frag.cursor);
	}
}
