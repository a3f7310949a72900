/*
 * Follows one Universal Image Loader request for a chat preview and mirrors its lifecycle onto the
 * row's progress bar. Start shows the bar, and failure, completion and cancellation each hide it.
 * Each change is posted as its own runnable, so it runs on the progress bar's UI thread in the
 * order the events arrive.
 */
package com.selmetia.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

class ImageLoadCallback implements ImageLoadingListener
{
	final ImageLoadTask parent;

	private final ProgressBar progressBar;

	ImageLoadCallback(ImageLoadTask parent, ProgressBar progressBar)
	{
		this.parent = parent;
		this.progressBar = progressBar;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view)
	{
		progressBar.post(new ShowProgressRunnable(this, progressBar));
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason)
	{
		progressBar.post(new HideProgressOnLoadFailed(this, progressBar));
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		progressBar.post(new HideProgressOnLoadComplete(this, progressBar));
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view)
	{
		progressBar.post(new HideProgressOnLoadCancelled(this, progressBar));
	}
}
