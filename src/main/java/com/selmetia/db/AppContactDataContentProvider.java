/*
 * Exposes the tb_contact_data table through Android's ContentProvider interface; every operation
 * works on that one table whatever URI is passed, using the shared HowfarDatabaseHelper. onCreate
 * gets the helper with the provider's context, and later calls fetch it without one. Writes notify
 * the content resolver, and query registers the request URI on its cursor, so observers of that
 * URI can requery after changes.
 */
package com.selmetia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AppContactDataContentProvider extends ContentProvider {

	/**
	 * Reassigned on every call, so it only holds whichever database handle was opened last.
	 */
	private SQLiteDatabase database=null;
	
	public AppContactDataContentProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The selection and arguments pass straight through, so a null selection deletes every row
		// in the table.
		database = HowfarDatabaseHelper.getInstance().getWritableDatabase();
		int count = database.delete(
				"tb_contact_data",
				selection,
				selectionArgs);
		
		// Notifies the URI the caller passed, not a per-row URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = HowfarDatabaseHelper.getInstance().getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be written.
		long row = database.insert("tb_contact_data", "",values);

		// If record is added successfully
		if (row > 0) {
			// The row URI is built from ContactDataRow.contentUri rather than the request URI. For
			// example, new row 7 gives .../tb_contact_data/7.
			Uri insertedUri = ContentUris.appendId(ContactDataRow.contentUri.buildUpon(), row).build();
			getContext().getContentResolver().notifyChange(insertedUri, null);
			return insertedUri;
		}

		// Reached when insert returns -1 or 0, so the caller gets an exception rather than a null
		// URI.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		HowfarDatabaseHelper dbHelper = HowfarDatabaseHelper.getInstance(getContext());
		// Reports success only when the helper could be obtained.
		return dbHelper != null;
	}
	

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
	    
		database = HowfarDatabaseHelper.getInstance().getReadableDatabase();
		
	    sqLiteQueryBuilder.setTables("tb_contact_data");

	    // No grouping or having clause is applied. Projection, selection and sort order come
	    // unchanged from the caller.
	    Cursor cursor = sqLiteQueryBuilder.query(database, projection, selection, 
	            selectionArgs, null, null, sortOrder);
	    
	    // make sure that potential listeners are getting notified
	    cursor.setNotificationUri(getContext().getContentResolver(), uri);
	    
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		database = HowfarDatabaseHelper.getInstance().getWritableDatabase();
		int count = database.update(
				"tb_contact_data",
				values,
				selection,
				selectionArgs);
		// As in delete, the request URI is notified with the updated row count discarded.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	

}
