package com.selmetia.friends;

import android.content.ContentValues;

import com.selmetia.AppTest;
import com.selmetia.PhoneBook;
import com.selmetia.contacts.ContactSync;
import com.selmetia.db.HowfarDatabaseHelper;



/** The friends group's tests: a phone book the app copies as it would from the device. */
public abstract class FriendsTestBase extends AppTest {

	protected PhoneBook book;

	/**
	 * Puts name/number pairs in the phone book; the app copies them into its tables, fills the
	 * E.164 column and syncs them with the server, as after a login.
	 */
	protected void phoneBook(String... nameNumber) {
		book = PhoneBook.install();
		for (int i = 0; i < nameNumber.length; i += 2)
			book.add(nameNumber[i], nameNumber[i + 1]);
		ContactSync.startContactsSync();
		ContactSync.updateLocalNumbersE164();
		ContactSync.syncContactsToServer(false);
	}

	/** Friends (friend_status 3), as an accepted friend request leaves them. */
	protected void befriend(String... numbers) {
		for (String n : numbers) {
			ContentValues cv = new ContentValues();
			cv.put("friend_status", 3);
			HowfarDatabaseHelper.getInstance().updateByColumn("tb_contact_data", cv, "contact_e_number", n);
		}
	}
}
