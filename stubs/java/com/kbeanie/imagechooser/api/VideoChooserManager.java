/*
 * stubs/: small replacement of the image chooser library's VideoChooserManager. Request codes 295
 * (gallery) and 292 (camera); the result goes to a VideoChooserListener as a ChosenVideo. See
 * ChooserManager.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class VideoChooserManager extends ChooserManager {

	private VideoChooserListener listener;

	/** thumbnails: also write a preview frame and two thumbnails of the video. */
	public VideoChooserManager(Activity activity, int type, boolean thumbnails) {
		super(activity, null, type, thumbnails);
	}

	/** Extras added to the camera/gallery intent (duration, size, quality limits). */
	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public void setVideoChooserListener(VideoChooserListener listener) {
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
		listener.onVideoChosen(new ChosenVideo(path, preview, small, thumbnail));
	}

	@Override
	void error(String reason) {
		listener.onError(reason);
	}
}
