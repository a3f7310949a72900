package com.selmetia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;

import com.selmetia.AppTest;
import com.selmetia.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The menus' loader (action_loader) plays the frames of assets/preloader.gif, then shows the refresh icon. */
public class GifLoaderTest extends AppTest {

	@Test
	public void loaderShowsTheFramesOfPreloaderGif() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GifDecoderView loader = (GifDecoderView) LayoutInflater.from(activity)
				.inflate(R.layout.action_loader, null).findViewById(R.id.ivABLoader);
		Set<Bitmap> frames = new HashSet<Bitmap>();
		for (int i = 0; i < loader.decoder.getFrameCount(); i++) {
			frames.add(loader.decoder.getFrame(i));
		}
		assertTrue("preloader.gif has frames", frames.size() > 1);

		loader.setReplaceWithRefresh(true);
		loader.play("preloader.gif");
		assertTrue(loader.isPlaying());
		Set<Bitmap> shown = new HashSet<Bitmap>();
		for (int i = 0; i < 300 && shown.size() < frames.size(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			Drawable drawable = loader.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				shown.add(((BitmapDrawable) drawable).getBitmap());
			}
		}
		assertEquals(frames, shown);

		loader.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loader.isPlaying());
		assertEquals(R.drawable.icon_ab_refresh, shadowOf(loader.getDrawable()).getCreatedFromResId());
	}
}
