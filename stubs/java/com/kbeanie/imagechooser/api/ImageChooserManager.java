/*
 * stubs/: small replacement of the image chooser library's ImageChooserManager. Request codes 291
 * (gallery) and 294 (camera); the result goes to an ImageChooserListener as a ChosenImage. See
 * ChooserManager.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;

public class ImageChooserManager extends ChooserManager {

	private ImageChooserListener listener;

	public ImageChooserManager(Activity activity, int type) {
		this(activity, type, true);
	}

	/** thumbnails: also write the two thumbnails of the chosen picture. */
	public ImageChooserManager(Activity activity, int type, boolean thumbnails) {
		super(activity, null, type, thumbnails);
	}

	public ImageChooserManager(Fragment fragment, int type) {
		this(fragment, type, true);
	}

	public ImageChooserManager(Fragment fragment, int type, boolean thumbnails) {
		super(null, fragment, type, thumbnails);
	}

	public void setImageChooserListener(ImageChooserListener listener) {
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
		listener.onImageChosen(new ChosenImage(path, thumbnail, small));
	}

	@Override
	void error(String reason) {
		listener.onError(reason);
	}
}
