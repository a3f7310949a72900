package com.selmetia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selmetia.AppTest;
import com.selmetia.contacts.ContactSync;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The onboarding group's tests: buttons found by their label, the next screen, a phone book. */
public abstract class OnboardingBase extends AppTest {

	/** The device's contacts provider: one phone row per contact, as ContactSync copies them. */
	public static class PhoneBook extends ContentProvider {
		static final List<String> numbers = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < numbers.size(); i++) {
				Object[] row = new Object[projection.length];
				for (int k = 0; k < projection.length; k++) {
					switch (projection[k]) {
					case "display_name": row[k] = "Contact " + i; break;
					case "data1": row[k] = numbers.get(i); break;
					case "mimetype": row[k] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; break;
					default: row[k] = i + 1; // _id, contact_id, raw_contact_id, data2
					}
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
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

	protected void phoneBook(String... numbers) {
		PhoneBook.numbers.clear();
		for (String n : numbers)
			PhoneBook.numbers.add(n);
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	// the numbers of the last phone-book copy live in a static map that outlives a test
	@Before
	@After
	public void forgetCopiedNumbers() throws Exception {
		Field f = ContactSync.class.getDeclaredField("numbersById");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Clicks the button labelled so on the activity's screen (the layouts name no ids for them). */
	protected static void click(Activity activity, String label) {
		View button = find(activity.findViewById(android.R.id.content), label);
		if (button == null)
			throw new AssertionError("no button " + label);
		button.performClick();
	}

	private static View find(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Waits for the activity to start another; returns that intent. */
	protected Intent next(Activity activity) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	protected static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}
}
