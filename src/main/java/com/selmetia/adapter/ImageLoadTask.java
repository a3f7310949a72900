/*
 * Runnable that ChatAdapter.loadImage posts to a preview view. When it runs, it starts displaying
 * the URI with chat-image display options and attaches an ImageLoadCallback that drives the row's
 * progress bar.
 */
package com.selmetia.adapter;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selmetia.util.BitmapUtils;
import com.selmetia.util.ImageType;

class ImageLoadTask implements Runnable
{
	final ChatAdapter adapter;

	private final String imageUrl;

	private final ImageView imageView;

	private final ProgressBar progressBar;

	ImageLoadTask(ChatAdapter adapter, String imageUrl, ImageView imageView, ProgressBar progressBar)
	{
		this.adapter = adapter;
		this.imageUrl = imageUrl;
		this.imageView = imageView;
		this.progressBar = progressBar;
	}

	@Override
	public void run()
	{
		// Runs from the view's queue, so the load starts on the UI thread.
		ImageLoader.getInstance().displayImage(imageUrl, imageView, BitmapUtils.buildDisplayOptions(ImageType.TYPE_CHAT),
				new ImageLoadCallback(this, progressBar));
	}
}
