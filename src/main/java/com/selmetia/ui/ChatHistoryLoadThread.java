/*
 * Reads the numbers not yet synced from the database on a background thread and asks the chat
 * screen to sync them.
 */
package com.selmetia.ui;

import com.selmetia.db.HowfarDatabaseHelper;

class ChatHistoryLoadThread extends Thread {
	
	final ChatScreen screen;
	
	ChatHistoryLoadThread(ChatScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		String nonSynced = HowfarDatabaseHelper.getInstance().getNonSyncedNumbers();
		// Strings of two characters or fewer are treated as having nothing to sync.
		if (nonSynced.length() > 2) {
			screen.syncNonSyncedNumbers(nonSynced);
		}
	}
}
