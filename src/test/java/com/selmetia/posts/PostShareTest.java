/*
 * Opens the share form from the feed's add menu and checks what reaches the test API server for a
 * text post, a cropped gallery picture and empty input. openShare starts an empty feed, taps the
 * add item and keeps the SharePostFragment. choose taps the picture, picks an option in the dialog
 * and returns the activity-for-result request the home screen then made, which the tests answer
 * with receiveResult. Native graphics mode lets the JPEG be really decoded and cropped, so the
 * uploaded size can be measured.
 */
package com.selmetia.posts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.selmetia.R;
import com.selmetia.fragments.SharePostFragment;

import eu.janmuller.android.simplecropimage.CropImage;

import apiserver.ApiServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Share a post from the feed's add menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostShareTest extends PostTestBase {

	SharePostFragment share;

	void openShare() throws Exception {
		openFeed(0);
		shadowOf(home).clickMenuItem(R.id.id_ab_add);
		// Settling runs the pending work so the fragment is in the manager before shown searches
		// it; shown returns null otherwise.
		settle(100);
		share = shown(SharePostFragment.class);
	}

	void type(String text) {
		((EditText) share.getView().findViewById(R.id.et_share_title)).setText(text);
	}

	void tapShare() {
		share.getView().findViewById(R.id.btn_share_post).performClick();
	}

	/** Taps the picture and picks camera (0) or gallery (1); returns the chooser's request. */
	IntentForResult choose(int option) {
		share.getView().findViewById(R.id.iv_share_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return shadowOf(home).getNextStartedActivityForResult();
	}

	@Test
	public void aTextPostIsSharedAndShownInTheFeed() throws Exception {
		openShare();
		type("Hello there");
		// Typing eleven characters leaves 149, so the counter counts down from 160.
		assertEquals("149", ((TextView) share.getView().findViewById(R.id.idtvTextLeft)).getText().toString());

		tapShare();
		waitFor(() -> feed.getChildCount() == 1);

		ApiServer.Post sent = server.posts().get(0);
		assertEquals("Hello there", sent.text);
		assertEquals("private", sent.type);
		assertEquals(me, sent.author);
		assertEquals("Post shared", ShadowToast.getTextOfLatestToast());
		assertEquals("Hello there", rows().get(0)[1]);
		assertEquals("Hello there",
				((TextView) feed.getChildAt(0).findViewById(R.id.tv_postContent)).getText().toString());
		// The form is popped off the back stack once the post is shared.
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedAndShared() throws Exception {
		openShare();
		File picked = file(File.createTempFile("picked", ".jpg"), jpeg(640, 480));

		IntentForResult gallery = choose(1);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// The gallery answer is a file URI; the home screen responds by starting the crop, whose
		// request is read next.
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		// Creating CropImage with the crop intent is enough for it to set a result, which is
		// handed straight back to the home screen with the cropper's own code.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
		shadowOf(home).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
				shadowOf(cropper).getResultIntent());
		tapShare();
		waitFor(() -> server.posts().size() == 1);

		ApiServer.Post sent = server.posts().get(0);
		assertEquals("", sent.text);
		byte[] image = server.file(sent.image);
		Bitmap uploaded = BitmapFactory.decodeByteArray(image, 0, image.length);
		// The 640 by 480 source arrives as 400 by 400, so the upload is the cropped image and not
		// the picked file.
		assertEquals(400, uploaded.getWidth());
		assertEquals(400, uploaded.getHeight());
	}

	@Test
	public void anEmptyPostIsRefusedAlsoAfterACancelledCameraOrGallery() throws Exception {
		openShare();
		type("   ");
		tapShare();
		assertEquals("You cannot share an empty post", ShadowToast.getTextOfLatestToast());

		IntentForResult camera = choose(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		// Resetting makes the next assertion see a toast from this tap rather than the earlier
		// refusal.
		ShadowToast.reset();
		tapShare();
		assertEquals("You cannot share an empty post", ShadowToast.getTextOfLatestToast());

		IntentForResult gallery = choose(1);
		shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		ShadowToast.reset();
		tapShare();
		assertEquals("You cannot share an empty post", ShadowToast.getTextOfLatestToast());
		// Nothing can be awaited for a refused share, so a settle gives a stray upload time to
		// arrive before the server is checked.
		settle(500);
		assertTrue(server.posts().isEmpty());
	}
}
