/*
 * Builds the ContentValues for one tb_contact_data row. It also holds the content URI under which
 * the contact-data provider reports newly inserted rows.
 */
package com.selmetia.db;

import android.content.ContentValues;
import android.net.Uri;

public class ContactDataRow {

	public static final Uri contentUri = Uri
			.parse("content://com.selmetia.providers.AppContactsDataContentProvider/tb_contact_data");

	/**
	 * Maps each argument to its column in order. App-user, friend, presence and status flags are
	 * stored as ints, not booleans.
	 */
	public static ContentValues create(long contactId,
			long contactDataId, String contactNumber, String contactEnumber,
			int isAppUser, int friendStatus, String resource, int presence, int contactStatus) {

		ContentValues cv = new ContentValues();
		cv.put("data_contact_id", contactId);
		cv.put("data_contact_data_id", contactDataId);
		cv.put("contact_number", contactNumber);
		cv.put("contact_e_number", contactEnumber);
		cv.put("data_contact_app_user", isAppUser);
		cv.put("friend_status", friendStatus);
		cv.put("friend_resource", resource);
		cv.put("friend_presence", presence);
		cv.put("contact_status", contactStatus);

		return cv;
	}
}
