/*
 * Drives the profile setup screen through a real sign-up on the test server and checks what
 * reaches the server, the preferences and the next screen. open() registers a fresh number, stores
 * the resulting session in Prefs and only then builds ProfileSetupScreen, so every test starts
 * logged in with no profile. choosePictureSource() and crop() imitate the picture dialog and the
 * crop activity by pulling the screen's queued start requests and feeding results back. The tests
 * cover a full save with a camera picture, a gallery result delivered to a rebuilt screen, a blank
 * name being refused, and a Facebook connect that fails.
 */
package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.facebook.Session;
import com.selmetia.AppTest;
import com.selmetia.R;
import com.selmetia.util.Prefs;
import com.selmetia.widgets.AgePicker;

import apiserver.ApiServer;
import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile setup and Facebook connect (ProfileSetupScreen). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupProfileTest extends AppTest {

	/**
	 * Set by open(); the tests use it afterwards to look up the server-side user.
	 */
	String number;

	/** The state after the pin was verified: logged in, no profile yet. */
	ProfileSetupScreen open() throws Exception {
		number = newNumber();
		api("api", "sendsms", "username", "+" + number, "cc", "1");
		// The pin is read back from the test server, so verifysms gets it as a user would type it.
		String pin = server.lastPin(number);
		Prefs.putString(context, "session-id",
				api("api", "verifysms", "username", "+" + number, "pin", pin).getString("sessionid"));
		Prefs.putString(context, "user-name", number);
		Prefs.putString(context, "pin", pin);
		Prefs.putBoolean(context, "user-logged-in", true);
		// The four Prefs values must be in place before the screen is built, because setup() runs
		// its creation lifecycle at once.
		return Robolectric.buildActivity(ProfileSetupScreen.class).setup().get();
	}

	/** Picks camera (0) or gallery (1) in the picture dialog; returns the chooser's started intent. */
	static IntentForResult choosePictureSource(ProfileSetupScreen screen, int which) {
		screen.onClickProfilePic(screen.findViewById(R.id.id_reg_iv_ProfilePic));
		// Clicks on the newest AlertDialog, which must be the one onClickProfilePic just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// This removes the request from the queue, so a later read returns the next start.
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Runs the crop the screen asked for and hands its result back. */
	static String crop(ProfileSetupScreen screen) {
		IntentForResult cropRequest = shadowOf(screen).getNextStartedActivityForResult();
		// The crop must be started with request code 35014, or the test fails here.
		assertEquals(35014, cropRequest.requestCode);
		// Only create() runs, so the result handed back is whatever CropImage set during onCreate.
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropRequest.intent).create().get();
		shadowOf(screen).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(),
				shadowOf(crop).getResultIntent());
		return cropRequest.intent.getStringExtra("image-path");
	}

	@Test
	public void profileIsSavedWithYearGenderAndCameraPictureThenTour() throws Exception {
		ProfileSetupScreen screen = open();
		((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).setText("  Ada  ");

		screen.onClickSelectAge(screen.findViewById(R.id.idetSelectAge));
		AlertDialog ageDialog = ShadowAlertDialog.getLatestAlertDialog();
		((AgePicker) shadowOf(ageDialog).getView()).setValue(1990);
		ageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted on the main looper, so the field holds the chosen year before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.hf_year_of_birth, "1990"),
				((EditText) screen.findViewById(R.id.idetSelectAge)).getText().toString());

		// The gender buttons are reached through the male button's parent; child 1 is the second
		// button, and the server later reports gender 1.
		RadioGroup gender = (RadioGroup) screen.findViewById(R.id.idrbMale).getParent();
		gender.getChildAt(1).performClick();

		IntentForResult camera = choosePictureSource(screen, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The test writes a 640x480 JPEG to the file the camera intent names, as a camera app
		// would. It then answers RESULT_OK with null data, so the screen must read the picture
		// from that path.
		String shot = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		file(new File(shot), jpeg(640, 480));
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The crop must be asked for the very file the camera wrote.
		assertEquals(shot, crop(screen));

		// Empties the queue, so the next start read is the one that continue causes.
		shadowOf(screen).clearNextStartedActivities();
		screen.onClickContinue(null);
		// Continue finishes later, so the test polls until an activity has been started.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(TourScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		ApiServer.User user = server.user(number);
		// The field held "  Ada  ", so the saved name shows that the screen trims it.
		assertEquals("Ada", user.name);
		assertEquals("1990", user.age);
		assertEquals(1, user.gender);
		byte[] uploaded = server.file(user.picture);
		Bitmap picture = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		// The uploaded picture decodes to 200x200 although the shot was 640x480, so the upload is
		// the cropped image.
		assertEquals(200, picture.getWidth());
		assertEquals(200, picture.getHeight());
		assertEquals("Ada", Prefs.getString(context, "username", ""));
		assertEquals(user.picture, Prefs.getString(context, "user-image", ""));
		assertTrue(Prefs.getBoolean(context, "user-profile-setup", false));
		assertEquals(screen.getString(R.string.toast_profile_saved_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGalleryPictureThatReturnsToAScreenMadeAnewIsCropped() throws Exception {
		ProfileSetupScreen screen = open();
		// 291 is the request code that the gallery result below must carry.
		assertEquals(291, choosePictureSource(screen, 1).requestCode);
		File picked = file(File.createTempFile("picked", ".jpg"), jpeg(300, 300));
		// the app was recreated while the gallery was open: a new screen gets the result
		ProfileSetupScreen anew = Robolectric.buildActivity(ProfileSetupScreen.class).setup().get();
		// The new screen never started the pick, so it must handle the result without anything
		// kept by the first screen.
		anew.onActivityResult(291, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(anew);
		assertTrue(new File(Prefs.getString(context, "user-image", "")).exists());
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		ProfileSetupScreen screen = open();
		((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).setText("   ");

		screen.onClickContinue(null);
		// open() sets no age, so an empty age on the server afterwards means no profile was sent.
		settle(300);

		assertEquals(screen.getString(R.string.toast_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("", server.user(number).age);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	/** The stand-in Session never opens; the app clears it and leaves the screen as it was. */
	@Test
	public void facebookConnectThatFailsClearsTheSessionAndKeepsTheScreen() throws Exception {
		ProfileSetupScreen screen = open();
		Button connect = (Button) screen.findViewById(R.id.idbtConnectFB);
		String label = connect.getText().toString();

		// The second tap must behave like the first, once the session has been cleared.
		for (int tap = 0; tap < 2; tap++) {
			screen.onClickConnectFB(connect);
			shadowOf(Looper.getMainLooper()).idle();
			// Session.openActiveSession sets itself active and fails at once here, so null shows
			// that the app cleared it.
			assertNull(Session.getActiveSession());
			assertEquals(label, connect.getText().toString());
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(screen.isFinishing());
		assertEquals("", ((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).getText().toString());
	}
}
