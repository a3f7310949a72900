/*
 * Builds TCScreen and waits until its text view has been filled, since the terms appear later. The
 * text must equal the tc.html asset as rendered by Html.fromHtml, and the loading flag must be off
 * by then. Accept finishes the screen and starts HomeScreen.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Html;
import android.widget.TextView;

import com.selmetia.AppTest;
import com.selmetia.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The terms (TCScreen). */
public class SetupTermsTest extends AppTest {

	@Test
	public void termsAreShownAndAcceptOpensHome() throws Exception {
		TCScreen screen = Robolectric.buildActivity(TCScreen.class).setup().get();
		TextView terms = (TextView) screen.findViewById(R.id.tvTC);
		// Polls until text appears, then the rendered asset is compared character for character.
		waitFor(() -> terms.getText().length() > 0);

		String html = new String(screen.getAssets().open("tc.html").readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(Html.fromHtml(html).toString(), terms.getText().toString());
		assertTrue(terms.getText().toString().startsWith("Terms and conditions"));
		assertFalse(screen.loading);

		screen.onClickAccept(null);
		assertTrue(screen.isFinishing());
		assertEquals(HomeScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
