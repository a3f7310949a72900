/*
 * stubs/: small replacement of the image/video chooser library (its ChooserManager base), shared by
 * ImageChooserManager and VideoChooserManager. Written from the app's callers: it starts the
 * camera or gallery with the request code the caller passes (ChooserType: 291 pick picture,
 * 294 capture picture, 292 capture video, 295 pick video) and, on the result, copies the chosen
 * file into <external storage>/bimagechooser and hands it to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class ChooserManager {

	private final Activity activity;
	private final Fragment fragment;
	private final int type;
	final boolean thumbnails;
	private String filePath;
	Bundle extras;

	ChooserManager(Activity activity, Fragment fragment, int type, boolean thumbnails) {
		this.activity = activity;
		this.fragment = fragment;
		this.type = type;
		this.thumbnails = thumbnails;
	}

	/** The capture path an earlier choose() returned, for a rebuilt chooser. */
	public void reinitialize(String path) {
		filePath = path;
	}

	/**
	 * Starts the camera (294, 292) or the gallery (291, 295) for a result under the
	 * chooser's type. Returns the file the camera is asked to write, or null for a gallery pick.
	 */
	public String choose() throws Exception {
		Intent intent;
		if (type == 294 || type == 292) {
			filePath = newFile(type == 294 ? ".jpg" : ".mp4").getAbsolutePath();
			intent = new Intent(type == 294 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
		} else if (type == 291 || type == 295) {
			filePath = null;
			intent = new Intent(Intent.ACTION_PICK);
			intent.setType(type == 291 ? "image/*" : "video/*");
		} else {
			throw new IllegalArgumentException("Cannot choose for type " + type);
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (activity != null) {
			activity.startActivityForResult(intent, type);
		} else {
			fragment.startActivityForResult(intent, type);
		}
		return filePath;
	}

	/**
	 * Takes the captured file (or the file the camera returned instead)
	 * or copies the picked one, and reports it to the listener; failures go to the listener's
	 * error callback.
	 */
	public void submit(int requestCode, Intent data) {
		if (requestCode != type) {
			error("Request code " + requestCode + " is not the chooser's type " + type);
			return;
		}
		try {
			File file;
			if ((type == 294 || type == 292) && filePath != null && new File(filePath).length() > 0) {
				file = new File(filePath);
			} else if (data != null && data.getData() != null) {
				file = copy(data.getData(), type == 291 || type == 294 ? ".jpg" : ".mp4");
			} else {
				throw new IOException("No file came back for request " + requestCode);
			}
			chosen(file);
		} catch (Exception e) {
			error(e.toString());
		}
	}

	abstract void chosen(File file) throws IOException;

	abstract void error(String reason);

	private Context context() {
		return activity != null ? activity : fragment.getActivity();
	}

	private static File newFile(String extension) {
		File dir = new File(Environment.getExternalStorageDirectory(), "bimagechooser");
		dir.mkdirs();
		return new File(dir, System.currentTimeMillis() + extension);
	}

	private File copy(Uri uri, String extension) throws IOException {
		File file = newFile(extension);
		InputStream in = context().getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return file;
	}

	/** Writes a JPEG of the picture whose longer edge is at most size, next to the original. */
	static String thumbnail(Bitmap picture, String original, int size, String suffix) throws IOException {
		if (picture == null) {
			return null;
		}
		float factor = Math.min(1f, size / (float) Math.max(picture.getWidth(), picture.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * factor)),
				Math.max(1, Math.round(picture.getHeight() * factor)), true);
		String path = original.replaceFirst("\\.[^./]*$", "") + suffix + ".jpg";
		OutputStream out = new FileOutputStream(path);
		try {
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return path;
	}

	/** Decodes the picture at path, sampled down to about 1024 pixels on its shorter edge. */
	static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= 1024) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
