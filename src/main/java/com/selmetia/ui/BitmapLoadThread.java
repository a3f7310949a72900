/*
 * Loads the chat contact's bitmap through the screen's XMPP connection on its own thread and
 * passes it to the chat adapter as the default avatar.
 */
package com.selmetia.ui;

import android.graphics.Bitmap;

class BitmapLoadThread extends Thread {

	final ChatScreen screen;
	
	BitmapLoadThread(ChatScreen screen){
		this.screen = screen;
	}
	
	public void run() {
		Bitmap bmp = screen.xmppConnection.loadBitmap(screen.contactNumber);
		screen.chatAdapter.setDefaultAvatar(bmp);
	}

}
