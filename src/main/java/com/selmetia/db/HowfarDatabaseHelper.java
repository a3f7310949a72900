/*
 * Keeps the app's local SQLite store for chat threads and messages, posts, friend profiles,
 * contacts and notifications, and exposes it through one shared helper. getInstance builds that
 * helper lazily. Every method gets the writable database from SQLiteOpenHelper, which builds the
 * schema in onCreate or migrates it step by step in onUpgrade up to version 5. Query methods
 * either return a live Cursor that the caller must close, or copy a row into a model object and
 * close the cursor themselves. Bulk writes group statements in transactions, and some commit every
 * batchSize rows. restartTransaction, markTransactionSuccessful and endTransactionIfActive let a
 * caller drive one transaction across several calls.
 */
package com.selmetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.selmetia.HowfarApplication;
import com.selmetia.model.ChatThread;
import com.selmetia.model.Post;
import com.selmetia.model.UserInfo;
import com.selmetia.model.structUser;
import com.selmetia.util.Helpers;
import com.selmetia.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HowfarDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared helper, set once by whichever getInstance overload runs first. deleteAll reads this
	 * field directly instead of using this, so an instance must exist before that method is
	 * called.
	 */
	private static HowfarDatabaseHelper instance = null;
	/**
	 * Number of statements committed per transaction by deleteAll and markThreadRead. For example,
	 * 250 rows commit after 100, after 200 and then the last 50 at the end. It is public and
	 * static, so a change affects every caller.
	 */
	public static int batchSize = 100;
	SQLiteOpenHelper helper = null;

	/**
	 * Takes the application-wide context from HowfarApplication, so the helper can be built where
	 * no Context is at hand. The name and version match the other constructor because both open
	 * the same database file.
	 */
	public HowfarDatabaseHelper() {
		super( HowfarApplication.appContext, "howfardb", null, 5 );
		
	}	
	public HowfarDatabaseHelper(Context context) {
		super( context, "howfardb", null, 5 );			
				
	}	
	
	/**
	 * Double-checked locking. The outer test skips the lock once the helper exists. The inner test
	 * stops two threads that both saw null from each building one. The context only matters on the
	 * first call; later calls return the existing helper whatever context they pass.
	 */
	public static HowfarDatabaseHelper getInstance( Context context ) {		
		
		if( instance == null ) {
			
			synchronized ( HowfarDatabaseHelper.class) {
				
				if( instance == null )
					instance = new HowfarDatabaseHelper( context );
			}			
		}				
		
		return instance;
	}
	
	/**
	 * Same lazy creation as the other overload, but through the no-argument constructor. Whichever
	 * overload runs first decides which context the shared helper holds.
	 */
	public static HowfarDatabaseHelper getInstance(   ) {
		
		if( instance == null ) {
			
			synchronized ( HowfarDatabaseHelper.class) {
				
				if( instance == null )
					instance = new HowfarDatabaseHelper(  );
			}			
		}				
		
		return instance;
	}
	
	/**
	 * Runs only when no database file exists and builds the full version 5 schema at once, so a
	 * fresh install never passes through onUpgrade. A column added here must also be added to
	 * onUpgrade so existing installs get it. message_id is unique, so inserting a duplicate
	 * message into chat_thread_details fails.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("create table chat_threads (_id integer primary key autoincrement, user_numbers text not null, user_names text not null, user_images text not null," +
				" last_message text not null, updated_time text not null, thread_type integer not null, thread_seen integer not null)");	
	
		db.execSQL("create table chat_thread_details (_id integer primary key autoincrement, thread_id text not null, user_id text not null," +
				" user_name text not null, user_message text not null, message_time text not null, message_id text unique not null, message_direction integer not null, " +
				"message_type integer not null, message_seen integer not null)");		
		
		db.execSQL("create table tb_app_posts (_id integer primary key autoincrement, post_id integer not null," +
				" post_user_id integer not null, post_rec_id integer not null, post_title text not null, post_text text not null," +
				" post_image text not null, post_type text not null, post_comment_count integer not null," +
				" post_latitude text not null, post_longitude text not null," +
				" post_timestamp integer not null, post_updated_time integer not null, post_flags integer," +
				" post_user_name text not null, post_user_pic text not null, post_user_number text not null," +
				" post_distance text not null, post_location text, post_page_number integer not null," +
				" post_sync_time integer not null)");
		
		db.execSQL("create table tb_friend_profiles (_id integer primary key autoincrement, user_id integer," +
					" user_name text not null, user_profile_number text not null, user_image text, user_age integer, user_gender integer," +
					" user_block_status integer, user_about text, user_hates text, user_likes text, user_lati text," +
					" user_distance text, user_longi text, user_status text" +
				" )");
		
		db.execSQL("create table if not exists tb_contact_data (_id integer primary key autoincrement, data_contact_id integer," +
				" data_contact_data_id integer, contact_number text not null, contact_e_number text not null," +
				" friend_status integer not null, friend_resource text not null," +
				" friend_presence integer not null, contact_status integer not null, data_contact_app_user integer not null )"); 
		
		db.execSQL("create table if not exists tb_contact_names (_id integer primary key autoincrement, " +
				"name_contact_id integer not null, contact_name text not null, name_contact_app_user integer not null )");
		
		db.execSQL("create table if not exists tb_notifs (_id integer primary key autoincrement, " +
				"notif_id integer not null, notif_text text, notif_typ integer not null )");
		
	}

	@Override
	public void onOpen( SQLiteDatabase db ) {
	
		super.onOpen( db );
		
	}
	
	/**
	 * Starts at the step just after oldVersion and relies on case fall-through to run every later
	 * step. For example, oldVersion 3 gives upgradingTo 4, which runs case 4 and then case 5.
	 * newVersion is not read, so every case from upgradingTo onward runs.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
				
		int upgradingTo = oldVersion + 1;
		switch (upgradingTo) {
		case 2:							
			
			db.execSQL("create table tb_app_posts (_id integer primary key autoincrement, post_id integer not null," +
					" post_user_id integer not null, post_rec_id integer not null, post_title text not null, post_text text not null," +
					" post_image text not null, post_type text not null, post_comment_count integer not null," +
					" post_latitude text not null, post_longitude text not null," +
					" post_timestamp integer not null, post_updated_time integer not null, post_flags integer," +
					" post_user_name text not null, post_user_pic text not null, post_user_number text not null," +
					" post_distance text not null, post_location text, post_page_number integer not null," +
					" post_sync_time integer not null)");
			
			db.execSQL("create table tb_friend_profiles (_id integer primary key autoincrement, user_id integer," +
					" user_name text not null, user_profile_number text not null, user_image text, user_age integer, user_gender integer," +
					" user_block_status integer, user_about text, user_hates text, user_likes text, user_lati text," +
					" user_distance text, user_longi text, user_status text" +
				" )");
																
		// Tables are created with if not exists and columns are added through execSafely. A
		// statement that fails because its table or column is already present is printed and
		// skipped instead of stopping the upgrade.
		case 3:							
			
			execSafely(db, "create table if not exists tb_contact_data (_id integer primary key autoincrement, data_contact_id integer," +
					" data_contact_data_id integer, contact_number text not null, contact_e_number text not null," +
					" friend_status integer not null, friend_resource text not null," +
					" friend_presence integer not null, contact_status integer not null, data_contact_app_user integer not null )");
			
			execSafely(db, "create table if not exists tb_contact_names (_id integer primary key autoincrement, " +
					"name_contact_id integer not null, contact_name text not null, name_contact_app_user integer not null )");
			
			execSafely(db, "create table if not exists tb_notifs (_id integer primary key autoincrement, " +
					"notif_id integer not null, notif_text text, notif_typ integer not null )");			
																						
			execSafely(db, "alter table tb_friend_profiles add user_block_status integer default (0)");
									
			execSafely(db, "alter table tb_app_posts add post_location text default ('')");
			
		// Repeats the case 3 statements. Through fall-through, an upgrade from version 2 runs them
		// twice, and the second pass depends on if not exists and execSafely to get through
		// without changing anything.
		case 4:		
			
			execSafely(db, "create table if not exists tb_contact_data (_id integer primary key autoincrement, data_contact_id integer," +
					" data_contact_data_id integer, contact_number text not null, contact_e_number text not null," +
					" friend_status integer not null, friend_resource text not null," +
					" friend_presence integer not null, contact_status integer not null, data_contact_app_user integer not null )");
			
			execSafely(db, "create table if not exists tb_contact_names (_id integer primary key autoincrement, " +
					"name_contact_id integer not null, contact_name text not null, name_contact_app_user integer not null )");
			
			execSafely(db, "create table if not exists tb_notifs (_id integer primary key autoincrement, " +
					"notif_id integer not null, notif_text text, notif_typ integer not null )");			
																						
			execSafely(db, "alter table tb_friend_profiles add user_block_status integer default (0)");
									
			execSafely(db, "alter table tb_app_posts add post_location text default ('')");						
			
		// Adds contact_status to databases built without it. Where the column already exists,
		// SQLite rejects the alter and execSafely absorbs the error.
		case 5:
			
			execSafely(db, "alter table tb_contact_data add contact_status integer default ('0')");
			
		default:
			
			break;
		}
		
	}
	
	/**
	 * Runs one statement and prints any exception instead of throwing, so the caller goes on to
	 * its next statement. A failure leaves no trace other than the printed stack trace.
	 */
	private void execSafely( SQLiteDatabase db, String query ) {
		
		try {
			
			db.execSQL( query );
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	/**
	 * Copies the raw database file byte for byte to howfar.db at the root of external storage. The
	 * source path is the app's databases folder under the data directory. Nothing happens when
	 * external storage is not writable or the file is missing. Any exception, including an I/O
	 * error partway through, is printed and swallowed, so the caller gets no signal.
	 */
	public void exportDatabase() {
		
		try {
			
			
		    File sd = Environment.getExternalStorageDirectory();
		    File data = Environment.getDataDirectory();

		    if (sd.canWrite()) {
		        String currentDBPath = "//data//com.selmetia//databases//howfardb";
		        String backupDBPath = "howfar.db";
		        File currentDB = new File(data, currentDBPath);
		        File backupDB = new File(sd, backupDBPath);

		        if (currentDB.exists()) {
		            FileChannel src = new FileInputStream(currentDB).getChannel();
		            FileChannel dst = new FileOutputStream(backupDB).getChannel();
		            // Passing src.size() as the count copies the whole file in one transferFrom
		            // call, starting at offset 0 of the backup.
		            dst.transferFrom(src, 0, src.size());
		            src.close();
		            dst.close();		            
		            
		            Logger.logInfo("==========db exported============");
		        }
		    }
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns every message row of one thread with all columns, in no set order. The caller owns
	 * the cursor and must close it.
	 */
	public Cursor queryThreadDetails( String threadId ) {
		
		SQLiteDatabase db = getWritableDatabase();
		return db.query("chat_thread_details", null, "thread_id=?", new String[] { threadId }, null, null, null );
		
	}
	
	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a duplicate
	 * message_id in chat_thread_details.
	 */
	public long insertRow( String table, ContentValues values ) {
		
		SQLiteDatabase db = getWritableDatabase();
			
		return db.insert( table, null, values );
		
	}

	/**
	 * Inserts every row in one transaction. Only inserts that return a positive row id are
	 * counted, so a failed insert, which returns -1, is skipped rather than stopping the rest. An
	 * empty list opens and commits an empty transaction and returns 0.
	 */
	public long insertAll( String table, ArrayList<ContentValues> valuesList ) {
		
		long rowsAdded = 0;
		SQLiteDatabase db = getWritableDatabase();
		
		db.beginTransaction();
		
		for( ContentValues values : valuesList ) {

			if( db.insert( table, null, values ) > 0 ) {
				
				rowsAdded++;
			}

		}		
		
		try {
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
		}
		
		return rowsAdded;
		
	}
	
	/**
	 * Returns the number of rows removed. A null whereClause deletes every row of the table.
	 */
	public int deleteRows( String table, String whereClause, String[] whereParams ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.delete( table, whereClause, whereParams );
		
	}	
	
	/**
	 * delete from table where key contained in values
	 * 
	 * @param table table name
	 * @param valuesList values to delete from table
	 * @param key values extracted from this key
	 * 
	 * @return rows deleted by the last delete
	 */
	public long deleteAll( String table, ArrayList<ContentValues> valuesList, String key ) {
		
		SQLiteDatabase db = instance.getWritableDatabase();
		long rowsDeleted = 0;
		String[] inKey = new String[1];			
		int length = valuesList.size();
		int batchCount = 0;
		
		db.beginTransaction();
		
		try {
		
			// Each entry is deleted by its own key value. The key is then removed from that
			// ContentValues, so the caller's list no longer holds the key column afterwards.
			for( int i=0; i<length; i++ ) {
				
				ContentValues values = valuesList.get( i );
				// getAsLong returns null when the key is missing, and unboxing it into long then
				// throws. The catch below absorbs that, and the deletes in the open batch are
				// rolled back.
				long keyValue = values.getAsLong( key );								
				
				inKey[0] = "" + keyValue;
				
				// rowsDeleted is overwritten, not summed, so the result reflects only the final
				// delete, as the javadoc says.
				rowsDeleted = db.delete( table, key + "=?", inKey  );
				values.remove( key );
				
				batchCount++;
				
				// Commits and reopens the transaction every batchSize deletions. With 250 entries
				// and batchSize 100, commits follow entries 100 and 200, and the last 50 commit
				// after the loop. A later failure rolls back only the current batch.
				if( batchCount >= batchSize ) {
					
					db.setTransactionSuccessful();
					db.endTransaction();
					db.beginTransaction();
					batchCount = 0;
				}
				
			}
			
			db.setTransactionSuccessful();
			
		} catch ( Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
		}
		
		return rowsDeleted;
		
	}
	
	/**
	 * Updates each row matched by its own key value, which is read as a string from the same
	 * ContentValues, and sums the counts. The key column stays in the values, so it is written
	 * back unchanged.
	 */
	public int updateAll( String table, ArrayList<ContentValues> valuesList, String key ) {
		
		SQLiteDatabase db = getWritableDatabase();			
		db.beginTransaction();
		int rows = 0;
		
		for( ContentValues values : valuesList ) {
						
			rows += db.update( table, values, key + "=?", new String[] { values.getAsString( key ) } );
		}
		
		// If marking success throws, endTransaction rolls back the whole set of updates and 0 is
		// returned instead of the summed count.
		try {
			
			db.setTransactionSuccessful();
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
			return 0;
			
		} finally {
			
			db.endTransaction();
		}
		
		return rows;
		
	}
	
	/**
	 * Matches on the SQLite row id, not an app-level id. Returns the number of rows changed, which
	 * is 0 when that id is absent.
	 */
	public long updateById( String table, ContentValues values, String id ) {
		
		SQLiteDatabase db = getWritableDatabase();
		return db.update( table, values, "_id=?", new String[]{ id } );
		
	}
	
	public long updateWhere( String table, ContentValues values, String where, String[] whereArgs ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.update( table, values, where, whereArgs );
		
	}
	
	/**
	 * Only columnValue is bound as an argument. columnName is placed into the SQL text, so it must
	 * be a real column name.
	 */
	public int updateByColumn( String table, ContentValues values, String columnName, String columnValue ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.update( table, values, columnName + "=?", new String[] { columnValue } );
		
	}
	
	/**
	 * Removes chat threads, messages and friend profiles but keeps contacts. Both app-user flags
	 * are reset to 0, and only contact rows whose data_contact_id is 0 are dropped. No transaction
	 * is opened, so a failure partway leaves the earlier steps applied.
	 */
	public void clearData() {
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete( "chat_thread_details", null, null );
		db.delete( "chat_threads", null, null );
		db.delete( "tb_friend_profiles", null, null );
		
		ContentValues cv = new ContentValues();
		cv.put( "name_contact_app_user", 0 );
		db.update( "tb_contact_names", cv, null, null );
		
		cv = new ContentValues();
		cv.put( "data_contact_app_user", 0 );
		db.update( "tb_contact_data", cv, null, null );
		
		// Rows with data_contact_id 0 are the ones getContactNumbers leaves out. They are removed
		// here, while rows tied to a nonzero contact id remain.
		db.delete( "tb_contact_data", "data_contact_id=?", new String[] { "0" } );
		
	}

	// five most recently updated threads with friends
	public Cursor queryRecentThreads() {
		
		// The WHERE test on tb_contact_data.friend_status=3 drops threads with no matching contact
		// row, because their joined friend_status is null. The left join therefore only keeps
		// unmatched profiles. The thread _id is aliased as chatID, so callers read it under that
		// name. updated_time is declared text, so the DESC order follows text comparison.
		SQLiteDatabase db = getWritableDatabase();
		
		String query = "select " + "chat_threads" + "._id as chatID," +
				"chat_threads" + "." + "user_names" + "," +
				"chat_threads" + "." + "user_numbers" + "," +
				"chat_threads" + "." + "user_images" + "," +
				"chat_threads" + "." + "last_message" + "," +
				"chat_threads" + "." + "updated_time" + "," +
				"tb_contact_data" + "." + "friend_status" + "," +
				"tb_contact_data" + "." + "contact_e_number" + "," +
				"tb_friend_profiles" + "." + "user_name" + "," +
				"tb_friend_profiles" + "." + "user_image" +
				" from chat_threads left join tb_contact_data on tb_contact_data.contact_e_number=chat_threads.user_numbers" +
				" left join tb_friend_profiles on tb_contact_data.contact_e_number=tb_friend_profiles.user_profile_number" +
				" WHERE tb_contact_data.friend_status=3 ORDER BY chat_threads.updated_time DESC limit 5";
		
		Logger.logInfo( "Query: " + query );
		
		return db.rawQuery( query, null );
		
	}

	/**
	 * Ends any transaction open on this connection, which rolls it back unless
	 * markTransactionSuccessful was called, and then opens a new one. The caller pairs it later
	 * with markTransactionSuccessful and endTransactionIfActive.
	 */
	public void restartTransaction() {
		
		SQLiteDatabase db = getWritableDatabase();
		
		if( db.inTransaction() )
			db.endTransaction();
		
		db.beginTransaction();
		
	}

	public boolean isInTransaction() {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.inTransaction();
		
	}

	/**
	 * Flags the current transaction to commit when it next ends. It needs a transaction opened
	 * beforehand, for example by restartTransaction.
	 */
	public void markTransactionSuccessful() {
		
		getWritableDatabase().setTransactionSuccessful();
		
	}

	/**
	 * Ends the current transaction only when one is open. This lets cleanup code call it without
	 * knowing whether restartTransaction ran.
	 */
	public void endTransactionIfActive() {
		
		SQLiteDatabase db = getWritableDatabase();
		
		if( db.inTransaction() )
			db.endTransaction();		
	}
	
	/**
	 * Counts by fetching every row with all columns and reading getCount. A null cursor yields 0.
	 */
	public int countRows( String table ) {
		
		int rows = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query( table, null, null, null, null, null, null );
		
		if( c != null ) {
			
			rows = c.getCount();
			c.close();			
		}
		
		return rows;
		
	}

	public Cursor queryTable( String table ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.query( table, null, null, null, null, null, null );
		
	}
	
	/**
	 * Copies every contact flagged as an app user, joined to its friend profile by number. The
	 * join is a left join, so a contact with no profile still appears, with null name, image and
	 * user_id. The cursor is closed before returning, so the list does not depend on the database.
	 */
	public ArrayList<structUser> getContactUsers() {
		
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<structUser> users = new ArrayList<structUser>();
		String query = "select * from tb_contact_data left join tb_friend_profiles on contact_e_number=user_profile_number where data_contact_app_user=1";
		Cursor c = db.rawQuery( query , null );
		
		if( c != null && c.moveToFirst() ) {
			
			do {
				
				structUser user = new structUser();
				user.name = c.getString( c.getColumnIndex("user_name") );
				user.image = c.getString( c.getColumnIndex("user_image") );
				user.number = c.getString( c.getColumnIndex("contact_e_number") );
				user.resource = c.getString( c.getColumnIndex("friend_resource") );
				user.friendStatus = c.getInt( c.getColumnIndex("friend_status") );
				user.userId = c.getString( c.getColumnIndex("user_id") );
				user.presence = c.getInt( c.getColumnIndex("friend_presence") );
				
				users.add( user );
				
			} while (c.moveToNext());
		}
		
		if( c != null )
			c.close();
		
		return users;
		
	}
		
	/**
	 * True when any contact row has exactly this number. Unlike isFriend, a leading + is not
	 * stripped, so "+123" and "123" give different results here.
	 */
	public boolean hasContact( String number ) {
		
		boolean contains = false;
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("tb_contact_data", null, "contact_e_number=?", new String[] { number }, null, null, null );
		
		if( c != null ) {
			
			contains = c.getCount() > 0;
			c.close();
		}
		
		return contains;
		
	}

	/**
	 * A leading + is removed before matching. The contact counts as a friend only with
	 * friend_status 3, the same value queryRecentThreads and queryContactsWithProfiles filter on.
	 */
	public boolean isFriend( String number ) {
		
		boolean isFriend = false;
		
		if( number.startsWith("+") )
			number = number.substring(1);
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("tb_contact_data", null, "contact_e_number=? AND friend_status=?", new String[] { number, "3" }, null, null, null );
		
		if( c != null ) {
			
			isFriend = c.getCount() > 0;
			c.close();
		}
		
		return isFriend;
		
	}
	
	/**
	 * Always returns an object. If no row matches, only number is set, without its +, and the
	 * other fields keep their defaults. When byId is true the key is matched against
	 * tb_contact_data._id. The + stripping still runs on it but does not change a plain id.
	 */
	public structUser getContact( String key, boolean byId ) {
		
		String number = key;
		
		if( number.startsWith("+") )
			number = number.substring(1);
		
		structUser user = new structUser();
		user.number = number;
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = null;
		
		String sql = "";
		
		if( byId )
			sql = "select tb_contact_data._id,friend_status,data_contact_id,contact_e_number,friend_resource," +
					"friend_presence,user_name,user_image from tb_contact_data left join tb_friend_profiles" +
					" on contact_e_number=user_profile_number where tb_contact_data._id=?";
		else
			sql = "select tb_contact_data._id,friend_status,data_contact_id,contact_e_number,friend_resource," +
					"friend_presence,user_name,user_image from tb_contact_data left join tb_friend_profiles" +
					" on contact_e_number=user_profile_number where contact_e_number=?";
		
		Logger.logInfo("Query:" + sql);
		c = db.rawQuery( sql , new String[] { number } );		
		
		if( c != null && c.moveToFirst() ) {
			
			user.id = c.getString( c.getColumnIndex("_id") );			
			user.friendStatus = c.getInt( c.getColumnIndex("friend_status") );
			// userId here comes from data_contact_id, while getContactUsers fills it from the
			// profile's user_id. The field's meaning depends on which method built the object.
			user.userId = c.getString( c.getColumnIndex("data_contact_id") );
			user.number = c.getString( c.getColumnIndex("contact_e_number") );
			user.resource = c.getString( c.getColumnIndex("friend_resource") );
			user.presence = c.getInt( c.getColumnIndex("friend_presence") );
			user.name = c.getString( c.getColumnIndex("user_name") );
			user.image = c.getString( c.getColumnIndex("user_image") );
			
			// Falls back to the number as the display name when the profile has no name, for
			// example when the left join found no profile row.
			if( user.name == null || user.name.length() == 0 )
				user.name = user.number;
			
			if( user.image == null )
				user.image = "";
			
			if( user.id == null )
				user.id = "-1";
			
		}
		
		if( c != null )
			c.close();
		
		return user;
		
	}

	/**
	 * Returns 0 both for a stored presence of 0 and for an unknown number. The number is matched
	 * as given, with no + stripping.
	 */
	public int getFriendPresence( String number ) {
		
		int presence = 0;
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("tb_contact_data", new String[] { "friend_presence" }, "contact_e_number=?", new String[] { number }, null, null, null );
		
		if( c != null && c.moveToFirst() ) {
			
			presence = c.getInt( c.getColumnIndex("friend_presence") );
		}
		
		if( c != null )
			c.close();
		
		return presence;
		
	}
	
	/**
	 * Left-joins each notification to the contact and profile rows whose number equals its
	 * notif_id. The subquery pairs only contacts that have a profile, so any other notification
	 * comes back with null contact and profile columns. The caller closes the cursor.
	 */
	public Cursor queryNotifications() {
		
		SQLiteDatabase db = getWritableDatabase();
		
		String subQuery = "select * from tb_contact_data,tb_friend_profiles where contact_e_number=user_profile_number";		
		String query = "select * from tb_notifs left join (" + subQuery + ") on " + "notif_id" + "=" + "user_profile_number";
		
		Logger.logInfo("Notifications Query:" + query );
		return db.rawQuery( query , null );
		
	}

	/**
	 * count(*) always yields exactly one row, so the result is 0 only for an empty table.
	 */
	public int countNotifications() {
		
		int result = 0;
		SQLiteDatabase db = getWritableDatabase();
		String query = "select count(*) from tb_notifs";
		
		Logger.logInfo("Query:" + query );
		Cursor c = db.rawQuery( query , null );
		
		if( c != null && c.moveToFirst() ) {
			
			result = c.getInt( 0 );
			c.close();
		}
		
		return result;
		
	}

	/**
	 * Fetches the ids of the thread's unseen messages, then sets message_seen to 1 one row at a
	 * time. It commits every batchSize updates so a long backlog is not held in one transaction.
	 * Returns true at once when nothing is unread. False means the current batch failed and was
	 * rolled back, while batches already committed stay marked as read.
	 */
	public boolean markThreadRead( String threadId ) {
		
		boolean success = true;
		SQLiteDatabase db = getWritableDatabase();
		
		Cursor c = db.query("chat_thread_details", new String[] { "message_seen", "_id" }, "thread_id=? AND message_seen=?", new String[] { threadId, "0" }, null, null, null);
		
		if( c == null || !c.moveToFirst() ) {
			
			if( c != null )
				c.close();
			
			return success;
		}
		
		try {
		
			db.beginTransaction();
			int count = 0;
			
			do {										
	
				int id = c.getInt( c.getColumnIndex("_id") );
	
				ContentValues values = new ContentValues();
				values.put( "message_seen", 1 );
	
				db.update( "chat_thread_details", values, "_id=?", new String[] { id + "" } );
							
				count++;
				
				if( count >= batchSize ) {
					
					db.setTransactionSuccessful();
					db.endTransaction();
					count = 0;
					
					db.beginTransaction();
				}
				
			} while ( c.moveToNext() );
		
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			success = false;
		
		} finally {
		
			db.endTransaction();
		}		
		
		if( c != null )
			c.close();
		
		return success;
		
	}

	/**
	 * getCount gives the number of unseen messages. When moveToFirst fails there are no rows, and
	 * unread stays 0.
	 */
	public int countUnread( String threadId ) {
		
		int unread = 0;
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query("chat_thread_details", new String[] { "_id" }, "message_seen=? AND thread_id=?",
				new String[] { "0", threadId }, null, null, null);
		
		if( c != null && c.moveToFirst() )
			unread = c.getCount();
		
		c.close();
		
		return unread;
		
	}

	/**
	 * Normalises the address before the lookup, so "+123@host" becomes "123". If no thread exists,
	 * the returned ChatThread keeps its default threadId and carries the number as both its name
	 * and its number.
	 */
	public ChatThread getChatThread( String number ) {
		
		SQLiteDatabase db = getWritableDatabase();
		ChatThread thread = new ChatThread();
		
		if( number.startsWith("+") )
			number = number.substring(1);
		
		// keep only the part before the domain
		if( number.contains( "@" ) ) {
			
			int index = number.indexOf( "@" );
			number = number.substring( 0, index );
		}
		
		Cursor c = db.query( "chat_threads", null, "user_numbers=?", new String[]{ number }, null, null, null );
		
		if( c != null && c.moveToFirst() ) {
			
			thread = new ChatThread();
			thread.threadId = c.getString( c.getColumnIndex( "_id" ) );
			thread.lastMessage = c.getString( c.getColumnIndex( "last_message" ) );
			thread.updatedTime = c.getString( c.getColumnIndex( "updated_time" ) );
			thread.userNumber = c.getString( c.getColumnIndex( "user_numbers" ) );
			thread.userName = c.getString( c.getColumnIndex( "user_names" ) );
			thread.userImage = c.getString( c.getColumnIndex( "user_images" ) );
			
		} else {
			
			thread.userName = number;
			thread.userNumber = number;
		}
		
		if( c != null && !c.isClosed() )
			c.close();
		
		return thread;
					
	}

	/**
	 * Collects app-user contacts that lack a named profile as a comma-separated list with the +
	 * restored. For example, rows "123" and "+456" give "+123,+456". An empty string means every
	 * app user has a named profile. The SQL already filters on an empty name; the check in the
	 * loop repeats that test.
	 */
	public String getNonSyncedNumbers() {
		
		SQLiteDatabase db = getWritableDatabase();
		String query = "select * from tb_contact_data left join tb_friend_profiles on contact_e_number=user_profile_number where data_contact_app_user=1 AND (user_name is NULL OR user_name='')";
		
		Logger.logInfo( "NonSyncedQuery:" + query );
		Cursor c = db.rawQuery( query , null );
		
		StringBuilder builder = new StringBuilder();
		if( c != null && c.moveToFirst() ) {
			
			do {
				
				String name = c.getString( c.getColumnIndex( "user_name" ) );
				
				if( name == null || name.length() == 0 ) {
					
					String number = c.getString( c.getColumnIndex( "contact_e_number" ) );
					
					if( !number.startsWith( "+" ) )
						number = "+" + number;
					
					builder.append( number );
					builder.append( "," );
				}
				
			} while ( c.moveToNext() );
			
		}
		
		// Drops the comma appended after the last number.
		if( builder.toString().length() > 0 )
			builder.deleteCharAt( builder.length() -1 );
		
		if( c != null && !c.isClosed() )
			c.close();
		
		Logger.logInfo("NonSynced:" + builder.toString());
		
		return builder.toString();
	}

	/**
	 * Resets friend_presence to 0 for every contact in one statement. Returns how many rows
	 * changed, or 0 if the update throws.
	 */
	public long resetPresence() {

		SQLiteDatabase db = getWritableDatabase();
		long rows = 0;
		
		try {
			
			ContentValues values = new ContentValues();
			values.put( "friend_presence", "0" );
			
			rows = db.update( "tb_contact_data", values, null, null );
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return rows;
		
	}

	/**
	 * Lists friends with their address-book names and profiles. A contact with several name rows
	 * for the same contact id appears once per name row.
	 */
	public Cursor queryContactsWithProfiles() {
		
		SQLiteDatabase db = getWritableDatabase();
		
		String query = "select * from tb_contact_data LEFT JOIN tb_contact_names on " +
				"tb_contact_data.data_contact_id=tb_contact_names.name_contact_id" +
				" LEFT JOIN tb_friend_profiles on " +
				"tb_contact_data.contact_e_number=tb_friend_profiles.user_profile_number where friend_status=3";
		
		Logger.logInfo( "Query: " + query );
		return db.rawQuery( query , null );
		
	}

	/**
	 * Newest first by post_updated_time. The caller closes the cursor and can turn each row into a
	 * Post with cursorToPost.
	 */
	public Cursor queryPostsByType( String type ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.query("tb_app_posts", null, "post_type=?", new String[] { type }, null, null, "post_updated_time DESC" );
		
	}

	/**
	 * Removes posts of one type on one page that are absent from the latest fetch. ids is a
	 * comma-separated list of post ids placed into the SQL text. For example, "5,9" keeps posts 5
	 * and 9 on that page and deletes the others. Only type is bound as an argument.
	 */
	public int deleteOldPosts( int pageNumber, String ids, int syncTime, String type ) {
		
		Logger.logInfo("ids to check for deletion");
		
		SQLiteDatabase db = getWritableDatabase();
		String where = "post_id NOT IN (" + ids + ") AND post_page_number=" + pageNumber + " AND post_type=?";
		
		Logger.logInfo("where for delete query: " + where );
		
		int rows = db.delete("tb_app_posts", where, new String[] { type });
		
		Logger.logInfo("deleted posts:" + rows);
		
		return rows;
		
	}

	/**
	 * deleteIds uses the same comma-separated form as deleteOldPosts and is placed into the SQL
	 * text, so it must hold only numbers and commas.
	 */
	public int deletePosts( String deleteIds ) {

		SQLiteDatabase db = getWritableDatabase();
		String where = "post_id IN (" + deleteIds + ") ";		
		
		int rows = db.delete("tb_app_posts", where, null);
		
		Logger.logInfo("deleted posts:" + rows);
		
		return rows;
		
	}
	
	/**
	 * Merges one fetched page into tb_app_posts in two passes. Posts already stored are updated in
	 * place, then whatever is left in map is inserted. map is keyed by post id, and ids lists the
	 * same ids as comma text. Matched entries are removed from the caller's map, so afterwards it
	 * holds only the newly inserted posts. Every row written shares one sync time taken at the
	 * start.
	 */
	public void syncPosts( HashMap<Integer, Post> map, String ids, int pageNumber ) {

		Logger.logInfo("ids to check for updating,adding");
		
		SQLiteDatabase db = getWritableDatabase();
		long time = System.currentTimeMillis();
		
		Cursor c = db.query( "tb_app_posts", null, "post_id IN (" + ids + ")", null, null, null, null );
		
		if( c != null && c.moveToFirst() ) {
			
			db.beginTransaction();
			
			try {
				
				do {
					
					int postId = c.getInt( c.getColumnIndex( "post_id" ) );
					long syncUpdatedTime = c.getLong( c.getColumnIndex( "post_updated_time" ) );
					
					// The query only returns ids from ids, so map is expected to hold a Post for
					// each one. If it does not, the next line throws and the catch ends this pass
					// with its updates rolled back.
					Post post = map.get( postId );
					
					// Only a changed post_updated_time triggers a full rewrite. For example,
					// stored 1000 against fetched 1200 rewrites the row, while equal times only
					// move it to this page and sync time.
					if( post.updateTime != syncUpdatedTime ) {
						
						Logger.logInfo("updating post id:" + post.id );
						
						// update post
						int updated = updatePost( db, post, time, pageNumber );
						Logger.logInfo("updated:" + updated );
					} else {
						// an unchanged post still takes this fetch's page and sync time
						ContentValues values = new ContentValues();
						values.put( "post_page_number", pageNumber );
						values.put( "post_sync_time", time );
						db.update( "tb_app_posts", values, "post_id=?", new String[] { String.valueOf( postId ) } );
					}
					
					// Removing the matched id leaves map with only the posts that have no row yet,
					// which the insert pass below depends on.
					map.remove( postId );					
					
				} while ( c.moveToNext() );
				
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
				
			} finally {
			
				db.endTransaction();
			}
			
		}
		
		if( c != null && !c.isClosed() ) {
			
			c.close();
		}
		
		// for remaining posts, do insertion
		Iterator<Integer> iter = map.keySet().iterator();
		// All inserts share one transaction. An exception on any of them rolls back every insert
		// of this call, but the updates above are already committed.
		db.beginTransaction();
		
		try {
			
			while ( iter.hasNext() ) {

				long addedId = insertPost( db, map.get( iter.next() ), time, pageNumber );
				Logger.logInfo("AddedPostID:" + addedId );				
			}
			
			db.setTransactionSuccessful();
			
		} catch ( Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			db.endTransaction();
		}
	}

	/**
	 * Builds the row through Helpers.postToValues, passing it the shared sync time and page
	 * number, and returns the new row id or -1.
	 */
	private long insertPost( SQLiteDatabase db, Post post, long time, int pageNumber ) {
		
		ContentValues values = Helpers.postToValues( post, time, pageNumber );
		return db.insert( "tb_app_posts", null, values );
		
	}

	/**
	 * Rewrites every column that Helpers.postToValues produces, for the row whose post_id matches.
	 * This is the app's post id, not the SQLite _id.
	 */
	private int updatePost( SQLiteDatabase db, Post post, long time, int pageNumber ) {

		ContentValues values = Helpers.postToValues( post, time, pageNumber );
		
		return db.update( "tb_app_posts", values, "post_id=?", new String[] { String.valueOf( post.id ) } );
		
	}
	
	/**
	 * Reads the row the cursor currently points at, without moving it, so the caller must position
	 * it first. A null cursor yields an empty Post.
	 */
	public Post cursorToPost( Cursor c ) {
		
		Post p = new Post();
		
		if( c != null ) {
			
			p.flags = c.getInt( c.getColumnIndex( "post_flags" ) );
			p.id = c.getLong( c.getColumnIndex( "post_id" ) );
			p.latitude = c.getString( c.getColumnIndex( "post_latitude" ) );
			p.longitude = c.getString( c.getColumnIndex( "post_longitude" ) );
			p.commentCount = c.getInt( c.getColumnIndex( "post_comment_count" ) );
			p.image = c.getString( c.getColumnIndex( "post_image" ) );
			p.text = c.getString( c.getColumnIndex( "post_text" ) );
			p.type = c.getString( c.getColumnIndex( "post_type" ) );
			p.receiverId = c.getLong( c.getColumnIndex( "post_rec_id" ) );
			p.timestamp = c.getLong( c.getColumnIndex( "post_timestamp" ) );
			p.updateTime = c.getLong( c.getColumnIndex( "post_updated_time" ) );
			p.userId = c.getLong( c.getColumnIndex( "post_user_id" ) );
			p.userName = c.getString( c.getColumnIndex( "post_user_name" ) );
			p.userNumber = c.getString( c.getColumnIndex( "post_user_number" ) );
			p.userPic = c.getString( c.getColumnIndex( "post_user_pic" ) );
			p.syncTime = c.getLong( c.getColumnIndex( "post_sync_time" ) );
			p.pageNumber = c.getInt( c.getColumnIndex( "post_page_number" ) );
			p.location = c.getString( c.getColumnIndex( "post_location" ) );
		}
		
		return p;
		
	}

	public int countPostsByType( String type ) {
		
		SQLiteDatabase db = getWritableDatabase();
				
		Cursor c = db.query("tb_app_posts", new String[] { "_id" }, "post_type=?", new String[] { type }, null, null, null);
		
		int rows = 0;
		
		if( c != null ) {
			
			rows = c.getCount();
			c.close();
		}
		
		return rows;
		
	}
	

	/**
	 * Returns an empty UserInfo when no profile matches, and in that case number is not set
	 * either. Only a found row gets the stripped number.
	 */
	public UserInfo getProfile( String number ) {
		
		if( number.startsWith( "+" ) )
			number = number.substring(1);
		
		SQLiteDatabase db = getWritableDatabase();
		String query = "select * from tb_friend_profiles where user_profile_number=?";
		
		Logger.logInfo( "Profile Query:" + query );
		Cursor c = db.rawQuery( query , new String[] { number } );
		
		UserInfo user = new UserInfo();
		
		if( c != null && c.moveToFirst() ) {
			
			user.setAbout(c.getString( c.getColumnIndex( "user_about" ) ));
			user.setAge(c.getInt( c.getColumnIndex( "user_age" ) ));
			user.setGender(c.getInt( c.getColumnIndex( "user_gender" ) ));
			user.setHates(c.getString( c.getColumnIndex( "user_hates" ) ));
			user.setUserId(c.getLong( c.getColumnIndex( "user_id" ) ));
			user.setImage(c.getString( c.getColumnIndex( "user_image" ) ));
			user.setName(c.getString( c.getColumnIndex( "user_name" ) ));
			user.setLatitude(c.getString( c.getColumnIndex( "user_lati" ) ));
			user.setLongitude(c.getString( c.getColumnIndex( "user_longi" ) ));
			user.setLikes(c.getString( c.getColumnIndex( "user_likes" ) ));
			user.setStatus(c.getString( c.getColumnIndex( "user_status" ) ));
			user.blockStatus = c.getInt( c.getColumnIndex( "user_block_status" ) );
			user.number = number;
		}
		
		if( c != null && !c.isClosed() )
			c.close();
					
		return user;
		
	}

	/**
	 * Strips a leading + from user.number in place, so the caller's object changes too. The stored
	 * number then has the form the lookups match on. user_profile_number has no unique constraint,
	 * so a second insert for the same number adds another row.
	 */
	public long insertProfile( UserInfo user ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		if( user.number != null && user.number.startsWith( "+" ) )
			user.number = user.number.substring(1);
		
		ContentValues values = Helpers.userToValues( user );		
		long profileAdded = db.insert( "tb_friend_profiles", null, values );
					
		Logger.logInfo("profile added:" + profileAdded );
		
		return profileAdded;
		
	}

	/**
	 * Matches on the number after its + is stripped. Returns 0 when no profile exists and does not
	 * insert one.
	 */
	public long updateProfile( UserInfo user ) {

		SQLiteDatabase db = getWritableDatabase();
		
		if( user.number != null && user.number.startsWith( "+" ) )
			user.number = user.number.substring(1);
		
		ContentValues values = Helpers.userToValues( user );
		long rowsAffected = db.update( "tb_friend_profiles", values, "user_profile_number=?", new String[] { user.number } );
		
		Logger.logInfo("profile udpated");
		
		return rowsAffected;
		
	}

	/**
	 * Fills only image and text. Every other Post field keeps its default, and both stay unset
	 * when no row matches.
	 */
	public Post getPostPreview( String id ) {
		
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.query( "tb_app_posts", null, "post_id=?", new String[] { id }, null, null, null );
		
		Post p = new Post();
		
		if( c != null && c.moveToFirst() ) {
			
			p.image = c.getString( c.getColumnIndex( "post_image" ) );
			p.text = c.getString( c.getColumnIndex("post_text") );
		}
		
		if( c != null && !c.isClosed() ) 
			c.close();
		
		return p;
		
	}

	/**
	 * Joins the numbers of contacts with a nonzero data_contact_id, optionally narrowed to rows
	 * where column equals value. For example, glue "," gives "123,456". isLast decides whether
	 * glue is added, so no trailing separator is left. column goes into the SQL text, while value
	 * is bound.
	 */
	public String getContactNumbers( String glue, String column, String value ) {
		
		StringBuilder builder = new StringBuilder();
		
		SQLiteDatabase db = getWritableDatabase();
		String where = "data_contact_id!=?";
		String[] args = new String[] { "0" };
		
		if( column != null && column.length() > 0 ) {
			
			where += " AND " + column + "=?";
			args = new String[] { args[0], value };
		}
		
		Cursor c = db.query("tb_contact_data", null, where, args, null, null, null );
		
		if( c != null && c.moveToFirst() ) {
			
			do {
				
				builder.append( c.getString( c.getColumnIndex("contact_e_number") ) );
								
				if( !c.isLast() )
					builder.append( glue );
				
			} while ( c.moveToNext() );
			
		}
		
		if( c != null && !c.isClosed() ) 
			c.close();
		
		return builder.toString();
		
	}

	/**
	 * Pass-through for callers that need their own filter and order. The returned cursor is the
	 * caller's to close.
	 */
	public Cursor queryWith( String table, String[] cols, String where, String[] args, String order ) {
		
		return getWritableDatabase().query( table, cols, where, args, null, null, order );
		
	}

	/**
	 * No arguments are bound, so every value must already be in the query text. The caller closes
	 * the cursor.
	 */
	public Cursor rawQueryCursor( String query ) {
		
		return getWritableDatabase().rawQuery( query, null );
		
	}

	/**
	 * Unlike getProfile, this does not strip a leading +, so the caller must pass the number in
	 * its stored form.
	 */
	public boolean hasProfile( String number ) {
		
		boolean has = false;
		
		Cursor c = getWritableDatabase().rawQuery( "select count(*) from tb_friend_profiles where user_profile_number=?",
				new String[] { number } );
		
		int count = 0;
		
		if( c != null && c.moveToFirst() )
			count = c.getInt( 0 );
		
		if( c != null && !c.isClosed() )
			c.close();
		
		has = count != 0;		
		
		return has;
		
	}

	/**
	 * Removes the person's messages and chat thread but keeps their contact and profile rows. No
	 * transaction is opened, so each delete commits on its own.
	 */
	public void deleteUserData( String number ) {
		
		if( number.startsWith("+") ) {
			
			number = number.substring(1);
		}
		
		SQLiteDatabase db = getWritableDatabase();

		int rowsDeleted = db.delete( "chat_thread_details", "user_id=?", new String[] { number } );
		
		Logger.logInfo("deleted rows from ctd:" + rowsDeleted );
		
		rowsDeleted = db.delete( "chat_threads", "user_numbers=?", new String[] { number } );
		
		Logger.logInfo("deleted rows from ct:" + rowsDeleted );
		
	}

	/**
	 * Returns 0 both for an unknown number and for a stored status of 0. The number is matched as
	 * given, with no + stripping.
	 */
	public int getBlockStatus( String number ) {
		
		int status = 0;
		
		Cursor c = getWritableDatabase().query( "tb_friend_profiles", new String[] { "user_block_status" }, "user_profile_number=?", new String[] { number },
				null, null, null );
		
		if( c != null && c.moveToFirst() )
			status = c.getInt( c.getColumnIndex( "user_block_status" ));
		
		if( c != null && !c.isClosed() )
			c.close();
		
		return status;
		
	}

	/**
	 * notifId is matched against notif_id, the same column queryNotifications joins to a profile
	 * number. Returns the number of rows removed.
	 */
	public int deleteNotification( String notifId ) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		return db.delete("tb_notifs", "notif_id=?", new String[] { notifId });
		
	}
	
}
