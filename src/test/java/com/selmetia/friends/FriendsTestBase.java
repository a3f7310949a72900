package com.selmetia.friends;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selmetia.AppTest;
import com.selmetia.contacts.ContactSync;
import com.selmetia.db.HowfarDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The friends group's tests: a phone book the app copies as it would from the device. */
public abstract class FriendsTestBase extends AppTest {

	/** The device's contacts provider, answering the columns ContactSync and the lists ask for. */
	public static class PhoneBook extends ContentProvider {
		static final List<String[]> rows = new ArrayList<>(); // contact id, name, number

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			boolean contacts = uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString());
			for (String[] row : rows) {
				Object[] out = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					switch (projection[i]) {
					case "_id": out[i] = contacts ? row[0] : row[0] + "0"; break;
					case "contact_id": case "raw_contact_id": out[i] = row[0]; break;
					case "display_name": out[i] = row[1]; break;
					case "data1": out[i] = row[2]; break;
					case "data2": out[i] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE; break;
					case "mimetype": out[i] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; break;
					default: break;
					}
				}
				c.addRow(out);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/** AddContact's batch: a raw contact, then its name and number rows. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
				rows.add(new String[] { String.valueOf(rows.size() + 1), "", "" });
				return ContentUris.withAppendedId(uri, rows.size());
			}
			String[] row = rows.get(values.getAsInteger("raw_contact_id") - 1);
			boolean name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"));
			row[name ? 1 : 2] = values.getAsString("data1");
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Puts name/number pairs in the phone book; the app copies them into its tables, fills the
	 * E.164 column and syncs them with the server, as after a login.
	 */
	protected void phoneBook(String... nameNumber) {
		PhoneBook.rows.clear();
		for (int i = 0; i < nameNumber.length; i += 2)
			PhoneBook.rows.add(new String[] { String.valueOf(i / 2 + 1), nameNumber[i], nameNumber[i + 1] });
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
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
