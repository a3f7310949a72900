package com.selmetia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selmetia.AppTest;
import com.selmetia.PhoneBook;

/** The onboarding group's tests: the next screen, a phone book. */
public abstract class OnboardingBase extends AppTest {

	protected void phoneBook(String... numbers) {
		PhoneBook book = PhoneBook.install();
		for (int i = 0; i < numbers.length; i++)
			book.add("Contact " + i, numbers[i]);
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
