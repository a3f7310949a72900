/*
 * Mirrors the device's phone-number contacts into two local tables, tb_contact_names (one row per
 * contact) and tb_contact_data (one row per number), and exchanges the numbers with the sync
 * server. startContactsSync reads Prefs flags to decide between copyContacts, which fills the
 * tables once, and syncContactsToServer, whose reply handleSyncResponse uses to mark app users.
 * Later, reconcileNumbers and reconcileNames diff the tables against the device and mark rows
 * added (status 2) or deleted (status 3), which applyContactChanges settles after the friend API
 * answers. The static numbersById map, filled by the copy, spares getAllLocalNumbers a table read
 * until a reconcile clears it.
 */
package com.selmetia.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.selmetia.HowfarApplication;
import com.selmetia.network.AppConfig;
import com.selmetia.xmpp.CacheManager;
import com.selmetia.db.ContactDataRow;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.net.HttpApiClient;
import com.selmetia.util.Logger;
import com.selmetia.util.PhoneEncoder;
import com.selmetia.util.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactSync {

    /**
     * Builds one batch: a raw contact insert, then optional name and mobile-number data rows that
     * point back at it. Returns true only when applyBatch completes without throwing; any failure
     * is printed and yields false.
     */
    public static boolean createContact(Context context, ContactRecord record) {
	boolean status = false;
	String name = record.name;
	String number = record.number;

	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	// Account type and name are both null, so the raw contact is tied to no sync account.
	operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
		.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());

	// withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id produced by operation 0, the
	// raw contact insert above, so this row must stay after it in the list.
	if (name != null)
	    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
		    .withValue(StructuredName.DISPLAY_NAME, name).build());

	if (number != null)
	    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
		    .withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());

	try {
	    // The provider applies the batch as one unit, so a failing data row does not leave a bare
	    // raw contact behind.
	    context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
	    status = true;
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return status;
    }

    /**
     * Normalized numbers from the last copyContacts, keyed by a counter 0, 1, 2... in cursor
     * order; null or empty means getAllLocalNumbers must read tb_contact_data instead.
     */
    protected static HashMap<Integer, String> numbersById;

    // for the first time, everything has to be copied into the local db.
    public static synchronized void startContactsSync() {
	// Flags form a state machine: before the copy finishes, copyContacts runs; after it, a server
	// sync runs only if none has succeeded, none is in progress and the user is logged in.
	boolean isContactsCopied = Prefs.getBoolean("contacts-copied", false);
	if (isContactsCopied) {
	    if (!Prefs.getBoolean("contacts-synced", false) && !Prefs.getBoolean("contacts-syncing", false)) {
		if (Prefs.getBoolean("user-logged-in", false)) {
		    // sync contacts
		    syncContactsToServer(false);
		}
	    }
	} else {
	    boolean copyInProgress = Prefs.getBoolean("contacts-copy-started", false);
	    if (copyInProgress) {
		// check if the copy is started more than 15 seconds, copy it
		// again
		long copyStartTime = Prefs.getLong("contacts-copy-start-time", 0);
		// A copy flagged as started is treated as stalled after 15000 ms; e.g. started at T and
		// checked at T+20000, the copy runs again, while at T+10000 this call does nothing.
		if ((System.currentTimeMillis() - copyStartTime) > 15000) {
		    copyContacts();
		}
	    } else {
		// copy the contacts
		copyContacts();
	    }
	}
    }

    /**
     * Reads every phone data row from the device, sorted by contact id, into tb_contact_names and
     * tb_contact_data inside batched transactions, and fills numbersById as it goes. Afterwards it
     * sets contacts-copied and, if logged in, starts the server sync.
     */
    private static void copyContacts() {
	Prefs.setBoolean("contacts-copy-started", true);
	// The start time is what startContactsSync compares against to restart a copy that never
	// finished.
	Prefs.setLong("contacts-copy-start-time", System.currentTimeMillis());
	Logger.logInfo("Contacts Copy Started");

	long startTime = System.currentTimeMillis();

	// Any transaction still open is ended first so that restartTransaction below begins a fresh
	// one.
	HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();

	// end transaction if any
	if (db.isInTransaction())
	    db.endTransactionIfActive();

	// Column order matters: the loop reads by index, 0 data id, 1 display name, 2 contact id, 3
	// raw contact id, 4 number, 5 type.
	String projection[] = { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME,
		ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID,
		ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
		ContactsContract.Data.MIMETYPE, };
	Cursor all = null;
	String selection = ContactsContract.Data.MIMETYPE + " =?";
	String[] selectionArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
	try {
	    // Sorting by CONTACT_ID puts all numbers of one contact next to each other, which the
	    // lastContactId check relies on to write each name row once.
	    all = HowfarApplication.appContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
		    projection, selection, selectionArgs, ContactsContract.Data.CONTACT_ID);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// A failed query or no phone rows clears the started flag and returns without setting
	// contacts-copied, so the next startContactsSync tries the copy again.
	if (all == null || !all.moveToFirst()) {
	    if (all != null)
		all.close();
	    Logger.logInfo("cursor either empty or couldn't query.");
	    Prefs.setBoolean("contacts-copy-started", false);
	    Logger.logInfo("Contacts Copy Ended");
	    Logger.logInfo("Total Time::" + (System.currentTimeMillis() - startTime));
	    return;
	}
	db.restartTransaction();
	try {
	    int dataCnt = 0;
	    int nameCnt = 0;
	    int number_id = 0;
	    // Integer.MIN_VALUE serves as "no contact seen yet", so the first row always writes a name
	    // row.
	    int lastContactId = Integer.MIN_VALUE;

	    numbersById = new HashMap<Integer, String>();

	    do {
		String number = PhoneEncoder.normalize(all.getString(4));
		// Numbers of five characters or fewer after normalizing are skipped entirely: no name row,
		// no data row and no numbersById entry.
		if (number.length() > 5) {

		    int contactId = all.getInt(2);
		    int rawId = all.getInt(3);
		    int dataId = all.getInt(0);
		    int type = all.getInt(5);

		    // A new contact id starts a name row; e.g. ids 7, 7, 9 give two name rows and three
		    // data rows.
		    if (lastContactId != contactId) {
			// Make a row of this and add to the table
			String name = all.getString(1);
			ContentValues namerow = new ContentValues();
			namerow.put("name_contact_id", contactId);
                        namerow.put("contact_name", name);
                        namerow.put("name_contact_app_user", 0);

			db.insertRow("tb_contact_names", namerow);
			lastContactId = contactId;
			nameCnt++;
		    }
		    // number_id counts only kept numbers, so keys run 0..n-1 without gaps.
		    numbersById.put(number_id, number);
		    ++number_id;

		    ContentValues drow = new ContentValues();
		    drow.put("data_contact_id", contactId);
                    drow.put("contact_number", number);
                    drow.put("contact_status", 0);
                    // contact_e_number stays empty here; updateLocalNumbersE164 later fills it,
                    // and updateAppUsers and applyContactChanges match on that column.
                    drow.put("contact_e_number", "");
                    drow.put("data_contact_app_user", 0);
                    drow.put("friend_status", 0);
                    drow.put("data_contact_data_id", dataId);
                    drow.put("friend_resource", "hafa");
                    drow.put("friend_presence", 0);
                    // insert row
                    db.insertRow("tb_contact_data", drow);

		    dataCnt++;

		    // Commits when either counter reaches batchSize, then opens the next transaction and
		    // resets both counters, so each commit holds at most batchSize name rows and batchSize
		    // data rows.
		    if (nameCnt >= HowfarDatabaseHelper.batchSize || dataCnt >= HowfarDatabaseHelper.batchSize) {
			Logger.logInfo("commiting the batch");
			db.markTransactionSuccessful();
			db.endTransactionIfActive();
			db.restartTransaction();
			nameCnt = 0;
			dataCnt = 0;
		    }
		}
	    } while (all.moveToNext());

	    // Only the final partial batch is marked here; endTransactionIfActive in finally then
	    // commits it, or rolls it back if an exception skipped this step.
	    if (db.isInTransaction()) {
		db.markTransactionSuccessful();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    all.close();
	    db.endTransactionIfActive();
	}

	// Row counts are read back from the tables only for the log lines.
	int totalDataRows = HowfarDatabaseHelper.getInstance().countRows("tb_contact_data");
	int totalNamesRows = HowfarDatabaseHelper.getInstance().countRows("tb_contact_names");
	Prefs.setBoolean("contacts-copied", true);
	Logger.logInfo("Contacts Data Copied successfully:" + totalDataRows);
	Logger.logInfo("Contacts Names Copied successfully:" + totalNamesRows);

	if (Prefs.getBoolean("user-logged-in", false)) {
	    // sync contacts
	    syncContactsToServer(false);
	}

	long endTime = System.currentTimeMillis();
	long totalTimeTaken = endTime - startTime;
	Logger.logInfo("Contacts Copy Ended");
	Logger.logInfo("Total Time::" + totalTimeTaken);
    }

    /**
     * Posts all local numbers as E.164 to the synccontacts API and lets handleSyncResponse update
     * flags and app users. contacts-syncing is set first so startContactsSync does not start a
     * second sync meanwhile; handleSyncResponse clears it on every path. Returns whether the
     * server reported success.
     */
    public static boolean syncContactsToServer(boolean sendIntent) {
	Prefs.setBoolean("contacts-syncing", true);

	String numbers = getAllLocalNumbers();
	// The stored user name is sent with a leading plus sign.
	String username = "+" + Prefs.getString("user-name", "");
	String session = Prefs.getString("session-id", "");

	HttpApiClient cli = new HttpApiClient();

	List<NameValuePair> params = new ArrayList<NameValuePair>();
	params.add(new BasicNameValuePair("username", username));
	params.add(new BasicNameValuePair("sessionid", session));
	params.add(new BasicNameValuePair("api", "synccontacts"));
	params.add(new BasicNameValuePair("contacts", numbers));
	String response = "";
	try {
	    // If the request throws, response stays empty, which isSyncSuccessful fails to parse, so
	    // the sync counts as failed.
	    response = cli.executeForString(cli.buildPost(AppConfig.syncServerUrl + "/api/index.php", params));
	} catch (Exception e) {
	    e.printStackTrace();
	}

	boolean synced = handleSyncResponse(response);

	if (HowfarApplication.inTestMode) {
	    HowfarDatabaseHelper.getInstance().exportDatabase();
	}

	// The broadcast lets listeners learn the sync finished; it is sent whether or not it
	// succeeded.
	if (sendIntent)
	    HowfarApplication.appContext.sendBroadcast(new Intent(
		    "hafa_contact_process_complete"));

	return synced;
    }

    /**
     * On a success reply, marks app users from the reply's userinfo and sets contacts-synced; on
     * failure or any exception, clears both flags so a later startContactsSync retries.
     */
    public static boolean handleSyncResponse(String response) {
	boolean success = false;
	try {
	    // check if sync api is success or not
	    success = isSyncSuccessful(response);
	    if (success) {
		// now update the app status
		Logger.logInfo("Contact updating starts");
		long startTime = System.currentTimeMillis();

		updateAppUsers(response);

		Logger.logInfo("Contact updating ends");

		long endTime = System.currentTimeMillis();

		long totalTime = endTime - startTime;
		Logger.logInfo("Total Time to update:" + totalTime);
		Prefs.setBoolean("contacts-synced", true);
		Prefs.setBoolean("contacts-syncing", false);
	    } else {
		Prefs.setBoolean("contacts-syncing", false);
		Prefs.setBoolean("contacts-synced", false);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    // Even an exception thrown while updating app users resets the flags, so the whole sync is
	    // retried later.
	    Prefs.setBoolean("contacts-syncing", false);
	    Prefs.setBoolean("contacts-synced", false);
	}

	return success;
    }

    /**
     * Maps each element of the reply's userinfo array to a UserInfo keyed by its array index
     * 0..n-1. Missing fields become empty strings through optString; a missing array gives an
     * empty map, and a parse error returns whatever entries were added before it.
     */
    private static HashMap<Integer, UserInfo> parseUserInfo(String json) {

	HashMap<Integer, UserInfo> result = new HashMap<Integer, UserInfo>();

	try {
	    JSONObject root = new JSONObject(json);
	    JSONArray userInfos = root.optJSONArray("userinfo");
	    if (userInfos != null && userInfos.length() > 0) {
		for (int i = 0; i < userInfos.length(); i++) {
		    JSONObject info = userInfos.getJSONObject(i);

		    UserInfo userInfo = new UserInfo();
		    userInfo.displayName = info.optString("name");
		    userInfo.username = info.optString("username");
		    userInfo.id = info.optString("id");

		    result.put(i, userInfo);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * First sets data_contact_app_user to 1 on every tb_contact_data row whose contact_e_number
     * equals a returned username without its plus sign, committing every batchSize updates. Then,
     * if any user came back, it copies the flag to tb_contact_names using each flagged data row's
     * contact id.
     */
    private static void updateAppUsers(String json) {

	Map<Integer, UserInfo> parsed = parseUserInfo(json);

	Iterator<Integer> iter = parsed.keySet().iterator();
	StringBuilder sb = new StringBuilder();

	HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
	db.restartTransaction();

	try {
	    int cnt = 0;
	    while (iter.hasNext()) {
		UserInfo userInfo = parsed.get(iter.next());
		String number = userInfo.username;

		// Usernames arrive with a leading plus while contact_e_number is stored without one, so it
		// is stripped before matching.
		if (number.startsWith("+"))
		    number = number.substring(1);

		sb.append(number).append(",");

		ContentValues values = new ContentValues();
		values.put("data_contact_app_user", 1);

		// mark user as app user
		db.updateByColumn("tb_contact_data", values, "contact_e_number", number);

		cnt++;

		// Same batching as copyContacts: commit and reopen every batchSize updates.
		if (cnt >= HowfarDatabaseHelper.batchSize) {
		    db.markTransactionSuccessful();
		    db.endTransactionIfActive();
		    db.restartTransaction();
		    cnt = 0;
		}
	    }
	    db.markTransactionSuccessful();
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    db.endTransactionIfActive();
	}

	// handle names here
	if (sb.length() > 0) {
	    // All app-user rows are read, not just those from this reply, so flags set by earlier
	    // syncs are written to the names table too.
	    Cursor cursor = db.queryWith("tb_contact_data", null, "data_contact_app_user=?",
		    new String[] { "1" }, null);

	    ArrayList<ContentValues> holder = new ArrayList<ContentValues>();

	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    long id = cursor.getLong(cursor.getColumnIndex("data_contact_id"));

		    ContentValues vals = new ContentValues();
		    vals.put("name_contact_id", id);
		    vals.put("name_contact_app_user", 1);

		    holder.add(vals);
		} while (cursor.moveToNext());
	    }

	    if (cursor != null && !cursor.isClosed())
		cursor.close();
	    // Rows are matched on name_contact_id; a contact with several app-user numbers appears
	    // more than once in holder.
	    db.updateAll("tb_contact_names", holder, "name_contact_id");
	    Logger.logInfo("Total app users after sync: " + holder.size());
	}
    }

    /**
     * True only when the reply parses as JSON and its success field is the integer 1; a missing
     * field reads as 0.
     */
    private static boolean isSyncSuccessful(String json) {
	boolean success = false;
	try {
	    JSONObject root = new JSONObject(json);
	    int isSuccess = root.optInt("success");
	    if (isSuccess == 1)
		return true;

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return success;
    }

    /**
     * Returns every local number in E.164 form with a leading plus, comma-joined without a
     * trailing comma, e.g. two stored numbers a and b give "+a,+b" after conversion.
     */
    public static String getAllLocalNumbers() {
	Logger.logInfo("getAllNumbersFromLocalDB");
	// The in-memory map from the last copy is preferred; reconcileNumbers nulls it once the table
	// changes.
	if (numbersById != null && numbersById.size() > 0) {
            Logger.logInfo("using hashmap");
	    StringBuilder sb = new StringBuilder();
	    Iterator<Integer> iter = numbersById.keySet().iterator();

	    while (iter.hasNext()) {
		// A plus is added only when toE164 did not return one, so no number gets two.
		String normalized = PhoneEncoder.toE164(numbersById.get(iter.next()));
		if (!normalized.startsWith("+"))
		    normalized = "+" + normalized;
		sb.append(normalized);
		if (iter.hasNext())
		    sb.append(",");
	    }
	    return sb.toString();
	} else {
            Logger.logInfo("using db");
            // Without the map, numbers come from tb_contact_data as one comma-joined string and
            // each token is converted the same way.
            String numbers = HowfarDatabaseHelper.getInstance().getContactNumbers(",", null, null);
            String tokens[] = numbers.split(",");
            for(int i = 0; i < tokens.length; i++) {
                tokens[i] = PhoneEncoder.toE164(tokens[i]);
                if (!tokens[i].startsWith("+"))
                    tokens[i] = "+" + tokens[i];
            }

            String allNum = "";
            for(String s : tokens)
                allNum += s + ",";
            
            // The loop appends a comma after every token, so the last one is trimmed here.
            if(allNum.endsWith(","))
                allNum = allNum.substring(0, allNum.length() - 1);
            
            return allNum;
        }
    }

    /**
     * Clears the app-user flag on tb_contact_data rows, leaving rows whose data_contact_id is 0
     * untouched.
     */
    public static void resetAppUsers() {
	// reset appuser to 0
	String[] args = { "1", "0" };
	ContentValues values = new ContentValues();
	values.put("data_contact_app_user", 0);
	HowfarDatabaseHelper.getInstance().updateWhere("tb_contact_data", values,
		"data_contact_app_user=? AND data_contact_id!=?", args);
    }

    /**
     * Diffs tb_contact_data against the device's phone rows by data id. A new data id queues an
     * insert; a changed number queues an insert for the new number plus a status 3 update for the
     * old one; ids no longer on the device are marked status 3. Returns true when anything was
     * written, meaning the server needs a sync.
     */
    public static boolean reconcileNumbers() {

	boolean needSync = false;
	// hashmap for numbers.
	// <dataid,number>
	HashMap<Long, String> numsMap = new HashMap<Long, String>();
	ArrayList<ContentValues> dataToInsert = new ArrayList<ContentValues>();
	ArrayList<ContentValues> dataToUpdate = new ArrayList<ContentValues>();

	// Rows with data_contact_id 0 are left out of the diff, so they are never marked deleted here.
	Cursor dbCursor = HowfarDatabaseHelper.getInstance().rawQueryCursor("select * from tb_contact_data where data_contact_id!=0");
	if (dbCursor != null && dbCursor.moveToFirst()) {
	    do {
		String number = dbCursor.getString(dbCursor.getColumnIndex("contact_number"));
		long dataId = dbCursor.getLong(dbCursor.getColumnIndex("data_contact_data_id"));
		numsMap.put(dataId, number);
	    } while (dbCursor.moveToNext());
	}

	if (!(dbCursor == null || dbCursor.isClosed())) {
	    dbCursor.close();
	}

	String[] dbProjection = { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, };

	String phoneSelection = ContactsContract.Data.MIMETYPE + "=?";
	String[] selectionArgs = { Phone.CONTENT_ITEM_TYPE };
	// Unlike copyContacts, numbers are not filtered by length here, so short numbers can enter the
	// table through a reconcile.
	Cursor dbPhoneCursor = HowfarApplication.appContext.getContentResolver().query(
		ContactsContract.Data.CONTENT_URI, dbProjection, phoneSelection,
		selectionArgs, null);

	if (dbPhoneCursor != null && dbPhoneCursor.moveToFirst()) {
	    do {
		long dataId = dbPhoneCursor.getLong(dbPhoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
		String number = PhoneEncoder.normalize(dbPhoneCursor.getString(dbPhoneCursor.getColumnIndex(Phone.NUMBER)));
		// Each device id found in the map is removed, so whatever remains afterwards no longer
		// exists on the device.
		if (numsMap.containsKey(dataId)) {
		    // after this check,
		    // if values are different update in db
		    // remove from the map
		    String storedNumber = numsMap.get(dataId);
		    // Comparison ignores case and runs on normalized numbers, the same form copyContacts
		    // stored.
		    if (!storedNumber.equalsIgnoreCase(number)) {
                        long id = dbPhoneCursor.getLong(dbPhoneCursor.getColumnIndex(Phone._ID));
                        long cid = dbPhoneCursor.getLong(dbPhoneCursor.getColumnIndex(Phone.CONTACT_ID));
                        String normalized = PhoneEncoder.toE164(number);
                        if (normalized.startsWith("+"))
                            normalized = normalized.substring(1);

                        // The E.164 column is stored without its plus, matching
                        // updateLocalNumbersE164.
                        dataToInsert.add(ContactDataRow.create(cid, id, number, normalized, 0, 0, "", 0, 2));
                        ContentValues values = new ContentValues();
                        values.put("data_contact_data_id", id);
                        values.put("contact_number", storedNumber);
                        // Status 3 rows are what applyContactChanges deletes after a
                        // val-contact-delete reply; getNumbersByStatus can list them for that
                        // request.
                        values.put("contact_status", 3);
                        dataToUpdate.add(values);
		    } 
		    // remove the processed
		    numsMap.remove(dataId);
		} else {
		    // it came with new number to be added in to the db
                    long cid = dbPhoneCursor.getLong(dbPhoneCursor.getColumnIndex(Phone.CONTACT_ID));
                    String normalized = PhoneEncoder.toE164(number);
                    if (normalized.startsWith("+"))
                        normalized = normalized.substring(1);

                    // A data id not yet in the table gets a row built from the device's contact
                    // id, data id and both number forms.
                    dataToInsert.add(ContactDataRow.create(cid, dataId, number, normalized, 0, 0, "", 0, 2));
		}

	    } while (dbPhoneCursor.moveToNext());
	}

	if (!(dbPhoneCursor == null || dbPhoneCursor.isClosed())) {
	    dbPhoneCursor.close();
	}

	// if there is any entry in the map now,
	// it means there are some numbers which are deleted in the local
	// contacts. Mark them deleted.
	if (numsMap.size() > 0) {
	    // Leftover entries are device numbers that were deleted; each becomes a status 3 update.
	    for (long dataId : numsMap.keySet()) {
		String storedNumber = numsMap.get(dataId);
		// contacted has been deleted in the local db of contacts
		ContentValues values = new ContentValues();
		values.put("data_contact_data_id", String.valueOf(dataId));
		values.put("contact_number", storedNumber);
		values.put("contact_status", 3);
		dataToUpdate.add(values);
	    }
	}

	if (dataToInsert.size() > 0) {
	    // add all numbers into the db
            Logger.logInfo("Adding all numbers in db");
	    HowfarDatabaseHelper.getInstance().insertAll("tb_contact_data", dataToInsert);
	    needSync = true;
	} else {
	    Logger.logInfo("No Number to add in local db");
	}

	if (dataToUpdate.size() > 0) {
	    // mark the deleted numbers in the db
            Logger.logInfo("Marking deleted numbers to be deleted in db");
	    // updateAll is given contact_number as its key column, so the stored number selects which
	    // rows get status 3.
	    HowfarDatabaseHelper.getInstance().updateAll("tb_contact_data", dataToUpdate, "contact_number");
	    needSync = true;
	} else {
	    Logger.logInfo("No Number to mark delete in local db");
	}
	// the numbers of the first copy no longer match the table, so a sync reads the table
	if (needSync)
	    numbersById = null;
	return needSync;
    }

    /**
     * Diffs tb_contact_names against device contacts that have a phone number, keyed by contact
     * id: new ids are inserted with the app-user flag cleared, renamed contacts updated, and ids
     * no longer on the device deleted. Returns true when any write was made.
     */
    public static boolean reconcileNames() {
	boolean needSync = false;

	ArrayList<ContentValues> dataToInsert = new ArrayList<ContentValues>();
	ArrayList<ContentValues> dataToUpdate = new ArrayList<ContentValues>();
	ArrayList<ContentValues> dataToDelete = new ArrayList<ContentValues>();
	HashMap<Long, String> namesMap = new HashMap<Long, String>();

	String dbProjection[] = { "name_contact_id", "contact_name" };
	// Only id and name are read; the app-user flag of existing rows is kept as it is.
	Cursor dbCursor = HowfarDatabaseHelper.getInstance().queryWith("tb_contact_names", dbProjection, null,
		null, null);

	if (dbCursor != null && dbCursor.moveToFirst()) {
	    do {
		long dataId = dbCursor.getLong(dbCursor.getColumnIndex("name_contact_id"));
                String name = dbCursor.getString(dbCursor.getColumnIndex("contact_name"));
		namesMap.put(dataId, name);
	    } while (dbCursor.moveToNext());
	    dbCursor.close();
	}

	String[] projection = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID, };
	// HAS_PHONE_NUMBER != 0 limits the comparison to contacts that have at least one number, so
	// contacts that lose all numbers end up deleted from the table.
	String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=?";
	String selectionArgs[] = { "0" };
	Cursor nameCursor = HowfarApplication.appContext.getContentResolver().query(
		ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);

	if (nameCursor != null && nameCursor.moveToFirst()) {
	    do {
		long contactId = nameCursor.getLong(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
		String name = nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		if (namesMap.containsKey(contactId)) {
		    // compare it
		    String dbName = namesMap.get(contactId);
		    // Names are compared case-sensitively, so a change of case alone triggers an update.
		    if (!name.equals(dbName)) {
			// add it to updateList
			long id = nameCursor.getLong(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
			ContentValues values = new ContentValues();
            values.put("contact_name", name);
            values.put("name_contact_id", id);
			dataToUpdate.add(values);
		    }
		    // remove it from namesmap
		    namesMap.remove(contactId);
		} else {
		    // The same id is re-read from the cursor; it equals contactId.
		    long id = nameCursor.getLong(nameCursor.getColumnIndex(ContactsContract.Contacts._ID));
		    ContentValues values = new ContentValues();
		    values.put("name_contact_id", id);
            values.put("contact_name", name);
            values.put("name_contact_app_user", 0);
		    dataToInsert.add(values);
		}

	    } while (nameCursor.moveToNext());
	    nameCursor.close();
	}

	if (dataToInsert.size() > 0) {
	    // add all names into the db
	    HowfarDatabaseHelper.getInstance().insertAll("tb_contact_names", dataToInsert);
	    needSync = true;
	}

	if (dataToUpdate.size() > 0) {
	    // update the changed names in the db
	    HowfarDatabaseHelper.getInstance().updateAll("tb_contact_names", dataToUpdate, "name_contact_id");
	    needSync = true;
	}

	// now if namesMap is not empty, it means some records are deleted from
	// local contacts storage
	if (namesMap.size() > 0) {
	    // Remaining entries are contacts no longer on the device; only their id is needed to
	    // delete them.
	    for (Iterator<Long> iter = namesMap.keySet().iterator(); iter.hasNext();) {
		long dataId = iter.next();
		ContentValues values = new ContentValues();
		values.put("name_contact_id", dataId);
		dataToDelete.add(values);
	    }
	}

	if (dataToDelete.size() > 0) {
	    // remove them from the db
	    HowfarDatabaseHelper.getInstance().deleteAll("tb_contact_names", dataToDelete, "name_contact_id");
	    needSync = true;
	}

	return needSync;
    }

    /**
     * Returns the E.164 number of every tb_contact_data row with the given status, each prefixed
     * with a plus and separated by delimiter, with none after the last.
     */
    public static String getNumbersByStatus(int status, String delimiter) {
	HowfarDatabaseHelper db = HowfarDatabaseHelper.getInstance();
	StringBuilder sb = new StringBuilder();
        // status is an int, so concatenating it into the SQL only ever adds digits.
        Cursor c = db.rawQueryCursor("select contact_e_number from tb_contact_data where contact_status=" + status);

	if (c != null && c.moveToFirst()) {
	    do {
            sb.append("+" + c.getString(c.getColumnIndex("contact_e_number")));
            // isLast checks the cursor position, so the delimiter is skipped only after the final
            // row.
            if (!c.isLast())
                sb.append(delimiter);
	    } while (c.moveToNext());
	}

	if (!(c == null || c.isClosed())) {
	    c.close();
	}

	return sb.toString();
    }

    /**
     * Settles statuses after a friend API reply, and only when the reply reports success.
     * val-contact-delete removes all status 3 rows; any other action turns status 2 rows into
     * status 1 and flags numbers the reply lists as app users. In both cases each returned
     * username, minus its plus, is removed from or added to the CacheManager contacts.
     */
    public static void applyContactChanges(String statusType, String json) {
			
	if (isSyncSuccessful(json)) {
	    Map<Integer, UserInfo> userInfos = parseUserInfo(json);

            // The action is compared ignoring case; every other value takes the add path.
            if (statusType.equalsIgnoreCase("val-contact-delete")) {
                // delete those rows from local db with status
                // deleted
                Logger.logInfo("Deleting from local db");
                // All status 3 rows are deleted, not only the numbers named in this request.
                HowfarDatabaseHelper.getInstance().deleteRows("tb_contact_data", "contact_status=?",
                        new String[] { String.valueOf(3) });
            } else {
                Logger.logInfo("changing added to synced from local db");
                // change the status of column of from added
                // to synced
                Cursor cursor = HowfarDatabaseHelper.getInstance().queryWith("tb_contact_data",
                        new String[] { "_id", "contact_e_number", "data_contact_id" },
                        "contact_status = ?", new String[] { String.valueOf(2) }, null);

                // With no status 2 rows, nothing is updated but the cache step below still runs.
                if (cursor != null && cursor.moveToFirst()) {

                    StringBuilder sb = new StringBuilder();
                    // Usernames are joined with commas into one string for the membership test
                    // below.
                    Iterator<Integer> iter = userInfos.keySet().iterator();
                    while (iter.hasNext()) {
                        sb.append(userInfos.get(iter.next()).username);
                        if (iter.hasNext())
                            sb.append(",");
                    }

                    Logger.logInfo("Total numbers whose status = added ::" + cursor.getCount());
                    ArrayList<ContentValues> syncStatusHolder = new ArrayList<ContentValues>();
                    ArrayList<ContentValues> nameValues = new ArrayList<ContentValues>();

                    String allApps = sb.toString();
                    // iterate all the numbers, change the status
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex("contact_e_number"));

                        // if there is new contact added, it should come
                        // with userinfo response as
                        // it is in the apps list
                        ContentValues values = new ContentValues();
                        // A plain substring test on the joined usernames: a row counts as an app
                        // user when its number appears anywhere in that string.
                        if (allApps.contains(phoneNumber)) {
                            // mark this user as an app user in names
                            // table too
                            ContentValues nameVal = new ContentValues();
                            long contactId = cursor.getLong(cursor.getColumnIndex("data_contact_id"));
                            nameVal.put("name_contact_app_user", 1);
                            nameVal.put("name_contact_id", contactId);
                            nameValues.add(nameVal);

                            // also mark it as an app user in the numbers table
                            values = new ContentValues();
                            values.put("data_contact_app_user", 1);
                        }

                        // Every added row gets status 1 whether or not it is an app user; the key
                        // _id is set after any reset of values so it is always present.
                        values.put("_id", id);
                        values.put("contact_status", 1);
                        syncStatusHolder.add(values);
                    } while (cursor.moveToNext());
                    Logger.logInfo("Marked all added numbers to synced");
                    // Rows are updated by their _id, so each row changes once.
                    int rows = HowfarDatabaseHelper.getInstance().updateAll("tb_contact_data", syncStatusHolder,
                            "_id");
                    Logger.logInfo("rows effected: " + rows);
                }
                if (!(cursor == null || cursor.isClosed())) {
                    cursor.close();
                }

            }

	    // also update the cache
	    for (Iterator<Integer> iter = userInfos.keySet().iterator(); iter.hasNext();) {
		// The cache step uses all returned usernames, so it follows the reply rather than the rows
		// changed above.
		UserInfo userInfo = userInfos.get(iter.next());
		String userun = "";
		// The plus is stripped so cache entries use the same form as contact_e_number.
		if (userInfo.username.startsWith("+"))
		    userun = userInfo.username.substring(1);
		else
		    userun = userInfo.username;

		if (statusType.equalsIgnoreCase("val-contact-delete")) {
		    CacheManager.getInstance().removeContact(userun);
		} else {
		    CacheManager.getInstance().addContact(userun);
		}
	    }

	}
    }

    /**
     * Recomputes contact_e_number for every tb_contact_data row from contact_number, stored
     * without a leading plus, and writes all of them back keyed by _id.
     */
    public static void updateLocalNumbersE164() {
	Logger.logInfo("updateLocalNumbersE164");
	Cursor c = null;

	c = HowfarDatabaseHelper.getInstance().queryTable("tb_contact_data");

        ArrayList<ContentValues> holder = new ArrayList<ContentValues>();
        if (c != null && c.moveToFirst()) {
            do {
                int id = c.getInt(c.getColumnIndex("_id"));
                String number = c.getString(c.getColumnIndex("contact_number"));
                // toE164 may or may not return a plus sign; either way the stored value has none.
                String e164 = PhoneEncoder.toE164(number);
                if (e164.startsWith("+"))
                    e164 = e164.substring(1);
                
                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("contact_e_number", e164);
                holder.add(values);
            } while (c.moveToNext());
        }
        if (!(c == null || c.isClosed())) {
            c.close();
        }
        
        if(holder.size() > 0){
            Logger.logInfo("updating e164 column");
            // Nothing is written for an empty table or a failed query.
            HowfarDatabaseHelper.getInstance().updateAll("tb_contact_data", holder, "_id");
        }
    }
}
