/*
 * Stores a contact's status in the local profile database on a background thread, either creating
 * the profile or updating the existing one.
 */
package com.selmetia.xmpp;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.UserInfo;

class SaveContactThread extends Thread {
	final CacheManager owner;
	private final String number;
	private final String status;


	SaveContactThread(CacheManager owner, String number, String status) {
		this.owner = owner;
		this.number = number;
		this.status = status;
	}


	@Override
	public void run() {

		// The result is used directly, so getProfile must return an object even for an unknown
		// number.
		UserInfo userInfo = HowfarDatabaseHelper.getInstance().getProfile(this.number);
		// A profile with no number is inserted under this number. Otherwise only its status is
		// overwritten.
		if (userInfo.number == null || userInfo.number.length() == 0) {
			userInfo.status = status;
			userInfo.number = number;
			HowfarDatabaseHelper.getInstance().insertProfile(userInfo);
		} else {
			userInfo.status = status;
			HowfarDatabaseHelper.getInstance().updateProfile(userInfo);
		}

	}
}
