/*
 * Shows one image or video named by the intent extras "path" and "type". Image types load into an
 * ImageView through the image loader with chat display options. Video types play in a VideoView
 * with playback controls. Both extras must be present, since type is read without a null check. A
 * type that starts with neither prefix makes no view visible.
 */
package com.selmetia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.R;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.ImageType;

public class ViewMedia extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);
		String path = getIntent().getExtras().getString("path");
		String type = getIntent().getExtras().getString("type");
		// This is a prefix match, so a type such as "image/png" takes this branch and "video/mp4"
		// takes the next one.
		if (type.startsWith("image")) {
			ImageView ivViewImage = (ImageView) findViewById(R.id.ivViewImage);
			ivViewImage.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(
					path,
					ivViewImage,
					BitmapUtils
							.buildDisplayOptions(ImageType.TYPE_CHAT));
		} else if (type.startsWith("video")) {
			VideoView vvViewVideo = (VideoView) findViewById(R.id.vvViewVideo);
			vvViewVideo.setVisibility(View.VISIBLE);
			vvViewVideo.setVideoPath(path);
			// The controller supplies play, pause and seek controls, and start() begins playback
			// right away.
			vvViewVideo.setMediaController(new MediaController(ViewMedia.this));
			vvViewVideo.start();
		}
	}
}
