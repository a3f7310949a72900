/*
 * Checks the tour screen's navigation. Each tap on the tour image either shows the next picture or
 * finishes the screen and opens HomeScreen. Skip and next both finish the screen and open
 * InviteScreen.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selmetia.AppTest;
import com.selmetia.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tour (TourScreen). */
public class SetupTourTest extends AppTest {

	static String next(TourScreen screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tapsStepThroughEveryTourImageThenHome() throws Exception {
		TourScreen screen = Robolectric.buildActivity(TourScreen.class).setup().get();
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		// The tour image is the first child of the first child of the activity's content view.
		ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// Only the first picture is checked as a resource drawable. Later ones are read through
		// the BitmapDrawable's bitmap.
		assertEquals(R.drawable.tour_1, shadowOf(image.getDrawable()).getCreatedFromResId());

		List<Integer> shown = new ArrayList<Integer>();
		// The cap of 10 ends the loop if the screen never finishes, and the assertion then fails.
		while (!screen.isFinishing() && shown.size() < 10) {
			screen.onClickTourImage(image);
			// The tap that finishes the screen shows no picture, so it adds nothing. Five
			// pictures, tour_2 to tour_6, followed by a sixth tap that finishes, give the expected
			// list.
			if (!screen.isFinishing()) {
				shown.add(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
			}
		}

		assertArrayEquals(new Object[] {R.drawable.tour_2, R.drawable.tour_3, R.drawable.tour_4,
				R.drawable.tour_5, R.drawable.tour_6}, shown.toArray());
		assertEquals(HomeScreen.class.getName(), next(screen));
	}

	@Test
	public void skipAndNextOpenTheInviteScreen() throws Exception {
		TourScreen screen = Robolectric.buildActivity(TourScreen.class).setup().get();
		screen.onClickTourSkip(null);
		assertTrue(screen.isFinishing());
		assertEquals(InviteScreen.class.getName(), next(screen));

		// A fresh screen is needed because the first one has already finished.
		screen = Robolectric.buildActivity(TourScreen.class).setup().get();
		screen.onClickTourNext(null);
		assertTrue(screen.isFinishing());
		assertEquals(InviteScreen.class.getName(), next(screen));
	}
}
