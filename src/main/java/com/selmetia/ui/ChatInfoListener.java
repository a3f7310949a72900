/*
 * Handles the contact-info reply for a chat. When errorCode is 0, it syncs the returned profiles
 * into the database, reloads the contact, and copies the name into the action bar title and the
 * name and image into the thread.
 */
package com.selmetia.ui;

import org.json.JSONObject;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.listners.ApiResponseListener;
import com.selmetia.util.ProfileParser;

class ChatInfoListener implements ApiResponseListener{

	final ChatScreen screen;
	
	ChatInfoListener(ChatScreen screen) {
		this.screen = screen;
	}
	
	@Override
	public void onComplete() {

	}

	@Override
	public void onResponse(String responseString) {
		try {
			JSONObject json = new JSONObject(responseString);
			// optInt returns 0 when the key is absent, so a reply without errorCode also counts as
			// success.
			if (json.optInt("errorCode") == 0) {
				
				// sync the profiles now
				ProfileParser.syncProfiles(responseString);
				
				// set title, query database now
				screen.userProfile = HowfarDatabaseHelper.getInstance().getContact(screen.contactNumber, false);
				
				// The database sync and contact reload still run while the activity is finishing.
				// Only the title and thread updates are skipped.
				if (!screen.isFinishing()) {
					screen.getSupportActionBar().setTitle(screen.userProfile.name);
					screen.thread.userName = screen.userProfile.name;
					screen.thread.userImage = screen.userProfile.image;
				}
			}
			
		} catch (Exception e) {
			// Any exception, from parsing or from the updates, is only printed, and the old title
			// stays.
			e.printStackTrace();
		}
		
	}
	
	

}
