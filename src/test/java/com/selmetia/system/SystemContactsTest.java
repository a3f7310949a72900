/*
 * Checks that the phone book is copied, normalised and sent to the test server, and that the local
 * database records which numbers belong to app users. ContactSync.createContact adds the contacts,
 * and the column helper reads tb_contact_data and tb_contact_names back to compare them with what
 * the server stored. Most tests call startContactsSync, then logIn, then updateLocalNumbersE164,
 * then syncContactsToServer. One test follows the change path instead: ContactsObserverService
 * sees a phone-book change and requests a sync, which runRequestedSync runs through SyncService
 * and ContactsWorkerService. The last two tests call the account authenticator and the
 * contact-data content provider directly.
 */
package com.selmetia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.selmetia.AppTest;
import com.selmetia.PhoneBook;
import com.selmetia.R;
import com.selmetia.authenticator.AuthenticationService;
import com.selmetia.contacts.ContactRecord;
import com.selmetia.contacts.ContactSync;
import com.selmetia.contacts.ContactsObserverService;
import com.selmetia.contacts.ContactsWorkerService;
import com.selmetia.contacts.SyncService;
import com.selmetia.db.ContactDataRow;
import com.selmetia.db.HowfarDatabaseHelper;
import com.selmetia.util.Prefs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** Copying the phone book and syncing it, its later changes, the sync account, the provider. */
public class SystemContactsTest extends AppTest {

	/**
	 * Adds the contact through ContactSync and fails the test at once if createContact returns
	 * false, so no later step runs without the entry.
	 */
	void addContact(String name, String number) {
		ContactRecord record = new ContactRecord();
		record.name = name;
		record.number = number;
		assertTrue(ContactSync.createContact(context, record));
	}

	/**
	 * Returns the first column of the first row as a string, or null when no row matches; tests
	 * use the null to prove a row was deleted. The cursor is closed in finally even if reading it
	 * throws.
	 */
	String column(String sql, String... args) {
		Cursor c = HowfarDatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void copiedContactsSyncAndMarkAppUsers() throws Exception {
		PhoneBook.install();
		String me = newNumber(), friend = newNumber(), other = newNumber();
		// Only friend is registered on the server, so after the sync only friend's row may be
		// flagged as an app user and other's must stay unflagged.
		register(friend, "Fred");
		// The phone book holds numbers with a leading plus, while contact_e_number and the
		// server's contact list hold them without it, as the queries on the bare number show.
		addContact("Fred", "+" + friend);
		addContact("Olga", "+" + other);

		// the splash copies the phone book before login, the login normalises and syncs it
		ContactSync.startContactsSync();
		// The copy is recorded in Prefs before anyone logs in, so copying does not need a session.
		assertTrue(Prefs.getBoolean("contacts-copied", false));
		logIn(me, "Mary");
		// Normalisation runs after login and before the upload; the queries below match
		// contact_e_number against the bare number, which only works once this step has filled
		// that column.
		ContactSync.updateLocalNumbersE164();
		assertTrue(ContactSync.syncContactsToServer(false));

		assertTrue(server.user(me).contacts.contains(friend));
		assertTrue(server.user(me).contacts.contains(other));
		// The flag is read back as text: "1" for a number the server knows and "0" for one it
		// doesn't. The names table carries the same flag, keyed by contact name.
		assertEquals("1", column("select data_contact_app_user from tb_contact_data where contact_e_number=?", friend));
		assertEquals("0", column("select data_contact_app_user from tb_contact_data where contact_e_number=?", other));
		assertEquals("1", column("select name_contact_app_user from tb_contact_names where contact_name=?", "Fred"));
		assertTrue(Prefs.getBoolean("contacts-synced", false));
	}

	@Test
	public void aLaterSyncKeepsFriendshipsAndAFailedOneIsNotSynced() throws Exception {
		PhoneBook.install();
		String me = newNumber(), friend = newNumber();
		register(friend, "Fred");
		addContact("Fred", "+" + friend);
		logIn(me, "Mary");
		ContactSync.startContactsSync();
		ContactSync.updateLocalNumbersE164();
		// Sets friend_status to 3 directly in the database so the assertion after the next sync
		// shows that the sync leaves this column as it found it.
		ContentValues friends = new ContentValues();
		friends.put("friend_status", 3);
		HowfarDatabaseHelper.getInstance().updateByColumn("tb_contact_data", friends, "contact_e_number", friend);

		assertTrue(ContactSync.syncContactsToServer(false));
		assertEquals("3", column("select friend_status from tb_contact_data where contact_e_number=?", friend));

		// With the session expired the upload returns false, and contacts-synced and
		// contacts-syncing both stay false. Reading them with a default of true makes a missing
		// key fail too.
		server.expireSession(me);
		assertFalse(ContactSync.syncContactsToServer(false));
		assertFalse(Prefs.getBoolean("contacts-synced", true));
		assertFalse(Prefs.getBoolean("contacts-syncing", true));
	}

	@Test
	public void aSyncAfterACopyThatKeptNoNumberSendsTheNumbersStoredSince() throws Exception {
		// The only phone-book entry is 112; the number that contact() stores after the copy must
		// still reach the server and be flagged as an app user.
		PhoneBook.install().add("Police", "112");
		String me = newNumber(), friend = newNumber();
		register(friend, "Fred");
		ContactSync.startContactsSync();
		logIn(me, "Mary");
		// a number added to the phone book later, as the contacts observer stores it
		contact(1, friend, 0, 0);

		assertTrue(ContactSync.syncContactsToServer(false));
		assertTrue(server.user(me).contacts.contains(friend));
		assertEquals("1", column("select data_contact_app_user from tb_contact_data where contact_e_number=?", friend));
	}

	@Test
	public void aSyncAfterANumberWasAddedToThePhoneBookSendsItToo() throws Exception {
		// Olga is in the phone book before the copy, while Fred is added only after login, so the
		// upload can include him only through the reconcile step below.
		PhoneBook book = PhoneBook.install().add("Olga", "+" + newNumber());
		String me = newNumber(), friend = newNumber();
		register(friend, "Fred");
		ContactSync.startContactsSync();
		logIn(me, "Mary");
		book.add("Fred", "+" + friend);
		// as the contacts observer does on the change
		ContactSync.reconcileNumbers();
		// Runs after reconcileNumbers so the number it has just picked up from the phone book is
		// normalised before the upload.
		ContactSync.updateLocalNumbersE164();

		assertTrue(ContactSync.syncContactsToServer(false));
		assertTrue(server.user(me).contacts.contains(friend));
	}

	/**
	 * AUTHORITY is the provider authority that sync requests are recorded under. TYPE is the app's
	 * account type, used both for the sync account and for the authenticator call.
	 */
	static final String AUTHORITY = "com.selmetia.providers.AppContactsDataContentProvider", TYPE = "com.selmetia.android.account";

	/** Plays the sync manager: runs the sync the observer requested through SyncService's binder. */
	void runRequestedSync(Account account, int requests) throws Exception {
		// requests is the running total of requests recorded for this account and authority, so
		// the second call in a test passes 2.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
		assertEquals(requests, status.syncRequests);
		// Binds SyncService with the sync-adapter action and wraps the binder as ISyncAdapter, so
		// startSync goes through the platform interface rather than a direct method call.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class)
				.create().get().onBind(new Intent("android.content.SyncAdapter")));
		CountDownLatch done = new CountDownLatch(1);
		// startSync is called under the system uid, the caller the platform's sync manager would
		// have.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		// The latch is released only in onFinished; the 20-second timeout makes a sync that never
		// finishes fail the assertion instead of hanging the test.
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {}
			public void onFinished(SyncResult result) { done.countDown(); }
		}, AUTHORITY, account, status.syncExtras);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// the adapter hands the numbers to the worker, which the test runs as the system would
		Intent work = shadowOf((Application) context).getNextStartedService();
		// Robolectric only records a started service, so the worker is built with the recorded
		// intent and its startCommand is run here.
		Robolectric.buildService(ContactsWorkerService.class, work).create().startCommand(0, 1);
	}

	@Test
	public void addedAndDeletedNumbersBecomeAddfriendAndDeletefriend() throws Exception {
		PhoneBook.install();
		String me = newNumber(), friend = newNumber(), other = newNumber();
		register(friend, "Fred");
		logIn(me, "Mary");
		Account account = new Account("Selmetia", TYPE);
		// Without this account there is nothing for the observer's sync request to be recorded
		// against.
		AccountManager.get(context).addAccountExplicitly(account, null, null);
		// Olga is added and copied before the observer is created, so only the later Fred change
		// is reported, and her row still has contact_status "0" at the end.
		addContact("Olga", "+" + other);
		ContactSync.startContactsSync();
		Robolectric.buildService(ContactsObserverService.class).create();

		addContact("Fred", "+" + friend);
		// Adding Fred must record exactly one request; waitFor then holds until the worker sets
		// his contact_status to "1" and the server lists him as a friend.
		runRequestedSync(account, 1);
		waitFor(() -> "1".equals(column("select contact_status from tb_contact_data where contact_e_number=?", friend)));
		assertTrue(server.friends(me).contains(friend));
		assertEquals("1", column("select data_contact_app_user from tb_contact_data where contact_e_number=?", friend));

		// Deletes the phone-book data row by its raw number; this must record the second request,
		// after which the local row and the server friendship are both removed.
		context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, Phone.NUMBER + "=?", new String[] { "+" + friend });
		runRequestedSync(account, 2);
		waitFor(() -> column("select _id from tb_contact_data where contact_e_number=?", friend) == null);
		assertFalse(server.friends(me).contains(friend));
		assertEquals("0", column("select contact_status from tb_contact_data where contact_number=?", "+" + other));
	}

	@Test
	public void authenticatorAddsTheAppAccountForTheAccountManager() throws Exception {
		// AccountManager's authenticator binder rejects callers without ACCOUNT_MANAGER, so the
		// permission is granted before addAccount is called.
		shadowOf((Application) context).grantPermissions("android.permission.ACCOUNT_MANAGER");
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(
				AuthenticationService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		Bundle[] result = new Bundle[1];
		// The result bundle is kept in a one-element array so the anonymous stub can write to it;
		// result[0] is read right after the call, so the answer must arrive before addAccount
		// returns.
		authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle bundle) { result[0] = bundle; }
			public void onRequestContinued() {}
			public void onError(int code, String message) {}
		}, TYPE, null, null, new Bundle());

		// The account is named after the app_name string, and exactly one account of TYPE must
		// exist afterwards.
		String name = context.getString(R.string.app_name);
		assertEquals(name, result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(TYPE, result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
		Account[] accounts = AccountManager.get(context).getAccountsByType(TYPE);
		assertEquals(1, accounts.length);
		assertEquals(name, accounts[0].name);
	}

	@Test
	public void providerQueriesInsertsUpdatesAndDeletesContactData() {
		ContentResolver resolver = context.getContentResolver();
		// Insert returns the table's content Uri with the new row id as its last segment; the next
		// two assertions check both parts against the database.
		Uri row = resolver.insert(ContactDataRow.contentUri, ContactDataRow.create(7, 70, "+15550001", "15550001", 0, 0, "hafa", 0, 1));
		assertEquals(ContactDataRow.contentUri, Uri.parse(row.toString().substring(0, row.toString().lastIndexOf('/'))));
		assertEquals(row.getLastPathSegment(), column("select _id from tb_contact_data where contact_e_number=?", "15550001"));

		ContentValues friend = new ContentValues();
		friend.put("friend_status", 3);
		// Update and delete by data_contact_id 7 must each report exactly one affected row.
		assertEquals(1, resolver.update(ContactDataRow.contentUri, friend, "data_contact_id=?", new String[] { "7" }));
		Cursor c = resolver.query(ContactDataRow.contentUri, new String[] { "friend_status" }, "contact_e_number=?", new String[] { "15550001" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(0));
		c.close();

		assertEquals(1, resolver.delete(ContactDataRow.contentUri, "data_contact_id=?", new String[] { "7" }));
		assertNull(column("select _id from tb_contact_data where contact_e_number=?", "15550001"));
	}
}
