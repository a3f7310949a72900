package com.selmetia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selmetia.AppTest;
import com.selmetia.PhoneBook;



/** The onboarding group's tests: buttons found by their label, the next screen, a phone book. */
public abstract class OnboardingBase extends AppTest {

	protected void phoneBook(String... numbers) {
		PhoneBook book = PhoneBook.install();
		for (int i = 0; i < numbers.length; i++)
			book.add("Contact " + i, numbers[i]);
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
