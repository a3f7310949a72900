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
import android.graphics.Color;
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
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8 profile setup and J9 Facebook connect (ProfileSetupScreen). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupProfileTest extends AppTest {

	String number;

	/** The state after the pin was verified (J4, J5): logged in, no profile yet. */
	ProfileSetupScreen open() throws Exception {
		number = newNumber();
		api("api", "sendsms", "username", "+" + number, "cc", "1");
		String pin = server.lastPin(number);
		Prefs.putString(context, "session-id",
				api("api", "verifysms", "username", "+" + number, "pin", pin).getString("sessionid"));
		Prefs.putString(context, "user-name", number);
		Prefs.putString(context, "pin", pin);
		Prefs.putBoolean(context, "user-logged-in", true);
		return Robolectric.buildActivity(ProfileSetupScreen.class).setup().get();
	}

	static void writePicture(String path, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** Picks camera (0) or gallery (1) in the picture dialog; returns the chooser's started intent. */
	static IntentForResult choosePictureSource(ProfileSetupScreen screen, int which) {
		screen.onClickProfilePic(screen.findViewById(R.id.id_reg_iv_ProfilePic));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Runs the crop the screen asked for and hands its result back. */
	static String crop(ProfileSetupScreen screen) {
		IntentForResult cropRequest = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(35014, cropRequest.requestCode);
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
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.hf_year_of_birth, "1990"),
				((EditText) screen.findViewById(R.id.idetSelectAge)).getText().toString());

		RadioGroup gender = (RadioGroup) screen.findViewById(R.id.idrbMale).getParent();
		gender.getChildAt(1).performClick();

		IntentForResult camera = choosePictureSource(screen, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		String shot = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		writePicture(shot, 640, 480);
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(shot, crop(screen));

		shadowOf(screen).clearNextStartedActivities();
		screen.onClickContinue(null);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(TourScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		ApiServer.User user = server.user(number);
		assertEquals("Ada", user.name);
		assertEquals("1990", user.age);
		assertEquals(1, user.gender);
		byte[] uploaded = server.file(user.picture);
		Bitmap picture = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
		assertEquals(200, picture.getWidth());
		assertEquals(200, picture.getHeight());
		assertEquals("Ada", Prefs.getString(context, "username", ""));
		assertEquals(user.picture, Prefs.getString(context, "user-image", ""));
		assertTrue(Prefs.getBoolean(context, "user-profile-setup", false));
		assertEquals(screen.getString(R.string.toast_profile_saved_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGalleryPictureIsCopiedAndCroppedForTheUpload() throws Exception {
		ProfileSetupScreen screen = open();
		File picked = File.createTempFile("picked", ".jpg");
		writePicture(picked.getPath(), 300, 500);

		IntentForResult gallery = choosePictureSource(screen, 1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		String cropped = crop(screen);

		assertFalse(picked.getPath().equals(cropped));
		assertEquals(cropped, Prefs.getString(context, "user-image", ""));
		Bitmap picture = BitmapFactory.decodeFile(cropped);
		assertEquals(200, picture.getWidth());
		assertEquals(200, picture.getHeight());
		assertEquals(500, BitmapFactory.decodeFile(picked.getPath()).getHeight());
	}

	@Test
	public void anEmptyNameIsRefused() throws Exception {
		ProfileSetupScreen screen = open();
		((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).setText("   ");

		screen.onClickContinue(null);
		settle(300);

		assertEquals(screen.getString(R.string.toast_name_cannot_be_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("", server.user(number).age);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void anExpiredSessionOpensLoginAndLeavesTheProfileNotSetUp() throws Exception {
		ProfileSetupScreen screen = open();
		((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).setText("Ada");
		server.expireSession(number);

		screen.onClickContinue(null);
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		assertEquals(LoginScreen.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", server.user(number).name);
		assertFalse(Prefs.getBoolean(context, "user-profile-setup", false));
	}

	/** J9: the stand-in Session never opens; the app clears it and leaves the screen as it was. */
	@Test
	public void facebookConnectThatFailsClearsTheSessionAndKeepsTheScreen() throws Exception {
		ProfileSetupScreen screen = open();
		Button connect = (Button) screen.findViewById(R.id.idbtConnectFB);
		String label = connect.getText().toString();

		for (int tap = 0; tap < 2; tap++) {
			screen.onClickConnectFB(connect);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(Session.getActiveSession());
			assertEquals(label, connect.getText().toString());
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(screen.isFinishing());
		assertEquals("", ((EditText) screen.findViewById(R.id.id_reg_et_ProfileName)).getText().toString());
	}
}
