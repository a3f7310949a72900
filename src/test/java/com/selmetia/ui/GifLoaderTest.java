/*
 * Checks the menu loader view and the GIF decoder behind it under Robolectric. The first test
 * gathers every decoded frame of the preloader and plays it with replace-with-refresh on. It then
 * idles the main looper until each frame has been displayed, stops, and expects the refresh icon.
 * The second test checks which asset a view decodes when it is built, and that play reads a new
 * one. The third feeds the decoder a stream that yields one byte per read, plus two malformed
 * inputs, and checks the status code that read returns.
 */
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
import com.selmetia.util.GifDecoder;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Arrays;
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
		// The set holds each distinct frame once, so a size above one means playback has more than
		// a single picture to cycle through.
		Set<Bitmap> frames = new HashSet<Bitmap>();
		for (int i = 0; i < loader.decoder.getFrameCount(); i++) {
			frames.add(loader.decoder.getFrame(i));
		}
		assertTrue("preloader.gif has frames", frames.size() > 1);

		loader.setReplaceWithRefresh(true);
		loader.play("preloader.gif");
		assertTrue(loader.isPlaying());
		Set<Bitmap> shown = new HashSet<Bitmap>();
		// The loop runs at most 300 rounds of a 10 ms sleep, about three seconds, so a stalled
		// animation fails instead of hanging; it stops early once every frame has been seen.
		// Sleeping between looper idles lets real time pass for the frame delays.
		for (int i = 0; i < 300 && shown.size() < frames.size(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			Drawable drawable = loader.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				shown.add(((BitmapDrawable) drawable).getBitmap());
			}
		}
		// Set equality checks that every displayed bitmap came from the decoder and that each
		// frame appeared; the order of display is not checked.
		assertEquals(frames, shown);

		loader.stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loader.isPlaying());
		// Because replace-with-refresh was set before play, stopping must leave the drawable built
		// from the refresh icon resource.
		assertEquals(R.drawable.icon_ab_refresh, shadowOf(loader.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLoaderWithoutPathPlaysThePreloaderAndAnotherAssetIsReadWhenPlayed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The attribute set has no gifPath, yet the decoder already holds several frames, so
		// construction falls back to the preloader.
		GifDecoderView plain = new GifDecoderView(activity, Robolectric.buildAttributeSet().build());
		assertTrue(plain.decoder.getFrameCount() > 1);

		GifDecoderView other = new GifDecoderView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.gifPath, "none.gif").build());
		// With a path to an asset that yields nothing, the constructor leaves the decoder with
		// zero frames rather than failing.
		assertEquals(0, other.decoder.getFrameCount());
		other.play("preloader.gif");
		other.stop();
		// The frame count after play and stop shows that play read preloader.gif into this same
		// decoder.
		assertTrue(other.decoder.getFrameCount() > 1);
	}

	/** GifDecoder.read gives 0 for a good file and 1 (format error) for a broken one. */
	@Test
	public void gifsAreReadFromSlowStreamsAndBrokenOnesAreRefused() throws Exception {
		byte[] gif = context.getAssets().open("preloader.gif").readAllBytes();
		// a stream that hands over one byte at a time, as a network stream may
		InputStream slow = new FilterInputStream(new ByteArrayInputStream(gif)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// Capping each bulk read at one byte makes every read short, so the decoder has to
				// loop until it has the bytes it asked for.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		GifDecoder decoder = new GifDecoder();
		assertEquals(0, decoder.read(slow));
		assertTrue(decoder.getFrameCount() > 1);

		// cut inside the global colour table
		assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(gif, 20))));
		// a transparent frame with no colour table at all
		byte[] noTable = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
				0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0 };
		assertEquals(1, new GifDecoder().read(new ByteArrayInputStream(noTable)));
	}
}
