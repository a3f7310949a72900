/*
 * stubs/: small replacement of the simplecropimage library's CropImage activity (register it in the
 * manifest). No crop frame to drag: it takes the centred part of the picture at extra "image-path"
 * with the aspect "aspectX":"aspectY", scales it to "outputX" x "outputY" when "scale" is set and
 * both are given, writes it back to image-path and returns RESULT_OK with "image-path" in the data
 * (RESULT_CANCELED if the picture cannot be read or written).
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("image-path");
		int aspectX = extras.getInt("aspectX");
		int aspectY = extras.getInt("aspectY");
		int outputX = extras.getInt("outputX");
		int outputY = extras.getInt("outputY");
		boolean scale = extras.getBoolean("scale") && outputX > 0 && outputY > 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// decode no larger than needed: the shorter edge stays at least the asked size (or 1024)
			int wanted = scale ? Math.max(outputX, outputY) : 1024;
			options.inSampleSize = 1;
			while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= wanted) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			Bitmap picture = BitmapFactory.decodeFile(path, options);
			int width = picture.getWidth();
			int height = picture.getHeight();
			if (aspectX > 0 && aspectY > 0) {
				if ((long) width * aspectY > (long) height * aspectX) {
					width = height * aspectX / aspectY;
				} else {
					height = width * aspectY / aspectX;
				}
			}
			Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
					(picture.getHeight() - height) / 2, width, height);
			if (scale) {
				cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
			}
			OutputStream out = new FileOutputStream(path);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} catch (Exception e) {
			Log.e("CropImage", "cannot crop " + path, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
