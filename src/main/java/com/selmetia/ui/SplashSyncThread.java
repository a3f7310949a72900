/*
 * Runs the contacts sync on a separate thread, off the splash screen's thread.
 */
package com.selmetia.ui;

import com.selmetia.contacts.ContactSync;

class SplashSyncThread extends Thread{
	
	final SplashScreen screen;
	
	SplashSyncThread(SplashScreen screen){
		this.screen = screen;
	}
	
	public void run() {
		ContactSync.startContactsSync();
	}
}
