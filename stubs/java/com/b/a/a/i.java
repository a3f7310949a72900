/*
 * stubs/: small replacement of the image chooser library's VideoChooserManager, under the short name
 * the app's code uses (com.b.a.a.i). Request codes 295 (gallery) and 292 (camera); the result goes
 * to an h listener as a d (ChosenVideo). See ChooserManager.
 */
package com.b.a.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class i extends ChooserManager {

	private h listener;

	/** thumbnails: also write a preview frame and two thumbnails of the video (d.b(), c(), d()). */
	public i(Activity activity, int type, boolean thumbnails) {
		super(activity, null, type, thumbnails);
	}

	/** setExtras: extras added to the camera/gallery intent (duration, size, quality limits). */
	public void a(Bundle extras) {
		this.extras = extras;
	}

	/** setVideoChooserListener */
	public void a(h listener) {
		this.listener = listener;
	}

	@Override
	void chosen(File file) throws IOException {
		String path = file.getAbsolutePath();
		String preview = null;
		String thumbnail = null;
		String small = null;
		if (thumbnails) {
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			preview = thumbnail(frame, path, Integer.MAX_VALUE, "_preview");
			thumbnail = thumbnail(frame, path, 256, "_thumb");
			small = thumbnail(frame, path, 96, "_thumb_small");
		}
		listener.a(new d(path, preview, small, thumbnail));
	}

	@Override
	void error(String reason) {
		listener.c_(reason);
	}
}
