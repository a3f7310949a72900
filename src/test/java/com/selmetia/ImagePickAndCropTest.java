package com.selmetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.b.a.a.b_2;
import com.b.a.a.f;
import com.b.a.a.g;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The image chooser replacement (gallery and camera) and the CropImage replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickAndCropTest {

	b_2 chosen;
	String error;

	final f listener = new f() {
		public void a(b_2 image) { chosen = image; }
		public void c_(String reason) { error = reason; }
	};

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A JPEG: a black band at the left (x < 50), red up to x = 150, blue from there. */
	static File picture(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 150, height);
		canvas.drawColor(Color.RED);
		canvas.clipRect(0, 0, 50, height);
		canvas.drawColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	@Test
	public void galleryPickGivesTheListenerACopyWithThumbnails() throws Exception {
		File picked = picture(File.createTempFile("picked", ".jpg"), 640, 480);
		g chooser = new g(activity, 291, true);
		chooser.a(listener);

		assertNull(chooser.b());
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		assertEquals(291, started.requestCode);

		chooser.a(291, new Intent().setData(Uri.fromFile(picked)));

		assertNull(error);
		assertNotEquals(picked.getAbsolutePath(), chosen.a());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(chosen.a()).toPath()));
		Bitmap small = BitmapFactory.decodeFile(chosen.c());
		assertEquals(96, small.getWidth());
		assertEquals(72, small.getHeight());
		assertEquals(256, BitmapFactory.decodeFile(chosen.b()).getWidth());
	}

	@Test
	public void cameraCaptureGivesTheListenerTheFileTheCameraWrote() throws Exception {
		g chooser = new g(activity, 294);
		chooser.a(listener);

		String path = chooser.b();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(294, started.requestCode);
		assertEquals(path, ((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(new File(path), 320, 240);

		chooser.a(294, null);

		assertNull(error);
		assertEquals(path, chosen.a());
	}

	@Test
	public void aResultForAnotherRequestIsAnError() throws Exception {
		g chooser = new g(activity, 291);
		chooser.a(listener);
		chooser.a(294, null);
		assertNull(chosen);
		assertTrue(error.contains("294"));
	}

	@Test
	public void cropTakesTheCentreAtTheAspectAndScalesIt() throws Exception {
		String path = picture(File.createTempFile("crop", ".jpg"), 300, 200).getAbsolutePath();
		Intent intent = new Intent().putExtra("image-path", path).putExtra("scale", true)
				.putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 100).putExtra("outputY", 100);

		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).create().get();

		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(path, shadowOf(crop).getResultIntent().getStringExtra("image-path"));
		Bitmap cropped = BitmapFactory.decodeFile(path);
		assertEquals(100, cropped.getWidth());
		assertEquals(100, cropped.getHeight());
		// the black band lay outside the centred square: the left edge is red now, the right blue
		assertTrue(Color.red(cropped.getPixel(2, 50)) > 200 && Color.blue(cropped.getPixel(2, 50)) < 60);
		assertTrue(Color.blue(cropped.getPixel(97, 50)) > 200 && Color.red(cropped.getPixel(97, 50)) < 60);
	}

	@Test
	public void cropWithoutOutputSizeKeepsTheCroppedSize() throws Exception {
		String path = picture(File.createTempFile("crop", ".jpg"), 300, 200).getAbsolutePath();
		Intent intent = new Intent().putExtra("image-path", path).putExtra("scale", true)
				.putExtra("aspectX", 1).putExtra("aspectY", 1);

		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).create().get();

		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(200, BitmapFactory.decodeFile(path).getWidth());
		assertEquals(200, BitmapFactory.decodeFile(path).getHeight());
	}
}
