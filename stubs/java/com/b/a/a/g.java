/*
 * stubs/: small replacement of the image chooser library's ImageChooserManager, under the short name
 * the app's code uses (com.b.a.a.g). Request codes 291 (gallery) and 294 (camera); the result goes
 * to an f listener as a b_2 (ChosenImage). See ChooserManager.
 */
package com.b.a.a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;

public class g extends ChooserManager {

	private f listener;

	public g(Activity activity, int type) {
		this(activity, type, true);
	}

	/** thumbnails: also write the two thumbnails of the chosen picture (b_2.b(), b_2.c()). */
	public g(Activity activity, int type, boolean thumbnails) {
		super(activity, null, type, thumbnails);
	}

	public g(Fragment fragment, int type) {
		this(fragment, type, true);
	}

	public g(Fragment fragment, int type, boolean thumbnails) {
		super(null, fragment, type, thumbnails);
	}

	/** setImageChooserListener */
	public void a(f listener) {
		this.listener = listener;
	}

	@Override
	void chosen(File file) throws IOException {
		String path = file.getAbsolutePath();
		String thumbnail = null;
		String small = null;
		if (thumbnails) {
			Bitmap picture = decode(path);
			thumbnail = thumbnail(picture, path, 256, "_thumb");
			small = thumbnail(picture, path, 96, "_thumb_small");
		}
		listener.a(new b_2(path, thumbnail, small));
	}

	@Override
	void error(String reason) {
		listener.c_(reason);
	}
}
