package com.selmetia.xmpp;

import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.model.UserInfo;

class SaveContactThread extends Thread {
	final CacheManager owner;
	private final String contactJid;
	private final String contactName;


	SaveContactThread(CacheManager owner, String contactJid, String contactName) {
		this.owner = owner;
		this.contactJid = contactJid;
		this.contactName = contactName;
	}


	@Override
	public void run() {

		UserInfo userInfo = HowfarDatabaseHelper.getInstance().getProfile(this.contactJid);
		// A profile with no nickname is inserted with the JID as its nickname. Otherwise only its
		// status is overwritten with the contact name.
		if (userInfo.nickname == null || userInfo.nickname.length() == 0) {
			userInfo.status = contactName;
			userInfo.nickname = contactJid;
			HowfarDatabaseHelper.getInstance().insertProfile(userInfo);
		} else {
			userInfo.status = contactName;
			HowfarDatabaseHelper.getInstance().updateProfile(userInfo);
		}

	}
}
