/*
 * Re-queries the current thread's messages from the local database, keeps the new cursor on the
 * screen, and swaps it into the chat adapter.
 */
package com.selmetia.ui;

import com.selmetia.db.HowfarDatabaseHelper;

class ChatCursorRefreshRunnable implements Runnable {

	final ChatScreen screen;
	
	ChatCursorRefreshRunnable(ChatScreen screen) {
		this.screen = screen;
	}
	
	public void run() {
		screen.messageCursor = HowfarDatabaseHelper.getInstance(screen.getApplicationContext()).queryThreadDetails(screen.thread.threadId);
		screen.chatAdapter.changeCursor(screen.messageCursor);
	}
}
