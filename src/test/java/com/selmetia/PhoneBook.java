/*
 * Keeps an in-memory contacts store under the contacts authority, so contact-sync code can write
 * to it and read it back in tests. install registers it with Robolectric. add and insert fill two
 * maps that share one id counter: names keyed by contact id, and phones keyed by data id. query
 * builds rows from the phones map in one of two shapes, chosen by URI, and delete drops phones by
 * number. Each insert or delete notifies Contacts.CONTENT_URI so that observers re-read the store.
 */
package com.selmetia;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test-only phone book (Robolectric has no contacts provider): takes ContactSync.createContact's
 * batch, answers ContactSync's Data and Contacts queries, deletes phones by number, and notifies
 * Contacts.CONTENT_URI on each change.
 */
public class PhoneBook extends ContentProvider {

	/**
	 * Maps contact id to display name. A raw contact inserted on its own maps to null until a
	 * StructuredName insert for that id fills in the name.
	 */
	final Map<Long, String> names = new HashMap<>();
	/** data id -> {contact id, number} */
	final Map<Long, Object[]> phones = new LinkedHashMap<>();
	/**
	 * Contact ids and data ids come from this one counter, so they never collide. A fresh add uses
	 * 100 for the contact and 101 for its phone.
	 */
	long nextId = 100;

	public static PhoneBook install() {
		return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/** A contact with one phone number, as if typed in on the phone. */
	public PhoneBook add(String name, String number) {
		long id = nextId++;
		names.put(id, name);
		phones.put(nextId++, new Object[] { id, number });
		return this;
	}

	/** Name and number of each phone, in the order they were added. */
	public List<String> entries() {
		List<String> entries = new ArrayList<>();
		// Walks the LinkedHashMap, so entries come out in the order the phones were put in.
		for (Object[] phone : phones.values())
			entries.add(names.get(phone[0]) + " " + phone[1]);
		return entries;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = nextId++;
		// The raw contact's id is the key that later name and phone rows point at through
		// RAW_CONTACT_ID, and it also serves as the contact id.
		if (uri.equals(RawContacts.CONTENT_URI)) {
			names.put(id, null);
		} else if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
			names.put(values.getAsLong(StructuredName.RAW_CONTACT_ID), values.getAsString(StructuredName.DISPLAY_NAME));
		} else {
			phones.put(id, new Object[] { values.getAsLong(Phone.RAW_CONTACT_ID), values.getAsString(Phone.NUMBER) });
		}
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Removes the phones whose number is selectionArgs[0]. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int before = phones.size();
		// Matches the exact number string, so the same number written differently stays. The
		// return value is the count of rows removed.
		phones.values().removeIf(p -> p[1].equals(selectionArgs[0]));
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
		return before - phones.size();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// A Contacts query yields one row per contact, so later phones of a contact already seen
		// are skipped. A Data query yields one row per phone.
		Map<Long, Boolean> seen = new HashMap<>();
		for (Map.Entry<Long, Object[]> phone : phones.entrySet()) {
			long contactId = (Long) phone.getValue()[0];
			Map<String, Object> row = new HashMap<>();
			row.put(ContactsContract.Data.DISPLAY_NAME, names.get(contactId));
			row.put(ContactsContract.Data.CONTACT_ID, contactId);
			if (uri.equals(Contacts.CONTENT_URI)) {
				if (seen.put(contactId, true) != null)
					continue;
				row.put(Contacts._ID, contactId);
				row.put(Contacts.HAS_PHONE_NUMBER, 1);
			} else {
				row.put(ContactsContract.Data._ID, phone.getKey());
				row.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
				row.put(Phone.NUMBER, phone.getValue()[1]);
				row.put(Phone.TYPE, Phone.TYPE_MOBILE);
				row.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			}
			rows.add(row);
		}
		// Only the requested projection columns are filled, and a column missing from the row map
		// comes back null. The selection and sortOrder arguments are not read, so every phone is
		// returned.
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates change nothing and report zero rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
